// Stand-in for PDFTron PDFNet's GState (no rendering).
package pdftron.PDF;

import pdftron.Common.PDFNetException;

public class GState {
    private double mFillOpacity = 1;

    public void setFillOpacity(double opacity) throws PDFNetException {
        mFillOpacity = opacity;
    }
}
