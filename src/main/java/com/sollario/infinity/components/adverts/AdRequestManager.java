/*
 * Limits concurrent ad loads through static state shared by every caller: the first nine requests
 * load at once, and from the tenth on they wait on a stack. Each requestCompleted call frees a
 * slot and loads the most recently queued view, sharing one built request.
 */
package com.sollario.infinity.components.adverts;

import com.google.android.gms.ads.doubleclick.PublisherAdRequest;
import com.google.android.gms.ads.doubleclick.PublisherAdView;

import java.util.Stack;

public class AdRequestManager {
    protected static Stack<PublisherAdView> waitStack= new Stack<PublisherAdView>();
    protected static int activeCount=0;
    protected static PublisherAdRequest adRequest = new PublisherAdRequest.Builder().build();

    public static void requestAdvert(PublisherAdView toLoad){
        // A view already waiting is skipped.
        if(!waitStack.contains(toLoad)){
            activeCount++;
            if(activeCount>9){
                waitStack.add(toLoad);
            }else{
                toLoad.loadAd(adRequest);
            }
        }
    }
    public static void requestCompleted(){
        activeCount--;
        if(waitStack.size()>0){
            PublisherAdView adToCall=waitStack.pop();
            adToCall.loadAd(adRequest);
        }
    }
}
