/*
 * Names a tracking provider with two provider ids and its events keyed by string.
 */
package com.sollario.infinity.components.objectified;

import java.util.HashMap;

public class TrackingConfig {

	public String name;
	public String provider;
	public String providerId_1;
	public String providerId_2;
	public HashMap<String, TrackingEvent> events;
}
