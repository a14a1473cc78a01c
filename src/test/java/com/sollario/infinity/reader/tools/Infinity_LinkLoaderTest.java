/*
 * Tests that Infinity_LinkLoader paints a rectangular link as a Square annotation filled with the
 * custom link colour. The PDF view gets a one-page document parsed from an in-memory string, the
 * loader gets one link, and its private customColour is set by reflection. processPage(true) then
 * adds the annotations, and fill() reads the first Square's interior colour from private fields of
 * the pdftron Page and Annot classes.
 */
package com.sollario.infinity.reader.tools;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.graphics.Color;

import com.sollario.readersdkv3.activities.sections.reader.V3_PDFViewCtrl;
import com.sollario.readersdkv3.xml.links.PS_Link;

import java.io.ByteArrayInputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import pdftron.PDF.Annot;
import pdftron.PDF.Annots.Square;
import pdftron.PDF.PDFDoc;
import pdftron.PDF.Page;

/** The links of a page's overlay, painted over its PDF page. */
@RunWith(RobolectricTestRunner.class)
public class Infinity_LinkLoaderTest {

	@Test
	public void linksArePaintedInTheCustomLinkColour() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		V3_PDFViewCtrl pdf = new V3_PDFViewCtrl(context, null);
		// ISO-8859-1 maps each character of the string to exactly one byte.
		pdf.setDoc(new PDFDoc(new ByteArrayInputStream("%PDF-1.4\n1 0 obj << /Type /Page /MediaBox [0 0 420 594] >> endobj\n".getBytes(StandardCharsets.ISO_8859_1))));
		PS_Link link = new PS_Link();
		link.url = "http://www.publisher.example/news";
		link.x = 40;
		link.y = 440;
		link.w = 160;
		link.h = 60;
		// The link's own colour differs from the custom one, so the assertion shows that the
		// custom colour is the one used.
		link.color = "1f4e79";
		link.tran = 1;
		link.isRect = true;
		ArrayList<PS_Link> links = new ArrayList<PS_Link>();
		links.add(link);
		Infinity_LinkLoader loader = new Infinity_LinkLoader(context, links, pdf);
		Field custom = Infinity_LinkLoader.class.getDeclaredField("customColour"); // the setting reader_customLinkColour
		custom.setAccessible(true);
		// The ARGB value #FFCC0000 has alpha FF, red CC and no green or blue, which matches
		// Color.rgb(0xCC, 0, 0).
		custom.set(loader, "#FFCC0000");

		loader.processPage(true);
		assertEquals(Color.rgb(0xCC, 0, 0), fill(pdf.getDoc().getPage(1)));
	}

	@SuppressWarnings("unchecked")
	private static int fill(Page page) throws Exception {
		Field annots = Page.class.getDeclaredField("mAnnots");
		annots.setAccessible(true);
		// Only the first Square found is read, and any other annotation on the page is skipped.
		for (Annot a : (List<Annot>) annots.get(page)) {
			if (a instanceof Square) {
				Field interior = Annot.class.getDeclaredField("mInteriorColor");
				interior.setAccessible(true);
				Object colour = interior.get(a);
				Method argb = colour.getClass().getDeclaredMethod("toArgb", double.class);
				argb.setAccessible(true);
				// Color.rgb always gives alpha FF, so the colour read back is converted with 1.0
				// to compare as an opaque value.
				return (Integer) argb.invoke(colour, 1.0);
			}
		}
		// This is reached when processPage added no Square to the page.
		throw new AssertionError("no square");
	}
}
