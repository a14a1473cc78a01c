/*
 * Describes a tracking event by name, trigger and string parameters.
 */
package com.sollario.infinity.components.objectified;

import java.util.HashMap;

public class TrackingEvent {

	public String name;
	public String trigger;
	public HashMap<String, String> params;

}
