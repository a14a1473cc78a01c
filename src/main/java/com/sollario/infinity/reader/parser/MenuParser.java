/*
 * Turns a JSON string holding a menuItems array into a list of menu items, choosing a richer item
 * type for view-loading actions. Returns null whenever no usable list can be built.
 */
package com.sollario.infinity.reader.parser;

import android.util.Log;

import com.sollario.infinity.reader.objectified.CustomLoadViewMenuItem;
import com.sollario.infinity.reader.objectified.CustomMenuItem;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class MenuParser {
	public static final String TAG = "MenuParser";
	
	/**
	 * Returns null for malformed JSON, a missing menuItems array or an empty one; entries that are
	 * not JSON objects are skipped, so a non-empty array of only such entries yields an empty
	 * list.
	 */
	public static ArrayList<CustomMenuItem> parseCustomMenu(String result){
		try{
			JSONObject rootObject = new JSONObject(result);
			
			if(rootObject != null){
				JSONArray menuItemsArray = rootObject.optJSONArray("menuItems");
				
				if(menuItemsArray != null){
					int len = menuItemsArray.length();
					
					if(len > 0){
						ArrayList<CustomMenuItem> menuItems = new ArrayList<CustomMenuItem>();
						
						for(int i=0; i<len; i++){
							JSONObject menuItemObject = menuItemsArray.optJSONObject(i);
							
							if(menuItemObject != null){
								// optString gives an empty string for a missing key, so action is
								// never null here.
								String action = menuItemObject.optString("action");
								
								CustomMenuItem menuItem;
								
								if(action.equalsIgnoreCase("openView") || action.equalsIgnoreCase("loadView")){
									menuItem = new CustomLoadViewMenuItem();
									((CustomLoadViewMenuItem)menuItem).viewId = menuItemObject.optString("view");
									((CustomLoadViewMenuItem)menuItem).presentationStyle = menuItemObject.optString("presentationStyle");
									((CustomLoadViewMenuItem)menuItem).transition = menuItemObject.optString("transition");
									// Both spellings are stored as loadView, e.g. "OpenView" is
									// saved as "loadView".
									action = "loadView";
								}
								else {
									menuItem = new CustomMenuItem();
								}
								
								menuItem.title = menuItemObject.optString("title");
								menuItem.iconUrl = menuItemObject.optString("icon");
								menuItem.action = action;
								
								menuItems.add(menuItem);
							}
						}
						
						menuItems.trimToSize();
						return menuItems;
					}
					else Log.w(TAG, "Warn - no menu items in array");
				}
				else Log.e(TAG, "Error - no menuItems array");
			}
		}
		catch(Exception e){
			e.printStackTrace();
		}
		
		return null;
	}
}
