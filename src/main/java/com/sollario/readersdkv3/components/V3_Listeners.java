/*
 * Groups the SDK's callback interfaces in one holder class, so screens and tasks can report
 * progress, completion, cancellation, taps, list and cover selection, confirmation answers and
 * access results to their callers. The interfaces hold no state and share no methods. Each
 * implementer decides which of its callbacks end an operation.
 */
package com.sollario.readersdkv3.components;

import android.view.MotionEvent;

/***********************************************************************************************************
 * Holds a number of generic listener interfaces which can be implemented in various parts of the SDK.
 ***********************************************************************************************************/
public class V3_Listeners {
	
	/**
	 * Progress is a boxed Integer, so an implementer may receive null. The other two callbacks
	 * report normal or interrupted ends.
	 */
	public interface ProgressListener {		
		public void updateProgress(Integer progress);
		public void finished();
		public void interupted();
	}
	
	/**
	 * The boolean tells whether the bookmark part of the row was clicked rather than the row
	 * itself.
	 */
	public interface OnListItemClickedListener {		
		public void onListItemClicked(String URI, boolean bookMarkClicked);
	}
	
	public interface OnReaderSingleTapListener {		
		public void onReaderSingleTap(MotionEvent event);
	}
		
	public interface FinishedListener {		
		public void finished();
	}	
	
	public interface GenericListener {		
		public void finished();
		public void cancelled();
	}
	
	public interface DownloaderListener {		
		public void started();
		public void progressUpdate(int progressAmount);
		public void finished();
		public void cancelled();
	}
	
	public interface ConfirmationListener {		
		public void positive();
		public void negative();
	}
	
	public interface GetAccessListener {		
		public void onAccessGranted();
		public void onAccessDenied();
	}
	
	public interface OnCoverSelectedListener {		
		public void onCoverItemSelected(int position);
	}
}
