/*
 * Activity showing the saved widget entries in a grid, each cell showing its city and first
 * forecast, with a trailing "add" cell that opens AppWidgetConfigure. initData reloads the shared
 * list field from WidgetCode.loadWidgets, and FetchListAdapter renders it, reading list and
 * extraCells directly. The adapter's type switches between normal mode and edit mode. Deletes from
 * the context menu or a cell's delete icon go through WidgetCode.deleteWidget and then reload. A
 * com.dratevex.action_mgr broadcast and a returning configure screen both reload the list and
 * restore normal mode.
 */
package com.dratevex;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.AdapterContextMenuInfo;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dratevex.model.ForecastInfo;
import com.dratevex.support.DBHelper.WidgetCode;
import com.dratevex.widget.AppWidgetConfigure;

import java.util.ArrayList;
import java.util.List;

public class MgrAct extends Activity implements OnItemLongClickListener,
		OnItemClickListener {

	String TAG = "MgrAct";
	GridView gv;
	FetchListAdapter adapter;
	/**
	 * Any broadcast with this action reloads the widgets and drops out of edit mode.
	 */
	BroadcastReceiver br = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals("com.dratevex.action_mgr")) {
				initData();
				adapter.notify(0);
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mgr_city);
		// The adapter is still null here, so initData skips its notify and only loads the list.
		initData();
		gv = (GridView) findViewById(R.id.mgr_grid);
		adapter = new FetchListAdapter();
		gv.setAdapter(adapter);
		gv.setOnItemLongClickListener(this);
		gv.setOnItemClickListener(this);
		// Long presses on the grid then open the menu built in onCreateContextMenu.
		registerForContextMenu(gv);

		IntentFilter filter = new IntentFilter();
		filter.addAction("com.dratevex.action_mgr");
		// Registered once per activity instance and paired with unregisterReceiver in onDestroy.
		registerReceiver(br, filter);

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean c = true;
		// In edit mode, Back only returns to normal mode and reports the key as handled, so the
		// activity stays open.
		if (keyCode == KeyEvent.KEYCODE_BACK && adapter != null
				&& adapter.type == 1) {
			adapter.notify(0);
		} else
			c = super.onKeyDown(keyCode, event);
		return c;
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		return super.onCreateDialog(id);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onDestroy() {
		unregisterReceiver(br);
		super.onDestroy();
	}

	@Override
	protected void onResume() {

		super.onResume();
	}

	@Override
	protected void onStart() {

		super.onStart();
	}

	@Override
	protected void onStop() {

		super.onStop();
	}

	/**
	 * initData replaces this list rather than filling it, so the adapter always reads the field,
	 * never a cached reference.
	 */
	List<WidgetCode> list = new ArrayList<WidgetCode>();

	public void initData() {
		// The grid is redrawn from the emptied list first; callers follow initData with
		// adapter.notify, which redraws again with the new list.
		list.clear();
		if (adapter != null)
			adapter.notifyDataSetChanged();
		list = WidgetCode.loadWidgets(false);
	}
	
	/**
	 * Dispatches on view id: the add button opens the configure screen for a result, and the edit
	 * button toggles between the two modes.
	 */
	public void click(View v) {
		if (v.getId() == R.id.add_to_queue) {
			Intent in = new Intent(this,AppWidgetConfigure.class);
			in.setAction("com.dratevex.action_mgr");
			startActivityForResult(in, 0);
		} else if (v.getId() == R.id.content_edit) {
			if (adapter.type == 0)
				adapter.notify(1);
			else if (adapter.type == 1)
				adapter.notify(0);
		}
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> arg0, View arg1, int pos,
			long id) {
		// Index list.size() is the add cell and is ignored. Returning false lets the long press go
		// on to open the context menu.
		if (pos < list.size())
			adapter.notify(1);
		return false;
	}

	@Override
	public void onContextMenuClosed(Menu menu) {
		// However the menu closes, the grid goes back to normal mode.
		adapter.notify(0);
		super.onContextMenuClosed(menu);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// Id 0 is the only item, "Delete", added in onCreateContextMenu.
		if (item.getItemId() == 0) {
			AdapterContextMenuInfo menuItem = (AdapterContextMenuInfo) item
					.getMenuInfo();
			// getView tags each widget cell with its _id as a string, which is parsed back here.
			WidgetCode.deleteWidget(Integer.parseInt((String) menuItem.targetView
							.getTag()));
			initData();
			adapter.notify(1);
		}
		return super.onContextItemSelected(item);
	}

	// number of extra grid cells after the widgets (the "add" cell); 0 in edit mode
	int extraCells = 1;

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenuInfo menuInfo) {
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		// Only widget cells get the Delete item; the add cell's menu stays empty.
		if (info.position < list.size()) {
			menu.add(0, 0, 0, "Delete");
		}
		super.onCreateContextMenu(menu, v, menuInfo);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Every result, including a cancel, reloads the list and returns to normal mode.
		initData();
		adapter.notify(0);
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onItemClick(AdapterView<?> arg0, View arg1, int pos, long arg3) {
		// The add cell exists only in normal mode; with 3 widgets it is index 3.
		if (pos == list.size()) {
			Intent in = new Intent(this,AppWidgetConfigure.class);
			in.setAction("com.dratevex.action_mgr");
			startActivityForResult(in, 0);
		}
	}

	class FetchListAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			// The count is the widgets plus the extra cells. For example, 3 widgets in normal mode
			// give 4 cells, and index 3 is the "add" cell. In edit mode there are 3 cells.
			return list.size() + extraCells;
		}

		@Override
		public Object getItem(int pos) {
			// Only widget positions map to an item; the add cell has no backing entry.
			return list.get(pos);
		}

		@Override
		public long getItemId(int pos) {
			return pos;
		}

		int type = 0;

		// type 1 is edit mode (delete buttons, no "add" cell), type 0 is normal mode
		public void notify(int type) {
			// Values other than 0 or 1 are stored but leave extraCells and the grid as they were.
			this.type = type;
			if (type == 1) {
				extraCells = 0;
				notifyDataSetChanged();
			}
			if (type == 0) {
				extraCells = 1;
				notifyDataSetChanged();
			}
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A fresh view is inflated on every call and convertView is never reused, so tags,
			// listeners and visibility always match the current mode.
			final View view = LayoutInflater.from(MgrAct.this).inflate(
					R.layout.city_manager_item_view, null);
			final ImageView ivDeleteView = (ImageView) view
					.findViewById(R.id.ivDeleteView);
			final ImageView ivPlus = (ImageView) view.findViewById(R.id.ivPlus);
			final ImageView ivWeatherImg = (ImageView) view
					.findViewById(R.id.ivWeatherImg);

			final TextView tvCityName = (TextView) view
					.findViewById(R.id.tvCityName);
			final TextView tvDescribe = (TextView) view
					.findViewById(R.id.tvDescribe);
			final TextView tvSyncTime = (TextView) view
					.findViewById(R.id.tvSyncTime);
			final TextView tvTemperature = (TextView) view
					.findViewById(R.id.tvTemperature);
			final ProgressBar pbUpdateItem = (ProgressBar) view
					.findViewById(R.id.pbUpdateItem);

			if (position < list.size()) {
				WidgetCode wc = list.get(position);
				List<ForecastInfo> infos = wc.list;
				// An entry with no forecasts yet shows the progress bar and the "Sync..."
				// placeholder.
				if (infos.isEmpty()) {
					pbUpdateItem.setVisibility(View.VISIBLE);
					tvDescribe.setText("Sync...");
				} else {
					pbUpdateItem.setVisibility(View.INVISIBLE);
					// Only the first forecast is shown, with temperature as "low/high", for
					// example 12/20.
					ForecastInfo info = infos.get(0);
					tvTemperature.setText(new StringBuilder()
							.append(info.getLow()).append("/")
							.append(info.getHigh()).toString());
					tvDescribe.setText(WeatherManager.getWeatherStrRes(info
							.getCondition(), info.getWind1()));
					tvSyncTime.setText(wc.ago);
					ivWeatherImg.setVisibility(View.VISIBLE);
					tvCityName.setVisibility(View.VISIBLE);
					tvDescribe.setVisibility(View.VISIBLE);
					tvSyncTime.setVisibility(View.VISIBLE);
					tvTemperature.setVisibility(View.VISIBLE);
					ivWeatherImg.setImageResource(WeatherManager
							.getWeatherRes(info.getIcon(), info.getWind1()));

				}
				tvCityName.setText(wc.getCity());
				tvCityName.setVisibility(View.VISIBLE);
				ivPlus.setVisibility(View.INVISIBLE);
				if (type == 1) {
					ivDeleteView.setVisibility(View.VISIBLE);
					// The widget id travels as a string tag so the click handler can recover which
					// entry to delete.
					ivDeleteView.setTag(wc._id + "");
					ivDeleteView.setOnClickListener(new OnClickListener() {
						
						
						@Override
						public void onClick(View v) {
							String id = (String) v.getTag();
							WidgetCode.deleteWidget(Integer.parseInt(id));
							initData();
							// The grid stays in edit mode after a delete so further entries can be
							// removed.
							adapter.notify(1);
							
						}
					});
				} else
					ivDeleteView.setVisibility(View.INVISIBLE);
				view.setTag(wc._id + "");
			} else {
				// The add cell shows only the plus icon.
				ivPlus.setVisibility(View.VISIBLE);
				ivWeatherImg.setVisibility(View.INVISIBLE);
				tvCityName.setVisibility(View.INVISIBLE);
				tvDescribe.setVisibility(View.INVISIBLE);
				tvCityName.setVisibility(View.INVISIBLE);
				tvSyncTime.setVisibility(View.INVISIBLE);
				tvTemperature.setVisibility(View.INVISIBLE);
				ivDeleteView.setVisibility(View.INVISIBLE);
			}
						

			return view;
		}
	}
}
