/*
 * Carries purchase details for a publication: login and free-access flags, a popup URL,
 * subscriptions and editions, with no behaviour of its own.
 */
package com.sollario.infinity.components.objectified;

import java.util.ArrayList;

public class PurchaseOptions {

	public boolean isLoggedIn = false;
	public boolean isFreeAccess = false;
	public String popupViewUrl;

	public ArrayList<Subscription> subscriptions;
	public ArrayList<String> editions;
	public String publicationName;
	public String publicationGuid;

}
