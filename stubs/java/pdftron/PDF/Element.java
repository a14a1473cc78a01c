// Stand-in for PDFTron PDFNet's Element (no rendering): an image's box and graphics state.
package pdftron.PDF;

import pdftron.Common.PDFNetException;

public class Element {
    private final Rect mBBox;
    private final GState mGState = new GState();

    Element(Rect bbox) {
        mBBox = bbox;
    }

    public Rect getBBox() throws PDFNetException {
        return mBBox;
    }

    public GState getGState() throws PDFNetException {
        return mGState;
    }
}
