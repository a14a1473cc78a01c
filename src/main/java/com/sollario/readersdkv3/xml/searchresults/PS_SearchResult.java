/*
 * Holds one search hit: its edition id, page number, name and summary.
 */
package com.sollario.readersdkv3.xml.searchresults;

public class PS_SearchResult {
	public String eid;
	public int pnum;
	public String name;
	public String summary;
}
