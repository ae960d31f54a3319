/*
 * Writes debug messages to the Android log, at warning level through sys and at error level
 * through test, only while SimUtil.Customilize.log is true. A single argument is logged with its
 * stack trace if it is a Throwable and otherwise by its toString. Two arguments are sorted into a
 * message slot and a throwable slot and formatted. Any other argument count logs nothing, and
 * test2 does nothing.
 */
package com.dratevex.support;

import android.util.Log;

/**   
* @Title: DLog.java 
* @Description:  friendly debug logs 
*/
public class DLog {

	public static final void sys(String tag, Object... objects) {
		if (SimUtil.Customilize.log) {
			int len = objects.length;
			if (len == 1) {
				if (objects[0] instanceof Throwable) {
					Log.w(tag, "exception ", ((Throwable) objects[0]));
				} else {
					Log.w(tag, objects[0].toString());
				}
			} else if (len == 2) {
				// A Throwable goes to slot 1 and anything else to slot 0. Two non-Throwables leave
				// only the second in slot 0, and slot 1 is printed as "null".
				Object[] va = new Object[2];
				for (Object obj : objects) {
					if (obj instanceof Throwable) {
						va[1] = obj;
					} else {
						va[0] = obj;
					}
				}
				Log.w(tag, String.format(" message=>%s,throwable=>%s", va));
			} else {
				return;
			}
		}
	}
	
	public static final void test2(String tag, String msg) {
	}

	public static final void test(String tag, Object... objects) {
		if (SimUtil.Customilize.log) {
			int len = objects.length;
			if (len == 1) {
				if (objects[0] instanceof Throwable) {
					Log.e(tag, "!!!exception ", ((Throwable) objects[0]));
				} else {
					Log.e(tag, objects[0].toString());
				}
			} else if (len == 2) {
				Object[] va = new Object[2];
				for (Object obj : objects) {
					if (obj instanceof Throwable) {
						va[1] = obj;
					} else {
						va[0] = obj;
					}
				}
				Log.e(tag, String.format("!!!debug message=>%s,throwable=>%s", va));
			} else {
				return;
			}
		}
	}

}
