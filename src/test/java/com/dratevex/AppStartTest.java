package com.dratevex;

import static org.junit.Assert.*;

import android.database.Cursor;

import com.dratevex.support.DBHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

	@Test
	public void startCopiesAndOpensTheBundledDatabase() {
		assertTrue(RuntimeEnvironment.getApplication() instanceof ApplicationEx);
		assertSame(RuntimeEnvironment.getApplication(), WeatherManager.ctx);
		assertTrue(RuntimeEnvironment.getApplication().getDatabasePath(DBHelper.DB).isFile());
		Cursor c = DBHelper.BaseTable.db.rawQuery("select count(*) from city", null);
		c.moveToFirst();
		assertTrue(c.getInt(0) > 0);
		c.close();
		assertTrue(DBHelper.WidgetCode.loadWidgets(false).isEmpty());
	}
}
