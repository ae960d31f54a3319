/*
 * Background service that fetches forecasts over HTTP for widget rows, stores them through
 * DBHelper and reports each result by broadcast. startCmd dispatches each start intent by its
 * action to a new WeatherThread. That thread calls getForcaseInfo, saves the list on success and
 * broadcasts an error_code plus the widget_code, either package-wide or, for
 * com.dratevex.action_mgr1, through LocalBroadcastManager. When the network is down, the timer
 * task is flagged and retries each minute by replaying the boot action. Alongside this, a handler
 * ticks every second to refresh widgets, and a location thread stores an address line in shared
 * preferences when none is saved.
 */
package com.dratevex.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Criteria;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.IBinder;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;

import com.dratevex.HttpConnectionHelper;
import com.dratevex.model.ForecastInfo;
import com.dratevex.support.DBHelper;
import com.dratevex.support.DLog;
import com.dratevex.support.SimUtil;
import com.dratevex.widget.AppWidgetConfigure;
import com.dratevex.widget.SimBroadcastReceiver;
import com.google.gson.Gson;

import java.net.URLEncoder;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONObject;

public class WeatherService extends Service {

	public static final String TAG = "WeatherService";

	private Timer timer;

	private MTimerTask task;

	public void onCreate() {
		super.onCreate();
		DLog.sys(TAG, "start weather service");
		// The timer is a daemon; its first run comes after 5 s and then every 60 s until onDestroy
		// cancels it.
		timer = new Timer(true);
		task = new MTimerTask();
		timer.schedule(task, 5000, 60 * 1000);

		mHandler = new Handler();
		mTicker = new Runnable() {
			public void run() {
				if (!mTickerStopped) {
					SimBroadcastReceiver.updateWidget(getApplicationContext(),
							"com.dratevex.action.time_changed", -1, null);
					long now = SystemClock.uptimeMillis();
					// Aligns the next tick to the next whole second of uptime. Example: now=12345
					// gives next=13000.
					long next = now + (1000 - now % 1000);
					mHandler.postAtTime(mTicker, next);

				}
			}
		};
		// The first tick runs at once; later ones are posted through mHandler, which was created
		// on this same thread.
		mTicker.run();

		locThread = new LocationThread();
		locThread.start();
	}

	private LocationThread locThread;

	/**
	 * Every 1800000 ms (30 minutes), stores an address under the key "value" if none is stored
	 * yet, and never replaces one once it is saved. Any exception ends the loop, including the
	 * interrupt from onDestroy while the thread sleeps.
	 */
	class LocationThread extends Thread {
		boolean flag = true;

