/*
 * Robolectric tests drive the home-screen weather widget by broadcasting intents to the app and
 * then reading back the views it draws. setUp links widget ids 5 and 6 to Shanghai and Beijing, so
 * each test starts with two widgets. send delivers a broadcast and drains the main looper, so
 * checks made after it see the finished redraw. update builds the update intent for a city, where
 * an empty error code means success.
 */
package com.dratevex;

import static com.dratevex.Fixture.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.dratevex.support.DBHelper;
import com.dratevex.support.SimUtil;
import com.dratevex.widget.SimAppWidgetProvider;
import com.dratevex.widget.SimBroadcastReceiver;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WidgetTest {

	@Before
	public void setUp() throws Exception {
		reset();
		bind(5);
		bind(6);
		store("Shanghai", 5);
		store("Beijing", 6);
	}

	/**
	 * Setting the package makes the broadcast explicit to this app, and idling the main looper
	 * runs the receivers before the caller asserts anything.
	 */
	static void send(Intent intent) {
		app().sendBroadcast(intent.setPackage(app().getPackageName()));
		shadowOf(Looper.getMainLooper()).idle();
	}

	static Intent update(String city, String error) {
		return new Intent("com.dratevex.action.update").putExtra("error_code", error).putExtra("widget_code", find(city));
	}

	/**
	 * Passes only when all four hour and minute digit images have a drawable and the date text
	 * matches the current date from SimUtil.
	 */
	static boolean clockDrawn(int id) {
		View w = widget(id);
		for (int digit : new int[] { R.id.widget_weather_hour_1, R.id.widget_weather_hour_2,
				R.id.widget_weather_minute_1, R.id.widget_weather_minute_2 }) {
			if (((ImageView) w.findViewById(digit)).getDrawable() == null) {
				return false;
			}
		}
		return SimUtil.DateUtil.parserCurDate(app()).equals(text(w, R.id.widget_weather_date));
	}

	@Test
	public void updateDrawsTheWeatherAndATapOpensTheCity() {
		send(update("Shanghai", ""));
		View w = widget(5);
		assertEquals("Shanghai", text(w, R.id.widget_weather_city));
		assertEquals("Sunny", text(w, R.id.widget_weather_tianqi));
		assertEquals("10", text(w, R.id.widget_weather_temper));
		assertEquals(R.drawable.sunny, shadowOf(((ImageView) w.findViewById(R.id.widget_weather_ig)).getDrawable()).getCreatedFromResId());
		assertTrue(clockDrawn(5));
		assertEquals(View.GONE, w.findViewById(R.id.layout01).getVisibility());
		assertEquals(View.VISIBLE, w.findViewById(R.id.RelativeLayout02).getVisibility());

		// Updating widget 6 before tapping checks that widget 5's tap still opens Shanghai rather
		// than the most recently updated city.
		send(update("Beijing", ""));
		w.findViewById(R.id.LinearLayout05).performClick();
		Intent open = shadowOf(app()).getNextStartedActivity();
		assertEquals(WeatherAct.class.getName(), open.getComponent().getClassName());
		assertEquals("Shanghai", open.getStringExtra("city_name"));
	}

	@Test
	public void failureShowsTheErrorAndPreUpdateTheLoadingPanel() {
		// A non-empty error code swaps the panels: layout01 shows and the weather panel hides,
		// with the code's string resource as the message.
		send(update("Shanghai", "E003"));
		View w = widget(5);
		assertEquals(View.VISIBLE, w.findViewById(R.id.layout01).getVisibility());
		assertEquals(View.GONE, w.findViewById(R.id.RelativeLayout02).getVisibility());
		assertEquals(app().getString(R.string.E003), text(w, android.R.id.empty));

		send(update("Beijing", ""));
		// pre_update names its city by pinyin and should put only widget 6 into the loading state.
		send(new Intent("com.dratevex.action.pre_update").putExtra("pinyin", "Beijing"));
		assertEquals(View.VISIBLE, widget(6).findViewById(R.id.layout01).getVisibility());
		assertEquals(View.GONE, widget(6).findViewById(R.id.LinearLayout03).getVisibility());
	}

	@Test
	public void timeAndZoneChangesRedrawEveryClock() {
		send(update("Shanghai", ""));
		send(update("Beijing", ""));
		// Each date is blanked before the broadcast, so clockDrawn can pass only if that broadcast
		// redrew both clocks.
		for (String action : new String[] { Intent.ACTION_TIME_CHANGED, Intent.ACTION_TIMEZONE_CHANGED }) {
			((TextView) widget(5).findViewById(R.id.widget_weather_date)).setText("");
			((TextView) widget(6).findViewById(R.id.widget_weather_date)).setText("");
			send(new Intent(action));
			assertTrue(action, clockDrawn(5) && clockDrawn(6));
		}
	}

	@Test
	public void deletingAWidgetRemovesItsRowsAndEnablingSetsTheReceiverState() {
		ComponentName provider = new ComponentName(app(), SimAppWidgetProvider.class);
		// Deleting widget 5 must drop only its own row, so widget 6 still maps to Beijing
		// afterwards.
		send(new Intent(AppWidgetManager.ACTION_APPWIDGET_DELETED).setComponent(provider)
				.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 5));
		assertNull(DBHelper.WidgetCode.matchWidgetPinyin(5));
		assertEquals("Beijing", DBHelper.WidgetCode.matchWidgetPinyin(6));

		PackageManager pm = app().getPackageManager();
		ComponentName receiver = new ComponentName(app(), SimBroadcastReceiver.class);
		// Enabling and then disabling the provider should switch SimBroadcastReceiver's component
		// state on and off in turn.
		send(new Intent(AppWidgetManager.ACTION_APPWIDGET_ENABLED).setComponent(provider));
		assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, pm.getComponentEnabledSetting(receiver));
		send(new Intent(AppWidgetManager.ACTION_APPWIDGET_DISABLED).setComponent(provider));
		assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, pm.getComponentEnabledSetting(receiver));
	}
}
