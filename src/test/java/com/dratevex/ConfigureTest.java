/*
 * Drives AppWidgetConfigure through search intents, both when opened from the manager with the
 * action com.dratevex.action_mgr and as the system's widget configure step, against the local
 * forecast server that Fixture.reset starts; PlacesGeocoder answers every location look-up. The
 * tests cover blank and failing searches, a city stored and drawn on a widget, and adding a city
 * by position.
 */
package com.dratevex;

import static com.dratevex.Fixture.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.SearchManager;
import android.appwidget.AppWidgetManager;
import android.content.Intent;

import com.dratevex.support.DBHelper;
import com.dratevex.widget.AppWidgetConfigure;


import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = PlacesGeocoder.class)
public class ConfigureTest {

	@Before
	public void setUp() throws Exception {
		reset();
	}

	/**
	 * The class is set on the given intent so any action intent targets AppWidgetConfigure; setup
	 * runs create, start and resume.
	 */
	static ActivityController<AppWidgetConfigure> open(Intent intent) {
		return Robolectric.buildActivity(AppWidgetConfigure.class,
				intent.setClass(app(), AppWidgetConfigure.class)).setup();
	}

	static void search(ActivityController<AppWidgetConfigure> c, String query) {
		// Delivers the query through onNewIntent, as a search reaching the already running
		// activity.
		c.newIntent(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, query));
	}

	static boolean broadcast(String action) {
		// Looks through every broadcast the application has sent so far for the given action.
		return shadowOf(app()).getBroadcastIntents().stream().anyMatch(i -> action.equals(i.getAction()));
	}

	@Test
	public void searchFromTheManagerStoresTheCityAndCloses() throws Exception {
		ActivityController<AppWidgetConfigure> c = open(new Intent("com.dratevex.action_mgr"));
		// A query of only spaces is dropped silently: no toast and no stored row.
		search(c, "   ");
		assertNull(ShadowToast.getLatestToast());
		assertTrue(DBHelper.WidgetCode.loadWidgets(false).isEmpty());

		search(c, "Shanghai");
		// The fetch runs off the main thread, so the test polls until the activity finishes.
		await(() -> c.get().isFinishing());
		DBHelper.WidgetCode code = find("Shanghai");
		// Cities added from the manager get widget id 0, and the server answers with six days
		// whose first temper is 28.
		assertEquals(0, code.getWidget_id());
		assertEquals(6, code.list.size());
		assertEquals("28", code.list.get(0).getTemper());
		assertTrue(broadcast("com.dratevex.action_mgr"));
	}

	@Test
	public void searchFailuresShowTheErrorToast() throws Exception {
		ActivityController<AppWidgetConfigure> c = open(new Intent("com.dratevex.action_mgr"));
		// With every network disconnected the toast appears at once, without any background wait.
		online(false);
		search(c, "Shanghai");
		assertEquals(app().getString(R.string.E001), ShadowToast.getTextOfLatestToast());
		ShadowToast.reset();

		online(true);
		search(c, "Atlantis");
		await(() -> ShadowToast.getLatestToast() != null);
		assertEquals(app().getString(R.string.E001), ShadowToast.getTextOfLatestToast());
		assertFalse(c.get().isFinishing());
		assertTrue(DBHelper.WidgetCode.loadWidgets(false).isEmpty());
	}

	@Test
	public void configuringAWidgetStoresItsCityDrawsItAndReturnsOk() throws Exception {
		bind(7);
		ActivityController<AppWidgetConfigure> c = open(new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE)
				.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 7));
		search(c, "Beijing");
		await(() -> c.get().isFinishing());
		assertEquals(7, find("Beijing").getWidget_id());
		assertEquals(Activity.RESULT_OK, shadowOf(c.get()).getResultCode());
		assertEquals(7, shadowOf(c.get()).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0));
		// Idling the main looper lets pending work run before the widget's views are read.
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertEquals("Beijing", text(widget(7), R.id.widget_weather_city));
		assertEquals("Clear", text(widget(7), R.id.widget_weather_tianqi));
	}

	@Test
	public void addByPositionFetchesTheGeocodedAddress() throws Exception {
		ActivityController<AppWidgetConfigure> c = open(new Intent("com.dratevex.action_mgr"));
		// With no known position the progress dialog opens and closes and nothing is stored.
		c.get().click(null);
		await(() -> !ShadowDialog.getLatestDialog().isShowing());
		assertTrue(DBHelper.WidgetCode.loadWidgets(false).isEmpty());
		assertFalse(c.get().isFinishing());

		// Now the GPS provider has a last location and the geocoder answers with Guangzhou, so the
		// same click stores that city.
		position("Guangzhou");
		c.get().click(null);
		await(() -> c.get().isFinishing());
		assertEquals(6, find("Guangzhou").list.size());
	}
}
