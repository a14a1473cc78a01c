/*
 * Holds a view's settings for each orientation and makes independent copies of them through clone.
 * A copy takes strings and the enum by reference and rebuilds every collection, calling clone on
 * each LayoutConfiguration, State, Event, Tab and child ViewConfiguration it holds. Each private
 * helper returns null for a null source, so null fields stay null in the copy.
 */
package com.sollario.infinity.components.objectified;

import com.sollario.infinity.components.Consts;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Iterator;

/**
 * Model for generation and processing of view configuration
 *
 */
public class ViewConfiguration {

	public String identifier;
	public String type;
	public LayoutConfiguration portraitConfiguration;
	public LayoutConfiguration landscapeConfiguration;
	public String backgroundColour;
	public String portraitBackgroundImage;
	public String landscapeBackgroundImage;
	public HashMap<String, State> portraitStates;
	public HashMap<String, State> landscapeStates;
	public ArrayList<String> childViews;
	public Consts.ORIENTATION_VISIBILITY visiblity;
	public HashMap<String, ArrayList<Event>> events;
	public String dataUrl;
	public String dataRootPath;
	public ArrayList<Tab> tabs;
	public String templateId;
	/**
	 * clone copies these recursively, so a deep template tree costs one clone call per node.
	 */
	public HashMap<String, ViewConfiguration> childTemplates;

	/**
	 * Changes to the copy's collections do not reach this object. A null element in the states,
	 * events, tabs or child templates throws a NullPointerException from its clone call.
	 */
	public ViewConfiguration clone() {
		ViewConfiguration output = new ViewConfiguration();

		output.identifier = identifier;
		output.type = type;

		if (portraitConfiguration != null) {
			output.portraitConfiguration = portraitConfiguration.clone();
		}

		if (landscapeConfiguration != null) {
			output.landscapeConfiguration = landscapeConfiguration.clone();
		}

		output.backgroundColour = backgroundColour;

		if (portraitBackgroundImage != null) {

			output.portraitBackgroundImage = portraitBackgroundImage;

		}

		if (landscapeBackgroundImage != null) {
			output.landscapeBackgroundImage = landscapeBackgroundImage;
		}

		output.portraitStates = cloneStates(portraitStates);
		output.landscapeStates = cloneStates(landscapeStates);
		output.childViews = cloneChildViews();
		output.events = cloneEvents();

		output.dataUrl = dataUrl;
		output.dataRootPath = dataRootPath;
		output.templateId = templateId;
		output.childTemplates = cloneChildTemplates();
		output.tabs = cloneTabs();
		output.visiblity = visiblity;
		return output;

	}

	private ArrayList<Tab> cloneTabs() {
		ArrayList<Tab> output = null;

		if (tabs != null) {
			output = new ArrayList<Tab>();
			for (Tab item : tabs) {
				output.add(item.clone());
			}

		}

		return output;
	}

	private HashMap<String, ViewConfiguration> cloneChildTemplates() {
		HashMap<String, ViewConfiguration> output = null;

		if (childTemplates != null) {
			// A LinkedHashMap keeps the copy in the order the source map iterated.
			output = new LinkedHashMap<String, ViewConfiguration>();

			ViewConfiguration value;

			String key;
			Iterator<String> iterator = childTemplates.keySet().iterator();
			while (iterator.hasNext()) {
				key = iterator.next().toString();
				value = childTemplates.get(key);

				output.put(key, value.clone());
			}
		}

		return output;

	}

	private HashMap<String, ArrayList<Event>> cloneEvents() {
		HashMap<String, ArrayList<Event>> output = null;

		if (events != null) {
			output = new HashMap<String, ArrayList<Event>>();

			ArrayList<Event> value;

			String key;
			Iterator<String> iterator = events.keySet().iterator();
			while (iterator.hasNext()) {
				key = iterator.next().toString();
				value = events.get(key);

				ArrayList<Event> events_list = new ArrayList<Event>();

				// Each key gets a fresh list of cloned events. A null list under a key throws in
				// this loop.
				for (Event item : value) {
					events_list.add(item.clone());
				}

				output.put(key, events_list);
			}
		}

		return output;

	}

	/**
	 * Strings are immutable, so a new list holding the same references is enough.
	 */
	private ArrayList<String> cloneChildViews() {
		ArrayList<String> output = null;
		if (childViews != null) {
			output = new ArrayList<String>();

			for (String item : childViews) {
				output.add(item);
			}

		}

		return output;
	}

	/**
	 * Used by both orientations. Null input returns null, so each orientation keeps its own
	 * absence.
	 */
	private HashMap<String, State> cloneStates(HashMap<String, State> states) {

		if (states == null) {
			return null;
		}

		HashMap<String, State> output = new HashMap<String, State>();
		State state_object;
		State new_state_object;

		String state_key;
		Iterator<String> iterator = states.keySet().iterator();
		while (iterator.hasNext()) {
			state_key = iterator.next().toString();
			state_object = states.get(state_key);

			new_state_object = state_object.clone();

			output.put(state_key, new_state_object);
		}

		return output;
	}

}
