// Stand-in for PDFTron PDFNet's Rect (no rendering).
package pdftron.PDF;

import android.graphics.RectF;

import pdftron.Common.PDFNetException;

public class Rect {
    /**
     * The corners are set only by the constructor here, unlike PDFNet's Rect, which can also be
     * changed after construction through setters such as setX1.
     */
    private final double mX1, mY1, mX2, mY2;

    public Rect(double x1, double y1, double x2, double y2) throws PDFNetException {
        mX1 = x1;
        mY1 = y1;
        mX2 = x2;
        mY2 = y2;
    }

    public double getX1() throws PDFNetException {
        return mX1;
    }

    public double getY1() throws PDFNetException {
        return mY1;
    }

    public double getX2() throws PDFNetException {
        return mX2;
    }

    public double getY2() throws PDFNetException {
        return mY2;
    }

    // corners may come in any order
    boolean contains(double x, double y) {
        return x >= Math.min(mX1, mX2) && x <= Math.max(mX1, mX2) && y >= Math.min(mY1, mY2) && y <= Math.max(mY1, mY2);
    }

    // on screen, for a page whose bottom left corner is at (left, bottom)
    RectF toScreen(double left, double bottom, double zoom) {
        return new RectF((float) (left + Math.min(mX1, mX2) * zoom), (float) (bottom - Math.max(mY1, mY2) * zoom),
                (float) (left + Math.max(mX1, mX2) * zoom), (float) (bottom - Math.min(mY1, mY2) * zoom));
    }
}
