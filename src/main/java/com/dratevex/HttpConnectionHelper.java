/*
 * Performs a blocking HTTP GET with fixed timeouts and returns the response body as a string,
 * turning every failure into a null result.
 */
package com.dratevex;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

import com.dratevex.support.DLog;

public class HttpConnectionHelper {
	public static final String TAG = "HttpConnectionHelper";

	/**
	 * GETs url with the given request headers (may be null); returns the body of a 200 answer,
	 * or null when no answer comes.
	 */
	public static String doGet(String url, Map<String, String> headers) {
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(url).openConnection();
			// Connect and read each give up after 15 seconds; a timeout surfaces as an exception
			// and so as null.
			conn.setConnectTimeout(15000);
			conn.setReadTimeout(15000);
			if (headers != null) {
				for (Map.Entry<String, String> h : headers.entrySet()) {
					conn.setRequestProperty(h.getKey(), h.getValue());
				}
			}
			// Any status other than 200, such as 404 or 500, also returns null without reading the
			// body.
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return null;
			}
			InputStream is = conn.getInputStream();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];
			int count;
			while ((count = is.read(buffer)) != -1) {
				out.write(buffer, 0, count);
			}
			is.close();
			return out.toString("UTF-8");
		} catch (Exception e) {
			// Bad URLs, I/O errors and timeouts are logged here and return null; the finally block
			// still disconnects.
			DLog.sys(TAG, e);
			return null;
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}
}
