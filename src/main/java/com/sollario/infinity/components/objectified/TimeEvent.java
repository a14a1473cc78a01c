package com.sollario.infinity.components.objectified;

/**
 * Model for generation and processing of time defined events
 *
 */
public class TimeEvent {

	public String identifier;
	public Event event;
	public boolean isRepeating;
}
