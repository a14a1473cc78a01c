package com.sollario.readersdkv3.xml.editions;

public class PS_Edition {
	public String editionguid;
	public String pubguid;
	public String name;
	public String pubName;
	public String date;
	public String pages; // page count as text
	public String url; // cover image
}
