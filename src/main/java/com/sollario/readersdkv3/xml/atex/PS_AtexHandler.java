package com.sollario.readersdkv3.xml.atex;

import android.net.Uri;
import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

/*
 * Atex objects of one page, reader6/get_pxml.aspx?edid=E&pnum=N:
 * <page><object type="OVIDEO|OGALLERY|OLINK" target="story or video link" source="http://host/path" file="ab123"
 * fileExt="png" xpos="10" ypos="20" width="30" height="10"/></page>; position and size in percent of the page,
 * y from the top; the image is at source/a/b/ab123.png (a, b = the first two characters of file).
 */
public class PS_AtexHandler {
	private String eid, eName, pid, pubName;

	public PS_AtexHandler(String eid, String eName, String pid, String pubName) {
		this.eid = eid;
		this.eName = eName;
		this.pid = pid;
		this.pubName = pubName;
	}

	public List<AtexObject> parse(String xml) throws UnsupportedEncodingException, XmlPullParserException, IOException {
		List<AtexObject> objects = new ArrayList<AtexObject>();
		XmlPullParser p = Xml.newPullParser();
		p.setInput(new ByteArrayInputStream(xml.getBytes("UTF-8")), "UTF-8");
		for (int event = p.getEventType(); event != XmlPullParser.END_DOCUMENT; event = p.next()) {
			if (event == XmlPullParser.START_TAG && p.getName().equals("object")) {
				AtexObject object = new AtexObject();
				object.type = p.getAttributeValue(null, "type");
				object.target = p.getAttributeValue(null, "target");
				object.source = p.getAttributeValue(null, "source");
				object.file = p.getAttributeValue(null, "file");
				object.fileExt = p.getAttributeValue(null, "fileExt");
				object.xpos = Double.parseDouble(p.getAttributeValue(null, "xpos"));
				object.ypos = Double.parseDouble(p.getAttributeValue(null, "ypos"));
				object.width = Double.parseDouble(p.getAttributeValue(null, "width"));
				object.height = Double.parseDouble(p.getAttributeValue(null, "height"));
				object.eid = eid;
				object.eName = eName;
				object.pid = pid;
				object.pubName = pubName;
				objects.add(object);
			}
		}
		return objects;
	}

	public static class AtexObject {
		private static final String SCHEME = "atexconnect";

		public String type, target, source, file, fileExt;
		public double xpos, ypos, width, height;
		public int pnum;
		public String bitmapFile;
		public boolean readyToRender;
		// The edition the object was served in, for the application's tracking
		public String eid, eName, pid, pubName;

		// The link put on the page: atexconnect://<type>?target=...&pnum=...&eid=...&eName=...&pid=...&pubName=...
		@Override
		public String toString() {
			return new Uri.Builder().scheme(SCHEME).authority(type)
					.appendQueryParameter("target", target)
					.appendQueryParameter("pnum", String.valueOf(pnum))
					.appendQueryParameter("eid", eid)
					.appendQueryParameter("eName", eName)
					.appendQueryParameter("pid", pid)
					.appendQueryParameter("pubName", pubName)
					.build().toString();
		}

		// The object behind a link made by toString(), null for any other link
		public static AtexObject fromString(String link) {
			Uri uri = Uri.parse(link);
			if (!SCHEME.equals(uri.getScheme()))
				return null;
			AtexObject object = new AtexObject();
			object.type = uri.getAuthority();
			object.target = uri.getQueryParameter("target");
			object.pnum = Integer.parseInt(uri.getQueryParameter("pnum"));
			object.eid = uri.getQueryParameter("eid");
			object.eName = uri.getQueryParameter("eName");
			object.pid = uri.getQueryParameter("pid");
			object.pubName = uri.getQueryParameter("pubName");
			return object;
		}
	}
}
