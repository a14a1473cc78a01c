// Stand-in for PDFTron PDFNet's Annots.Square (no rendering).
package pdftron.PDF.Annots;

import pdftron.Common.PDFNetException;
import pdftron.PDF.PDFDoc;
import pdftron.PDF.Rect;

public class Square extends Markup {
    private Square(Rect rect) {
        super(rect);
    }

    public static Square create(PDFDoc doc, Rect pos) throws PDFNetException {
        return new Square(pos);
    }
}
