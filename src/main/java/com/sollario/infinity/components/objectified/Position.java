/*
 * Holds a rectangle's x, y, width and height plus optional anchors; clone deep-copies the anchors,
 * and toString formats the numbers for display.
 */
package com.sollario.infinity.components.objectified;

public class Position {

	public Anchors anchors;
	public int x;
	public int y;
	public int width;
	public int height;

	public Position clone() {
		Position output = new Position();

		// Null anchors are left null in the copy.
		if (anchors != null) {
			output.anchors = anchors.clone();
		}

		output.x = x;
		output.y = y;
		output.width = width;
		output.height = height;

		return output;
	}

	@Override
	public String toString() {
		String output = "";

		try {

			// For x=1, y=2, width=3, height=4 the result is "x: 1, y: 2, w: 3, height: 4".
			output += "x: " + Integer.toString(x) + ", ";
			output += "y: " + Integer.toString(y) + ", ";
			output += "w: " + Integer.toString(width) + ", ";
			output += "height: " + Integer.toString(height);
		} catch (Exception ex) {
			ex.printStackTrace();

			output = super.toString();
		}

		return output;
	}
}
