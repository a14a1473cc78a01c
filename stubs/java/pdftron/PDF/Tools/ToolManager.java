// Stand-in for PDFTron PDFNet's Tools.ToolManager (no rendering), with this product's getLinkAction() hook: a tap on a link runs the link action tool.
package pdftron.PDF.Tools;

import android.view.MotionEvent;

import pdftron.PDF.PDFViewCtrl;

public class ToolManager implements PDFViewCtrl.ToolManager {
    private final PDFViewCtrl mPDFView;
    private LinkAction mTool;

    public ToolManager(PDFViewCtrl ctrl) {
        mPDFView = ctrl;
    }

    public PDFViewCtrl getPDFViewCtrl() {
        return mPDFView;
    }

    // the stand-in shows no page number indicator and no toolbar
    public void setBuiltInPageNumberIndicatorVisible(boolean visible) {
    }

    public void setBuiltInPanModeToolbarEnable(boolean enable) {
    }

    protected LinkAction getLinkAction() {
        return new LinkAction(mPDFView);
    }

    @Override
    public boolean onSingleTapConfirmed(MotionEvent e) {
        LinkAction tool = getLinkAction();
        mTool = tool.onSingleTapConfirmed(e) ? tool : null;
        return mTool != null;
    }

    @Override
    public void onPostSingleTapConfirmed() {
        if (mTool != null) {
            mTool.onPostSingleTapConfirmed();
            mTool = null;
        }
    }

    /**
     * Only a confirmed single tap reaches a tool in this stub; this and the other gestures return
     * false or do nothing, whereas PDFNet's ToolManager passes each event on to its current tool.
     */
    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        return false;
    }

    @Override
    public boolean onLongPress(MotionEvent e) {
        return false;
    }

    @Override
    public boolean onMove(MotionEvent e1, MotionEvent e2, float x_dist, float y_dist) {
        return false;
    }

    @Override
    public boolean onScale(float prior_zoom, float new_zoom) {
        return false;
    }

    @Override
    public void onScrollChanged(int l, int t, int oldl, int oldt) {
    }

    @Override
    public void onPageTurning(int old_page, int cur_page) {
    }

    @Override
    public boolean onDoubleTap(MotionEvent e) {
        return false;
    }

    @Override
    public void onDoubleTapEnd(MotionEvent e) {
    }

    @Override
    public void onClose() {
        mTool = null;
    }
}
