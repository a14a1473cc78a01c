/*
 * Shows a page in a WebView built in code, taking the URL from the fragment's arguments under the
 * key held in R.string.key_pushcontent.
 */
package com.sollario.infinity.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.sollario.infinity.R;

public class WebviewFragment extends Fragment {

    private WebView mWebView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                               Bundle savedInstanceState) {
        mWebView = new WebView(getActivity());
        // Setting a plain WebViewClient makes clicked links load inside this WebView instead of
        // being handed to another app.
        mWebView.setWebViewClient(new WebViewClient());
        return mWebView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState){
        super.onActivityCreated(savedInstanceState);
        mWebView.loadUrl(this.getArguments().getString(this.getString(R.string.key_pushcontent)));
    }
}
