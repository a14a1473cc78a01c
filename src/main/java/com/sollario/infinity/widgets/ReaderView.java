/*
 * Inflates view_reader into this layout and places a new ReaderFragment into its container through
 * the hosting activity's support FragmentManager. Bundles supplied later are forwarded to that
 * fragment by loadReaderBundle.
 */
package com.sollario.infinity.widgets;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.RelativeLayout;

import com.sollario.infinity.R;
import com.sollario.infinity.reader.fragments.ReaderFragment;

public class ReaderView extends RelativeLayout {

    public String foregroundColour;

    public Bundle readerBundle;

    public ReaderFragment readerFragment;

    public ReaderView(Context context) {
        super(context);
        init(context);
    }

    public ReaderView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public ReaderView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    protected void init(Context context) {
        try {
            if (!isInEditMode()) {
                LayoutInflater inflater = LayoutInflater.from(context);
                inflater.inflate(R.layout.view_reader, this, true);

                //Get our fm with compatibility
                FragmentManager fm = ((FragmentActivity) context).getSupportFragmentManager();

                // Check our fragments
                if(readerFragment == null) {
                    readerFragment = new ReaderFragment();
                    if(foregroundColour != null) {
                        readerFragment.foregroundColour = foregroundColour;
                    }
                    if(readerBundle != null) {
                        readerFragment.setArguments(readerBundle);
                    }
                    FragmentTransaction transaction = fm.beginTransaction();
                    // Replaces any fragment already in the container inflated from view_reader.
                    transaction.replace(R.id.view_readerView_readerFragment, readerFragment);
                    // Commits even if the activity has already saved its state, accepting that
                    // this transaction may be lost if that state is restored.
                    transaction.commitAllowingStateLoss();
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public void loadReaderBundle(Bundle updatedBundle){
        try {
            // If no fragment exists yet, the updated bundle is dropped.
            if (readerFragment != null) {
                readerFragment.updateReader(updatedBundle);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
