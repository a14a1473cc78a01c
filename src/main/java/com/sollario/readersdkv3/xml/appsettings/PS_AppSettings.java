/*
 * Holds one app's settings as public fields, with its per-publication settings in a list that
 * starts empty rather than null.
 */
package com.sollario.readersdkv3.xml.appsettings;

import java.util.ArrayList;

public class PS_AppSettings {
	public boolean isDynamic;
	public String appid;
	public String appdetails;
	public String usesPayments; // "YES" / "no"
	public String lastModified;
	public String useRedLinks;
	public ArrayList<PS_PublicationSettings> publications = new ArrayList<PS_PublicationSettings>();
}
