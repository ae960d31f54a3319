/*
 * Runs WeatherService under Robolectric through its intent actions and the broadcasts that start
 * it: boot, date and locale changes, a boot pass over every bound widget with a timer retry when
 * offline, one-city requests from widgets and the manager, the per-second clock, and the location
 * thread. PlacesGeocoder answers every position look-up.
 */
package com.dratevex;

import static com.dratevex.Fixture.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import com.dratevex.service.WeatherService;
import com.dratevex.support.DBHelper;
import com.dratevex.widget.AppWidgetConfigure;
import com.dratevex.widget.SimAppWidgetProvider;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = PlacesGeocoder.class)
public class ServiceTest {

	@Before
	public void setUp() throws Exception {
		reset();
	}

	/**
	 * Creates the service and sends one start command, id 1, carrying the action and an optional
	 * WidgetCode under widget_code.
	 */
	static ServiceController<WeatherService> run(String action, DBHelper.WidgetCode code) {
		Intent intent = new Intent(app(), WeatherService.class).setAction(action).putExtra("widget_code", code);
		ServiceController<WeatherService> c = Robolectric.buildService(WeatherService.class, intent).create();
		c.startCommand(0, 1);
		return c;
	}

	static List<String> started() {
		List<String> actions = new ArrayList<String>();
		// Drains Robolectric's queue of started services, so each call returns only the starts
		// made since the last one.
		for (Intent i; (i = shadowOf(app()).getNextStartedService()) != null;) {
			assertEquals(WeatherService.class.getName(), i.getComponent().getClassName());
			actions.add(i.getAction());
		}
		return actions;
	}

	static boolean shows(int widgetId, String city) {
		// widget(id) is null until the provider has pushed views for that id.
		return widget(widgetId) != null && city.equals(text(widget(widgetId), R.id.widget_weather_city));
	}

	/**
	 * Two bound widgets with city rows but no forecast yet.
	 */
	static void widgets() {
		bind(5);
		bind(6);
		DBHelper.WidgetCode.storeCityPinyin("Shanghai", 5, "Shanghai");
		DBHelper.WidgetCode.storeCityPinyin("Beijing", 6, "Beijing");
	}

	@Test
	public void bootDateUpdateAndLocaleSwitchStartTheRefresh() {
		String boot = Intent.ACTION_BOOT_COMPLETED;
		app().sendBroadcast(new Intent(boot));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(List.of(boot, boot), started()); // BootReceiver and SimBroadcastReceiver
		// A date change starts one refresh, also with the boot action.
		app().sendBroadcast(new Intent(Intent.ACTION_DATE_CHANGED));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(List.of(boot), started());
		new SimAppWidgetProvider().onUpdate(app(), AppWidgetManager.getInstance(app()), new int[] { 5 });
		// onUpdate starts nothing, with or without widget ids.
		new SimAppWidgetProvider().onUpdate(app(), AppWidgetManager.getInstance(app()), new int[0]);
		assertEquals(List.of(boot), started());

		for (String qualifiers : new String[] { "zh-rCN", "zh-rTW", "en-rUS" }) {
			RuntimeEnvironment.setQualifiers(qualifiers);
			app().onConfigurationChanged(new Configuration(app().getResources().getConfiguration()));
		}
		// The three locale switches start two boot refreshes between them.
		assertEquals(List.of(boot, boot), started());
	}

	@Test
	public void bootRefreshesEveryWidgetAndStopsWithoutWidgets() throws Exception {
		// With no widget rows the service stops itself straight after the start.
		assertTrue(shadowOf(run(Intent.ACTION_BOOT_COMPLETED, null).get()).isStoppedBySelf());
		widgets();
		run(Intent.ACTION_BOOT_COMPLETED, null);
		await(() -> shows(5, "Shanghai") && shows(6, "Beijing"));
		// Beijing's condition on the server is Clear, and Shanghai's stored forecast has six days.
		assertEquals("Clear", text(widget(6), R.id.widget_weather_tianqi));
		assertEquals(6, find("Shanghai").list.size());
	}

