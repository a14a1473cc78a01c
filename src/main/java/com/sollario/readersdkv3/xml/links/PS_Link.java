package com.sollario.readersdkv3.xml.links;

public class PS_Link {
	public int page;
	public double x, y, w, h; // percent of the page, y from the top
	public String url;
	public String color; // hex RRGGBB
	public String borderColor;
	public boolean showBorder;
	public double tran;
	public boolean isRect;
	public boolean isVideo;
	public boolean isYoutube;
	public boolean isVimeo;
	public String desc;
	public boolean form;
}
