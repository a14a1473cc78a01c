// Stand-in for PDFTron PDFNet's Page (no rendering): its size in points and the annotations added to it.
package pdftron.PDF;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import pdftron.Common.PDFNetException;

public class Page {
    final double mWidth;
    final double mHeight;
    final List<Annot> mAnnots = new CopyOnWriteArrayList<Annot>();

    Page(double width, double height) {
        mWidth = width;
        mHeight = height;
    }

    public double getPageWidth() throws PDFNetException {
        return mWidth;
    }

    public double getPageHeight() throws PDFNetException {
        return mHeight;
    }

    public void annotPushBack(Annot annot) throws PDFNetException {
        mAnnots.add(annot);
    }

    Page copy() {
        Page page = new Page(mWidth, mHeight);
        page.mAnnots.addAll(mAnnots);
        return page;
    }
}
