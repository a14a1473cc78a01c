package com.sollario.readersdkv3.activities.sections.reader;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.sollario.readersdkv3.components.V3_Listeners;

import pdftron.PDF.PDFViewCtrl;

public class V3_PDFViewCtrl extends PDFViewCtrl {
    /** Reference to the listener for when the view is single tapped
     */
    protected V3_Listeners.OnReaderSingleTapListener mListener;

    public V3_PDFViewCtrl(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setSingleTapListener(V3_Listeners.OnReaderSingleTapListener l) {
        mListener = l;
    }

    /**
     * Notifies the single tap listener, if set, then passes the event on to the parent.
     * @param e The motion event.
     * @return The parent's result.
     */
    @Override
    protected boolean onSingleTapConfirmed(MotionEvent e){
        if(mListener != null){
            mListener.onReaderSingleTap(e);
        }
        return super.onSingleTapConfirmed(e);
    }
}
