package com.zalsavel.mangarock.android.shaolin.gcm;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

import unnamed.Logger;
import unnamed.LoggerFactory;

/**
 * 
 * This class would forward the intent to IntentService component
 * 
 * 
 */

public class GcmBroadcastReceiver
    extends WakefulBroadcastReceiver
{

    private static Logger logger = LoggerFactory.getLogger();


    /**
     * Redirects the incoming intent to GcmIntentService in this package. startWakefulService holds
     * a wake lock until the service calls completeWakefulIntent.
     */
    @Override
    public void onReceive(Context context, Intent intent)
    {
        // Explicitly specify that GcmIntentService will handle the intent.
        ComponentName comp = new ComponentName(context.getPackageName(), GcmIntentService.class.getName());
        
        // The ".gcm" suffix exists only in this log text; the component above uses the bare
        // package name.
        logger.verbose("GcmBroadcastReceiver", "Service's package: " + context.getPackageName() + ".gcm");
        logger.verbose("GcmBroadcastReceiver", "Service's class: " + GcmIntentService.class.getName());

        // Start the service, keeping the device awake while it is launching.
        startWakefulService(context, (intent.setComponent(comp)));

        // Reports success back to the sender of the ordered broadcast.
        setResultCode(Activity.RESULT_OK);
    }
}
