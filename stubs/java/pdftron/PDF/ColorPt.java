// Stand-in for PDFTron PDFNet's ColorPt (no rendering): an RGB colour, components 0..1.
package pdftron.PDF;

import android.graphics.Color;

import pdftron.Common.PDFNetException;

public class ColorPt {
    private final double mR, mG, mB;

    public ColorPt(double r, double g, double b) throws PDFNetException {
        mR = r;
        mG = g;
        mB = b;
    }

    int toArgb(double opacity) {
        return Color.argb((int) (opacity * 255), (int) (mR * 255), (int) (mG * 255), (int) (mB * 255));
    }
}
