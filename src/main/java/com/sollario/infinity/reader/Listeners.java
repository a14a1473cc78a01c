/*
 * Declares the callback interfaces the reader uses for link loading, page-view gestures, thumbnail
 * taps, edition parsing and tutorial visibility, so that producers can report events to whatever
 * object implements them.
 */
package com.sollario.infinity.reader;

import com.sollario.infinity.reader.objectified.ReaderPage;
import com.sollario.readersdkv3.xml.links.PS_Link;

import java.util.ArrayList;

public class Listeners {

    public interface GetPageLinksListener{
        void gotLinkObjects(ArrayList<PS_Link> links);
    }
	
	public interface PDFChangeListener{
		public void tapped();
		public void moved();
		public void scaleChange();
	}

	public interface ThumbClickListener{
		/**
		 * The thumbnail adapters call this with the page's position inside its side list and the
		 * index of the group that holds it.
		 */
		public void pageClicked(int pageIndex, int pageGroup);
	}
	
	public interface EditionParserListener{
		/**
		 * The three levels are groups, then sides within a group, then pages; the group adapter
		 * reads side 0 as the left or only column and side 1 as the right column.
		 */
		public void editionParsed(ArrayList<ArrayList<ArrayList<ReaderPage>>> pageGroups);
		public void failed();
	}

    public interface TutorialClickListener{
        public void toggleVisibility(boolean isVisible);
    }
	
	
	
}