		@Override
		public void run() {
			try {
				while (flag) {
					String addr = getApplicationContext()
							.getSharedPreferences("com.dratevex",
									Context.MODE_PRIVATE).getString("value",
									null);
					if (addr == null) {
						String val = getAddress(getApplicationContext(), 0, 0);
						if (val != null) {
							getApplicationContext()
									.getSharedPreferences("com.dratevex",
											Context.MODE_PRIVATE).edit()
									.putString("value", val).commit();
						}

					}
					sleep(1800000);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		/**
		 * The position comes from the last known fix of the best enabled provider. Up to five
		 * geocoder attempts are made, stopping at the first that returns a list.
		 */
		public String getAddress(Context ctx, double latitude, double longitude) {
			LocationManager locManager = (LocationManager) getApplicationContext()
					.getSystemService(Context.LOCATION_SERVICE);
			Criteria criteria = new Criteria();
			// 获取卫星提供器支持, 显示精度
			criteria.setAccuracy(Criteria.ACCURACY_FINE);
			criteria.setAltitudeRequired(false);
			criteria.setBearingRequired(false);
			// 允许产生费用
			criteria.setCostAllowed(true);
			// 设置低功耗
			criteria.setPowerRequirement(Criteria.POWER_LOW);

			// 获取最佳服务提供商
			String provider = locManager.getBestProvider(criteria, true);
			// With no enabled provider there is no location; the attempts below then find nothing.
			Location location = provider == null ? null : locManager.getLastKnownLocation(provider);

			String strAddress = null;
			// 逆地址解析
			Geocoder geocoder = new Geocoder(ctx);
			int index = 5;
			List<Address> places = null;
			// With a null location, every attempt throws inside the try, so all five run and
			// places stays null.
			while (index > 0 && places == null) {
				try {
					places = geocoder.getFromLocation(location.getLatitude(),
							location.getLongitude(), 5);
				} catch (Exception e) {
					e.printStackTrace();
				}
				DLog.sys(TAG, "places=" + places);
				index--;
			}

			// 得到地址
			if (places != null && places.size() > 0) {
				Address address = places.get(0);
				// This is the second address line; an address with fewer lines gives null, and
				// then the caller stores nothing.
				strAddress = address.getAddressLine(1);
			}
			return strAddress;
		}
	}

	private Handler mHandler;
	private boolean mTickerStopped;
	private Runnable mTicker;

	@Override
	public void onDestroy() {
		if (timer != null) {
			timer.cancel();
		}
		mTickerStopped = true;
		mHandler.removeCallbacks(mTicker);
		mHandler = null;
		// Ends the location thread's loop and wakes it from its sleep.
		locThread.flag = false;
		locThread.interrupt();
		super.onDestroy();
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		if (intent != null) {
			startCmd(intent);
		}

		// START_STICKY lets the system recreate the service with a null intent, which the check
		// above ignores.
		return START_STICKY;
	}

	@Override
	public void onStart(Intent intent, int startId) {
		DLog.test(TAG, "android 1.5 onStart");
		if (intent != null) {
			startCmd(intent);
		}
	}

	/**
	 * Routes by action. Update and configure fetch one row when the network is up; otherwise they
	 * flag the timer and broadcast E001 at once. Boot fetches every configured widget, or stops
	 * the service when there are none. The two mgr actions fetch one row and reply on the same
	 * action. Each fetch runs on its own WeatherThread, so this method returns without waiting.
	 */
	private void startCmd(Intent intent) {
		String action = intent.getAction();
		if (action != null) {
			DLog.sys(TAG, "startCmd," + intent.getAction());
			if (action.equals("com.dratevex.action.update")
					|| action.equals("com.dratevex.action.configure")) {
				if (SimUtil.isNetworkAvailable(getApplicationContext())
				) {
					if (task != null) {
						// The network is up, so the timer's retry is no longer needed.
						task.setNeedUpdate(false);
					}
					 DBHelper.WidgetCode widgetCode = (DBHelper.WidgetCode) intent
					 .getSerializableExtra("widget_code");
					 new WeatherThread(widgetCode).triggerResponse();
				} else {
					if (task != null) {
						task.setNeedUpdate(true);
					}
					DLog.sys(TAG, "startCmd,isNeedUpdate=true");
					Intent mIntent = new Intent();
					mIntent.setAction("com.dratevex.action.update");
					mIntent.putExtra("error_code", "E001");
					mIntent.putExtra("widget_code",
							intent.getSerializableExtra("widget_code"));
					// Limiting the broadcast to this package matches the success broadcasts sent
					// by WeatherThread.
					mIntent.setPackage(getPackageName());
					sendBroadcast(mIntent);
				}

			} else if (action.equals("android.intent.action.BOOT_COMPLETED")) {
				if (SimUtil.isNetworkAvailable(getApplicationContext())) {
					if (task != null) {
						task.setNeedUpdate(false);
					}
					DLog.sys(TAG, "startCmd,request google weather");
					List<DBHelper.WidgetCode> list = AppWidgetConfigure.loadWidgets(getApplicationContext());
					if (list.isEmpty()) {
						stopSelf();
					}else{
						for (DBHelper.WidgetCode code : list) {
							new WeatherThread(code).triggerResponse();
						}	
					}
					
				} else {
					if (task != null) {
						task.setNeedUpdate(true);
					}
					DLog.sys(TAG, "startCmd,isNeedUpdate=true");
				}
			} else if (action.equals("com.dratevex.action.time_changed")) {
				// nothing to do for clock ticks
			} else if (action.equals("com.dratevex.action_mgr")) {
				 DBHelper.WidgetCode widgetCode = (DBHelper.WidgetCode) intent
				 .getSerializableExtra("widget_code");
				 new WeatherThread(widgetCode,"com.dratevex.action_mgr").triggerResponse();	
			}else if (action.equals("com.dratevex.action_mgr1")) {
				 DBHelper.WidgetCode widgetCode = (DBHelper.WidgetCode) intent
				 .getSerializableExtra("widget_code");
				 new WeatherThread(widgetCode,"com.dratevex.action_mgr1").triggerResponse();	
			}
		}

	}

	private class MTimerTask extends TimerTask {
		/**
		 * Stays true until a later startCmd finds the network up, so the boot replay repeats each
		 * minute until then.
		 */
		boolean isNeedUpdate = false;

		public void setNeedUpdate(boolean flag) {
			isNeedUpdate = flag;
		}

		@Override
		public void run() {
			if (isNeedUpdate) {
				DLog.sys(TAG, "isNeedUpdate=true,request  weather");
			}
			if (isNeedUpdate
					&& SimUtil.isNetworkAvailable(getApplicationContext())) {
				DLog.sys(TAG, "isNeedUpdate=true,network is available");
				Intent intent = new Intent();
				// Replaying the boot action refetches every configured widget, not only the row
				// that failed.
				intent.setAction("android.intent.action.BOOT_COMPLETED");
				startCmd(intent);
			}
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	/**
	 * Clears list and refills it from a JSON array of days fetched for the city query. Returns ""
	 * on success, E001 when doGet returns null, and E003 when any step throws. Because the list is
	 * emptied first, it stays empty on E001 and may hold the days parsed before the failure on
	 * E003.
	 */
	private String getForcaseInfo(String city, List<ForecastInfo> list,
			String[] forecast_info, String hl, boolean flag) {

		try {
			DLog.test(TAG, ">>>txt=" + city);
			String error = "E001";
			list.clear();
			String url = "http://forecast.example/api/weather/weather.php" + "?query=" + URLEncoder.encode(city, "UTF-8");
			String val = HttpConnectionHelper.doGet(url, null);
			if (val != null) {
				error = "";
				JSONArray jsonArray = new JSONArray(val);
				int len = jsonArray.length();
				for (int i = 0; i < len; i++) {
					JSONObject jsonObj = jsonArray.getJSONObject(i);
					ForecastInfo info = new ForecastInfo();
					// lowh is read as "H:x / L:y": the first part minus "H:" becomes the high, and
					// the second minus "L:" the low. Example: "H:30 / L:21" gives high 30 and low
					// 21. A value without a slash throws, which yields E003.
					String[] lowHigh = jsonObj.getString("lowh").split("/");
					lowHigh[0] = lowHigh[0].replaceAll("H:", "").trim();
					lowHigh[1] = lowHigh[1].replaceAll("L:", "").trim();

					info.setHigh(lowHigh[0]);

					info.setLow(lowHigh[1]);

					// The same wind field feeds both icon and condition, and WeatherManager looks
					// each one up by name, falling back to wind1.
					info.setIcon(jsonObj.getString("wind"));

					info.setWind1(jsonObj.getString("wind1"));

					info.setCondition(jsonObj.getString("wind"));

					info.setDay_of_week(jsonObj.getString("dayweek"));
					
					info.setTemper(jsonObj.getString("temper"));

					list.add(info);
				}
			} else {
				error = "E001";
			}
			return error;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return "E003";
	}

	/**
	 * Performs one fetch: each branch of run ends with stopThread, so the loop body runs once.
	 * Without an action, it stores the row under its widget id and broadcasts
	 * com.dratevex.action.update. With an action, it stores the row under widget id 0 and replies
	 * on that action, then also sends action.update when the row's widget id is not 0.
	 */
	public class WeatherThread extends Thread {
		private DBHelper.WidgetCode widgetCode;
		private boolean run;
		private String action;

		public WeatherThread(DBHelper.WidgetCode widgetCode) {
			this.widgetCode = widgetCode;
		}
		
		public WeatherThread(DBHelper.WidgetCode widgetCode, String action) {
			this.widgetCode = widgetCode;
			this.action=action;
		}

		@Override
		public void run() {
			run = true;
			while (run) {
				// send requet
				// wait response
				// parser data
				// send boradcast
				// set run=false
				if (action == null) {
					Intent intent = new Intent();
					String error = getForcaseInfo(widgetCode.getPinyin(),
							widgetCode.list, new String[6], SimUtil.Customilize
									.getHl(getApplicationContext()), false);

					intent.setAction("com.dratevex.action.update");
					if (!error.startsWith("E")) {
						// Only successful fetches are written, with the list serialized by Gson.
						DBHelper.WidgetCode.storeCity(widgetCode.getPinyin(),
								widgetCode.getWidget_id(),
								widgetCode.getCity(), new Gson().toJson(widgetCode.list), 0, widgetCode._id);
					} else {
						if (error.equals("E001")) {
							DLog.sys(TAG,
									"remove widget " + widgetCode.toString());
						}
					}
					intent.putExtra("error_code", error);
					intent.putExtra("widget_code", widgetCode);
					intent.setPackage(getPackageName());
					DLog.sys(TAG, "send intent " + intent);
					sendBroadcast(intent);
					stopThread();
				} else {
					// send requet
					// wait response
					// parser data
					// send boradcast
					// set run=false
					String error = "";
					Intent intent = new Intent();

					error = getForcaseInfo(widgetCode.getPinyin(),
							widgetCode.list, new String[6], SimUtil.Customilize
									.getHl(getApplicationContext()), false);
					intent.putExtra("error_code", error);
					intent.putExtra("widget_code", widgetCode);
					intent.setAction(action);
					intent.setPackage(getPackageName());
					if (!error.startsWith("E")) {
						 DBHelper.WidgetCode.storeCity(widgetCode.getPinyin(), 0,
						 widgetCode.getCity(), new Gson().toJson(widgetCode.list), 0, widgetCode._id);
					}
					// The mgr1 reply goes only through the local broadcast manager, where
					// WeatherAct listens; other actions go out as package-limited broadcasts.
					if ("com.dratevex.action_mgr1".equals(action)) {
						LocalBroadcastManager.getInstance(WeatherService.this)
								.sendBroadcast(intent);
					} else {
						sendBroadcast(intent);
					}
					DLog.sys(TAG, "send intent " + intent+",id="+widgetCode.getWidget_id());
					if (widgetCode.getWidget_id() != 0) {
					
						// The same intent is reused with its action changed, so widgets showing
						// this row are redrawn as well.
						intent.setAction("com.dratevex.action.update");
						sendBroadcast(intent);
					}

					stopThread();
					break;
				}
			}
		}

		/**
		 * A Thread can be started only once, so every request needs a new WeatherThread.
		 */
		public void triggerResponse() {
			start();
		}

		public void stopThread() {
			run = false;
		}

	}
}
