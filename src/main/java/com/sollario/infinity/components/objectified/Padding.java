/*
 * Holds four integer padding sides, each zero by default, and clone copies them into a new
 * Padding.
 */
package com.sollario.infinity.components.objectified;

public class Padding {

	public int top = 0;
	public int bottom = 0;
	public int left = 0;
	public int right = 0;

	public Padding clone() {
		Padding output = new Padding();
		output.top = top;
		output.bottom = bottom;
		output.left = left;
		output.right = right;

		return output;
	}
}
