/*
 * Describes a tab by image URL, name, type and URL; clone copies all four strings.
 */
package com.sollario.infinity.components.objectified;

public class Tab {

	public String imageUrl;
	public String name;
	public String type;
	public String url;
	
	public Tab clone()
	{
		Tab output = new Tab();
		output.imageUrl = imageUrl;
		output.name = name;
		output.type = type;
		output.url = url;
		
		return output;
	}
}
