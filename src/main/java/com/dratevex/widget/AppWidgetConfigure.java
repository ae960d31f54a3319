/*
 * Lets the user pick a city for a weather widget, fetch its forecast and hand the result to the
 * widget receiver. Tapping the single list row or submitting a search query starts a
 * WeatherThread. That thread takes the query, or a geocoded address from the last known location
 * when none is set, downloads and parses the forecast JSON, saves the city through
 * DBHelper.WidgetCode and broadcasts it within the package. Progress and errors go back to the UI
 * thread through the handler. The static forecast and error code are process-wide slots that
 * SimBroadcastReceiver fills and SimAppWidgetProvider reads when redrawing widgets.
 */
package com.dratevex.widget;

import android.app.ListActivity;
import android.app.ProgressDialog;
import android.app.SearchManager;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Criteria;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.dratevex.HttpConnectionHelper;
import com.dratevex.R;
import com.dratevex.model.ForecastInfo;
import com.dratevex.support.DBHelper;
import com.dratevex.support.DLog;
import com.dratevex.support.SimUtil;
import com.google.ads.AdView;
import com.google.gson.Gson;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The configuration screen for the weather widget.
 */
public class AppWidgetConfigure extends ListActivity  {

	/**
	 * Process-wide latest forecast; SimBroadcastReceiver stores it before SimAppWidgetProvider
	 * draws an update, so those two calls must stay in that order.
	 */
	private static ForecastInfo info = null;
	private static String error_code = null;

	public static final String TAG = "AppWidgetConfigure";
	private AdView adView;

	private TextView emptyView;
	private TextView hotView;

	ProgressDialog pd;

	private GridView vFindCityGrid;
	private TextView vHotTitle;
	private EditText vFindKey;
	private ArrayList<DBHelper.City> list;

	private String str;

	private ImageButton vBtnClear;

	private String field;
	private String parent;
	private int type = 1;
	private boolean isParent = true;

