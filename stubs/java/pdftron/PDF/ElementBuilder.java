// Stand-in for PDFTron PDFNet's ElementBuilder (no rendering).
package pdftron.PDF;

import pdftron.Common.Matrix2D;
import pdftron.Common.PDFNetException;

public class ElementBuilder {
    public ElementBuilder() throws PDFNetException {
    }

    // the matrix is the identity, which maps the image to the unit square
    public Element createImage(Image img, Matrix2D mtx) throws PDFNetException {
        return new Element(new Rect(0, 0, 1, 1));
    }

    public Element createImage(Image img, double x, double y, double width, double height) throws PDFNetException {
        return new Element(new Rect(x, y, x + width, y + height));
    }

    public void destroy() throws PDFNetException {
    }
}
