/*
 * Re-applies visual state to an already built view tree, walking it recursively from a root view
 * and looking up each node's configuration by its tag. doInBackground only posts the work to the
 * main looper, so every view change happens on the UI thread, possibly after the task has
 * finished. All public fields must be set before execute. The shared maps are read and extended
 * during the walk, and every child reuses the same itemData, stateMinion and position.
 */
package com.sollario.infinity.concurrent;

import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.sollario.infinity.components.objectified.FeedContent;
import com.sollario.infinity.components.objectified.State;
import com.sollario.infinity.components.objectified.ViewConfiguration;
import com.sollario.infinity.components.viewmaker.minions.StateMinion;

import java.util.HashMap;

public class ViewRecycleTask extends AsyncTask<View, Void, Void> {
    public HashMap<String, ViewConfiguration> uniqueConfigurations;
    public HashMap<String, State> chosenStates;
    public HashMap<String, FeedContent> feedContent;
    public FeedContent itemData;
    public ViewConfiguration viewConfiguration;
    public StateMinion stateMinion;
    public int position;

    @Override
    protected Void doInBackground(View... params) {
        try {
           final View generatedView = params[0];
           // the view tree is changed on the main thread only
           new Handler(Looper.getMainLooper()).post(new Runnable() {
               @Override
               public void run() {
                   updateView(generatedView, viewConfiguration);
               }
           });
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return null;
    }

    protected void updateView(View generatedView, ViewConfiguration viewConfiguration){
        try{
            boolean portrait = true;
            String identifier = (String)generatedView.getTag();
            // A null configuration, such as a tag with no matching child template, leaves this
            // view and its subtree untouched.
            if(viewConfiguration != null){
                int currentOrientation = generatedView.getResources().getConfiguration().orientation;
                // Any orientation other than portrait, including undefined, selects the
                // non-portrait variant.
                if(currentOrientation != Configuration.ORIENTATION_PORTRAIT){
                    portrait = false;
                }
                State state;
                // A state chosen earlier for this tag wins; otherwise the configuration's default
                // state for the current orientation is used.
                if(chosenStates.containsKey(identifier)){
                    state = chosenStates.get(identifier);
                } else {
                    state = StateMinion.getChosenState(viewConfiguration, "default", portrait);
                }
                stateMinion.applyState(generatedView,state,itemData,viewConfiguration);

                if(generatedView instanceof ViewGroup){
                    ViewGroup parent = (ViewGroup)generatedView;
                    int total = parent.getChildCount();
                    if(total > 0){
                        for(int i = 0;i<total;i++){
                            View child = parent.getChildAt(i);
                            String tag = (String)child.getTag();
                            if(child.getTag() != null){
                                // When the parent's tag contains an underscore, the child's tag
                                // keeps its text before the first underscore and takes this
                                // position: with position 5, the child tag title_0 becomes
                                // title_5.
                                if(identifier.contains("_")){
                                    String[] temp = tag.split("_");
                                    tag = temp[0] + "_"+ Integer.toString(position);
                                }
                                child.setTag(tag);
                                ViewConfiguration childConfiguration = uniqueConfigurations.get(tag);
                                // On the first visit of a tag, the template is found by the tag's
                                // base name in the parent's childTemplates, then stored with this
                                // item's data so later passes reuse it.
                                if(childConfiguration == null){
                                    childConfiguration = viewConfiguration.childTemplates.get(tag.split("_")[0]);
                                    uniqueConfigurations.put(tag, childConfiguration);
                                    feedContent.put(tag, itemData);
                                }
                                updateView(child, childConfiguration);
                            }
                        }
                    }
                }
            }
        } catch(Exception ex){
            ex.printStackTrace();
        }
    }
}
