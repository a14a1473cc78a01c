// Stand-in for PDFTron PDFNet's Annots.Circle (no rendering).
package pdftron.PDF.Annots;

import pdftron.Common.PDFNetException;
import pdftron.PDF.PDFDoc;
import pdftron.PDF.Rect;

public class Circle extends Markup {
    private Circle(Rect rect) {
        super(rect);
    }

    public static Circle create(PDFDoc doc, Rect pos) throws PDFNetException {
        return new Circle(pos);
    }
}
