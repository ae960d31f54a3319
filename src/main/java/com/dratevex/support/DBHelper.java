/*
 * Supplies one SQLite database that ships in the app's assets: init stores the context and copies
 * the asset into the app's database path when no file is there yet, and getDatabase repeats that
 * check before it opens a writable handle through an SQLiteOpenHelper whose callbacks only log.
 * The nested table classes share one static handle, BaseTable.db, which is taken from getDatabase
 * when BaseTable is first loaded. For that reason init must run before any table class is first
 * used, because both the copy and the open read the stored context. City and HotCity read city
 * rows. WidgetCode maps widget ids to city pinyin, stores forecast JSON per row, and parses that
 * JSON into ForecastInfo objects on load.
 */
package com.dratevex.support;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.dratevex.model.ForecastInfo;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** 
* @Title DBHelper 
* @Description db helper class
*/
public class DBHelper {

	/**
	 * The same name serves as the asset file to copy and as the database file that the helper
	 * opens.
	 */
	public static final String DB = "weather.db";
	/**
	 * Passed to SQLiteOpenHelper. A file with a lower version reaches onUpgrade, which only logs,
	 * so this class never changes the schema.
	 */
	public static final int VERSION = 4;
	/**
	 * Set by init. Every later copy check and open resolves paths and assets through it.
	 */
	private static Context context;
	public static final String TAG = "DBHelper";

	/**
	 * initialize database
	 * 
	 * @param _context initial parameter context
	 *  
	 */
	public static void init(Context _context) {
		context = _context;
		checkCopyDB();
	}

	private static _DB _db;

	/**
	 * Synchronized on the class, so two threads cannot run the copy check and the open at the same
	 * time. Each call builds a new helper and returns its writable database.
	 */
	public synchronized static SQLiteDatabase getDatabase() {
		checkCopyDB();
		_db = new _DB(context);
		return _db.getWritableDatabase();
	}

