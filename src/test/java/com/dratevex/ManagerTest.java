/*
 * Tests MgrAct's grid over two cities stored before each test, Shanghai with a forecast and Tokyo
 * without, followed by an add cell. It covers what each cell shows, opening AppWidgetConfigure
 * with the manager action, edit mode with its delete icons and Back, the long-press delete menu,
 * and reloading after the add screen returns or the manager broadcast arrives.
 */
package com.dratevex;

import static com.dratevex.Fixture.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import com.dratevex.widget.AppWidgetConfigure;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class ManagerTest {
	MgrAct act;
	GridView grid;

	@Before
	public void setUp() throws Exception {
		reset();
		store("Shanghai", 0);
		com.dratevex.support.DBHelper.WidgetCode.storeCityPinyin("Tokyo", 0, "Tokyo");
		act = Robolectric.buildActivity(MgrAct.class).setup().get();
		grid = act.findViewById(R.id.mgr_grid);
	}

	View cell(int pos) {
		// Asking the adapter with no recycled view builds a fresh cell from the current data,
		// whatever the grid has laid out.
		return grid.getAdapter().getView(pos, null, grid);
	}

	static int shown(View v, int id) {
		return v.findViewById(id).getVisibility();
	}

	void assertOpensAddScreen() {
		Intent next = shadowOf(act).getNextStartedActivity();
		assertEquals(AppWidgetConfigure.class.getName(), next.getComponent().getClassName());
		assertEquals("com.dratevex.action_mgr", next.getAction());
	}

	@Test
	public void gridShowsEachCityAndTheAddCell() {
		assertEquals(3, grid.getAdapter().getCount());
		View sh = cell(0);
		assertEquals("Shanghai", text(sh, R.id.tvCityName));
		// Day 0 of Fixture's forecast gives low/high 20/30 and condition Sunny; both indicators
		// stay hidden.
		assertEquals("20/30", text(sh, R.id.tvTemperature));
		assertEquals("Sunny", text(sh, R.id.tvDescribe));
		assertEquals(View.INVISIBLE, shown(sh, R.id.pbUpdateItem));
		assertEquals(View.INVISIBLE, shown(sh, R.id.ivPlus));
		View tokyo = cell(1);
		// Tokyo has no forecast yet, so its cell shows Sync... and a visible progress bar.
		assertEquals("Sync...", text(tokyo, R.id.tvDescribe));
		assertEquals(View.VISIBLE, shown(tokyo, R.id.pbUpdateItem));
		assertEquals(View.VISIBLE, shown(cell(2), R.id.ivPlus));

		grid.performItemClick(cell(2), 2, 2);
		assertOpensAddScreen();
		act.findViewById(R.id.add_to_queue).performClick();
		assertOpensAddScreen();
	}

	@Test
	public void editModeDeletesCitiesAndBackLeavesIt() {
		act.findViewById(R.id.content_edit).performClick();
		// Edit mode drops the add cell, leaving just the two cities.
		assertEquals(2, grid.getAdapter().getCount());
		View sh = cell(0);
		assertEquals(View.VISIBLE, shown(sh, R.id.ivDeleteView));
		// The delete icon removes the row from the database and the cell from the grid at once.
		sh.findViewById(R.id.ivDeleteView).performClick();
		assertNull(find("Shanghai"));
		assertEquals(1, grid.getAdapter().getCount());
		assertEquals("Tokyo", text(cell(0), R.id.tvCityName));

		// Back in edit mode is consumed: the activity stays open, the add cell returns and the
		// delete icons hide.
		assertTrue(act.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		assertFalse(act.isFinishing());
		assertEquals(2, grid.getAdapter().getCount());
		assertEquals(View.INVISIBLE, shown(cell(0), R.id.ivDeleteView));

		act.findViewById(R.id.content_edit).performClick();
		act.findViewById(R.id.content_edit).performClick();
		// Two taps turn edit mode on and off again.
		assertEquals(2, grid.getAdapter().getCount());
	}

	@Test
	public void longPressOpensTheDeleteMenu() {
		// Idling lets the grid lay out its children, so getChildAt(0) is the Shanghai cell.
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertTrue(grid.showContextMenuForChild(grid.getChildAt(0)));
		assertEquals(2, grid.getAdapter().getCount());
		AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Delete", menu.getListView().getAdapter().getItem(0).toString());
		shadowOf(menu).clickOnItem(0);
		assertNull(find("Shanghai"));
		assertNotNull(find("Tokyo"));
	}

	@Test
	public void returningFromTheAddScreenOrTheBroadcastReloadsTheGrid() {
		act.findViewById(R.id.content_edit).performClick();
		act.findViewById(R.id.add_to_queue).performClick();
		store("Beijing", 0);
		shadowOf(act).receiveResult(shadowOf(act).getNextStartedActivity(), Activity.RESULT_CANCELED, null);
		// Four cells are the three cities plus the add cell, so edit mode is over too.
		assertEquals(4, grid.getAdapter().getCount());
		store("Paris", 0);
		act.sendBroadcast(new Intent("com.dratevex.action_mgr"));
		shadowOf(android.os.Looper.getMainLooper()).idle();
		// The broadcast reload puts Paris last among the cities, just before the add cell.
		assertEquals(5, grid.getAdapter().getCount());
		assertEquals("Paris", text(cell(3), R.id.tvCityName));
	}
}
