package com.sollario.infinity.reader.tools;

import java.io.File;

import pdftron.PDF.PDFDoc;

public class PDFUtils {
	// Creates a double page for a set of pdftron PDFPages using PDFNet SDK
	public static boolean makeDoublePage(String left_page_file_name, String right_page_file_name, String ouput_file_name)
	{
		try {
			PDFDoc new_doc = new PDFDoc();
			PDFDoc left_doc;
			PDFDoc right_doc;

			{ // Insert left page
				File f = new File(left_page_file_name);

				if (f.exists())
				{
					left_doc = new PDFDoc(left_page_file_name);
					left_doc.initSecurityHandler();
					new_doc.insertPages(0, left_doc, 1, left_doc.getPageCount(), 0, null);
				}
				else // if left page does not exist insert empty page
				{
					left_doc = new PDFDoc();
					left_doc.initSecurityHandler();
					left_doc.pageCreate();
					new_doc.insertPages(0, left_doc, 1, left_doc.getPageCount(), 0, null);
				}
			}

			{ // Insert right page
				File f = new File(right_page_file_name);

				if (f.exists())
				{
					right_doc = new PDFDoc(right_page_file_name);
					right_doc.initSecurityHandler();
					new_doc.insertPages(1, right_doc, 1, right_doc.getPageCount(), 0, null);
				}
				else // if right page does not exist insert empty page
				{
					right_doc = new PDFDoc();
					right_doc.initSecurityHandler();
					right_doc.pageCreate();
					new_doc.insertPages(1, right_doc, 1, right_doc.getPageCount(), 0, null);
				}
			}

			new_doc.save(ouput_file_name, 0L, null);

			if (left_doc != null) {
				left_doc.close();
			}
			if (right_doc != null) {
				right_doc.close();
			}
			new_doc.close();
			return true;
		}
		catch (Exception e){
			e.printStackTrace();
		}

		return false;
	}
}
