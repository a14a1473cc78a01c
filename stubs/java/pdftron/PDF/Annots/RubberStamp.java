// Stand-in for PDFTron PDFNet's Annots.RubberStamp (no rendering).
package pdftron.PDF.Annots;

import pdftron.Common.PDFNetException;
import pdftron.PDF.PDFDoc;
import pdftron.PDF.Rect;

public class RubberStamp extends Markup {
    private RubberStamp(Rect rect) {
        super(rect);
    }

    public static RubberStamp create(PDFDoc doc, Rect pos) throws PDFNetException {
        return new RubberStamp(pos);
    }
}
