/*
 * Drives WeatherAct over cities stored through Fixture: one pager page per stored city, tagged
 * with its name, with the main_city title following the current page. A city_name extra picks the
 * page at start and on a new intent, and the refresh button starts WeatherService for the visible
 * city, whose answer redraws that city's page even after it is detached.
 */
package com.dratevex;

import static com.dratevex.Fixture.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import com.dratevex.service.WeatherService;
import com.dratevex.support.DBHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

	@Before
	public void setUp() throws Exception {
		reset();
	}

	@Test
	public void showsOnePagePerCityAndSwipingSetsTheTitle() {
		store("Shanghai", 0);
		store("Beijing", 0);
		store("Paris", 0);
		// Deleting by row id leaves two pages, in the order the cities were stored.
		DBHelper.WidgetCode.deleteWidget((int) find("Paris")._id);
		WeatherAct act = Robolectric.buildActivity(WeatherAct.class).setup().get();
		ViewPager pager = act.findViewById(R.id.viewpagerLayout);
		assertEquals(2, pager.getAdapter().getCount());
		assertEquals("Shanghai", title(act));

		View page = pager.findViewWithTag("Shanghai");
		// Fixture's day 0 gives temper 10, low 20 and high 30; main_lh shows low/high, and sunny
		// shows as Sunny with the sunny icon.
		assertEquals("10", text(page, R.id.main_temper));
		assertEquals("Sunny", text(page, R.id.main_condition));
		assertEquals("20/30", text(page, R.id.main_lh));
		assertEquals(R.drawable.sunny, shadowOf(((android.widget.ImageView) page.findViewById(R.id.main_temper_img)).getDrawable()).getCreatedFromResId());
		// the four panels hold days 3 to 6
		assertEquals("Monday", text(page.findViewById(R.id.main_0), R.id.main_week));
		// main_0 is day index 2, Monday with condition cloudy; main_3 is index 5, with low 25 and
		// high 35.
		assertEquals("Cloudy", text(page.findViewById(R.id.main_0), R.id.main_wind));
		assertEquals("25/35", text(page.findViewById(R.id.main_3), R.id.main_lowhigh));

		pager.setCurrentItem(1);
		assertEquals("Beijing", title(act));

		act.findViewById(R.id.main_mgr).performClick();
		assertEquals(MgrAct.class.getName(), shadowOf(act).getNextStartedActivity().getComponent().getClassName());
	}

	static String title(WeatherAct act) {
		return ((TextView) act.findViewById(R.id.main_city)).getText().toString();
	}

	@Test
	public void cityNameOpensThatPageAtStartAndFromANewIntent() {
		store("Shanghai", 0);
		store("Beijing", 0);
		// Tokyo is stored with no forecast and becomes the third page.
		DBHelper.WidgetCode.storeCityPinyin("Tokyo", 0, "Tokyo");
		ActivityController<WeatherAct> c = Robolectric.buildActivity(WeatherAct.class,
				new Intent(app(), WeatherAct.class).putExtra("city_name", "Beijing")).setup();
		ViewPager pager = c.get().findViewById(R.id.viewpagerLayout);
		assertEquals(1, pager.getCurrentItem());
		assertEquals("Beijing", title(c.get()));

		// Pausing, delivering the new intent and resuming moves the pager to index 2.
		c.pause().newIntent(new Intent().putExtra("city_name", "Tokyo")).resume();
		assertEquals(2, pager.getCurrentItem());
		assertEquals("Tokyo", title(c.get()));
		// a city with no forecast yet has its page without the panel
		assertEquals(View.INVISIBLE, pager.findViewWithTag("Tokyo").findViewById(R.id.main_info).getVisibility());
	}

	@Test
	public void refreshFetchesTheVisibleCityAndRedrawsItsPage() throws Exception {
		for (String city : new String[] { "Beijing", "Shanghai", "Paris", "Rome" }) {
			store(city, 0);
		}
		ActivityController<WeatherAct> c = Robolectric.buildActivity(WeatherAct.class).setup();
		WeatherAct act = c.get();
		ViewPager pager = act.findViewById(R.id.viewpagerLayout);
		pager.setCurrentItem(1);
		act.findViewById(R.id.main_refresh).performClick();
		// Refresh only starts the service, with action com.dratevex.action_mgr1; the test then
		// runs that service itself with the same intent.
		Intent request = shadowOf(act).getNextStartedService();
		assertEquals("com.dratevex.action_mgr1", request.getAction());
		View page = pager.findViewWithTag("Shanghai");
		// the reply comes after a swipe two pages on, which detaches the refreshed page
		pager.setCurrentItem(3, false);
		// ViewPager keeps only the current page and its neighbours by default, so page 1 is gone
		// once page 3 shows.
		assertNull(pager.findViewWithTag("Shanghai"));
		Robolectric.buildService(WeatherService.class, request).create().startCommand(0, 1);
		// The server's answer for Shanghai has temper 28, low 21 and high 30, and is stored as
		// well as drawn; Rome keeps Fixture's values.
		await(() -> "28".equals(text(page, R.id.main_temper)));
		assertEquals("Sunny", text(page, R.id.main_condition));
		assertEquals("21/30", text(page, R.id.main_lh));
		assertEquals("28", find("Shanghai").list.get(0).getTemper());
		assertEquals("10", text(pager.findViewWithTag("Rome"), R.id.main_temper));

		// cities deleted in the manager while the last page was shown: the refresh takes what is left
		for (String city : new String[] { "Shanghai", "Paris", "Rome" }) {
			DBHelper.WidgetCode.deleteWidget((int) find(city)._id);
		}
		// Resuming reloads the cities, so only Beijing is left and the title falls back to it.
		c.pause().resume();
		assertEquals("Beijing", title(act));
		// with the server stopped, the error shows as a toast
		server.stop(0);
		// Clearing the field makes the next Fixture.reset start a new server and point the proxy
		// at it.
		server = null;
		act.findViewById(R.id.main_refresh).performClick();
		request = shadowOf(act).getNextStartedService();
		// The request carries the WidgetCode itself as the serializable extra widget_code.
		assertEquals("Beijing", ((DBHelper.WidgetCode) request.getSerializableExtra("widget_code")).getCity());
		Robolectric.buildService(WeatherService.class, request).create().startCommand(0, 1);
		await(() -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals(app().getString(R.string.E001), ShadowToast.getTextOfLatestToast());

		// with no city left, refresh has nothing to fetch
		DBHelper.WidgetCode.deleteWidget((int) find("Beijing")._id);
		c.pause().resume();
		act.findViewById(R.id.main_refresh).performClick();
		// No service is started when no city is stored.
		assertNull(shadowOf(act).getNextStartedService());
	}
}
