/*
 * Holds search hits in a list that starts empty, with a count kept apart from the list's size.
 */
package com.sollario.readersdkv3.xml.searchresults;

import java.util.ArrayList;

public class PS_SearchResults {
	public int count;
	public ArrayList<PS_SearchResult> results = new ArrayList<PS_SearchResult>();
}
