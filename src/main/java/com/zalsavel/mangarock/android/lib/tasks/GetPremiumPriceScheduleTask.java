/*
 * Fetches the premium price once from the configured price URL, 30 seconds after construction, and
 * stores it in app preferences when it is non-empty and differs from the stored value.
 */
package com.zalsavel.mangarock.android.lib.tasks;

import android.text.TextUtils;

import com.j256.ormlite.table.DatabaseTable;

import java.net.URL;

import org.json.JSONObject;

import unnamed.AppConfig;
import unnamed.AppPreferences;
import unnamed.HttpMethod;
import unnamed.HttpResult;
import unnamed.HttpService;

@DatabaseTable(tableName = "ScheduledTask")
public class GetPremiumPriceScheduleTask extends ScheduledTask {

    public static final String TASK_TAG = "GetPremiumPriceTask";
    static final String TAG = "GetPremiumPriceTask";

    /**
     * Built once when the class is initialized, so the time parameter holds that moment for every
     * request made in the same process.
     */
    public static final String GET_PRICE_URL = AppConfig.getPriceUrl() + "?time=" + System.currentTimeMillis();

    public GetPremiumPriceScheduleTask() {
        // A repeat interval of -1 makes canRepeat false, so the task does not reschedule after it
        // runs.
        this.mRepeatAfter = -1;
        this.mTimestamp = System.currentTimeMillis() + START_DELAY;
        this.mTaskTag = TASK_TAG;
    }

    @Override
    public void execute() throws Exception {
        LOG.info(TAG, "Execute getting price (from server)");
        HttpService httpService = new HttpService();
        HttpResult response = httpService.send(new URL(GET_PRICE_URL), HttpMethod.GET, null);
        // Any status other than 200 ends the run with no change. A body that is not JSON, or that
        // lacks a price, makes the constructor or getString throw JSONException out of execute.
        if (response.getStatusCode() == 200) {
            JSONObject json = new JSONObject(response.getContent());
            String newPrice = json.getString("price");
            if (!TextUtils.isEmpty(newPrice) && !AppPreferences.getPremiumPrice().equals(newPrice)) {
                LOG.info(TAG, "Get new price " + newPrice);
                AppPreferences.setPremiumPrice(newPrice);
            }
        }
    }
}
