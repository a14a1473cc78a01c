package com.sollario.infinity.components.objectified;

/**
 * Model for generation and processing of Feed content
 *
 */
public class FeedDownload {

	public String target;
	public State state;
	public ViewConfiguration viewConfiguration;
	public String identifier;
}
