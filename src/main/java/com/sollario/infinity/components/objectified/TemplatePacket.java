package com.sollario.infinity.components.objectified;

/**
 * Model for generation and processing of templates
 *
 */
public class TemplatePacket {

	public String width;
	public String height;
	public String viewId;
}
