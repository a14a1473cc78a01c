/*
 * Plain serializable record of one reader page's strings plus a boolean flag, with a
 * field-by-field copy and a one-line debug description.
 */
package com.sollario.infinity.reader.objectified;

import java.io.Serializable;

public class ReaderPage implements Serializable {
	public String pdfUrl;
	public String viewId;
	public String pageIdentifier;
	public String preview;
	public boolean suggestDpsMode = false;

	@Override
	public ReaderPage clone() {
		ReaderPage page = new ReaderPage();
		page.pdfUrl = pdfUrl;
		page.viewId = viewId;
		page.pageIdentifier = pageIdentifier;
		page.preview = preview;
		page.suggestDpsMode = suggestDpsMode;
		
		return page;
	}

	@Override
	public String toString() {
		return "pdfUrl: " + pdfUrl + ", viewId: " + viewId + ", pageIdent: " + pageIdentifier + ", preview: " + preview + ", dpsHint: " + suggestDpsMode;
	}
}
