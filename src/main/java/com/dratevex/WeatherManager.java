/*
 * Static helpers that turn forecast text into drawable and string resources of this package, plus
 * small wrappers that start or stop WeatherService and save widget ids. Both lookup helpers read
 * the static ctx, so it has to be set before either one is called. Each lookup first tries the
 * given value as a resource name. It then falls back to the wind text with AM and PM removed,
 * split on a slash, lowercased, trimmed and with spaces turned into underscores.
 */
package com.dratevex;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.dratevex.service.WeatherService;
import com.dratevex.support.DBHelper;

public class WeatherManager {
	public static final String TAG = "WeatherManager";

	public static String testCity = "shanghai";
	/**
	 * Read by both lookup methods; nothing in this class assigns it.
	 */
	public static Context ctx;
	public static SharedPreferences sharedPrefer;

	// parse weather icon
	public static int getWeatherRes(String icon, String wind1) {
		int res = 0;
		int id = ctx.getResources().getIdentifier(icon, "drawable", "com.dratevex");
		if (id == 0) {
			// Example: "AM Light Rain" becomes " Light Rain" here, and "light_rain" once
			// lowercased, trimmed and underscored below.
			wind1 = wind1.replaceAll("AM", "").replaceAll("PM", "");
			if (wind1.indexOf("/") > -1) {
				// Only the first two parts are looked up, and the first one that names a drawable
				// wins. Example: "Rain/Snow" tries rain, then snow.
				String[] wind_arr = wind1.split("/");

				int id1 = ctx.getResources().getIdentifier(
						wind_arr[0].toLowerCase().trim().replaceAll(" ", "_"),
						"drawable", "com.dratevex");
				int id2 = ctx.getResources().getIdentifier(
						wind_arr[1].toLowerCase().trim().replaceAll(" ", "_"),
						"drawable", "com.dratevex");
				if (id1 == 0 && id2 == 0) {
					res = 0;
				} else {
					if (id1 != 0) {
						res = ctx.getResources().getIdentifier(
								wind_arr[0].toLowerCase().trim()
										.replaceAll(" ", "_"), "drawable",
								"com.dratevex");
					} else if (id2 != 0) {
						res = ctx.getResources().getIdentifier(
								wind_arr[1].toLowerCase().trim()
										.replaceAll(" ", "_"), "drawable",
								"com.dratevex");
					}
				}

			} else {
				res = ctx.getResources().getIdentifier(
						wind1.toLowerCase().trim().replaceAll(" ", "_"),
						"drawable", "com.dratevex");
			}
		} else {
			return id;
		}
		// fall back to the "not available" icon when nothing matched
		return res != 0 ? res : R.drawable.na;
	}

	public static void stopWeatherService(Context context) {
		Intent mIntent = new Intent(context, WeatherService.class);
		context.stopService(mIntent);
	}

	public static void startWeatherService(Context context, String action,
			DBHelper.WidgetCode widgetCode) {
		Intent mIntent = new Intent(context, WeatherService.class);
		mIntent.setAction(action);
		if (widgetCode != null) {
			mIntent.putExtra("widget_code",
					widgetCode);
		}
		context.startService(mIntent);
	}

	/**
	 * The preferences are opened once and cached in the static field, and commit writes them
	 * synchronously.
	 */
	public static void storePrefer(Context context, String widgetIds) {
		if (sharedPrefer == null) {
			sharedPrefer = context.getSharedPreferences("com.dratevex",
					Context.MODE_PRIVATE);
		}
		sharedPrefer.edit().putString("com.dratevex.widget_prefer_id", widgetIds).commit();
	}

	// parse weather condition
	public static String getWeatherStrRes(String condition, String wind) {
		int id = ctx.getResources().getIdentifier(condition, "string", "com.dratevex");
		String res = "";
		if (id == 0) {
			wind = wind.replaceAll("AM", "").replaceAll("PM", "");
			if (wind.indexOf("/") > -1) {
				String[] wind_arr = wind.split("/");
				int id1 = ctx.getResources().getIdentifier(
						wind_arr[0].toLowerCase().trim().replaceAll(" ", "_"), "string",
						"com.dratevex");
				int id2 = ctx.getResources().getIdentifier(
						wind_arr[1].toLowerCase().trim().replaceAll(" ", "_"), "string",
						"com.dratevex");
				if (id1 != 0) {
					res += ctx.getString(id1);
				} else {
					res += wind_arr[0].trim();
				}
				res += "/";
				if (id2 != 0) {
					res += ctx.getString(id2);
				} else {
					res += wind_arr[1].trim();
				}
				
			} else {
				id = ctx.getResources().getIdentifier(
						wind.toLowerCase().trim().replaceAll(" ", "_"), "string",
						"com.dratevex");
				if (id != 0) {
					res += ctx.getString(id);
				} else {
					// Untranslated text keeps its case and spacing, with only AM and PM removed.
					res += wind;
				}
			}
		} else {
			res = ctx.getString(id);
		}
		return res;
	}
}
