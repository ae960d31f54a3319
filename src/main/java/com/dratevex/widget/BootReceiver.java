/*
 * Restarts the weather service once the device finishes booting, passing the boot action along so
 * the service knows the cause. Its action constants repeat SimBroadcastReceiver's strings; only
 * the boot action is acted on, and any other intent is ignored.
 */
package com.dratevex.widget;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.dratevex.WeatherManager;
import com.dratevex.support.DLog;

public class BootReceiver extends BroadcastReceiver {
    public static final String TAG = "SimBroadcastReceiver";

    public static final String ACTION_REBOOT = "android.intent.action.BOOT_COMPLETED";
    public static final String ACTION_TIME_CHANGED = "com.dratevex.action.time_changed";
    public static final String ACTION_PRE_UPDATE = "com.dratevex.action.pre_update";
    public static final String ACTION_UPDATE = "com.dratevex.action.update";
    public static final String ACTION_UPDATE_FAIL = "com.dratevex.action.update_fail";
    public static final String ACTION_INIT = "com.dratevex.action.init";

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent.getAction().equals(ACTION_REBOOT)) {
            DLog.sys(TAG, "BootReceiver startWeatherService");
            WeatherManager.startWeatherService(context, ACTION_REBOOT, null);
        }
    }
}
