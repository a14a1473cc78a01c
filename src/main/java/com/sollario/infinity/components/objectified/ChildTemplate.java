/*
 * Describes a child template by id, two flags and a list of rule strings, and copies it through
 * clone.
 */
package com.sollario.infinity.components.objectified;

import java.util.ArrayList;

public class ChildTemplate {

	public String id;
	public boolean isDefault;
	public boolean consumesFeed;
	public ArrayList<String> rules;

	public ChildTemplate clone() {
		ChildTemplate output = new ChildTemplate();

		output.id = this.id;

		output.consumesFeed = this.consumesFeed;
		output.isDefault = this.isDefault;

		// A null list stays null in the copy; otherwise the copy gets its own list holding the
		// same strings.
		if (rules != null) {
			output.rules = new ArrayList<String>();
			for (String item : rules) {
				output.rules.add(item);
			}
		}

		return output;
	}
}
