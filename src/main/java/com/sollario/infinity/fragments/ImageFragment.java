/*
 * Shows one image whose URL comes in the fragment arguments under the key_pushcontent string key.
 * onCreateView only inflates the layout. onActivityCreated then wraps the URL in a PS_PushContent
 * and hands it to a NetworkImageView, which loads it through the shared RequestQueueSingleton
 * image loader.
 */
package com.sollario.infinity.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.android.volley.toolbox.NetworkImageView;
import com.sollario.infinity.R;
import com.sollario.infinity.components.downloads.RequestQueueSingleton;
import com.sollario.infinity.location.models.PS_PushContent;

public class ImageFragment extends Fragment {
    
    private NetworkImageView mImage;
    private PS_PushContent mContent;

    @Override
    public View onCreateView(LayoutInflater inflater,ViewGroup container,
                               Bundle savedInstanceState) {
    	
        View v = inflater.inflate(R.layout.image_fragment, container, false);

        return v;
    }
    
    @Override
    public void onActivityCreated(Bundle savedInstanceState){
    	super.onActivityCreated(savedInstanceState);
    	
    	 // Only value is taken from the arguments, and type and caption are left empty.
    	 mContent = new PS_PushContent();
         mContent.type = "";
         mContent.value = this.getArguments().getString(this.getString(R.string.key_pushcontent));
         mContent.caption = "";
        
    	// getView works here because onCreateView has already returned the inflated layout.
    	mImage = (NetworkImageView) getView().findViewById(R.id.image_fragment_imageview);
    	mImage.setImageUrl(mContent.value, RequestQueueSingleton.getInstance().getImageLoader());


    }
}
