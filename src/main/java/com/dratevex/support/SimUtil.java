/*
 * Static helpers and constant holders for the app: external-storage and network checks, the
 * phone's line number, date formatting and clock-digit bitmaps loaded from assets, the log switch
 * read by DLog, locale choice, and error-message lookup.
 */
package com.dratevex.support;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.telephony.TelephonyManager;

import com.dratevex.ApplicationEx;
import com.dratevex.R;

import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Calendar;

public class SimUtil {

	

	
	
	
	/**
	 * True only for the MEDIA_MOUNTED state, so storage mounted read-only counts as unavailable.
	 */
	public  static boolean isSdcard(){
		return  Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
		
	}
	
	
	
	
public static String getPhoneNum(Activity act){
	TelephonyManager telStamanager=    (TelephonyManager)act.getSystemService(Context.TELEPHONY_SERVICE);
 return telStamanager.getLine1Number();
	
	
}
	
	
	
	
	/**
	 * @return return int value
	 */
	public int getSense(){
		return 3;
		
	}
	
	
	/**
	 * 
	 * @return return user Agent
	 */
	public String getUserAgent() {
		
		return  "simcom" ;
		
	}
	
	
	/**
	 * Returns true as soon as any network reports CONNECTED. A missing ConnectivityManager or an
	 * empty network list yields false.
	 */
	public static boolean isNetworkAvailable(Context context) {
	
		boolean networkIsConnected = false;
		ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (cm != null) {
			NetworkInfo[] info = cm.getAllNetworkInfo();
			if (info != null) {
				for (int i = 0; i < info.length; i++) {
					if (info[i].getState() == NetworkInfo.State.CONNECTED) {
						networkIsConnected = true;
						break;
					}
				}
				
		
			}
		}
		return networkIsConnected;
		
	}
	/** 
	 * @Title DataStorge 
	 * @Description data storage type
	 */
	public final static class DataStorge {
			public static final String PREFIX_STORE = "com.dratevex";
		/**
		* the default flag for the prefer
		*/		
			public static final String WIDGET_PREFER_ID = PREFIX_STORE + ".widget_prefer_id";
			public static final String WIDGET_PREFER_DEFAULT_CITY = PREFIX_STORE + ".widget_default_city";
			
	}
	
	
 /** 
 * @Title Constants 
 * @Description common parameter
 */
	public final static class Constants{
		   
		    public static final String ACTION_MGR = "com.dratevex.action_mgr";
		    public static final String WIDGET_PKG="com.dratevex";
		    public static final String WIDGET_CLS=".widget.BroadcastReceiver";
		    public static final String ACTION_MGR1 = "com.dratevex.action_mgr1";

	}
	
	/** 
	* @Title DateUtil 
	* @Description get the current time 
	*/   
	public final static class DateUtil{

		/**
		 * Format current time
		 */
		public static String parserCurDate(Context con){
			
			// Uses the default locale for the day name. In English, 3 July on a Wednesday formats
			// as "07/3,Wed".
			SimpleDateFormat formatter = new SimpleDateFormat("MM/d,E");
			return formatter.format(System.currentTimeMillis());
		}
		
		
		/**
		 * Loads one bitmap per HH:MM digit from the assets. For example, 9:05 gives digits 0, 9,
		 * 0, 5 and opens nb_0.png, nb_9.png, nb_0.png and nb_5.png. An asset that fails to open
		 * stops the loop, and the remaining slots stay null.
		 */
		public static Bitmap[] getCurDatePic(Context con,int id){
	
			Calendar c=Calendar.getInstance();
			int _hour=c.get(Calendar.HOUR_OF_DAY);
			int _minutes=c.get(Calendar.MINUTE);
			String hour=""+ _hour;
			String minute=""+_minutes;
			// Adding 0 to a String concatenates, so 7 becomes "07", and substring(0,1) and
			// substring(1) each then yield one digit.
			if(_hour<10)
				hour=0+hour;
			if(_minutes<10)
				minute=0+minute;
			Bitmap[] bitMaps=new Bitmap[4];
			
			
			String[] digits=new String[]{hour.substring(0,1),hour.substring(1),minute.substring(0,1),minute.substring(1)};
			for(int i=0;i<=3;i++)
			{
				
				try {		
					InputStream is=	con.getAssets().open("nb_"+digits[i]+".png");
					Bitmap temp = BitmapFactory.decodeStream(is);
					is.close();
					bitMaps[i]=temp;
				} catch (Exception e1) {
					
					e1.printStackTrace();
					break;
				}
				
			}
		
			
			return bitMaps;
		}	
		
	}
	
	/** 
	* @Title Customilize 
	*/
	public final static class Customilize{
		/**
		*if log is true ,debug will be open.
		*/
		public static final boolean log=true;
		
		/**
		 * get local en or normal value.
		 */
		public static String getHl(Context context){
			//Hard code local en.
				return ((ApplicationEx)context).isLocal_zh()? ((ApplicationEx)context).getLocal():"en";
		}
		
		/**
		*
		*   returns the temperature unchanged
		*/
		public static String temperaturConvert(Context _context,String temp){
		return temp;
		}
		
	}

	
	
	public final static class ErrorMessage{
		
		/**
		 * Maps E001, E002 and E003 to string resources and any other code to the literal
		 * "error_code". A null code throws, because equals is called on it.
		 */
		public static String getMessage(Context con,String code){
			if(code.equals("E001"))
				return 	con.getString(R.string.E001);
			else if(code.equals("E002"))
				return con.getString(R.string.E002);
			else if(code.equals("E003"))
				return con.getString(R.string.E003);
			else return "error_code";
			
			
		}
		
	}
	

}
