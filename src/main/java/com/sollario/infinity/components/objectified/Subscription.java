/*
 * Holds a subscription's start and end dates as strings and two access flags.
 */
package com.sollario.infinity.components.objectified;

public class Subscription {

	public String startDate;
	public String endDate;
	public boolean access;
	public boolean archive;
}
