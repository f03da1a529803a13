/*
 * Shows the full-version purchase screen and drives an in-app purchase through BillingHelper. The
 * buy button shows the premium price, disables itself and starts the purchase; the helper reports
 * back through onPurchaseCompleted or onPurchaseFailed, and onActivityResult offers purchase
 * results to it first. When AppPreferences.isOldVersion is set, no helper is created and the
 * button is hidden.
 */
package com.zalsavel.mangarock.android.shaolin.screens;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.Transaction;
import com.zalsavel.mangarock.android.shaolin.R;

import unnamed.ApiKeys;
import unnamed.AppConfig;
import unnamed.AppPreferences;
import unnamed.BillingHelper;
import unnamed.EventListener;

public class MangaBaiActivity extends BaseMRActivity implements BillingHelper.BillingListener {

    BillingHelper billingHelper;

    Button buyButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.manga_bai_activity);
        setTitle(R.string.actionbar_title_purchase_full_version);
        buyButton = (Button) findViewById(R.id.btn_buy);
        // The button text is a format string from resources filled with the premium price.
        buyButton.setText(String.format(getString(R.string.purchase_button_buy_now),
                AppPreferences.getPremiumPrice()));
        buyButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The button stays disabled while a purchase runs; onPurchaseFailed enables it
                // again and onPurchaseCompleted closes the screen.
                buyButton.setEnabled(false);
                try {
                    billingHelper.purchase(MangaBaiActivity.this);
                } catch (IllegalStateException e) {
                    showToast(R.string.purchase_unsuccessful_message, 1);
                }
            }
        });
        if (!AppPreferences.isOldVersion) {
            billingHelper = new BillingHelper(this);
            billingHelper.setBillingListener(this);
            billingHelper.startSetup();
        } else {
            buyButton.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        logger.debug("MangaBaiActivity", "onActivityResult(" + requestCode + ","
                + resultCode + "," + data);
        // Activity results go to the billing helper first; super only sees those the helper does
        // not handle.
        if (billingHelper != null && !billingHelper.handleActivityResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onPurchaseCompleted(EventListener param) {
        showToast(R.string.purchase_successful_message, 1);
        // update License
        ApiKeys.updateLicense(param);
        // The license is updated before this block, so a failure while tracking, which is only
        // logged, cannot skip it.
        if (!AppConfig.isDebug()) {
            try {
                EasyTracker.getInstance().setContext(this);
                // Amounts go to the analytics tracker in micro units, e.g. a price of 2.5 becomes
                // 2500000; the transaction id is "tx" followed by the order id.
                com.google.analytics.tracking.android.Transaction t = new com.google.analytics.tracking.android.Transaction.Builder(
                        "tx" + param.getOrderId(),
                        (long)(AppPreferences.getPremiumPriceValue() * 1E06F)).setAffiliation(
                        "Manga Rock Full Version").build();
                t.addItem(new com.google.analytics.tracking.android.Transaction.Item.Builder(
                        AppPreferences.getPremiumSku(),
                        "Upgrade Full Version",
                        (long)(AppPreferences.getPremiumPriceValue() * 1E06F), 1L)
                        .build());
                EasyTracker.getTracker().sendTransaction(t);
            } catch (Exception e) {
                logger.error(e.getMessage());
            }
        }
        // The isFinishing check means finish() is not called a second time on a screen that is
        // already closing.
        if (!isFinishing()) {
            finish();
        }
    }

    @Override
    public void onPurchaseFailed(EventListener param, boolean cancelled) {
        // A cancelled purchase shows no toast, but the button is still enabled again.
        if (!cancelled) {
            showToast(R.string.purchase_unsuccessful_message, 1);
        }
        buyButton.setEnabled(true);
    }

}
