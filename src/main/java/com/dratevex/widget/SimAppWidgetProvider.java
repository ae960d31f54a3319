/*
 * Handles widget lifecycle events and renders each widget's RemoteViews. System updates only
 * restart the weather service, deletions remove a widget's stored city, and the first and last
 * widget switch SimBroadcastReceiver on and off. SimBroadcastReceiver calls updateAppWidget with
 * one of its actions, which picks the visible panel and fills in the clock, date, weather or error
 * text. For the weather and error text it reads the forecast and error code that
 * AppWidgetConfigure holds statically.
 */
package com.dratevex.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.RemoteViews;

import com.dratevex.R;
import com.dratevex.WeatherAct;
import com.dratevex.WeatherManager;
import com.dratevex.model.ForecastInfo;
import com.dratevex.support.DLog;
import com.dratevex.support.SimUtil;

/**
 * Weather widget provider; shows the clock, the date and the current weather.
 */
public class SimAppWidgetProvider extends AppWidgetProvider {
    private static final String TAG = "SimAppWidgetProvider";

    /**
     * Starts the weather service when there are widgets to update.
     */
    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager,
            int[] appWidgetIds) {
        DLog.sys(TAG, "SimAppWidgetProvider update ACTION_REBOOT");
        // An empty id array means nothing to refresh, so the service is not started.
        if (appWidgetIds.length == 0) {
            return;
        }

        // Uses the boot action, so a system update takes the same service path as a reboot.
        WeatherManager.startWeatherService(context, SimBroadcastReceiver.ACTION_REBOOT, null);
    }

    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        DLog.sys(TAG, "onDeleted");
        final int N = appWidgetIds.length;
        for (int i = 0; i < N; i++) {
            DLog.sys(TAG, "delete widget id " + appWidgetIds[i]);
            // Drops each deleted widget's stored city, so all-widget redraws no longer include it.
            AppWidgetConfigure.removeWidgetId(context, appWidgetIds[i]);
        }
    }

    @Override
    public void onEnabled(Context context) {
        DLog.sys(TAG, "onEnabled");

        PackageManager pm = context.getPackageManager();
        // Enables the widget's SimBroadcastReceiver while widgets exist, keeping the app process
        // alive.
        pm.setComponentEnabledSetting(
                new ComponentName("com.dratevex",
                		"com.dratevex.widget.SimBroadcastReceiver"),
                		PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                		PackageManager.DONT_KILL_APP);
    }

    @Override
    public void onDisabled(Context context) {
        PackageManager pm = context.getPackageManager();
        // Disables the receiver once the last widget goes.
        pm.setComponentEnabledSetting(new ComponentName("com.dratevex",
              "com.dratevex.widget.SimBroadcastReceiver"),
              PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
              PackageManager.DONT_KILL_APP);
    }

    static void updateAppWidget(Context context, AppWidgetManager appWidgetManager,
            int widget_id, String action, String pinyin) {
        // A widget without a stored city is left untouched; nothing is sent to the
        // AppWidgetManager.
        if(pinyin ==null){
            return;
        }

        RemoteViews views = new RemoteViews(
                context.getPackageName(), R.layout.appwidget_provider);
        // Four clock-digit images, used at indexes 0 to 3 in every branch below.
        Bitmap[] bitMaps = SimUtil.DateUtil.getCurDatePic(context, 0);

        Intent pintent = new Intent(context, WeatherAct.class);
        pintent.putExtra("city_name", pinyin);
        // The widget id as request code keeps each widget's tap on its own city.
        PendingIntent pending = PendingIntent.getActivity(context, widget_id, pintent, PendingIntent.FLAG_UPDATE_CURRENT);
        views.setOnClickPendingIntent(R.id.LinearLayout05, pending);

        // Time changes redraw only the clock and the date and leave the panels as they were; an
        // action matching no branch still pushes views carrying just the click intent.
        if (action.equals(SimBroadcastReceiver.ACTION_TIME_CHANGED)) {

            views.setImageViewBitmap(R.id.widget_weather_hour_1,
                    bitMaps[0]);
            views.setImageViewBitmap(R.id.widget_weather_hour_2,
                    bitMaps[1]);
            views.setImageViewBitmap(R.id.widget_weather_minute_1,
                    bitMaps[2]);
            views.setImageViewBitmap(R.id.widget_weather_minute_2,
                    bitMaps[3]);
            views.setTextViewText(R.id.widget_weather_date, SimUtil.DateUtil.parserCurDate(context.getApplicationContext()));

        } else if (action.equals(SimBroadcastReceiver.ACTION_PRE_UPDATE)) {
            // Loading state: layout01 is shown and both weather panels are hidden.
            views.setViewVisibility(R.id.layout01, View.VISIBLE);
            views.setViewVisibility(R.id.RelativeLayout02, View.GONE);
            views.setViewVisibility(R.id.LinearLayout03, View.GONE);

            views.setImageViewBitmap(R.id.widget_weather_hour_1,
                    bitMaps[0]);
            views.setImageViewBitmap(R.id.widget_weather_hour_2,
                    bitMaps[1]);
            views.setImageViewBitmap(R.id.widget_weather_minute_1,
                    bitMaps[2]);
            views.setImageViewBitmap(R.id.widget_weather_minute_2,
                    bitMaps[3]);
        } else if (action.equals(SimBroadcastReceiver.ACTION_UPDATE)) {
            // Reads the single shared forecast, so SimBroadcastReceiver stores it before calling
            // here.
            ForecastInfo info = AppWidgetConfigure.loadForecastInfo();

            views.setViewVisibility(R.id.layout01, View.GONE);
            views.setViewVisibility(R.id.RelativeLayout02, View.VISIBLE);
            views.setViewVisibility(R.id.LinearLayout03, View.VISIBLE);

            views.setImageViewBitmap(R.id.widget_weather_hour_1,
                    bitMaps[0]);
            views.setImageViewBitmap(R.id.widget_weather_hour_2,
                    bitMaps[1]);
            views.setImageViewBitmap(R.id.widget_weather_minute_1,
                    bitMaps[2]);
            views.setImageViewBitmap(R.id.widget_weather_minute_2,
                    bitMaps[3]);

            // The pinyin argument is shown as the city label; SimBroadcastReceiver passes the
            // stored city name here.
            views.setTextViewText(R.id.widget_weather_city, pinyin);
            views.setTextViewText(R.id.widget_weather_tianqi, WeatherManager.getWeatherStrRes(info.getCondition(),info.getWind1() ));
            views.setTextViewText(R.id.widget_weather_temper, SimUtil.Customilize.temperaturConvert(context.getApplicationContext(), info.getTemper()));
            views.setTextViewText(R.id.widget_weather_date, SimUtil.DateUtil.parserCurDate(context.getApplicationContext()));
            views.setImageViewResource(R.id.widget_weather_ig, WeatherManager.getWeatherRes(info.getIcon(), info.getWind1()));
        } else if (action.equals(SimBroadcastReceiver.ACTION_UPDATE_FAIL)) {
            DLog.sys(TAG, ">>>action " + action + " pinyin " + pinyin + " id " + widget_id);

			views.setImageViewBitmap(R.id.widget_weather_hour_1,
                    bitMaps[0]);
            views.setImageViewBitmap(R.id.widget_weather_hour_2,
                    bitMaps[1]);
            views.setImageViewBitmap(R.id.widget_weather_minute_1,
                    bitMaps[2]);
            views.setImageViewBitmap(R.id.widget_weather_minute_2,
                    bitMaps[3]);

            DLog.sys(TAG, "error :" + AppWidgetConfigure.loadErrorCode());
            // The stored code, or E001 when none is stored, becomes the message in the
            // android.R.id.empty view; layout01 is then shown and the weather panels hidden.
            views.setTextViewText(android.R.id.empty, SimUtil.ErrorMessage.getMessage(context, AppWidgetConfigure.loadErrorCode()));

            views.setViewVisibility(R.id.layout01, View.VISIBLE);
            views.setViewVisibility(R.id.RelativeLayout02, View.GONE);
            views.setViewVisibility(R.id.LinearLayout03, View.GONE);
		}

        // Tell the AppWidgetManager to perform an update on the current app widget
        appWidgetManager.updateAppWidget(widget_id, views);
    }

}
