/*
 * A serializable action description: a type plus optional string params and rules.
 */
package com.sollario.infinity.components.objectified;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;

public class Event implements Serializable {

	private static final long serialVersionUID = 1L;

	public String actionType;
	public HashMap<String, String> params;
	public ArrayList<String> rules;

	/**
	 * Copies the map and list, so changing the copy's collections leaves this event untouched; the
	 * strings are shared and null collections stay null.
	 */
	public Event clone() {
		Event output = new Event();

		output.actionType = actionType;

		if (params != null) {
			output.params = new HashMap<String, String>(params);
		}

		if (rules != null) {
			output.rules = new ArrayList<String>(rules);
		}

		return output;
	}
}
