// Stand-in for PDFTron PDFNet's Annots.Markup (no rendering).
package pdftron.PDF.Annots;

import pdftron.Common.PDFNetException;
import pdftron.PDF.Annot;
import pdftron.PDF.ColorPt;
import pdftron.PDF.Rect;

public class Markup extends Annot {
    protected Markup(Rect rect) {
        super(rect);
    }

    public void setInteriorColor(ColorPt color, int numComps) throws PDFNetException {
        mInteriorColor = color;
    }

    public void setOpacity(double opacity) throws PDFNetException {
        mOpacity = opacity;
    }
}
