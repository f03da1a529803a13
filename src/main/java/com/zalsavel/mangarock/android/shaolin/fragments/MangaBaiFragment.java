/*
 * Shows the purchase screen, with the buy button labelled by the premium price saved in
 * AppPreferences. Once the activity exists, PriceFetchTask asks the price URL for a JSON price. A
 * non-empty price that differs from the saved one is stored, and the label is rebuilt from
 * preferences. A tap disables the button and hands purchasing to the main activity; any other host
 * gets a failure toast.
 */
package com.zalsavel.mangarock.android.shaolin.fragments;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.zalsavel.mangarock.android.shaolin.R;
import com.zalsavel.mangarock.android.shaolin.screens.MangaRockMainActivity;

import java.net.URL;

import org.json.JSONObject;

import unnamed.ActivityAsyncTask;
import unnamed.AppConfig;
import unnamed.AppPreferences;
import unnamed.HttpMethod;
import unnamed.HttpResult;
import unnamed.HttpService;

public class MangaBaiFragment extends BaseMRFragment
  implements View.OnClickListener
{
  Button buyButton;

  public static MangaBaiFragment newInstance()
  {
    return new MangaBaiFragment();
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
  {
    View view = inflater.inflate(R.layout.manga_bai_activity, container, false);
    setHasOptionsMenu(true);
    this.buyButton = ((Button)view.findViewById(R.id.btn_buy));
    this.buyButton.setOnClickListener(this);
    // The label is built from the saved price, so it shows the last known value before any fetch
    // completes.
    updatePriceText();
    hideBuyButton();
    return view;
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState)
  {
    super.onActivityCreated(savedInstanceState);
    // The fetch starts here, not in onCreateView, and its callback checks that the fragment and
    // activity still exist.
    new PriceFetchTask(this).start(new Void[0]);
  }

  @Override
  public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
  {
    getActivity().setTitle(R.string.actionbar_title_purchase_full_version);
    menu.clear();
    super.onCreateOptionsMenu(menu, inflater);
  }

  @Override
  public void onClick(View view)
  {
    if (view == this.buyButton)
    {
      // The button is disabled before the purchase starts, so further taps do not start another
      // flow.
      this.buyButton.setEnabled(false);
      startPurchase(view);
    }
  }

  public void startPurchase(View view)
  {
    if ((getActivity() instanceof MangaRockMainActivity))
    {
      ((MangaRockMainActivity)getActivity()).startPurchaseFlow();
      return;
    }
    // 1 is Toast.LENGTH_LONG; this runs when the host activity is not the main activity.
    showToastResource(R.string.purchase_unsuccessful_message, 1);
  }

  public void hideBuyButton()
  {
    this.buyButton.setVisibility(8);
  }

  void updatePriceText()
  {
    this.buyButton.setText(String.format(getString(R.string.purchase_button_buy_now), new Object[] { AppPreferences.getPremiumPrice() }));
  }

  static final class PriceFetchTask extends ActivityAsyncTask
  {
    /**
     * The price URL gets a time query parameter appended, and the string is built once when the
     * class is initialised.
     */
    static final String PRICE_URL = AppConfig.getPriceUrl() + "?time=" + System.currentTimeMillis();

    public PriceFetchTask(MangaBaiFragment fragment)
    {
      super(fragment);
    }

    @Override
    public void onSuccess(Object result)
    {
      onPriceFetched((String)result);
    }

    @Override
    public Object runInBackground(Object... params)
      throws Exception
    {
      return fetchPrice((Void[])params);
    }

    // Stores the server price when it differs from the saved one
    public String fetchPrice(Void[] params)
      throws Exception
    {
      HttpResult response = new HttpService().send(new URL(PRICE_URL), HttpMethod.GET, null);
      // On any status other than 200 the saved price stays as it was.
      if (response.getStatusCode() == 200)
      {
        String price = new JSONObject(response.getContent()).getString("price");
        // Example: a saved price "A" and a fetched "B" stores "B"; a fetched "A" or an empty
        // string writes nothing.
        if ((!TextUtils.isEmpty(price)) && (!AppPreferences.getPremiumPrice().equals(price)))
          AppPreferences.setPremiumPrice(price);
      }
      // Always returns null; the callback rebuilds the label from preferences instead of from this
      // value.
      return null;
    }

    public void onPriceFetched(String result)
    {
      super.onSuccess(result);
      MangaBaiFragment fragment = (MangaBaiFragment)getFragment();
      if ((fragment == null) || (fragment.getActivity() == null) || (fragment.getActivity().isFinishing()))
        return;
      // Rebuilds the label from AppPreferences, so it picks up a price saved by fetchPrice.
      fragment.updatePriceText();
    }
  }
}
