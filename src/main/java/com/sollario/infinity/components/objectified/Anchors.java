/*
 * Holds six anchor flags, each false until set, and clone copies all of them into a new Anchors so
 * the copy can change without touching the source.
 */
package com.sollario.infinity.components.objectified;

public class Anchors {

	public boolean anchorRight = false;
	public boolean anchorTop = false;
	public boolean anchorBottom = false;
	public boolean anchorWidth = false;
	public boolean anchorHeight = false;
	public boolean anchorLeft = false;

	public Anchors clone() {

		Anchors output = new Anchors();
		
		output.anchorRight = anchorRight;
		output.anchorLeft = anchorLeft;
		output.anchorBottom = anchorBottom;
		output.anchorTop = anchorTop;
		output.anchorWidth = anchorWidth;
		output.anchorHeight = anchorHeight;

		return output;
	}
}
