/*
 * Plays a video whose URI string comes in the fragment arguments under the key_pushcontent key,
 * with a MediaController for playback controls. onActivityCreated binds the controller and the
 * parsed URI to the VideoView. When setMenuVisibility turns false, it pauses playback and detaches
 * the controller. When it turns true, it attaches a newly built controller again.
 */
package com.sollario.infinity.fragments;

import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.MediaController;
import android.widget.VideoView;

import com.sollario.infinity.R;

public class VideoFragment extends Fragment {
 
    private VideoView mVideo;
    private MediaController mMediaController;

    @Override
    public View onCreateView(LayoutInflater inflater,ViewGroup container,
                               Bundle savedInstanceState) {
    	
        View v = inflater.inflate(R.layout.video_fragment, container, false);

        return v;
    }
    
    @Override
    public void onActivityCreated(Bundle savedInstanceState){
    	super.onActivityCreated(savedInstanceState);
       // The arguments must hold this key, because the value is logged and parsed with no null
       // check.
       final String mContent = this.getArguments().getString(this.getString(R.string.key_pushcontent));

        Log.d("Marlow",mContent);       
        mVideo = (VideoView) getView().findViewById(R.id.video_fragment_videoview);
        mMediaController = new MediaController(getActivity());        
        mMediaController.setMediaPlayer(mVideo);        
        mVideo.setVideoURI(Uri.parse(mContent));        
        mVideo.setMediaController(mMediaController);        
        mVideo.requestFocus();
    }
    
    @Override
    public void setMenuVisibility(final boolean visible) {
        super.setMenuVisibility(visible);
        // mVideo stays null until onActivityCreated runs, so earlier visibility changes only reach
        // the superclass.
        if (mVideo != null) {
            if (!visible) {            	
                  // Detaching the controller stops its controls from showing while the fragment is
                  // not visible.
                  mVideo.pause();
                mVideo.setMediaController(null);
            } else {
            	// mMediaController is set together with mVideo, so here it is replaced by a fresh
            	// controller bound to the same VideoView.
            	if(mMediaController != null){
            		mMediaController = new MediaController(getActivity());                	
            		mMediaController.setMediaPlayer(mVideo);
            	}
            	mVideo.setMediaController(mMediaController);
            }
        }
    }
}
