/*
 * Routes weather broadcasts to widget redraws. A successful update stores the first day's forecast
 * and redraws the one widget named in the intent, and a failed update stores the error code and
 * shows the failure view. A pre-update marks the widget for the given city as loading. Boot and
 * date changes restart the weather service, and time or time-zone changes redraw every stored
 * widget's clock through updateWidget, which stops the service when no widgets remain.
 */
package com.dratevex.widget;

import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.dratevex.WeatherManager;
import com.dratevex.model.ForecastInfo;
import com.dratevex.support.DBHelper;
import com.dratevex.support.DLog;

import java.util.List;

public class SimBroadcastReceiver extends BroadcastReceiver {
    public static final String TAG = "SimBroadcastReceiver";

    public static final String ACTION_REBOOT = "android.intent.action.BOOT_COMPLETED";
    public static final String ACTION_TIME_CHANGED = "com.dratevex.action.time_changed";
    public static final String ACTION_PRE_UPDATE = "com.dratevex.action.pre_update";
    public static final String ACTION_UPDATE = "com.dratevex.action.update";
    public static final String ACTION_UPDATE_FAIL = "com.dratevex.action.update_fail";

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d(TAG, "intent=" + intent);
        String action = intent.getAction();
        // Senders such as AppWidgetConfigure's WeatherThread attach error_code and the serialized
        // widget_code.
        if (action.equals(ACTION_UPDATE)) {
            String error_code = intent.getStringExtra("error_code");
            DBHelper.WidgetCode widgetCode = (DBHelper.WidgetCode)intent.getSerializableExtra("widget_code");

            // A null or blank error code means success, and only the first parsed day is shown.
            if (error_code == null || error_code.trim().length() == 0) {
                DLog.sys(TAG, "receive response message " + widgetCode.toString());

                ForecastInfo info = widgetCode.list.get(0);
                // Must run before updateWidget, because the provider reads this static forecast.
                AppWidgetConfigure.storeForecastInfo(info);

                updateWidget(context, ACTION_UPDATE, widgetCode.getWidget_id(), widgetCode.getCity());
            } else {
                // fetch failed
                AppWidgetConfigure.storeErrorCode(error_code);
                updateWidget(context, ACTION_UPDATE_FAIL, widgetCode.getWidget_id(), widgetCode.getCity());
            }
        }  else if (action.equals(ACTION_PRE_UPDATE)) {
            String cityName = intent.getExtras().getString("pinyin");
            if (cityName != null) {
                // The widget showing this city is looked up by pinyin in DBHelper.WidgetCode.
                updateWidget(context, ACTION_PRE_UPDATE, matchWidgetId(cityName), cityName);
            }
        } else if (action.equals(Intent.ACTION_BOOT_COMPLETED)) {
            DLog.sys(TAG, "ACTION_REBOOT startWeatherService");
            WeatherManager.startWeatherService(context, ACTION_REBOOT, null);
        } else if(action.equals(Intent.ACTION_TIMEZONE_CHANGED)
            || action.equals(Intent.ACTION_TIME_CHANGED)){
            DLog.sys(TAG, action + " " + intent);
            // Passing -1 makes updateWidget redraw every stored widget.
            updateWidget(context, ACTION_TIME_CHANGED, -1, null);
        }else if(action.equals(Intent.ACTION_DATE_CHANGED)){
            DLog.sys("WeatherService", action + " " + intent);
			WeatherManager.startWeatherService(context, ACTION_REBOOT, null);
        }
    }

    public static void updateWidget(Context context, String action, int widget_id, String cityName) {
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
		// Id -1 selects all widgets loaded from DBHelper.WidgetCode; any other id redraws just
		// that widget with the given city.
		if (widget_id == -1) {
            List<DBHelper.WidgetCode> list = AppWidgetConfigure.loadWidgets(context);
            final int N = list.size();
            if(N == 0){
            	DLog.sys(TAG, "N=0,stop weather service " );
            	// With no stored widgets left, the weather service is stopped instead.
            	WeatherManager.stopWeatherService(context);
            }else{
                for (int i = 0; i < N; i++) {
                    // Each widget is updated in its own try, so one failure does not skip the
                    // rest.
                    try {
                        DBHelper.WidgetCode widgetCode = list.get(i);
                        int wid = widgetCode.getWidget_id();
                        SimAppWidgetProvider.updateAppWidget(context, appWidgetManager, wid, action, widgetCode.getPinyin());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
		} else {
			SimAppWidgetProvider.updateAppWidget(context, appWidgetManager, widget_id, action, cityName);
		}
    }

    private int matchWidgetId(String cityPinyin) {
        return DBHelper.WidgetCode.matchWidgetId(cityPinyin);
    }

}
