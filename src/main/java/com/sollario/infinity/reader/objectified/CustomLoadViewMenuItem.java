/*
 * Plain data for a menu item that, beyond the base item's fields, names a view to load and how to
 * present it.
 */
package com.sollario.infinity.reader.objectified;

public class CustomLoadViewMenuItem extends CustomMenuItem {
	public String viewId;
	public String presentationStyle;
	public String transition;
}
