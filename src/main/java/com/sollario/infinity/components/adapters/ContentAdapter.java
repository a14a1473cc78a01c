/*
 * Feeds a RecyclerView from a list of FeedContent, building each item's view through ViewMaker
 * from a ViewConfiguration. typeMap maps an item index to a view type, and nonDefaultTemplates
 * maps an item index to a ChildTemplate, with defaultTemplate used otherwise. onCreateViewHolder
 * turns a view type back into an item index to find the template, generates the view and wraps it
 * in a centered RelativeLayout. onBindViewHolder then has ViewMaker fill that wrapper with the
 * item's content. With autoScroll, positions run past the list and are wrapped modulo its size, so
 * the items repeat.
 */
package com.sollario.infinity.components.adapters;

import android.support.v7.widget.RecyclerView;
import android.util.SparseArray;
import android.util.SparseIntArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.sollario.infinity.components.objectified.ChildTemplate;
import com.sollario.infinity.components.objectified.FeedContent;
import com.sollario.infinity.components.objectified.LayoutConfiguration;
import com.sollario.infinity.components.objectified.Position;
import com.sollario.infinity.components.objectified.ViewConfiguration;
import com.sollario.infinity.components.viewmaker.ViewMaker;

import java.util.ArrayList;
import java.util.HashMap;

public class ContentAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>  {
    public boolean autoScroll = false;
    public ArrayList<FeedContent> items;
    public HashMap<String,ViewConfiguration> templates;
    public boolean isLandscape = false;
    public ChildTemplate defaultTemplate;
    public SparseArray<ChildTemplate> nonDefaultTemplates;
    public ViewMaker viewMaker;
    public float screenDensity;
    public int interItemSpacing=0;
    public int lineSpacing=0;
    public SparseIntArray typeMap;
    protected int internalCounter=0;


    @Override
    public int getItemCount() {
        // Integer.MAX_VALUE makes the list scroll almost endlessly; every position is reduced by
        // modulo items.size() elsewhere.
        return autoScroll ? Integer.MAX_VALUE : items != null ? items.size() : 0;
    }

    @Override
    public int getItemViewType(int position) {
        int viewType=Integer.MAX_VALUE;
        // The isEmpty check keeps the modulo below from dividing by zero; unmapped items get
        // Integer.MAX_VALUE, which normally finds no row in onCreateViewHolder and so uses the
        // default template.
        if(typeMap!=null && !items.isEmpty()){
            int testValue=typeMap.get(position%items.size(),-1);
            if(testValue!=-1)viewType=testValue;
        }
        return viewType;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        try {
            ChildTemplate viewTemplate=nonDefaultTemplates.get(position%items.size());
            if(viewTemplate==null)viewTemplate=defaultTemplate;
            FeedContent fContent=items.get(position%items.size());
            // holder.itemView is the RelativeLayout wrapper built in onCreateViewHolder, not the
            // generated view itself.
            viewMaker.updateView( holder.itemView, null,position%items.size(), fContent);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        try {
            // indexOfValue finds the first item index mapped to this type, so items sharing a type
            // share that item's template.
            int row=typeMap!=null ? typeMap.indexOfValue(viewType) : -1;
            ChildTemplate viewTemplate=row>=0 ? nonDefaultTemplates.get(typeMap.keyAt(row)) : null;
            if(viewTemplate==null)viewTemplate=defaultTemplate;
            ViewConfiguration config=templates.get(viewTemplate.id);
            // The counter makes each created view's id unique, e.g. "card_0", then "card_1".
            String internalId=config.identifier+ "_"+ Integer.toString(this.internalCounter);
            this.internalCounter++;
            View newView = viewMaker.generateView(internalId, config, null,true);
            LayoutConfiguration layoutConfiguration=(viewMaker.isPortrait ? config.portraitConfiguration : config.landscapeConfiguration);
            if(layoutConfiguration==null)layoutConfiguration=(viewMaker.isPortrait ? config.landscapeConfiguration : config.portraitConfiguration);
            Position position=layoutConfiguration.position;
            // Sizes are scaled from dp by density: width 100, interItemSpacing 8, density 2 gives
            // (100+16)*2 = 232 px.
            RecyclerView.LayoutParams layoutParams=new RecyclerView.LayoutParams((int)((position.width+(interItemSpacing*2))*screenDensity), (int)((position.height+(lineSpacing*2))*screenDensity));
            RelativeLayout trl=new RelativeLayout(parent.getContext());
            trl.setLayoutParams(layoutParams);
            RelativeLayout.LayoutParams oParams=new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,RelativeLayout.LayoutParams.WRAP_CONTENT);
            // Centering splits the extra spacing equally on both sides of the view.
            oParams.addRule(RelativeLayout.CENTER_IN_PARENT,1);
            newView.setLayoutParams(oParams);
            trl.addView(newView);
            return new RecyclerView.ViewHolder(trl) {};
        } catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }
    }

}
