// Stand-in for PDFTron PDFNet's Annots.Link (no rendering): a rectangle and the action a tap on it runs.
package pdftron.PDF.Annots;

import pdftron.Common.PDFNetException;
import pdftron.PDF.Action;
import pdftron.PDF.Annot;
import pdftron.PDF.PDFDoc;
import pdftron.PDF.Rect;

public class Link extends Annot {
    private final Action mAction;

    private Link(Rect rect, Action action) {
        super(rect);
        mAction = action;
    }

    public static Link create(PDFDoc doc, Rect pos, Action action) throws PDFNetException {
        return new Link(pos, action);
    }

    public Action getAction() throws PDFNetException {
        return mAction;
    }
}
