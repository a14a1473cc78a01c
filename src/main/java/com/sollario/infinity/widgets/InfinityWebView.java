/*
 * Sets up a WebView for the app's pages. Each constructor calls init, which records the app cache
 * directory and then applies web settings, a chrome client and a view client. All of this is
 * skipped in the layout editor. The view client hands mailto links to an email chooser instead of
 * loading them. On a host lookup failure it replaces the page with offline HTML taken from string
 * resources. Each setup step catches and prints its own exceptions, so a failure in one step does
 * not stop the later ones.
 */
package com.sollario.infinity.widgets;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.util.AttributeSet;
import android.util.Log;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.sollario.infinity.R;

public class InfinityWebView extends WebView {
    protected static final String TAG = "InfinityWebView";
    public String cacheDir;


    public InfinityWebView(Context context) {
        super(context);
        init(context);
    }

    public InfinityWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public InfinityWebView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    @SuppressLint("NewApi")
    public InfinityWebView(Context context, AttributeSet attrs, int defStyle, boolean privateBrowsing) {
        super(context, attrs, defStyle, privateBrowsing);
        init(context);
    }

    protected void init(Context context) {
        if (!isInEditMode()) {
            // cacheDir must be set before setupWebSettings runs, because that method passes it to
            // setAppCachePath; calling the setup first would pass null.
            cacheDir = context.getCacheDir().getAbsolutePath();
            setupWebSettings();
            setupWebChromeClient();
            setupWebViewClient();
        }
    }

    @SuppressLint({"SetJavaScriptEnabled", "NewApi"})
    protected void setupWebSettings(){
        try {
            getSettings().setJavaScriptEnabled(true);
            getSettings().setDatabaseEnabled(true);
            getSettings().setDomStorageEnabled(true);
            getSettings().setAppCacheEnabled(true);
            getSettings().setBuiltInZoomControls(false);
            getSettings().setLoadsImagesAutomatically(true);
            getSettings().setAppCachePath(cacheDir);

            // The universal file URL access setter only exists from Jelly Bean onward, so older
            // devices skip it.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN){
                getSettings().setAllowUniversalAccessFromFileURLs(false);
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    protected void setupWebChromeClient() {
        try {
            setWebChromeClient(new WebChromeClient() {
            });
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    protected void setupWebViewClient() {
        try {

            setScrollbarFadingEnabled(true);
            setScrollBarStyle(SCROLLBARS_OUTSIDE_OVERLAY);

            setWebViewClient(new WebViewClient() {
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    boolean openBrownser;
                    if(url.contains("mailto:")){
                        Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", url.replace("mailto:",""), null));
                        getContext().startActivity(Intent.createChooser(emailIntent, getContext().getString(R.string.feedback_sendEmail)));
                        // Returning true tells the WebView the URL was handled, so it does not try
                        // to load the mailto link itself.
                        openBrownser = true;
                    }else{
                        // Every other URL gets the default WebViewClient decision.
                        openBrownser = super.shouldOverrideUrlLoading(view, url);
                    }
                    return openBrownser;
                }

                @Override
                public void onPageFinished(WebView view, String url) {
                    super.onPageFinished(view, url);
                }

                @Override
                public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                    Log.e(TAG, "Page Error (" + Integer.toString(errorCode) + "): " + description);
                    // Only a failed host lookup is taken as a sign of no network and swapped for
                    // the offline page; other error codes are only logged.
                    if(errorCode == WebViewClient.ERROR_HOST_LOOKUP) //No Network
                    {
                        // The asset base URL lets the offline HTML refer to files under the app's
                        // assets folder by relative paths.
                        loadDataWithBaseURL("file:///android_asset/", getContext().getString(R.string.offline_webView),"text/html", "utf-8", null);
                    }
                }

                @Override
                @SuppressLint("NewApi")
                public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
                    return super.shouldInterceptRequest(view, url);
                }

                @Override
                public void onLoadResource(WebView view, String url) {
                    super.onLoadResource(view, url);
                }
            });
        }catch(Exception e){
            e.printStackTrace();
        }
    }
}
