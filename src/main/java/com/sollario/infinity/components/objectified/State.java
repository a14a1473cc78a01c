/*
 * Models a named state with string bindings and child templates keyed by name; clone copies the
 * name and builds new maps for both, cloning each ChildTemplate while sharing the binding strings.
 */
package com.sollario.infinity.components.objectified;

import java.util.HashMap;
import java.util.Iterator;

/**
 * Model for state management
 *
 */
public class State {

	public String name;
	public HashMap<String, String> bindings;
	public HashMap<String, ChildTemplate> templates;

	public State clone() {
		State output = new State();
		output.name = name;
		output.bindings = cloneBindings();
		output.templates = cloneTemplates();
		return output;
	}
	
	private HashMap<String, ChildTemplate> cloneTemplates()
	{
		HashMap<String, ChildTemplate> output = null;
		
		// A null map gives null; each value must be non-null because clone is called on it.
		if(templates != null)
		{
			output = new HashMap<String, ChildTemplate>();
			
			ChildTemplate value;
			
			String key;
			Iterator<String> iterator = templates.keySet().iterator();
			while (iterator.hasNext()) {
				key = iterator.next().toString();
				value = templates.get(key);
				
				output.put(key, value.clone());
			}
		}
		
		return output;
		
	}

	/**
	 * Copies every key and value into a new HashMap, or returns null when bindings is null; the
	 * strings are shared, which is enough because they cannot change.
	 */
	protected HashMap<String, String> cloneBindings() {
		HashMap<String, String> output = null;

		if (bindings != null) {
			output = new HashMap<String, String>();

			String value;

			String key;
			Iterator<String> iterator = bindings.keySet().iterator();
			while (iterator.hasNext()) {
				key = iterator.next().toString();
				value = bindings.get(key);

				output.put(key, value);
			}
		}

		return output;
	}
}
