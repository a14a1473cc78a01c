/*
 * Central constants for the SDK's remote service endpoints and the names of local folders for
 * downloaded thumbnails, feeds and PDF content. Several endpoints end in "?" or "=", so callers
 * append query parameters or a publication GUID directly.
 */
package com.sollario.readersdkv3.core;

public class PS_URLs {
	// Core URLs
	public static final String APP_SETTINGS_URL = "http://mobile.reader-service.example/get_app_xml.aspx?";
	public static final String EDITION_LIST_URL = "http://mobile.reader-service.example/list_editions_android.aspx?includepubname=true&publicationguid=";
	/**
	 * Unlike the others this field is not final, so code can reassign the edition download base at
	 * runtime.
	 */
	public static String EDITION_URL = "http://pages.cdn.reader-service.example/zip/";
	public static final String EDITION_THUMB_INDEXURL = "http://edition.reader-pro.example/get_image.aspx?";
	public static final String SHARE_URL = "http://edition.reader-pro.example/launch.aspx";
	public static final String PDF_URL = "http://pdf.reader-service.example/get_pdf_page.aspx";
	public static final String SEARCH_URL = "http://search.reader-pro.example/android.aspx";
	
	// Document Components
	public static final String THUMBS_FILE_LOCATION = "thumbs";
	public static final String FEED_FILE_LOCATION = "feeds";
	public static final String PDF_FILE_LOCATION = "pdf";
	public static final String PDF_PAGE_FILE_LOCATION = "pdfpage";
}
