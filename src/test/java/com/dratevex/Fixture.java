package com.dratevex;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.dratevex.model.ForecastInfo;
import com.dratevex.support.DBHelper;
import com.dratevex.widget.SimAppWidgetProvider;
import com.google.gson.Gson;
import com.sun.net.httpserver.HttpServer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import forecast.ForecastServer;

/** Shared set-up: the forecast stand-in behind the JVM's proxy settings, a fresh database handle. */
public class Fixture {
	public static HttpServer server;

	public static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	/** Call from @Before: BaseTable.db is static, and each test has a new app folder. */
	public static void reset() throws Exception {
		DBHelper.BaseTable.db = DBHelper.getDatabase();
		WeatherManager.sharedPrefer = null;
		if (server == null) {
			server = ForecastServer.start(0, ForecastServer.DATA);
			System.setProperty("http.proxyHost", "127.0.0.1");
			System.setProperty("http.proxyPort", "" + server.getAddress().getPort());
		}
	}

	public static void online(boolean on) {
		ConnectivityManager cm = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
		for (NetworkInfo info : cm.getAllNetworkInfo()) {
			shadowOf(info).setConnectionStatus(on ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
		}
	}

	/** Idles the main looper until cond holds, for work done on the app's own threads. */
	public static void await(BooleanSupplier cond) throws InterruptedException {
		for (int i = 0; i < 500; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			if (cond.getAsBoolean()) {
				return;
			}
			Thread.sleep(20);
		}
		fail("timed out");
	}

	static final String[] CONDITIONS = { "sunny", "rain", "cloudy", "snow", "haze", "clear" };
	static final String[] DAYS = { "Today", "Tomorrow", "Monday", "Tuesday", "Friday", "Sunday" };

	/** Stores a city with a six-day forecast: day i has high 3i, low 2i, temper 1i. */
	public static void store(String city, int widgetId) {
		List<ForecastInfo> list = new ArrayList<ForecastInfo>();
		for (int i = 0; i < 6; i++) {
			ForecastInfo info = new ForecastInfo();
			info.setHigh("3" + i);
			info.setLow("2" + i);
			info.setIcon(CONDITIONS[i]);
			info.setCondition(CONDITIONS[i]);
			info.setWind1(CONDITIONS[i]);
			info.setDay_of_week(DAYS[i]);
			info.setTemper("1" + i);
			list.add(info);
		}
		DBHelper.WidgetCode.storeCity(city, widgetId, city, new Gson().toJson(list), 0, -1);
	}

	/** Places widget id on the home screen (Robolectric plays the widget host). */
	public static void bind(int id) {
		shadowOf(AppWidgetManager.getInstance(app())).bindAppWidgetId(id,
				new ComponentName(app(), SimAppWidgetProvider.class));
	}

	public static View widget(int id) {
		return shadowOf(AppWidgetManager.getInstance(app())).getViewFor(id);
	}

	public static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	/** The geocoder's answer for any position (the stock shadow answers per instance only). */
	@Implements(Geocoder.class)
	public static class PlacesGeocoder {
		public static List<Address> places = new ArrayList<Address>();

		@Implementation
		protected List<Address> getFromLocation(double latitude, double longitude, int max) {
			return places;
		}
	}

	/** Gives the phone a last known position whose second address line is line1. */
	public static void position(String line1) {
		LocationManager lm = (LocationManager) app().getSystemService(Context.LOCATION_SERVICE);
		Location here = new Location(LocationManager.GPS_PROVIDER);
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
		Address address = new Address(Locale.US);
		address.setAddressLine(0, "China");
		address.setAddressLine(1, line1);
		PlacesGeocoder.places = Arrays.asList(address);
	}

	public static DBHelper.WidgetCode find(String city) {
		for (DBHelper.WidgetCode code : DBHelper.WidgetCode.loadWidgets(false)) {
			if (city.equals(code.getCity())) {
				return code;
			}
		}
		return null;
	}
}