	/**
	 * Stays INVALID_APPWIDGET_ID when the activity is opened without a widget id; WeatherThread
	 * uses that to choose between configuring a widget and the manager broadcast.
	 */
	int mAppWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID;
	public static final String ACTION_CONFIGURE = "com.dratevex.action.configure";

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        Intent intent = getIntent();
        Bundle extras = intent.getExtras();
        DLog.test(TAG, "onCreate weather AppWidgetConfigure");
        if (extras != null) {
            mAppWidgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID,  AppWidgetManager.INVALID_APPWIDGET_ID);
        }

		// Typed keys start a local search, and onSearchRequested opens the search box at once; a
		// submitted query comes back as an ACTION_SEARCH intent handled in onNewIntent.
		setDefaultKeyMode(DEFAULT_KEYS_SEARCH_LOCAL);
		onSearchRequested();

		setContentView(R.layout.act_find_city2);

        pd = new ProgressDialog(this);
        pd.setMessage(getString(R.string.loading_weather));

        // The list holds one row: the saved preference under "value" or, when none is stored, the
        // auto-position label.
        ArrayAdapter adapter= new ArrayAdapter<String> (this, android.R.layout.simple_list_item_1, android.R.id.text1,
        		new String [] {
                this.getApplicationContext().getSharedPreferences("com.dratevex", Context.MODE_PRIVATE).getString("value", getString(R.string.auto_position))});

        this.getListView().setAdapter(adapter);

    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);
        // WeatherThread dismisses this dialog by sending message 0 after the fetch, or message 2
        // when no location could be resolved.
        pd.show();

		// When q has not been set by a search or an earlier run, the thread falls back to the
		// current location.
		new WeatherThread().start();
    }

	private void handleSearchQuery(Intent queryIntent) {
		String queryAction = queryIntent.getAction() ;

		if (Intent.ACTION_SEARCH.equals(queryAction)) {
			onSearch(queryIntent);
		}
	}

	/**
	 * handle click the hardware search key, then start onNewIntent callback method
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		DLog.test(TAG, "onNewIntent weather AppWidgetConfigure");
		handleSearchQuery(intent);
	}

	private void onSearch(Intent intent) {
		String queryString = intent.getStringExtra(SearchManager.QUERY);
		// Blank or missing queries are ignored; without a network only the E001 toast appears and
		// no fetch starts.
		if (queryString != null && queryString.trim().length() != 0) {
			if (SimUtil.isNetworkAvailable(this)) {
	    		pd.show();
				// The query reaches the thread through the shared field q, which keeps it for
				// later runs as well.
				q = queryString;
				new WeatherThread().start();
			} else {
				Toast.makeText(this, R.string.E001, Toast.LENGTH_LONG).show();
			}
		}
	}

	public static void storeForecastInfo(ForecastInfo _info) {
		info = _info;
	}

	public static ForecastInfo loadForecastInfo() {
		return info;
	}

	public static void removeWidgetId(Context context, int widget_id) {
		DBHelper.WidgetCode.removeWidgetId(widget_id);
	}

	public static List<DBHelper.WidgetCode> loadWidgets(Context context) {
		return DBHelper.WidgetCode.loadWidgets(true);
	}

	public static String getDefaultCityPinyin(Context context) {
		return context.getSharedPreferences("com.dratevex",
		Context.MODE_PRIVATE).getString("com.dratevex.widget_default_city", "shanghai");
	}

	public static long storeCityPinyin(Context context, String pinyin, int widget_id, String city) {
		return DBHelper.WidgetCode.storeCityPinyin(pinyin, widget_id, city);
	}

	public static void storeErrorCode(String _error_code) {
		error_code = _error_code;
	}

	public static String loadErrorCode() {
		// Falls back to E001 when no error has been stored yet.
		return error_code != null ? error_code : "E001";
	}

	String q;
	public class WeatherThread extends Thread {
		@Override
		public void run() {

			Intent intent = new Intent();

	        // no query given: fall back to the current location
	        if (q == null) {
	        	// getAddress geocodes the device's last known location; the resulting address line
	        	// becomes the query for this and later runs.
	        	q = getAddress(getApplicationContext(), 0, 0);
	        	if (q == null) {
	        		// Message 2 reaches the handler's else branch, which dismisses the progress
	        		// dialog.
	        		int resId = getResources().getIdentifier("auto_failed", "string", "com.dratevex");
					Message message = handler.obtainMessage(2, getResources().
							getString(resId));
					handler.sendMessage(message);
					return;
	        	}
	        }

			// The query serves as both pinyin and city name; widget id 0 is replaced below when a
			// real widget is being configured.
			DBHelper.WidgetCode widgetCode = new DBHelper.WidgetCode(0, q, q);

			String hl = SimUtil.Customilize.getHl(getApplicationContext());
			// Fills widgetCode.list in place and returns "" on success, E001 when the request
			// gives no body, and E003 on any exception.
			String error_code = getForcaseInfo(
					widgetCode.getPinyin(), widgetCode.list, new String[6], hl, false
					);


	        handler.sendEmptyMessage(0);

			// Success is an empty string, so any code starting with E counts as failure.
			if (!error_code.startsWith("E")) {
				if (mAppWidgetId != AppWidgetManager.INVALID_APPWIDGET_ID) {
					widgetCode.setWidget_id(mAppWidgetId);
					intent.setAction("com.dratevex.action.update");
					intent.setPackage(getPackageName());
					// Saves the city and the JSON-serialized forecast list under the widget id
					// before broadcasting.
					DBHelper.WidgetCode.storeCity(widgetCode.getPinyin(), widgetCode.getWidget_id(), widgetCode.getCity(),
							new Gson().toJson(widgetCode.list), 0, -1);
			        intent.putExtra("error_code", error_code);
			        intent.putExtra("widget_code", widgetCode);
					DLog.sys(TAG, "send intent " + intent);
			        // This action is SimBroadcastReceiver's ACTION_UPDATE, which stores
			        // list.get(0) and redraws this widget.
			        sendBroadcast(intent);

			        Intent resultValue = new Intent();
			        resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mAppWidgetId);
			        // The widget host expects RESULT_OK carrying this id; otherwise the
			        // configuration counts as cancelled.
			        setResult(RESULT_OK, resultValue);
			        finish();
				} else {
					intent.putExtra("error_code", error_code);
					intent.putExtra("widget_code", widgetCode);
					intent.setAction("com.dratevex.action_mgr");
					intent.setPackage(getPackageName());
					// Without a widget id the city is stored under id 0 and announced with the
					// manager action instead.
					DBHelper.WidgetCode.storeCity(widgetCode.getPinyin(), 0, widgetCode.getCity(),
							new Gson().toJson(widgetCode.list), 0, -1);
					sendBroadcast(intent);
					DLog.sys(TAG, "send intent " + intent);
					finish();
				}
			} else {
				// Error codes double as string resource names; for example, E003 looks up the
				// string named E003.
				int resId = getResources().getIdentifier(error_code, "string", "com.dratevex");
				Message message = handler.obtainMessage(1, getResources().
						getString(resId));
				handler.sendMessage(message);
				return ;
			}
		}

		private String getForcaseInfo(String txt, List<ForecastInfo> infos, String[] conditions, String hl, boolean auto_flag) {
			try {
				DLog.test(TAG, ">>>txt=" + txt);

				infos.clear();

				String urlPattern = "http://weather.example/api/weather/weather.php?query=%1$s";

				// The query is URL-encoded into %1$s, so "new york" is sent as new+york.
				String url = String.format(urlPattern, URLEncoder.encode(txt, "UTF-8"));

				String result = HttpConnectionHelper.doGet(url, null);

				if (result != null) {
					// The response is a JSON array with one object per day, each turned into a
					// ForecastInfo in order.
					JSONArray jo = new JSONArray(result);
					int len = jo.length();
					for (int i = 0; i < len; i++) {
						JSONObject obj = jo.getJSONObject(i);

						ForecastInfo info = new ForecastInfo();
						// lowh holds high/low; for example, "H: 30 / L: 20" splits into "H: 30 "
						// and " L: 20", giving high 30 and low 20, while a value without a slash
						// throws and the method returns E003.
						String[] lowh = obj.getString("lowh").split("/");
						lowh[0] = lowh[0].replaceAll("H:", "").trim();
						lowh[1] = lowh[1].replaceAll("L:", "").trim();
						info.setHigh(lowh[0]);
						info.setLow(lowh[1]);

						// The wind field feeds both icon and condition; wind1 is passed along to
						// WeatherManager's resource lookups.
						info.setIcon(obj.getString("wind"));
						info.setWind1(obj.getString("wind1"));
						info.setCondition(obj.getString("wind"));
						info.setDay_of_week(obj.getString("dayweek"));
						info.setTemper(obj.getString("temper"));
						infos.add(info);
					}
				} else {
					return "E001";
				}

				return "";
			} catch (Exception e) {
				e.printStackTrace();
				return "E003";
			}
		}
	}

	/**
	 * Built on the thread that creates the activity, so messages run on the UI thread; what 1
	 * shows its text as a toast, and every other what dismisses the progress dialog.
	 */
	Handler handler = new Handler(){
	    @Override
	    public void handleMessage(Message msg){
	    	super.handleMessage(msg);
			if (msg.what == 1) {
				Toast.makeText(AppWidgetConfigure.this, (String)msg.obj, Toast.LENGTH_LONG).show();
			} else {
                pd.dismiss();
			}
	    }
	};

	/**
	 * Starts a fetch with whatever q currently holds, like a list tap.
	 */
	public void click(View v) {
		pd.show();
		new WeatherThread().start();
	}

	public String getAddress(Context ctx, double latitude, double longitude) {
		LocationManager locationManager =  (LocationManager) getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
        Criteria crit = new Criteria();
        crit.setAccuracy(Criteria.ACCURACY_FINE);
        crit.setAltitudeRequired(false);
        crit.setBearingRequired(false);
        crit.setCostAllowed(true);
        crit.setPowerRequirement(Criteria.POWER_LOW);
        // Picks the best enabled provider for fine accuracy at low power; when there is none,
        // currentLocation stays null.
        String provider = locationManager.getBestProvider(crit, true);
        Location currentLocation = provider == null ? null : locationManager.getLastKnownLocation(provider);
		Geocoder geocoder = new Geocoder(ctx);
		List<Address> places = null;
		int i  = 5;
		// Tries geocoding up to five times until a result list comes back; each exception just
		// uses up one attempt.
		while(i >0 && places == null) {
			try {
				places = geocoder.getFromLocation(
					currentLocation.getLatitude(), currentLocation.getLongitude(), 5);
			}catch (Exception e) {
				e.printStackTrace();
			}
			i--;

			DLog.test(TAG, "places=" + places);
		}
		if (places != null && places.size() > 0) {
			// Returns the second address line of the first match, which becomes the city query.
			return places.get(0).getAddressLine(1);
		}
		return null;
    }
}
