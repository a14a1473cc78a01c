// Stand-in for PDFTron PDFNet's Tools.LinkAction (no rendering), with this product's getmLink(): the link under a tap.
package pdftron.PDF.Tools;

import android.view.MotionEvent;

import pdftron.PDF.Annot;
import pdftron.PDF.Annots.Link;
import pdftron.PDF.PDFViewCtrl;

public class LinkAction {
    protected int mNextToolMode;
    protected PDFViewCtrl mPDFView;
    private Link mLink;

    public LinkAction(PDFViewCtrl ctrl) {
        mPDFView = ctrl;
    }

    public Link getmLink() {
        return mLink;
    }

    // picks the link under the tap, if the annotation there is one
    public boolean onSingleTapConfirmed(MotionEvent e) {
        Annot annot = mPDFView.getAnnotationAt((int) e.getX(), (int) e.getY());
        mLink = annot instanceof Link ? (Link) annot : null;
        return mLink != null;
    }

    // the subclasses run the link
    public void onPostSingleTapConfirmed() {
    }
}
