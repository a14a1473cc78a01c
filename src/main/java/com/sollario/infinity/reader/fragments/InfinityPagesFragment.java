/*
 * Picks a page from the pages list and hands its position back to the calling activity, using
 * REQUEST_PAGES_RESULT as the result code, then closes the screen.
 */
package com.sollario.infinity.reader.fragments;

import android.content.Intent;

import com.sollario.infinity.components.Consts;
import com.sollario.readersdkv3.activities.sections.reader.pages.V3_Pages_Fragment;

public class InfinityPagesFragment extends V3_Pages_Fragment {

    @Override
    protected void clickedItem(int position) {
        try{
            Intent returnIntent = new Intent();
            returnIntent.putExtra("position", position);
            getActivity().setResult(Consts.Requests.REQUEST_PAGES_RESULT, returnIntent);
        } catch (Exception ex){
            ex.printStackTrace();
        } finally {
            // Placed in finally so the screen closes even if setting the result throws.
            finishActivity();
        }
    }
}
