/*
 * Shows one swipeable page per saved widget city, each filled from that city's stored forecast
 * list, and refreshes the visible page on request. onResume reloads the widget rows from DBHelper,
 * rebuilds every page view and a fresh adapter, and picks the page to show from the "city_name"
 * extra or the last selected index. A refresh click sends the current row to WeatherService with
 * the local action com.dratevex.action_mgr1 and shows the progress dialog. The receiver registered
 * in onCreate dismisses the dialog, then redraws the matching page or shows a toast for an error
 * code. onPageSelected keeps currentIndex and the city title in step with the pager.
 */
package com.dratevex;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dratevex.model.ForecastInfo;
import com.dratevex.service.WeatherService;
import com.dratevex.support.DBHelper;
import com.dratevex.support.DLog;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class WeatherAct extends BaseActivity implements ViewPager.OnPageChangeListener {

	/**
	 * Page views in the same order as codes, so pager position n shows row n; onResume, the
	 * adapter and the receiver all share this list.
	 */
	ArrayList<View> mListViews;
	MyPagerAdapter myAdapter;
	private LinearLayout ll;
	ViewPager myViewPager;
	ProgressDialog pd;
	/**
	 * Kept across onResume calls, so coming back to this screen reopens the same page; written by
	 * onPageSelected and by the city match in onResume.
	 */
	int currentIndex = 0;
	private static final String TAG = "WeatherAct";
	String city;
	/**
	 * Set in onResume; click, onNewIntent and onPageSelected read it and rely on that load having
	 * run.
	 */
	List<DBHelper.WidgetCode> codes;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.main);

		ll = (LinearLayout) findViewById(R.id.main_info);
		myViewPager = (ViewPager) findViewById(R.id.viewpagerLayout);
		myViewPager.setOnPageChangeListener(this);

		mListViews = new ArrayList<View>();
		pd = new ProgressDialog(this);
		pd.setMessage(getString(R.string.loading_weather));

		IntentFilter filter = new IntentFilter();
		// WeatherService sends its result for this action through LocalBroadcastManager, so
		// registering locally is what lets br receive it.
		filter.addAction("com.dratevex.action_mgr1");
		LocalBroadcastManager.getInstance(this).registerReceiver(br, filter);

		// intent param
		city = getIntent().getStringExtra("city_name");
		DLog.sys(TAG, "get intent city=" + city);

	}

	@Override
	protected void onDestroy() {
		LocalBroadcastManager.getInstance(this).unregisterReceiver(br);
		// A refresh started from click may still be showing the dialog when the activity ends.
		pd.dismiss();
		super.onDestroy();
	}

	@Override
	protected void onResume() {
		super.onResume();
		int index = 0;

		// Reloaded on every resume, so the pages are rebuilt from the current rows each time the
		// screen comes back.
		codes = DBHelper.WidgetCode.loadWidgets(false);
		// Cities deleted in the manager can leave currentIndex past the end; the last page is
		// shown instead.
		if (currentIndex >= codes.size()) {
			currentIndex = Math.max(codes.size() - 1, 0);
		}
		// getItemPosition returns POSITION_NONE, so notifying the old adapter after clearing the
		// list makes the pager discard every page it holds; destroyItem's try/catch covers its
		// lookups into the now empty list.
		mListViews.clear();
		if (myAdapter != null) {
			myAdapter.notifyDataSetChanged();
		}
		for (DBHelper.WidgetCode code : codes) {
			// A city from the intent overrides the kept index, and the loop does not stop at the
			// first match. Example: with rows [A, B, A] and city A, currentIndex ends at 2.
			if (city != null && city.equals(code.getCity())) {
				currentIndex = index;
			}
			View view = LayoutInflater.from(this).inflate(
					R.layout.main_group_item, null);
			List<ForecastInfo> infos = code.list;
			view.setTag(code.getCity());
			viewIndex(infos, view);
			mListViews.add(view);
			index++;
		}
		// A new adapter rather than a reused one makes the pager ask for every page afresh.
		myAdapter = new MyPagerAdapter();
		myViewPager.setAdapter(myAdapter);
		if (!mListViews.isEmpty()) {
			myViewPager.setCurrentItem(currentIndex);
		}
		// The title for page 0 is set here directly; for any other index it comes from
		// onPageSelected when setCurrentItem moves the pager.
		if (!codes.isEmpty() && currentIndex == 0) {
			((TextView) findViewById(R.id.main_city)).setText(codes.get(0).getCity());
		}
	}

	/**
	 * Serves the prebuilt views in mListViews as pages, with each page's key object being the view
	 * itself, which is why isViewFromObject compares identity.
	 */
	private class MyPagerAdapter extends PagerAdapter {

		@Override
		public int getItemPosition(Object object) {
			// Reporting every item as gone is what makes notifyDataSetChanged rebuild all pages.
			return POSITION_NONE;
		}

		@Override
		public void destroyItem(View container, int position, Object object) {
			try {
				((ViewPager) container).removeView(mListViews.get(position));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		@Override
		public void finishUpdate(View container) {
		}

		@Override
		public int getCount() {
			return mListViews.size();
		}

		@Override
		public Object instantiateItem(View container, int position) {
			((ViewPager) container).addView(mListViews.get(position), 0);
			return mListViews.get(position);
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

		@Override
		public void restoreState(Parcelable state, ClassLoader loader) {
		}

		@Override
		public Parcelable saveState() {
			// No pager state is saved, because onResume rebuilds every page anyway.
			return null;
		}

		@Override
		public void startUpdate(View container) {
		}

	}

	BroadcastReceiver br = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals("com.dratevex.action_mgr1")) {
				pd.dismiss();
				DBHelper.WidgetCode wc = (DBHelper.WidgetCode) intent.getSerializableExtra("widget_code");
				String code = intent.getStringExtra("error_code");
				// Codes starting with "E" mark failure. On success the service sends an empty
				// code, and wc.list then holds the fresh days.
				if (!code.startsWith("E")) {
					// Pages are found by the city tag set in onResume, among all pages, since the
					// pager keeps only those next to the visible one; two widgets with the same
					// city share one lookup.
					for (View v : mListViews) {
						if (wc.getCity().equals(v.getTag())) {
							viewIndex(wc.list, v);
							break;
						}
					}
				} else {
					// The error code is also the name of a string resource in this package, and
					// that string is shown as a toast.
					int resId = context.getResources().getIdentifier(code,
							"string", "com.dratevex");

					Toast.makeText(context, context.getString(resId),
							Toast.LENGTH_SHORT).show();
				}

			}
		}
	};

	/**
	 * Fills one page from a forecast list. Entry 0 drives the header, entries 2 to 5 fill the four
	 * slots main_0 to main_3, and entry 1 is not shown. An empty list only hides the main_info
	 * block. In the header, a null current temperature is replaced by the high.
	 */
	public void viewIndex(List<ForecastInfo> infos, View view) {
		if (infos.isEmpty()) {
			view.findViewById(R.id.main_info).setVisibility(View.INVISIBLE);
		} else {
			view.findViewById(R.id.main_info).setVisibility(View.VISIBLE);
			ForecastInfo info = infos.get(0);

			((TextView) view.findViewById(R.id.main_temper)).setText(info
					.getTemper() != null ? info.getTemper() : info.getHigh());
			((TextView) view.findViewById(R.id.main_date)).setText(info
					.getDay_of_week());
			((TextView) view.findViewById(R.id.main_lh)).setText(info.getLow()
					+ "/" + info.getHigh());
			((TextView) view.findViewById(R.id.main_condition))
					.setText(WeatherManager.getWeatherStrRes(
							info.getCondition(), info.getWind1()));
			((ImageView) view.findViewById(R.id.main_temper_img))
					.setImageResource(WeatherManager.getWeatherRes(
							info.getIcon(), info.getWind1()));
			
			((TextView) view.findViewById(R.id.main_date)).setText(new SimpleDateFormat("MM/d,E").format(new Date()));

			// Example: m=1 reads infos[2] into main_0, and m=4 reads infos[5] into main_3. The
			// slot ids are resolved by name at run time, so the layout must define main_0 through
			// main_3.
			for (int m = 1; m <= 4; m++) {
				ForecastInfo inf = infos.get(m + 1);
				int id = getResources().getIdentifier("main_" + (m - 1), "id",
						"com.dratevex");
				View t = view.findViewById(id);
				((TextView) t.findViewById(R.id.main_week))
						.setText(WeatherManager.getWeatherStrRes(
								inf.getDay_of_week().trim(), "null"));
				((TextView) t.findViewById(R.id.main_lowhigh)).setText(inf
						.getLow() + "/" + inf.getHigh());
				((TextView) t.findViewById(R.id.main_wind))
						.setText(WeatherManager.getWeatherStrRes(
								inf.getCondition(), inf.getWind1()));
				((ImageView) t.findViewById(R.id.main_img))
						.setImageResource(WeatherManager.getWeatherRes(inf.getIcon(),
								inf.getWind1()));
			}

		}
	}

	public void bindView(LinearLayout ll, View view, ForecastInfo info) {

	}

	public void click(View v) {
		if (v.getId() == R.id.main_mgr) {
			Intent intent = new Intent(this, MgrAct.class);
			startActivity(intent);
		} else if (v.getId() == R.id.main_refresh && !codes.isEmpty()) {
			// The service fetches the row under currentIndex and answers on the local action
			// registered in onCreate.
			pd.show();
			DBHelper.WidgetCode wc = codes.get(currentIndex);
			Intent intent = new Intent(WeatherAct.this, WeatherService.class);
			intent.putExtra("widget_code", wc);
			intent.setAction("com.dratevex.action_mgr1");
			startService(intent);
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Unlike onResume, the first row whose city matches wins here.
		city = intent.getStringExtra("city_name");
		DLog.sys(TAG, "new intent city=" + city);
		int index = 0;
		for (DBHelper.WidgetCode code : codes) {
			if (code.getCity().equals(city)) {
				break;
			}
			index++;
		}
		if (!codes.isEmpty()) {
			myViewPager.setCurrentItem(index);
		}
	}

	@Override
	public void onPageScrollStateChanged(int arg0) {

	}

	@Override
	public void onPageScrolled(int arg0, float arg1, int arg2) {

	}

	@Override
	public void onPageSelected(int arg0) {
		// Refresh and the next onResume both use this index.
		currentIndex = arg0;
		((TextView) findViewById(R.id.main_city)).setText(codes.get(arg0).getCity());

	}
}
