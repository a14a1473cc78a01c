package com.sollario.readersdkv3.xml;

import android.util.Xml;

import com.sollario.readersdkv3.xml.appsettings.PS_AppSettings;
import com.sollario.readersdkv3.xml.appsettings.PS_PublicationSettings;
import com.sollario.readersdkv3.xml.editions.PS_Edition;
import com.sollario.readersdkv3.xml.editions.PS_Publication;
import com.sollario.readersdkv3.xml.links.PS_Link;
import com.sollario.readersdkv3.xml.searchresults.PS_SearchResult;
import com.sollario.readersdkv3.xml.searchresults.PS_SearchResults;

import org.xmlpull.v1.XmlPullParser;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;

/*
 * Server formats (UTF-8, one element per item, values in attributes):
 * - Edition list, list_editions_android.aspx?includepubname=true&publicationguid=G, newest first:
 *   <editions><edition editionguid="" editionname="" editiondate="" pagecount="24" publicationguid="G"
 *   publicationname="" imageurl="cover URL"/></editions>. An edition of another publication (a supplement)
 *   is kept only when v3_detect_supplements is true.
 * - Links, links.aspx?type=link|video&eid=E: <links><link page="1" x="" y="" w="" h="" url="" color="RRGGBB"
 *   borderColor="RRGGBB" showBorder="true" tran="0.3" isRect="true"/></links>; x, y, w, h in percent of the
 *   page, y from the top; video links are YouTube (...watch?v=ID) or Vimeo (.../ID) urls.
 * - Search, android.aspx?q=&eid=...: <results count="N"><result eid="" pnum="3" name="edition name"
 *   summary="text, hits in &lt;b&gt;...&lt;/b&gt;"/></results>.
 * - App settings, get_app_xml.aspx?appid=<package>: <app appid="" appdetails="" usesPayments="YES|no"
 *   lastModified="" [useRedLinks="YES"]><publication guid="" name="" usesPayments="YES|no"/></app>.
 */
public class PS_XmlParser {

	private static final int TYPE_VIDEO = 2;

	private interface ElementListener {
		void element(String name, XmlPullParser p);
	}

	public PS_Publication parsePublicationListResponse(String xml, final String publicationGuid, final boolean detectSupplements) {
		final PS_Publication publication = new PS_Publication();
		publication.guid = publicationGuid;
		parse(xml, (name, p) -> {
			if (!name.equals("edition"))
				return;
			PS_Edition edition = new PS_Edition();
			edition.editionguid = p.getAttributeValue(null, "editionguid");
			edition.name = p.getAttributeValue(null, "editionname");
			edition.date = p.getAttributeValue(null, "editiondate");
			edition.pages = p.getAttributeValue(null, "pagecount");
			edition.pubguid = p.getAttributeValue(null, "publicationguid");
			edition.pubName = p.getAttributeValue(null, "publicationname");
			edition.url = p.getAttributeValue(null, "imageurl");
			if (detectSupplements || publicationGuid.equals(edition.pubguid))
				publication.editions.add(edition);
		});
		return publication;
	}

	public HashMap<Integer, ArrayList<PS_Link>> parseLinksResponse(String xml, final int type) {
		final HashMap<Integer, ArrayList<PS_Link>> links = new HashMap<Integer, ArrayList<PS_Link>>();
		parse(xml, (name, p) -> {
			if (!name.equals("link"))
				return;
			PS_Link link = new PS_Link();
			link.page = Integer.parseInt(p.getAttributeValue(null, "page"));
			link.x = number(p, "x");
			link.y = number(p, "y");
			link.w = number(p, "w");
			link.h = number(p, "h");
			link.url = p.getAttributeValue(null, "url");
			link.color = p.getAttributeValue(null, "color");
			link.borderColor = p.getAttributeValue(null, "borderColor");
			link.showBorder = Boolean.parseBoolean(p.getAttributeValue(null, "showBorder"));
			link.tran = number(p, "tran");
			link.isRect = Boolean.parseBoolean(p.getAttributeValue(null, "isRect"));
			link.isVideo = type == TYPE_VIDEO;
			link.isYoutube = link.isVideo && link.url.contains("youtube");
			link.isVimeo = link.isVideo && link.url.contains("vimeo");
			if (!links.containsKey(link.page))
				links.put(link.page, new ArrayList<PS_Link>());
			links.get(link.page).add(link);
		});
		return links;
	}

	public PS_SearchResults parseSearchResultsResponse(String xml) {
		final PS_SearchResults results = new PS_SearchResults();
		parse(xml, (name, p) -> {
			if (name.equals("results")) {
				results.count = Integer.parseInt(p.getAttributeValue(null, "count"));
			} else if (name.equals("result")) {
				PS_SearchResult result = new PS_SearchResult();
				result.eid = p.getAttributeValue(null, "eid");
				result.pnum = Integer.parseInt(p.getAttributeValue(null, "pnum"));
				result.name = p.getAttributeValue(null, "name");
				result.summary = p.getAttributeValue(null, "summary");
				results.results.add(result);
			}
		});
		return results;
	}

	public PS_AppSettings parseAppSettingsResponse(String xml) {
		final PS_AppSettings settings = new PS_AppSettings();
		parse(xml, (name, p) -> {
			if (name.equals("app")) {
				settings.appid = p.getAttributeValue(null, "appid");
				settings.appdetails = p.getAttributeValue(null, "appdetails");
				settings.usesPayments = p.getAttributeValue(null, "usesPayments");
				settings.lastModified = p.getAttributeValue(null, "lastModified");
				settings.useRedLinks = p.getAttributeValue(null, "useRedLinks");
			} else if (name.equals("publication")) {
				PS_PublicationSettings publication = new PS_PublicationSettings();
				publication.GUID = p.getAttributeValue(null, "guid");
				publication.name = p.getAttributeValue(null, "name");
				publication.usesPayments = p.getAttributeValue(null, "usesPayments");
				settings.publications.add(publication);
			}
		});
		return settings;
	}

	private static double number(XmlPullParser p, String attribute) {
		String value = p.getAttributeValue(null, attribute);
		return value == null ? 0 : Double.parseDouble(value);
	}

	// Hands every start tag to the listener; a malformed document keeps what was read before the error
	private static void parse(String xml, ElementListener listener) {
		try {
			XmlPullParser p = Xml.newPullParser();
			p.setInput(new StringReader(xml));
			for (int event = p.getEventType(); event != XmlPullParser.END_DOCUMENT; event = p.next()) {
				if (event == XmlPullParser.START_TAG)
					listener.element(p.getName(), p);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
