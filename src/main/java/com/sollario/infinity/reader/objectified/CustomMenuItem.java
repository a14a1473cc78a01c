/*
 * Plain data holder for a menu item's icon URL, title and action string.
 */
package com.sollario.infinity.reader.objectified;

public class CustomMenuItem {
	public String iconUrl;
	public String title;
	public String action;
}
