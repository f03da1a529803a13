/*
 * Stand-in for the billing service's client (the service is not available). It answers unpaid:
 * every purchase fails through BillingListener.onPurchaseFailed (not cancelled). Only a test's own
 * call to setPaidForTest(true) makes a purchase complete, with a purchase record carrying the
 * premium SKU; no key, setting or start changes that. Like the real client, it refuses a purchase
 * before startSetup.
 */
package unnamed;

import android.app.Activity;
import android.content.Intent;

public class BillingHelper {
    private static boolean paidForTest;

    private Logger logger = LoggerFactory.getLogger();
    private BillingListener listener;
    private boolean setUp;

    public interface BillingListener {
        void onPurchaseCompleted(EventListener purchase);

        void onPurchaseFailed(EventListener purchase, boolean cancelled);
    }

    /** For tests only: whether purchases answer paid. */
    public static void setPaidForTest(boolean paid) {
        paidForTest = paid;
    }

    public BillingHelper(Activity activity) {
    }

    public void setBillingListener(BillingListener listener) {
        this.listener = listener;
    }

    public void startSetup() {
        this.setUp = true;
    }

    public void purchase(Activity activity) {
        if (!this.setUp) {
            throw new IllegalStateException("Billing is not set up");
        }
        if (paidForTest) {
            this.listener.onPurchaseCompleted(new EventListener("test-" + System.currentTimeMillis(), AppPreferences.getPremiumSku()));
        } else {
            this.logger.info("BillingHelper", "no billing service here: purchase unpaid");
            this.listener.onPurchaseFailed(null, false);
        }
    }

    /** No billing screen is ever started, so no result is the helper's own. */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }
}
