/*
 * Checks the real application start under Robolectric: the application object becomes
 * WeatherManager's context, the bundled city database is copied into the database folder with rows
 * in its city table and no widget rows, DBHelper.init drops a failed copy and retries, and the
 * package's launch intent opens WeatherAct with an empty pager.
 */
package com.dratevex;

import static org.junit.Assert.*;

import android.app.Activity;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.support.v4.view.ViewPager;

import com.dratevex.support.DBHelper;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

	@Test
	public void startCopiesTheDatabaseAndOpensTheLauncherActivity() throws Exception {
		assertTrue(RuntimeEnvironment.getApplication() instanceof ApplicationEx);
		assertSame(RuntimeEnvironment.getApplication(), WeatherManager.ctx);
		assertTrue(RuntimeEnvironment.getApplication().getDatabasePath(DBHelper.DB).isFile());
		Cursor c = DBHelper.BaseTable.db.rawQuery("select count(*) from city", null);
		c.moveToFirst();
		assertTrue(c.getInt(0) > 0);
		c.close();
		assertTrue(DBHelper.WidgetCode.loadWidgets(false).isEmpty());

		// a copy that fails leaves no file behind, so the next start copies again
		File copy = new File(RuntimeEnvironment.getApplication().getCacheDir(), "db/" + DBHelper.DB);
		// Redirecting getDatabasePath into the cache folder keeps the real database untouched
		// while the copy is tried.
		DBHelper.init(new ContextWrapper(RuntimeEnvironment.getApplication()) {
			public AssetManager getAssets() {
				return Resources.getSystem().getAssets(); // holds no weather.db
			}

			public File getDatabasePath(String name) {
				return copy;
			}
		});
		assertFalse(copy.exists());
		// Same redirected path, but with the application's own assets, so this copy succeeds and
		// writes a non-empty file.
		DBHelper.init(new ContextWrapper(RuntimeEnvironment.getApplication()) {
			public File getDatabasePath(String name) {
				return copy;
			}
		});
		assertTrue(copy.length() > 0);
		// Runs init once more with the real application, so the later steps do not depend on the
		// redirected wrappers.
		DBHelper.init(RuntimeEnvironment.getApplication());

		// as the launcher does: the package's launch intent names the activity to start
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage("com.dratevex");
		Class<? extends Activity> main = Class.forName(launch.getComponent().getClassName())
				.asSubclass(Activity.class);
		Activity act = Robolectric.buildActivity(main, launch).setup().get();
		assertTrue(act instanceof WeatherAct);
		// With no stored city the pager's adapter holds zero pages.
		assertEquals(0, ((ViewPager) act.findViewById(R.id.viewpagerLayout)).getAdapter().getCount());
	}
}
