/*
 * Marks link hotspots on one page of the document shown by a PDF view control, adding for each
 * link a URI link annotation and a visible square or circle. processPage picks the page and holds
 * the document lock while insertLink adds annotations, using getColor for fill and border. A
 * colour and transparency read from resources at construction override each link's own values.
 */
package com.sollario.infinity.reader.tools;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;

import com.sollario.infinity.R;
import com.sollario.readersdkv3.activities.sections.reader.V3_PDFViewCtrl;
import com.sollario.readersdkv3.core.V3_Application;
import com.sollario.readersdkv3.xml.links.PS_Link;

import java.util.ArrayList;

import pdftron.Common.PDFNetException;
import pdftron.PDF.Action;
import pdftron.PDF.Annot;
import pdftron.PDF.Annots.Circle;
import pdftron.PDF.Annots.Link;
import pdftron.PDF.Annots.Square;
import pdftron.PDF.ColorPt;
import pdftron.PDF.PDFDoc;
import pdftron.PDF.Page;
import pdftron.PDF.Rect;

public class Infinity_LinkLoader {
	private Context context;
	private V3_PDFViewCtrl mPDFView;
	private ArrayList<PS_Link> links;
	
	private String customColour;
	private String customTransparency;
	
	public Infinity_LinkLoader(Context context, ArrayList<PS_Link> links, V3_PDFViewCtrl mPDFView) {
		this.context = context;
		this.links = links;
		this.mPDFView = mPDFView;
		
		// Read once here and reused for every link; customColour goes through Color.parseColor on
		// each insert.
		customColour = context.getString(R.color.reader_customLinkColour);
		customTransparency = context.getString(R.string.reader_customTransparency);
	}
	
	/**
	 * synchronized keeps two calls on this loader from adding links at the same time.
	 */
	public synchronized void processPage(boolean isLeft) {
		PDFDoc doc = mPDFView.getDoc();
		
		if (doc != null) {
			try {
				doc.lock();
				try {
					//Find page object
					Page page;
					
					// The right page is page 2 only in a multi-page document; otherwise page 1
					// gets every link.
					if(doc.getPageCount() > 1 && isLeft == false){
						page = doc.getPage(2);
					}
					else{
						page = doc.getPage(1);
					}
					
					for (PS_Link link : links) {
						insertLink(link, doc, page, null);
					}
				}
				finally {
					doc.unlock();
				}
			}
			catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	protected void insertLink(PS_Link link, PDFDoc doc, Page page, Bitmap bitmap) {	
		try {
			double pageY = page.getPageHeight();
			
			double x = link.x;
			double y = link.y;
			double w = link.w;
			double h = link.h;

			// Link coordinates are measured from the top, PDF ones from the bottom: with page
			// height 800, y=100 and h=50 the rectangle spans y 700 down to 650.
			Rect rect = new Rect(x, pageY - y, x + w, pageY - y - h);
			
			Link annot = Link.create(doc, rect, Action.createURI(doc, link.url));
			Annot.BorderStyle bs = annot.getBorderStyle();
			// Zero width hides the link's own border; only the shape below is visible.
			bs.setWidth(0);
			annot.setBorderStyle(bs);
			
			if(link.isRect){
				Square square = Square.create(doc, rect);
				
				ColorPt fillColor;
				ColorPt lineColor;
				
				//The link's own colours are used only while the custom colour is black
				if(Color.parseColor(customColour) == Color.BLACK){
					fillColor = getColor(link.color);
					lineColor = getColor(link.borderColor);
				}
				else{
					fillColor = getColor(customColour);
					lineColor = getColor(customColour);
				}
				
				if(link.showBorder){
					// 3 is the number of colour components (RGB).
					square.setColor(lineColor,3);
				}
				square.setInteriorColor(fillColor, 3);
				// A non-empty transparency resource replaces each link's own tran value.
				square.setOpacity(!customTransparency.equalsIgnoreCase("") ? Double.parseDouble(customTransparency) : link.tran);
				
				page.annotPushBack(square);
			}
			else{
				Circle circle = Circle.create(doc, rect);

				ColorPt fillColor;
				ColorPt lineColor;
				
				//The link's own colours are used only while the custom colour is black
				if(Color.parseColor(customColour) == Color.BLACK){
					fillColor = getColor(link.color);
					lineColor = getColor(link.borderColor);
				}
				else{
					fillColor = getColor(customColour);
					lineColor = getColor(customColour);
				}
				
				if(link.showBorder){
					circle.setColor(lineColor,3);
				}
				circle.setInteriorColor(fillColor, 3);
				circle.setOpacity(!customTransparency.equalsIgnoreCase("") ? Double.parseDouble(customTransparency) : link.tran);
				
				page.annotPushBack(circle);
			}
			
			// The link is appended after the shape, so it comes later in the page's annotation
			// list.
			page.annotPushBack(annot);
		}
		catch (PDFNetException e) {
			e.printStackTrace();
		}
	}
	
	private ColorPt getColor(String color){
		try{
			// The use_red_links resource set to yes forces the same dark red for every colour.
			if (this.context.getString(R.string.use_red_links).equalsIgnoreCase("yes")) {
				return new ColorPt(0.7, 0.0, 0.0);
			}
			
			// Any non-null useRedLinks app setting also forces dark red, whatever its value.
			if(
					context != null && 
					context.getApplicationContext() != null && 
					((V3_Application)context.getApplicationContext()) != null &&
					((V3_Application)context.getApplicationContext()).getAppSettingsManager() != null &&
					((V3_Application)context.getApplicationContext()).getAppSettingsManager().getAppSettings() != null &&
					((V3_Application)context.getApplicationContext()).getAppSettingsManager().getAppSettings().useRedLinks != null
				){
				return new ColorPt(0.7, 0.0, 0.0);
			}
			
			if (color != null) {
				// Short hex values are left-padded with zeros, e.g. "abc" becomes "#000abc".
				while (color.length() < 6) {
					color = "0" + color;
				}
	
				color = (color.startsWith("#") ? "" : "#")+color;
				
				int intColor = Color.parseColor(color);
				
				double red 	= (double)Color.red(intColor);
				double green= (double)Color.green(intColor);
				double blue = (double)Color.blue(intColor);
				
				return new ColorPt(red/255, green/255, blue/255);
			}
		}
		catch(Exception e){
			e.printStackTrace();
		}
		
		// A null colour or a parse failure yields null.
		return null;
	}
	
	public void destroy(){
		context = null;
		mPDFView = null;
	}
}
