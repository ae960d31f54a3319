/*
 * Empty Activity subclass that adds no behaviour to android.app.Activity.
 */
package com.dratevex;

import android.app.Activity;

public class BaseActivity extends Activity {
}
