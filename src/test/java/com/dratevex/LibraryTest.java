/*
 * Exercises the support code directly on a Robolectric application: condition-to-text and icon
 * mapping in WeatherManager, the city, hot city and widget tables in DBHelper, the city code file
 * read by PullHelper, and the SimUtil, MenuHelper, preference and DLog helpers. Each test starts
 * from a fresh database handle through Fixture.reset.
 */
package com.dratevex;

import static com.dratevex.Fixture.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Environment;
import android.telephony.TelephonyManager;

import com.dratevex.support.DBHelper;
import com.dratevex.support.DLog;
import com.dratevex.support.MenuHelper;
import com.dratevex.support.PullHelper;
import com.dratevex.support.SimUtil;
import com.dratevex.widget.AppWidgetConfigure;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class LibraryTest {

	@Before
	public void setUp() throws Exception {
		reset();
	}

	/**
	 * Both lookups take the same condition and wind1 pair, so text and icon are checked to agree.
	 */
	static void assertMaps(String condition, String wind1, String text, int icon) {
		assertEquals(text, WeatherManager.getWeatherStrRes(condition, wind1));
		assertEquals(icon, WeatherManager.getWeatherRes(condition, wind1));
	}

	@Test
	public void conditionsMapToTheirTextAndIcon() {
		// When condition is sunny, wind1 is ignored; with condition "-" the text comes from wind1,
		// so AM Showers / PM Sun becomes Showers/Sun with the showers icon, while an unknown
		// phrase such as Volcano keeps its text but gets the na icon.
		assertMaps("sunny", "whatever", "Sunny", R.drawable.sunny);
		assertMaps("-", "Partly Cloudy", "Partly Cloudy", R.drawable.partly_cloudy);
		assertMaps("-", "AM Showers / PM Sun", "Showers/Sun", R.drawable.showers);
		assertMaps("-", "AM Drops / PM Sun", "Drops/Sun", R.drawable.sun);
		assertMaps("-", "Drops / Ash", "Drops/Ash", R.drawable.na);
		assertMaps("-", "Volcano", "Volcano", R.drawable.na);
	}

	@Test
	public void cityTablesFindInsertAndMatch() {
		ContentValues cv = new ContentValues();
		cv.put("name", "Hangzhou");
		cv.put("pinyin", "hangzhou");
		cv.put("parent", "Zhejiang");
		ArrayList<ContentValues> rows = new ArrayList<ContentValues>();
		rows.add(cv);
		// The City built from nulls serves only to call insert; the row itself carries name,
		// pinyin and parent.
		new DBHelper.City(null, null, null, null).insert(rows);
		ArrayList<DBHelper.City> zhou = DBHelper.City.findCityByPinyin("zhou");
		// The bundled database holds one city whose pinyin contains zhou, and the inserted
		// Hangzhou comes after it.
		assertEquals(2, zhou.size());
		assertEquals("Hangzhou", zhou.get(1).name);
		assertEquals("Zhejiang", zhou.get(1).parent);
		assertEquals(2, DBHelper.City.findCityByParent("Guangdong").size());
		assertEquals("Shanghai", DBHelper.HotCity.loadHotCities().get(0).name);

		// Storing a city returns a number above zero, whether through DBHelper directly or through
		// AppWidgetConfigure.
		assertTrue(DBHelper.WidgetCode.storeCityPinyin("Shanghai", 5, "Shanghai") > 0);
		assertTrue(AppWidgetConfigure.storeCityPinyin(app(), "Beijing", 6, "Beijing") > 0);
		assertEquals(6, DBHelper.WidgetCode.matchWidgetId("Beijing"));
		// A city with no row gives -2, and a widget id with no row gives null for the pinyin.
		assertEquals(-2, DBHelper.WidgetCode.matchWidgetId("Paris"));
		assertEquals("Shanghai", DBHelper.WidgetCode.matchWidgetPinyin(5));
		assertNull(DBHelper.WidgetCode.matchWidgetPinyin(7));

		// With nothing stored under WIDGET_PREFER_DEFAULT_CITY the default is shanghai; a value in
		// the com.dratevex preferences replaces it.
		assertEquals("shanghai", AppWidgetConfigure.getDefaultCityPinyin(app()));
		app().getSharedPreferences("com.dratevex", Context.MODE_PRIVATE).edit()
				.putString(SimUtil.DataStorge.WIDGET_PREFER_DEFAULT_CITY, "beijing").commit();
		assertEquals("beijing", AppWidgetConfigure.getDefaultCityPinyin(app()));
	}

	@Test
	public void cityCodeFileFillsBothMaps() {
		HashMap<String, String> cities = new HashMap<String, String>();
		HashMap<String, String> months = new HashMap<String, String>();
		PullHelper.parserCityCode(app(), cities, months);
		// The bundled file yields three cities and three month names, for example shanghai to
		// 101020100 and Jan to 1.
		assertEquals("101020100", cities.get("shanghai"));
		assertEquals(3, cities.size());
		assertEquals("1", months.get("Jan"));
		assertEquals(3, months.size());
	}

	@Test
	public void helpers() {
		// The default shadow network counts as available; online(false) marks every NetworkInfo
		// disconnected.
		assertTrue(SimUtil.isNetworkAvailable(app()));
		online(false);
		assertFalse(SimUtil.isNetworkAvailable(app()));

		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		assertTrue(SimUtil.isSdcard());
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		assertFalse(SimUtil.isSdcard());
		shadowOf((TelephonyManager) app().getSystemService(Context.TELEPHONY_SERVICE)).setLine1Number("5550100");
		assertEquals("5550100", SimUtil.getPhoneNum(Robolectric.buildActivity(Activity.class).get()));

		// The expected text is today in the pattern MM/d,E: two-digit month, day, a comma and the
		// short weekday.
		assertEquals(new SimpleDateFormat("MM/d,E").format(new Date()), SimUtil.DateUtil.parserCurDate(app()));
		for (Bitmap digit : SimUtil.DateUtil.getCurDatePic(app(), 0)) {
			assertNotNull(digit);
		}

		assertEquals("en", SimUtil.Customilize.getHl(app()));
		// After the locale switches to zh-rCN and the application is told of the new
		// configuration, getHl gives zh_CN.
		RuntimeEnvironment.setQualifiers("zh-rCN");
		app().onConfigurationChanged(new Configuration(app().getResources().getConfiguration()));
		assertEquals("zh_CN", SimUtil.Customilize.getHl(app()));

		assertEquals(app().getString(R.string.E001), SimUtil.ErrorMessage.getMessage(app(), "E001"));
		assertEquals(app().getString(R.string.E002), SimUtil.ErrorMessage.getMessage(app(), "E002"));
		assertEquals(app().getString(R.string.E003), SimUtil.ErrorMessage.getMessage(app(), "E003"));
		// An unknown code falls back to the text error_code.
		assertEquals("error_code", SimUtil.ErrorMessage.getMessage(app(), "E999"));

		RoboMenu menu = new RoboMenu(app());
		// Only the key a adds items; b leaves the menu empty, and the first item after a is New
		// Game.
		new MenuHelper().createMenu(app(), menu, "b");
		assertEquals(0, menu.size());
		new MenuHelper().createMenu(app(), menu, "a");
		assertEquals("New Game", menu.getItem(0).getTitle());

		WeatherManager.storePrefer(app(), "5,6");
		assertEquals("5,6", app().getSharedPreferences("com.dratevex", Context.MODE_PRIVATE)
				.getString(SimUtil.DataStorge.WIDGET_PREFER_ID, null));

		ShadowLog.clear();
		DLog.sys("T", "one");
		// Of the three calls only two log under T, the plain message and the one with a throwable,
		// formatted as message=>...,throwable=>...; the three-string call adds no entry.
		DLog.sys("T", new IllegalStateException("bad"), "two");
		DLog.sys("T", "a", "b", "c");
		assertEquals(2, ShadowLog.getLogsForTag("T").size());
		assertEquals(" message=>two,throwable=>java.lang.IllegalStateException: bad",
				ShadowLog.getLogsForTag("T").get(1).msg);
	}
}
