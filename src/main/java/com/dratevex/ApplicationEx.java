/*
 * Application subclass that runs once per process: it initialises DBHelper, hands itself to
 * WeatherManager as a static context and remembers the locale string. When the configuration
 * changes, it restarts the weather service with a boot-completed action, but only if the locale
 * moves into or out of Chinese.
 */
package com.dratevex;

import android.app.Application;
import android.content.Intent;
import android.content.res.Configuration;

import com.dratevex.support.DBHelper;
import com.dratevex.support.DLog;

public class ApplicationEx extends Application {
	private static final String TAG = "ApplicationEx";
	/**
	 * Set in onCreate, then replaced only when the Chinese/non-Chinese split flips, so it can lag
	 * behind finer locale changes.
	 */
	private String locale = "";

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		String newlocale = getResources().getConfiguration().locale.toString();
		DLog.sys(TAG, "Locale changed " + newlocale);
		// For example, zh_CN to zh_TW keeps both sides true and does nothing, while en_US to zh_CN
		// flips the test and restarts the service.
		if (locale.startsWith("zh") != newlocale.startsWith("zh")) {
			locale = newlocale;
			DLog.sys(TAG,
					"ACTION_REBOOT Locale changed init city code,startWeatherService");
			WeatherManager.startWeatherService(this, Intent.ACTION_BOOT_COMPLETED, null);
		} 		
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Application.onCreate runs before any activity, so the database helper is ready before
		// screens use it.
		DBHelper.init(this.getApplicationContext());
		locale = getResources().getConfiguration().locale.toString();
		DLog.sys(TAG, getResources().getConfiguration().locale.toString());
		WeatherManager.ctx = this;
		
	}

	public boolean isLocal_zh() {
		return locale.startsWith("zh");
	}

	public String getLocal() {
		return locale;
	}
	

	@Override
	public void onLowMemory() {
		super.onLowMemory();
	}

	@Override
	public void onTerminate() {
		super.onTerminate();
	}

}
