package com.sollario.infinity.components.objectified;

import android.view.View;

/**
 * Model for generation and processing of events
 *
 */
public class EventBubble {

	public View view;
	public String identifier;
	public Event event;
	public FeedContent itemData;
	public ViewConfiguration viewConfiguration;
}