	@Test
	public void offlineBootIsRetriedByTheTimerOnceTheNetworkIsBack() throws Exception {
		widgets();
		online(false);
		run(Intent.ACTION_BOOT_COMPLETED, null);
		// The sleep lets the offline pass fail; after online(true) no new start is sent, so the
		// redraw comes from the service's own timer.
		Thread.sleep(500);
		assertTrue(find("Shanghai").list.isEmpty());
		online(true);
		await(() -> shows(5, "Shanghai") && shows(6, "Beijing"));
	}

	@Test
	public void requestsFetchOneCity() throws Exception {
		widgets();
		// The update action fetches only the city passed in.
		run("com.dratevex.action.update", find("Beijing"));
		await(() -> shows(6, "Beijing"));
		assertEquals(6, find("Beijing").list.size());

		online(false);
		run("com.dratevex.action.configure", find("Shanghai"));
		shadowOf(Looper.getMainLooper()).idle();
		// Offline, the configure request writes error E001 into the widget's empty view.
		assertEquals(app().getString(R.string.E001), text(widget(5), android.R.id.empty));

		online(true);
		DBHelper.WidgetCode.storeCityPinyin("Guangzhou", 0, "Guangzhou");
		// A manager request fills the forecast of a city with widget id 0 and then sends the
		// manager broadcast.
		run("com.dratevex.action_mgr", find("Guangzhou"));
		await(() -> !find("Guangzhou").list.isEmpty());
		await(() -> shadowOf(app()).getBroadcastIntents().stream()
				.anyMatch(i -> "com.dratevex.action_mgr".equals(i.getAction())));
		assertEquals(0, find("Guangzhou").getWidget_id());
	}

	@Test
	public void clockTicksEverySecondAndStopsTheServiceWithoutWidgets() {
		run("com.dratevex.action.time_changed", null);
		// With no widgets the time action stops the service at once.
		assertEquals(WeatherService.class.getName(), shadowOf(app()).getNextStoppedService().getComponent().getClassName());

		widgets();
		ServiceController<WeatherService> c = run("com.dratevex.action.time_changed", null);
		TextView date = widget(5).findViewById(R.id.widget_weather_date);
		assertFalse(date.getText().toString().isEmpty());
		date.setText("");
		// After the date is cleared, one more second on the main looper draws it again.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertFalse(date.getText().toString().isEmpty());
		assertNotNull(widget(6));
		c.destroy();
	}

	@Test
	public void locationThreadStoresTheAddressShownOnTheAddScreen() throws Exception {
		position("Guangzhou");
		Set<Thread> before = Thread.getAllStackTraces().keySet();
		ServiceController<WeatherService> c = run("com.dratevex.action.time_changed", null);
		await(() -> app().getSharedPreferences("com.dratevex", Context.MODE_PRIVATE).getString("value", null) != null);
		assertEquals("Guangzhou", app().getSharedPreferences("com.dratevex", Context.MODE_PRIVATE).getString("value", null));
		// the thread, asleep till its next look-up, ends with its service
		Thread location = Thread.getAllStackTraces().keySet().stream().filter(t -> !before.contains(t)
				&& t.getClass().getSimpleName().equals("LocationThread")).findFirst().get();
		// Waiting for TIMED_WAITING makes sure destroy meets the thread while it sleeps, not in
		// the middle of a look-up.
		await(() -> location.getState() == Thread.State.TIMED_WAITING);
		c.destroy();
		location.join(5000);
		assertFalse(location.isAlive());
		ListView list = Robolectric.buildActivity(AppWidgetConfigure.class).setup().get().getListView();
		// A fresh add screen lists the stored address first.
		assertEquals("Guangzhou", list.getAdapter().getItem(0));
	}
}
