/*
 * Pairs a root identifier with view configurations keyed by string.
 */
package com.sollario.infinity.components.objectified;

import java.util.HashMap;

public class Template {

	public String rootIdentifier;

	public HashMap<String, ViewConfiguration> viewConfigurations;

}
