/*
 * Plays a video from a URI inside a RelativeLayout, with playback controls and a spinning progress
 * bar while the video prepares. loadVideo shows the spinner and hands the URI to the VideoView;
 * the prepared listener set in init hides the spinner again.
 */
package com.sollario.infinity.widgets;

import android.content.Context;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.View;
import android.widget.MediaController;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.VideoView;

public class InfinityVideoView extends RelativeLayout {
    protected VideoView videoView;
    protected ProgressBar progressBar;
    protected MediaController mediaController;
    /**
     * Kept from the last loadVideo call; nothing else in this class reads it.
     */
    protected String videoUri;

    public InfinityVideoView(Context context) {
        super(context);
        init(context);
    }

    public InfinityVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public InfinityVideoView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    protected void init(Context context){
        if(!isInEditMode()){
            progressBar = new ProgressBar(context);
            progressBar.setIndeterminate(true);
            RelativeLayout.LayoutParams progressParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
            progressParams.addRule(CENTER_IN_PARENT);
            progressBar.setLayoutParams(progressParams);

            videoView = new VideoView(context);
            RelativeLayout.LayoutParams vParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.WRAP_CONTENT);
            vParams.addRule(CENTER_IN_PARENT);
            videoView.setLayoutParams(vParams);
            addView(videoView);
            // The progress bar is added after the video so RelativeLayout draws it on top of the
            // video.
            addView(progressBar);

            mediaController = new MediaController(context);
            // Anchoring to the video positions the playback controls relative to it.
            mediaController.setAnchorView(videoView);
            videoView.setMediaController(mediaController);

            // Runs each time a loaded video becomes ready, hiding the spinner shown by loadVideo.
            videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    progressBar.setVisibility(View.GONE);
                }
            });
            videoView.setBackgroundColor(Color.TRANSPARENT);
        }
    }

    public void loadVideo(String videoUri){
        this.videoUri = videoUri;
        // The spinner reappears for each new load until the prepared callback hides it.
        progressBar.setVisibility(View.VISIBLE);
        videoView.setVideoURI(Uri.parse(videoUri));
    }
}
