/*
 * Holds one publication's GUID, name and payment flag as text.
 */
package com.sollario.readersdkv3.xml.appsettings;

public class PS_PublicationSettings {
	public String GUID;
	public String name;
	public String usesPayments;
}
