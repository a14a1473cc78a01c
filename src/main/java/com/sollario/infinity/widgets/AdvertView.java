/*
 * Shows one advert inside a RelativeLayout, chosen by adType: either a network ad view or an image
 * fetched by URL. Callers fill the public string fields, then call loadAdvert, which builds the
 * child view on first use, centers it, and reuses it on later calls. Network ad requests go
 * through AdRequestManager, which is told when each request finishes, whether it loaded or failed.
 */
package com.sollario.infinity.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.RelativeLayout;

import com.android.volley.toolbox.NetworkImageView;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.doubleclick.PublisherAdView;
import com.sollario.httputils.PS_HttpUtils;
import com.sollario.infinity.components.adverts.AdRequestManager;
import com.sollario.infinity.components.downloads.RequestQueueSingleton;
import com.sollario.infinity.utils.StaticUtils;

public class AdvertView extends RelativeLayout {
    protected NetworkImageView imageAdvert;
    protected PublisherAdView publisherAdView;
    protected AdSize adSize;

    /**
     * Set by the caller before loadAdvert; adWidth and adHeight must hold integer text, since they
     * are parsed with Integer.parseInt.
     */
    public String adUnit;
    public String adNetwork;
    public String adWidth;
    public String adHeight;
    public String adType;
    public String adImageUrl;

    public AdvertView(Context context) {
        super(context);
        init(context);
    }

    public AdvertView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public AdvertView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    /**
     * Called by every constructor; its body is empty, so all child views are created later in
     * loadAdvert.
     */
    protected void init(Context context){
        if(!isInEditMode()){

        }
    }

    public void loadAdvert(){
        // An empty or null adType, or one other than the two known values, leaves the view
        // unchanged.
        if(StaticUtils.isNotEmptyOrNull(adType)){
            if(adType.equals("dfpAdvert")){
                // All four fields are required; a non-numeric width or height makes parseInt throw
                // NumberFormatException out of this method.
                if(StaticUtils.isNotEmptyOrNull(adUnit) && StaticUtils.isNotEmptyOrNull(adNetwork) && StaticUtils.isNotEmptyOrNull(adWidth) && StaticUtils.isNotEmptyOrNull(adHeight)){
                    int width = Integer.parseInt(adWidth);
                    int height = Integer.parseInt(adHeight);

                    // The ad view is created only on the first call and kept for later ones, so
                    // repeated calls never add a second child.
                    if(publisherAdView == null) {
                        publisherAdView = new PublisherAdView(getContext());
                        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
                        params.addRule(CENTER_IN_PARENT, 1);
                        publisherAdView.setLayoutParams(params);
                        addView(publisherAdView);
                    }

                    adSize = new AdSize(width, height);

                    // The unit ID is set only once; for adNetwork "123" and adUnit "home" it
                    // becomes "/123/home", and later changes to those fields do not replace it.
                    if (publisherAdView.getAdUnitId() == null){
                        Log.d("AdDebug", "Ad Unit ID is null.");

                        publisherAdView.setAdUnitId("/" + adNetwork + "/" + adUnit);
                    }

                    // Sizes are reapplied on every call, so a changed width or height takes
                    // effect.
                    publisherAdView.setAdSizes(adSize);

                    Log.d("AdDebug", "Ad Unit ID: " + publisherAdView.getAdUnitId() + " which is " + publisherAdView.getAdSize().getWidth() + "x" + publisherAdView.getAdSize().getHeight());

                    publisherAdView.setAdListener(new AdListener(){
                        @Override
                        public void onAdClosed() {
                            super.onAdClosed();
                        }

                        @Override
                        public void onAdFailedToLoad(int errorCode) {
                            super.onAdFailedToLoad(errorCode);
                            // Both failure and success report completion to AdRequestManager, so
                            // it hears about every request that ends through these callbacks.
                            AdRequestManager.requestCompleted();
                            switch (errorCode) {
                                case AdRequest.ERROR_CODE_INTERNAL_ERROR:
                                case AdRequest.ERROR_CODE_INVALID_REQUEST:
                                case AdRequest.ERROR_CODE_NETWORK_ERROR:
                                    Log.d("AdDev", "Ad network error");

                                case AdRequest.ERROR_CODE_NO_FILL:
                                    Log.d("AdDev", "no advert to show");
                                    break;
                            }
                        }

                        @Override
                        public void onAdLeftApplication() {
                            super.onAdLeftApplication();
                        }

                        @Override
                        public void onAdLoaded() {
                            super.onAdLoaded();
                            AdRequestManager.requestCompleted();
                        }

                        @Override
                        public void onAdOpened() {
                            super.onAdOpened();
                        }
                    });
                    // With no network, requestAdvert is not called, so no ad is fetched on this
                    // call.
                    if(PS_HttpUtils.isNetworkAvailable(getContext())){
                        AdRequestManager.requestAdvert(publisherAdView);
                    }
                }
            }else if(adType.equals("imageAdvert")){
                if(StaticUtils.isNotEmptyOrNull(adImageUrl)){
                    // Created once like the ad view; on later calls only its URL changes.
                    if(imageAdvert == null) {
                        imageAdvert = new NetworkImageView(getContext());
                        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
                        params.addRule(CENTER_IN_PARENT, 1);
                        imageAdvert.setLayoutParams(params);
                        addView(imageAdvert);
                    }
                    // Loading goes through the app's shared request queue and its image loader.
                    imageAdvert.setImageUrl(adImageUrl, RequestQueueSingleton.getInstance().getImageLoader());
                }
            }
        }
    }
}
