/*
 * Holds app-wide static maps from string keys to click listeners: one general map plus separate
 * maps for up, down, left and right taps. Any code can read or change them, and they hold no
 * entries until filled.
 */
package com.sollario.infinity.reader;

import android.view.View;

import java.util.HashMap;

public class ClickListeners {

	/**
	 * The general map, kept apart from the four direction maps below.
	 */
	public static HashMap<String, View.OnClickListener> clickListeners = new HashMap<String, View.OnClickListener>();
	
	//Vertical
	public static HashMap<String, View.OnClickListener> upClickListeners = new HashMap<String, View.OnClickListener>();
	public static HashMap<String, View.OnClickListener> downClickListeners = new HashMap<String, View.OnClickListener>();
	//Vertical
	
	//Horizontal
	public static HashMap<String, View.OnClickListener> leftClickListeners = new HashMap<String, View.OnClickListener>();
	public static HashMap<String, View.OnClickListener> rightClickListeners = new HashMap<String, View.OnClickListener>();
	//Horizontal
}
