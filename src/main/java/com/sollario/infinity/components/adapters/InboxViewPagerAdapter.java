/*
 * Builds one pager page per inbox notification by reading the "Content" object inside each entry's
 * "Push" object and choosing a fragment by its "Type": web, jpg or png images, or video, with a
 * plain Fragment for anything else. The content's "Value" and "Caption" are handed to that
 * fragment as arguments under keys taken from string resources. A failed JSON lookup yields an
 * empty plain Fragment instead of an exception.
 */
package com.sollario.infinity.components.adapters;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import com.sollario.infinity.R;
import com.sollario.infinity.fragments.ImageFragment;
import com.sollario.infinity.fragments.VideoFragment;
import com.sollario.infinity.fragments.WebviewFragment;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class InboxViewPagerAdapter extends FragmentStatePagerAdapter {
    private Context context;
    public ArrayList<JSONObject> objects;
    private JSONObject pushObject;
    private Fragment fragmentToReturn;
    private JSONObject contentObject;

    public InboxViewPagerAdapter(Context context, ArrayList<JSONObject> notifications, FragmentManager fm){
        super(fm);
        this.context=context;
        this.objects=notifications;
        fragmentToReturn=new Fragment();
    }


    @Override
    public Fragment getItem(int position){
        try {

            // pushObject, contentObject and fragmentToReturn are fields that each call overwrites,
            // so they only ever hold the page built most recently.
            pushObject=objects.get(position).getJSONObject("Push");
        } catch (JSONException e) {
            e.printStackTrace();
            fragmentToReturn = new Fragment();
            return fragmentToReturn;
        }

        try {
            contentObject=pushObject.getJSONObject("Content");
            // A missing "Type" falls back to "No", which lands in the default branch.
            switch (contentObject.optString("Type","No")){
                case "web":
                    fragmentToReturn=new WebviewFragment();
                    break;
                case "jpg":
                    fragmentToReturn=new ImageFragment();
                    break;
                case "png":
                    fragmentToReturn=new ImageFragment();
                    break;
                case "video":
                    fragmentToReturn=new VideoFragment();
                    break;
                default:
                    fragmentToReturn=new Fragment();
            }

            Bundle fragArgs=new Bundle();
            // getString throws if "Value" or "Caption" is missing, and the catch below then
            // replaces the chosen fragment with a bare Fragment that has no arguments.
            fragArgs.putString(context.getString(R.string.key_pushcontent), contentObject.getString("Value"));
            fragArgs.putString(context.getString(R.string.key_pushcaption), contentObject.getString("Caption"));
            fragmentToReturn.setArguments(fragArgs);

        } catch (JSONException e) {
            e.printStackTrace();

            fragmentToReturn=new Fragment();
        }
        return fragmentToReturn;
    }

    @Override
    public int getCount() {
        return objects.size();
    }

    @Override
    public int getItemPosition(Object object) {
        // POSITION_NONE makes the pager rebuild every page after notifyDataSetChanged, so changes
        // to the public objects list show up.
        return POSITION_NONE;
    }
}
