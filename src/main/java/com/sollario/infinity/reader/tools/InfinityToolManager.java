/*
 * Adapts the PDF viewer's gesture handling for the reader. One-finger drags are swallowed while
 * calculatedZoom is at or below 1, long presses are cut off, and page-turn callbacks do nothing.
 * Scale, scroll, tap and double-tap-end events are passed to an optional change listener around
 * the base behaviour. Link taps go to an Infinity_LinkAction that carries the reader fragment
 * given at construction.
 */
package com.sollario.infinity.reader.tools;

import android.view.MotionEvent;

import com.sollario.infinity.reader.Listeners;
import com.sollario.infinity.reader.fragments.ReaderFragment;

import pdftron.PDF.PDFViewCtrl;
import pdftron.PDF.Tools.LinkAction;
import pdftron.PDF.Tools.ToolManager;

public class InfinityToolManager extends ToolManager{
	/**
	 * Set from outside; onMove compares it with 1 to decide whether a one-finger drag may pan. It
	 * starts at 1, so one-finger panning stays off until it is raised.
	 */
	public double calculatedZoom = 1.0;
	public Listeners.PDFChangeListener changeListener;
	public ReaderFragment readerFragment;
	
	public InfinityToolManager(PDFViewCtrl pdfViewCtrl) {
		super(pdfViewCtrl);
		setBuiltInPageNumberIndicatorVisible(false);
		setBuiltInPanModeToolbarEnable(false);
	}
	
	public InfinityToolManager(PDFViewCtrl pdfViewCtrl, ReaderFragment readerFragment) {
		this(pdfViewCtrl);
		this.readerFragment = readerFragment;
	}
	
	@Override
	public boolean onMove(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        //when not zoomed in, a single finger doesn't move the page
        if (!(calculatedZoom <= 1) || e2.getPointerCount() != 1) {
        	// Zoomed in, or more than one pointer: the base class pans as usual. For example, zoom
        	// 1.5 with one finger reaches here, and so does zoom 1 with two fingers.
        	return super.onMove(e1, e2, distanceX, distanceY);
        }
        
        // Reporting the move as handled keeps the page still.
        return true;
	}
	
	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		return super.onSingleTapUp(e);
	}
	
	@Override
	public boolean onLongPress(MotionEvent e){
		// Returns without calling the base class, so none of its long-press handling runs.
		return false;
	}
	
	/**
	 * Empty body replaces the base page-turn handling with nothing.
	 */
	@Override
	public void onPageTurning(int old_page, int cur_page) {
		
	}
	
	@Override
	public boolean onScale(float prior_scale, float new_scale) {
		if(changeListener != null){
			changeListener.scaleChange();
		}
		// The listener hears of the scale change before the base class applies it.
		return super.onScale(prior_scale, new_scale);
	}
	
	@Override
	public void onScrollChanged(int l, int t, int oldl, int oldt) {
		// The base class updates the view first, then the listener is told it moved.
		super.onScrollChanged(l, t, oldl, oldt);
		if(changeListener != null){
			changeListener.moved();
		}
	}
	
	@Override
	public void onPostSingleTapConfirmed() {
		if(changeListener != null){
			changeListener.tapped();
		}
		// The listener is told of the tap before the base class handles it.
		super.onPostSingleTapConfirmed();
	}
	
	@Override
	public boolean onDoubleTap(MotionEvent e) {
		return super.onDoubleTap(e);
	}
	
	@Override
	public void onDoubleTapEnd(MotionEvent e) {
		// The scale change is reported only after the base double-tap handling has finished.
		super.onDoubleTapEnd(e);
		if(changeListener != null){
			changeListener.scaleChange();
		}
	}

	@Override
	protected LinkAction getLinkAction() {
		// A fresh link action is built on each call; with the one-argument constructor its
		// readerFragment is null.
		return new Infinity_LinkAction(getPDFViewCtrl(), readerFragment);
	}
}
