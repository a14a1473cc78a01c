/*
 * Search screen that tints its controls with a colour passed in through the arguments. It keeps
 * the inherited query in step with the text box and, when submitted online with more than two
 * characters, runs a search and reports it to tracking. Tapping a result sends a zero-based page
 * position back to the calling activity. If the result belongs to another edition, that edition's
 * id is sent as well, under a different result code.
 */
package com.sollario.infinity.reader.fragments;

import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.Toast;

import com.sollario.infinity.InfinityApplication;
import com.sollario.infinity.R;
import com.sollario.infinity.components.Consts;
import com.sollario.infinity.components.objectified.TrackingConfig;
import com.sollario.infinity.components.objectified.TrackingEvent;
import com.sollario.infinity.components.viewmaker.minions.TrackingMinion;
import com.sollario.readersdkv3.activities.sections.reader.search.V3_SearchAdapter;
import com.sollario.readersdkv3.activities.sections.reader.search.V3_Search_Fragment;
import com.sollario.readersdkv3.xml.searchresults.PS_SearchResult;

import java.util.ArrayList;

public class InfinitySearchFragment extends V3_Search_Fragment {

    protected RadioButton editionRadioButton, archiveRadioButton;
    /**
     * The default tint; a "foregroundColor" argument replaces it, and if that argument is null the
     * tinting block is skipped.
     */
    protected String foregroundColour = "#777777";
    protected EditText queryText;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_search, container, false);

        editionRadioButton = (RadioButton) rootView.findViewById(R.id.edition_rb);
        archiveRadioButton = (RadioButton) rootView.findViewById(R.id.archive_rb);

        Bundle args = getArguments();
        if (args != null) {
            if (args.containsKey("foregroundColor")) {
                foregroundColour = args.getString("foregroundColor");
            }
        }

        // The progress spinner starts hidden when the view is created.
        rootView.findViewById(R.id.progress_spinner).setVisibility(View.GONE);

        Button submitButton = (Button) rootView.findViewById(R.id.fragment_search_submitButton);
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // When offline, a toast is shown and no search is run.
                if (application.isNetworkAvailable()) {
                    // Queries of two characters or fewer are ignored without any message; "abc" is
                    // the shortest that searches.
                    if (query.length() > 2) {
                        // Hide keyboard
                        InputMethodManager imm = (InputMethodManager)v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(queryText.getWindowToken(), 0);
                        doSearch(0);
                        // Tracking runs only after the search call, and only for a query that
                        // passed the checks above.
                        trackSearch();
                    }
                } else {
                    Toast.makeText(getActivity(), getString(R.string.errors_notAvailableOffline), Toast.LENGTH_SHORT).show();
                }

            }
        });

        queryText = (EditText) rootView.findViewById(R.id.fragment_search_queryText);
        queryText.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                    // The whole text box content is read on every edit, so query always matches
                    // what is shown.
                    query = queryText.getText().toString();
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {

            }

        });

        if (foregroundColour != null){
            // Color.parseColor throws on a malformed string, and nothing in this method catches
            // it.
            final int foregroundColourInt = Color.parseColor(foregroundColour);
            submitButton.getBackground().setColorFilter(foregroundColourInt, PorterDuff.Mode.SRC_ATOP);
            // ColorStateList uses the first row that matches, so a pressed or checked control gets
            // white text and an enabled one gets the foreground colour.
            int[][] states = new int[][] {
                    new int[] { android.R.attr.state_pressed},
                    new int[] { android.R.attr.state_checked},
                    new int[] { android.R.attr.state_enabled}
            };

            int[] colors = new int[] {
                    Color.WHITE,
                    Color.WHITE,
                    foregroundColourInt
            };

            ColorStateList colorStateList = new ColorStateList(states, colors);

            editionRadioButton.setTextColor(colorStateList);
            editionRadioButton.getBackground().setColorFilter(foregroundColourInt, PorterDuff.Mode.SRC_ATOP);

            archiveRadioButton.setTextColor(colorStateList);
            archiveRadioButton.getBackground().setColorFilter(foregroundColourInt, PorterDuff.Mode.SRC_ATOP);

            submitButton.setTextColor(colorStateList);
            queryText.getBackground().setColorFilter(foregroundColourInt, PorterDuff.Mode.SRC_ATOP);
        }

        return rootView;
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        V3_SearchAdapter thisAdapter = (V3_SearchAdapter)l.getAdapter();
        PS_SearchResult result = thisAdapter.getItem(position);

        Intent returnIntent = new Intent();
        // The page number is reduced by one to give the position, for example page 4 gives
        // position 3.
        returnIntent.putExtra("position", result.pnum - 1);

        // A result from the current edition returns just the page result code, while one from
        // another edition also carries its edition id under the search result code.
        if (editionGuid.equals(result.eid)){
            getActivity().setResult(Consts.Requests.REQUEST_PAGES_RESULT, returnIntent);
        } else {
            returnIntent.putExtra("EDITIONGUID", result.eid);
            getActivity().setResult(Consts.Requests.REQUEST_SEARCH_RESULT, returnIntent);
        }

        finishActivity();
    }

    protected void trackSearch(){
        ArrayList<TrackingConfig> trackingConfigs;
        try{
            if (application != null){
                // The inherited application is cast to InfinityApplication to reach its tracking
                // configs.
                trackingConfigs = ((InfinityApplication)application).trackingConfigs;

                if (trackingConfigs != null && trackingConfigs.size() > 0){
                    TrackingEvent trackingEvent;
                    Bundle bundle = new Bundle();
                    // The query is sent under the key "SEARCH".
                    bundle.putString("SEARCH", query);

                    for(TrackingConfig trackingConfig:trackingConfigs){
                        if (trackingConfig.events != null) {
                            trackingEvent = trackingConfig.events.get("search");
                            if (trackingEvent != null) {
                                // Only the first config with a "search" event and the provider
                                // "Google Analytics" fires, since the loop breaks after it;
                                // configs with other providers are passed over.
                                if (trackingConfig.provider.equals("Google Analytics")) {
                                    TrackingMinion.trackSpecialOnGA(trackingEvent, bundle);
                                    break;
                                }
                            }
                        }
                    }
                }
            }
        }catch(Exception ex){
            // Tracking failures are logged and never stop the search.
            ex.printStackTrace();
        }
    }
}
