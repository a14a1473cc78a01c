/*
 * Wraps another SpinnerAdapter and puts a prompt row at position 0, shifting each wrapped item
 * down by EXTRA. The prompt row is inflated from nothingSelectedLayout and, when that layout is a
 * TextView, styled from the public text, colour, typeface and size fields. It is disabled, so it
 * cannot be picked from the dropdown. Observers, ids and view types are delegated to the wrapped
 * adapter, so its data-change notifications reach the spinner directly.
 */
package com.sollario.infinity.components.adapters;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

public class NothingSelectedSpinnerAdapter implements SpinnerAdapter,
        ListAdapter {
    /**
     * Offset between this adapter's positions and the wrapped adapter's: row 3 here is item 2
     * there.
     */
    protected static final int EXTRA = 1;
    public SpinnerAdapter adapter;
    protected Context context;
    protected int nothingSelectedLayout;
    protected int nothingSelectedDropdownLayout;
    protected LayoutInflater layoutInflater;
    public String nothingSelectedText="";
    public int nothingSelectedTextColour=Color.BLACK;
    /**
     * -1 keeps the text size of the inflated layout; a null typeface likewise keeps the layout's
     * own.
     */
    public int nothingSelectedTextSize=-1;
    public Typeface nothingSelectedTypeFace;

    public NothingSelectedSpinnerAdapter(SpinnerAdapter spinnerAdapter,
                                         int nothingSelectedLayout,
                                         Context context) {
        // Passing -1 as the dropdown layout makes row 0 of the dropdown an empty View.
        this(spinnerAdapter, nothingSelectedLayout, -1, context);
    }

    // Extended constructor
    public NothingSelectedSpinnerAdapter(SpinnerAdapter spinnerAdapter,
                                         int nothingSelectedLayout,
                                         int nothingSelectedDropdownLayout,
                                         Context context) {
        this.adapter = spinnerAdapter;
        this.context = context;
        this.nothingSelectedLayout = nothingSelectedLayout;
        this.nothingSelectedDropdownLayout = nothingSelectedDropdownLayout;
        layoutInflater = LayoutInflater.from(context);
    }

    @Override
    public final View getView(int position, View convertView, ViewGroup parent) {
        if (position == 0) {
            return getNothingSelectedView(parent);
        }
        // convertView is passed as null, so a recycled prompt row is never handed to the wrapped
        // adapter; each item row is created anew.
        return adapter.getView(position - EXTRA, null, parent);
    }

    protected View getNothingSelectedView(ViewGroup parent) {
        View view = layoutInflater.inflate(nothingSelectedLayout, parent, false);
        if(view instanceof TextView){
            TextView tView=((TextView)view);
            tView.setTextColor(nothingSelectedTextColour);
            tView.setText(nothingSelectedText);
            if(nothingSelectedTypeFace!=null)tView.setTypeface(nothingSelectedTypeFace);
            if(nothingSelectedTextSize!=-1)tView.setTextSize(nothingSelectedTextSize);
        }
        return view;
    }

    // Extended method to customize the dropdown layout
    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        if (position == 0) {
            // -1 is the sentinel for "no dropdown layout given" and yields a blank View in place
            // of the prompt.
            return nothingSelectedDropdownLayout == -1 ?
                    new View(context) : getNothingSelectedDropdownView(parent);
        }
        return adapter.getDropDownView(position - EXTRA, null, parent);
    }

    // Inflate the dropdown layout
    protected View getNothingSelectedDropdownView(ViewGroup parent) {
        return layoutInflater.inflate(nothingSelectedDropdownLayout, parent, false);
    }

    @Override
    public int getCount() {
        int count = adapter.getCount();
        // With 3 wrapped items this reports 4 rows, but with 0 items it reports 0, so an empty
        // spinner shows no prompt either.
        return count == 0 ? 0 : count + EXTRA;
    }

    @Override
    public Object getItem(int position) {
        // The prompt row has no data item, so it returns null.
        return position == 0 ? null : adapter.getItem(position
                - EXTRA);
    }

    @Override
    public int getItemViewType(int position) {
        // The prompt reuses the wrapped adapter's highest view-type index, because
        // getViewTypeCount adds no extra type for it.
        return position == 0 ? getViewTypeCount()-1 : adapter
                .getItemViewType(position - EXTRA);
    }

    @Override
    public int getViewTypeCount() {
        return adapter.getViewTypeCount();
    }

    @Override
    public long getItemId(int position) {
        return adapter.getItemId(position - EXTRA);
    }

    @Override
    public boolean hasStableIds() {
        return adapter.hasStableIds();
    }

    @Override
    public boolean isEmpty() {
        // Mirrors the wrapped adapter, which matches getCount reporting 0 whenever the wrapped
        // adapter is empty.
        return adapter.isEmpty();
    }

    @Override
    public void registerDataSetObserver(DataSetObserver observer) {
        adapter.registerDataSetObserver(observer);
    }

    @Override
    public void unregisterDataSetObserver(DataSetObserver observer) {
        adapter.unregisterDataSetObserver(observer);
    }

    @Override
    public boolean areAllItemsEnabled() {
        // Not every row is enabled, because row 0 is the prompt.
        return false;
    }

    @Override
    public boolean isEnabled(int position) {
        // Only the prompt row at 0 is disabled; every wrapped row counts as selectable.
        return position != 0;
    }
}
