/*
 * Describes one border by width, colour and type; clone copies all three into a new Border.
 */
package com.sollario.infinity.components.objectified;

public class Border {

	public int width = 0;
	public String colour;
	public String type;

	public Border clone() {
		Border output = new Border();

		output.width = width;
		output.colour = colour;
		output.type = type;

		return output;
	}

}