	/**
	 * Copies the asset into the database path only when no regular file is there. An existing file
	 * is kept unchanged, whatever the asset now holds.
	 */
	private static void checkCopyDB() {
		InputStream is = null;
		FileOutputStream fos = null;
		try {
			// The context's database path is where SQLiteOpenHelper opens DB, so the copy is read.
			File f = context.getDatabasePath(DB);
			// On a first run the databases directory may not exist yet, and the file cannot be
			// created without it.
			if (!f.getParentFile().exists()) {
				f.getParentFile().mkdirs();
			}
			// A regular file at the path means the copy already happened, so the method returns
			// without touching it.
			if (f.exists() && !f.isDirectory()) {
				return;
			}
			f.createNewFile();
			is = context.getAssets().open(DB);
			DLog.sys(TAG, "copy " + DB);
			fos = new FileOutputStream(f);
			// The loop writes exactly the number of bytes each read returns. A 600-byte asset is
			// written as 255, 255, then 90 bytes, and the next read of -1 ends the loop.
			byte[] buffer = new byte[255];
			while (true) {
				int count = is.read(buffer);
				if (count <= -1) {
					break;
				}
				fos.write(buffer, 0, count);
			}
			fos.flush();
		} catch (Exception e) {
            e.printStackTrace();
			// A failed copy leaves no file behind, so the next call copies again.
			context.getDatabasePath(DB).delete();
		} finally {
			// Each stream is checked for null separately, because a failure can happen before
			// either one is opened.
			try {
				if (fos != null) {
					fos.close();
				}
				if (is != null) {
					is.close();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Opens the database file at VERSION. Neither callback creates or alters tables, so the tables
	 * are the ones in the copied file.
	 */
	private static final class _DB extends SQLiteOpenHelper {

		public _DB(Context context) {
			super(context, DB, null, VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			DLog.sys(TAG, "create table " + DB);
		}

		private void initDB(SQLiteDatabase db) {
			try {
				db.beginTransaction();
				db.execSQL(WidgetCode.SQL_TABLE);
				db.setTransactionSuccessful();
				db.endTransaction();
			} catch (Exception e) {
				e.printStackTrace();

			}
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			DLog.sys(TAG, "update database " + oldVersion + " to " + newVersion);
		}

	}

	/**
	 * @Title BaseTable
	 * @Description : Android internal database tables using serialization base
	 *              class.
	 */
	public static abstract class BaseTable implements Serializable {

		public abstract void generateSql();

		/**
		 * Runs generateSql during construction, which happens before the subclass's own field
		 * initializers and constructor body execute.
		 */
		public BaseTable() {
			generateSql();
		}

		/**
		 * Initialized once, when BaseTable is first loaded, and shared by every table subclass
		 * through inheritance.
		 */
		public static SQLiteDatabase db = DBHelper.getDatabase();
		public static final String COLUMN_ID = "_id";

		/**
		 * Returns true for any non-null cursor, even one with zero rows, because the result of
		 * moveToFirst is ignored. It returns false only for null or when moveToFirst throws.
		 * Callers that loop to getCount therefore get an empty list for an empty result.
		 */
		public static boolean moveFirst(Cursor cursor) {
			if (cursor != null) {
				try {
					cursor.moveToFirst();
				} catch (Exception e) {
					e.printStackTrace();
					return false;
				}
			}
			return cursor != null;
		}

		/**
		 * Accepts null and swallows exceptions from close, so it can be called in finally blocks
		 * without further checks.
		 */
		public static void close(Cursor cursor) {
			try {
				if (cursor != null) {
					cursor.close();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

	}

	public static class City extends BaseTable {

		public static final String TABLE = "city";
		public static final String COLUMN_NAME = "name";
		public static final String COLUMN_X = "x";
		public static final String COLUMN_Y = "y";
		public static final String COLUMN_PARENT = "parent";

		private String sql = null;
		public String name;
		public String x;
		public String y;
		public String parent;

		public City(String x, String y, String name, String parent) {
			this.x = x;
			this.y = y;
			this.name = name;
			this.parent = parent;
		}

		/**
		 * Inserts the rows one at a time with no transaction. The first failing row throws
		 * SQLException, and the rows inserted before it remain.
		 */
		public void insert(ArrayList<ContentValues> list) {
			for (ContentValues cvs : list) {
				db.insertOrThrow(TABLE, null, cvs);
			}
		}

		@Override
		public void generateSql() {
			// Builds the CREATE TABLE text into the sql field. It lists more columns than the read
			// methods map into a City.
			sql = "CREATE TABLE " + TABLE + "("
					+ COLUMN_ID + " INTEGER PRIMARY KEY , "
					+ "root" + " VARCHAR(20) , "
					+ COLUMN_PARENT + " VARCHAR(20) , "
					+ COLUMN_NAME + " VARCHAR(20) , "
					+ "pinyin" + " VARCHAR(20) , " 
					+ "phone_code" + " VARCHAR(10) , "
					+ "area_code" + " VARCHAR(10) , " 
					+ COLUMN_X + " VARCHAR(10) , "
					+ COLUMN_Y + " VARCHAR(10) , " 
					+ "posID" + " VARCHAR(10) , "
					+ "url" + " VARCHAR(50) );";
		}

		/**
		 * Substring match through a bound LIKE pattern. For example, "bei" becomes "%bei%" and
		 * matches any pinyin containing it, while an empty string matches every row.
		 */
		public static ArrayList<City> findCityByPinyin(String pinyin) {
			ArrayList<City> list = new ArrayList<City>();
			Cursor cursor = db.rawQuery("select * from " + TABLE + " where pinyin like ?",
					new String[] { "%" + pinyin + "%" });
			if (moveFirst(cursor)) {
				int count = cursor.getCount();
				for (int i = 0; i < count; i++) {
					cursor.moveToPosition(i);

					list.add(new City(cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_X)), cursor
							.getString(cursor.getColumnIndexOrThrow(COLUMN_Y)), cursor.getString(cursor
							.getColumnIndexOrThrow(COLUMN_NAME)), cursor.getString(cursor
							.getColumnIndexOrThrow(COLUMN_PARENT))));
				}
			}
			close(cursor);
			return list;
		}

		/**
		 * Exact equality on parent. String.valueOf turns a null argument into the text "null", so
		 * that query matches rows whose parent is the string "null", not SQL NULL.
		 */
		public static ArrayList<City> findCityByParent(String parent) {
			ArrayList<City> list = new ArrayList<City>();
			Cursor cursor = db.query(TABLE, new String[] { COLUMN_X, COLUMN_Y, COLUMN_NAME, COLUMN_PARENT },
					COLUMN_PARENT + "=?", new String[] { String.valueOf(parent) }, null, null, null);
			if (moveFirst(cursor)) {
				int count = cursor.getCount();
				for (int i = 0; i < count; i++) {
					cursor.moveToPosition(i);
					list.add(new City(cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_X)), cursor
							.getString(cursor.getColumnIndexOrThrow(COLUMN_Y)), cursor.getString(cursor
							.getColumnIndexOrThrow(COLUMN_NAME)), cursor.getString(cursor
							.getColumnIndexOrThrow(COLUMN_PARENT))));
				}
			}
			close(cursor);
			return list;
		}
	}

	/**
	 * Shares City's column names but hides City.TABLE with its own table name.
	 */
	public static final class HotCity extends City {
		public static final String TABLE = "hotcity";

		public HotCity(String x, String y, String name, String parent) {
			super(x, y, name, parent);
		}

		/**
		 * Reads only the name column, so x, y and parent are null in every returned object.
		 */
		public static ArrayList<City> loadHotCities() {
			ArrayList<City> list = new ArrayList<City>();
			Cursor c = db.query(TABLE, new String[] { COLUMN_NAME }, null, null, null, null, null);
			if (moveFirst(c)) {
				int count = c.getCount();
				for (int i = 0; i < count; i++) {
					c.moveToPosition(i);
					list.add(new HotCity(null, null, c.getString(c.getColumnIndexOrThrow(COLUMN_NAME)), null));
				}
				close(c);
			}
			return list;
		}
	}

	public static final class WidgetCode extends BaseTable {
		public static final String TABLE = "WidgetCode";
		public static final String COLUMN_PINYIN = "pinyin";
		public static final String COLUMN_CITY = "city";
		public static final String COLUMN_WIDGET_ID = "widget_id";
		/**
		 * Backticks quote the table and column names in the generated statement.
		 */
		public static final String SQL_TABLE = "CREATE TABLE IF NOT EXISTS `" + TABLE + "` ("
				+ "`_id` INTEGER PRIMARY KEY," + "`" + COLUMN_PINYIN + "` VARCHAR," + "`" + COLUMN_WIDGET_ID
				+ "` INTEGER," + "`data` VARCHAR DEFAULT ''," + "`gps` INTEGER DEFAULT 0 " + ");";

		private int widget_id;
		private String city;
		private String pinyin;
		private String data;
		private int gps;
		private int uptime;
		/**
		 * Filled by loadWidgets with one ForecastInfo per element of the JSON array in data.
		 */
		public List<ForecastInfo> list = new ArrayList<ForecastInfo>();
        /**
         * Row id as read by loadWidgets. Callers pass it back to storeCity, which uses it to
         * choose between update and insert.
         */
        public long _id;
        public String ago;

		public void setWidget_id(int widget_id) {
			this.widget_id = widget_id;
		}

		public int getGps() {
			return gps;
		}

		public String getData() {
			return data;
		}

		public WidgetCode(int widget_id, String pinyin, String city) {
			this(widget_id, pinyin);
			this.city = city;
		}

		public WidgetCode(int widget_id, String pinyin) {
			this.widget_id = widget_id;
			this.pinyin = pinyin;
		}

		public int getWidget_id() {
			return widget_id;
		}

		public String getPinyin() {
			return pinyin;
		}

		public String getCity() {
			return city;
		}

		@Override
		public String toString() {
			return "[widget_id:" + widget_id + ",pinyin:" + pinyin + "]";
		}

		@Override
		public void generateSql() {}

		/**
		 * Returns the widget_id of the first row the cursor yields for an exact pinyin match, or
		 * -2 otherwise. With no matching row, moveFirst is still true, getInt then throws on the
		 * empty cursor, the catch swallows it, and -2 stays.
		 */
		public static int matchWidgetId(String pinyin) {
			Cursor cursor = null;
			int widget_id = -2;
			try {
				cursor = db.query(TABLE, new String[] { COLUMN_WIDGET_ID }, COLUMN_PINYIN + "=?",
						new String[] { pinyin }, null, null, null);
				if (moveFirst(cursor)) {
					widget_id = cursor.getInt(cursor.getColumnIndexOrThrow(COLUMN_WIDGET_ID));
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				close(cursor);
			}
			return widget_id;
		}

		/**
		 * Returns the pinyin of the first row with that widget id. It returns null when there is
		 * no row or when the query throws.
		 */
		public static String matchWidgetPinyin(int widget_id) {
			Cursor cursor = null;
			String pinyin = null;
			try {
				cursor = db.query(TABLE, new String[] { COLUMN_PINYIN }, COLUMN_WIDGET_ID + "=?",
						new String[] { String.valueOf(widget_id) }, null, null, null);
				if (moveFirst(cursor)) {
					pinyin = cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_PINYIN));
				}
			} catch (Exception e) {
                e.printStackTrace();
			} finally {
				close(cursor);
			}
			return pinyin;
		}

		/**
		 * Always inserts a new row, even if the pinyin is already stored. It returns the new row
		 * id, or -1 when SQLiteDatabase.insert fails. uptime is stored in milliseconds.
		 */
		public static long storeCityPinyin(String pinyin, int widget_id, String city) {
			ContentValues cv = new ContentValues();
			cv.put(COLUMN_PINYIN, pinyin);
			cv.put(COLUMN_WIDGET_ID, widget_id);
			cv.put(COLUMN_CITY, city);
			cv.put("uptime", System.currentTimeMillis());
			return db.insert(TABLE, null, cv);
		}

		/**
		 * Upserts by _id. If a row with that id exists, only data, gps and uptime are updated, and
		 * pinyin, widget_id and city are left as they were. Otherwise a new row is inserted with a
		 * fresh id, not the _id passed in.
		 */
		public static void storeCity(String pinyin, int widget_id, String city, String data, int gps, long _id) {
			String sql = "SELECT count(*) FROM " + TABLE + " where _id="+_id;
			Cursor cursor = db.rawQuery(sql, null);
			if (cursor != null) {
				cursor.moveToFirst();
				int count = cursor.getInt(0);
				if(count>0) {
					db.execSQL("update " + TABLE + " set data=?,gps=?,uptime=? where _id=?",
		                    new String[] { data, gps + "", System.currentTimeMillis()+"",_id+"" });
					cursor.close();
					return;
				}
				cursor.close();
			}			
			ContentValues cv = new ContentValues();
			cv.put(COLUMN_PINYIN, pinyin);
			cv.put(COLUMN_WIDGET_ID, widget_id);
			cv.put(COLUMN_CITY, city);
			cv.put("data", data);
			cv.put("gps", gps);
			cv.put("uptime", System.currentTimeMillis());
			db.insert(TABLE, null, cv);
		}

		/**
		 * With streamWidget true, returns rows whose widget_id is nonzero. With false, returns
		 * rows that deleteWidget has not marked removed. It returns an empty list when nothing
		 * matches, and null when any row's data is not a valid JSON array of objects, which loses
		 * all rows.
		 */
		public static List<WidgetCode> loadWidgets(boolean streamWidget) {
			Cursor cursor = null;
			try {
				String conditon;
				if (streamWidget) {
					conditon = " where widget_id!=0 ";
				} else {
					conditon = " where removed=0 ";
				}		
				ArrayList<WidgetCode> list = new ArrayList<WidgetCode>();
				cursor = db.rawQuery("SELECT * FROM " + TABLE + conditon, null);
				if (moveFirst(cursor)) {
					int count = cursor.getCount();
					for (int i = 0; i < count; i++) {
						cursor.moveToPosition(i);
						WidgetCode code = new WidgetCode(cursor.getInt(cursor.getColumnIndex(COLUMN_WIDGET_ID)),
								cursor.getString(cursor.getColumnIndex(COLUMN_PINYIN)), cursor
										.getString(cursor.getColumnIndex(COLUMN_CITY)));
						code.data = cursor.getString(cursor.getColumnIndex("data"));
						code.gps = cursor.getInt(cursor.getColumnIndex("gps"));
						code._id = cursor.getInt(cursor.getColumnIndex("_id"));
						code.uptime = cursor.getInt(cursor.getColumnIndex("uptime"));
						code.ago="";
						// An empty data string, which is the column default in SQL_TABLE, leaves
						// the forecast list empty.
						if (code.data.length() != 0) {
							Gson gson = new Gson();
							JSONArray ja = new JSONArray(code.data);
							int len = ja.length();
							for (int m = 0; m < len; m++) {
								JSONObject jo = ja.getJSONObject(m);
								// Each JSONObject is turned back into text so that Gson can map
								// its fields onto ForecastInfo.
								ForecastInfo in = gson.fromJson(jo.toString(), ForecastInfo.class);
								code.list.add(in);
							}

						}
						list.add(code);
					}
				}
				return list;
			} catch (JsonSyntaxException e) {
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			} finally {
				close(cursor);
			}
			return null;
		}

		/**
		 * Deletes every row with that widget id, whereas deleteWidget only flags a row.
		 */
		public static void removeWidgetId(int widget_id) {
			db.delete(TABLE, COLUMN_WIDGET_ID + "=?", new String[] { String.valueOf(widget_id) });
			DLog.sys(TAG,"remove widget id " + widget_id);
		}

		/**
		 * Soft delete by row id. loadWidgets(false) then skips the row, but loadWidgets(true)
		 * still returns it if its widget_id is nonzero.
		 */
		public static void deleteWidget(int id) {
			db.execSQL("update " + TABLE + " set removed=1 where _id=" + id);		
		}
	}

}
