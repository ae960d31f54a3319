/*
 * Parses the raw XML resource city_code with a namespace-aware pull parser and fills two
 * caller-supplied maps: for each city or month element, its first attribute value maps to its
 * text. Any exception stops the parse but keeps the entries added so far, and the stream is closed
 * in every case. The city map is logged at the end.
 */
package com.dratevex.support;

import android.content.Context;

import com.dratevex.R;

import java.io.InputStream;
import java.util.HashMap;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

/** 
* @ClassName PullHelper 
* @Description xml pull parser.
*/ 
public class PullHelper {
	
    public static final String TAG = "PullHelper";

	public static void parserCityCode(Context context, HashMap<String, String> cityCode, HashMap<String, String> monthMap) {
		InputStream in = null;
		try {
			XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
			factory.setNamespaceAware(true);
			XmlPullParser xpp = factory.newPullParser();
			in = context.getResources().openRawResource(R.raw.city_code);
			xpp.setInput(in, "UTF-8");
			int eventType = xpp.getEventType();
			while (eventType != XmlPullParser.END_DOCUMENT) {
				if (eventType == XmlPullParser.START_DOCUMENT) {
				} else if (eventType == XmlPullParser.END_DOCUMENT) {
				} else if (eventType == XmlPullParser.START_TAG) {
					String tag = xpp.getName();
					if (tag.equals("city")) {
						// Uses the first attribute whatever its name, so an element like <city
						// a="k">v</city> puts k→v. nextText consumes the text and the end tag, so
						// the loop's next() continues after the element. An element with no
						// attributes throws, which ends the parse.
						cityCode.put(xpp.getAttributeValue(0), xpp.nextText());
               }
					if (tag.equals("month")) {
						monthMap.put(xpp.getAttributeValue(0), xpp.nextText());
					}
				}
				eventType = xpp.next();
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (in != null) {
					in.close();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		DLog.sys(TAG, "cityCode:" + cityCode);
	}

}
