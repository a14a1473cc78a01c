/*
 * Groups a position, padding and four borders for layout, and clone builds a deep copy by calling
 * clone on each part.
 */
package com.sollario.infinity.components.objectified;

/**
 * Model for the generation and processing of layout configuration
 *
 */
public class LayoutConfiguration {

	public Position position;
	public Padding padding;
	public Border leftBorder;
	public Border rightBorder;
	public Border topBorder;
	public Border bottomBorder;

	public LayoutConfiguration clone()
	{
		LayoutConfiguration output = new LayoutConfiguration();
		
		// All six fields must be non-null here, since each one is dereferenced to clone it.
		output.position = position.clone();
		output.padding = padding.clone();
		output.leftBorder = leftBorder.clone();
		output.rightBorder = rightBorder.clone();
		output.topBorder = topBorder.clone();
		output.bottomBorder = bottomBorder.clone();
		
		return output;
		
		
	}
}
