// Stand-in for PDFTron PDFNet's Annot (no rendering): an annotation's rectangle, colours and border, kept on its page.
package pdftron.PDF;

import pdftron.Common.PDFNetException;
import pdftron.SDF.Obj;

public class Annot {
    protected final Rect mRect;
    protected ColorPt mColor;
    protected ColorPt mInteriorColor;
    protected double mOpacity = 1;
    BorderStyle mBorderStyle = new BorderStyle(1);

    protected Annot(Rect rect) {
        mRect = rect;
    }

    public BorderStyle getBorderStyle() throws PDFNetException {
        return new BorderStyle(mBorderStyle.mWidth);
    }

    public void setBorderStyle(BorderStyle bs) throws PDFNetException {
        mBorderStyle = bs;
    }

    public void setColor(ColorPt color, int numComps) throws PDFNetException {
        mColor = color;
    }

    // appearance streams are not drawn here
    public void setAppearance(Obj appearance) throws PDFNetException {
    }

    public static class BorderStyle {
        double mWidth;

        private BorderStyle(double width) {
            mWidth = width;
        }

        public void setWidth(double width) throws PDFNetException {
            mWidth = width;
        }
    }
}
