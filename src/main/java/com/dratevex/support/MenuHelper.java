package com.dratevex.support;

import android.content.Context;
import android.view.Menu;

/**   
 * @Title MenuHelper
 * @Description A common tool class for Menu.
 */
public class MenuHelper {

	/**
	 * Menu New Game
	 */
	public static final int MENU_NEW_GAME = Menu.FIRST + 1;

	public static final int MENU = 1;

	/**
	 * create menu items
	 * 
	 * @param context
	 * @param menu
	 * @param string
	 *            type of materials displayed
	 */
	public void createMenu(Context context, Menu menu, String string) {
		// Any value other than "a" adds nothing; a null string throws.
		if (string.equals("a")) {
			menu.add(Menu.NONE, MENU_NEW_GAME, Menu.NONE, "New Game");
		} else if (string.equals("b")) {

		}
	}

	public void activeMenu(Context context, int type) {

	}
}
