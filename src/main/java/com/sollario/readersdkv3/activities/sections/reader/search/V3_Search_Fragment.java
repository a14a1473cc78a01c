/*
 * Runs a text search against a remote search service and lists the hits so the user can pick one.
 * The query and edition guid arrive as fragment arguments. A radio-group change, or view creation
 * when both are set, calls doSearch, which builds the request URL, downloads it asynchronously and
 * parses the XML response. The pubSearch field set in doSearch also drives parseResults, which
 * narrows publication-wide hits to editions the application has loaded. A ViewFlipper shows the
 * search state, and tapping a hit returns its pnum and eid to the caller as the activity result.
 */
package com.sollario.readersdkv3.activities.sections.reader.search;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.sollario.httputils.DownloaderException;
import com.sollario.httputils.PS_HttpRetrieverV2;
import com.sollario.readersdkv3.R;
import com.sollario.readersdkv3.core.V3_Application;
import com.sollario.readersdkv3.xml.PS_XmlParser;
import com.sollario.readersdkv3.xml.editions.PS_Edition;
import com.sollario.readersdkv3.xml.searchresults.PS_SearchResult;
import com.sollario.readersdkv3.xml.searchresults.PS_SearchResults;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;

public class V3_Search_Fragment extends ListFragment {
	protected V3_SearchAdapter adapter;
	protected String query = "";
	protected String editionGuid = "";
	protected boolean pubSearch;
	protected V3_Application application;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (getArguments() != null) {
			query = getArguments().getString("query");
			editionGuid = getArguments().getString("eGuid");
		}
		// The application reference supplies the loaded editions that parseResults matches
		// against.
		application = (V3_Application) getActivity().getApplication();
		Log.d("Rowan", "editionGuid   "+editionGuid);
		if (!query.equals(""))
			getActivity().getActionBar().setTitle("Results for "+query);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.v3_search_frag, container, false);
		return rootView;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		RadioGroup rg = (RadioGroup) getView().findViewById(R.id.search_rg);
		rg.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(RadioGroup rg, int checkedId) {
				doSearch(checkedId);
			}
		});
		// The automatic first search runs only when both values are present, and checkedId 0
		// selects the edition search.
		if (!query.equals("") && !editionGuid.equals("")) {
			doSearch(0);
		}
	}

	protected void doSearch (int checkedId) {
		// Child 0 stays visible while the request runs, child 1 means no hits and child 2 shows
		// the list.
		setViewflipperChild(0);
		pubSearch = false;
		// A checkedId of 0 or any button other than archive_rb keeps the edition search.
		if (checkedId != 0) {
			if (checkedId == R.id.archive_rb) {
				pubSearch = true;
			}
		}
		new PS_HttpRetrieverV2(getActivity(), buildSearchUrl(query, editionGuid, pubSearch), new PS_HttpRetrieverV2.HttpRetrieverListenerV2() {

			@Override
			public void finished(String result) {
				// The download completes asynchronously, so the fragment may already be detached,
				// and without this check getActivity and getView could be null.
				if (isAdded()) {
					PS_XmlParser parser = new PS_XmlParser();
					PS_SearchResults results = parser.parseSearchResultsResponse(result);
					// The adapter is created only on the first search; later searches reuse it and
					// just replace its data below.
					getAdapter(results);
					if (results.count == 0) {
						setViewflipperChild(1);
					} else {
						setViewflipperChild(2);
						adapter.updateData(parseResults(results.results));
						// The list adapter is set only once, so repeated searches keep the same
						// adapter instance.
						if (getListAdapter() == null) {
							setListAdapter(adapter);
						}
					}
				}
			}

			@Override
			public void failed(DownloaderException ex) {
				if (isAdded())
					Toast.makeText(getActivity(), "Could not load search results at present", Toast.LENGTH_SHORT).show();
			}

			@Override
			public void cancelled() {
				if (isAdded())
					Toast.makeText(getActivity(), "Could not load search results at present", Toast.LENGTH_SHORT).show();
			}
		}).execute();
	}

	protected V3_SearchAdapter getAdapter (PS_SearchResults results) {
		// Only the first result set fills the new adapter; on later calls the results argument is
		// ignored.
		if (adapter == null) {
			adapter = new V3_SearchAdapter (parseResults(results.results), getActivity());
		}
		return adapter;
	}

	/**
	 * Relies on pubSearch being set first, as doSearch does before sending the request. In a
	 * publication search it keeps only hits whose eid matches a loaded edition guid. For example,
	 * 5 hits with 2 matches yields those 2, while 0 matches or no loaded editions returns all 5
	 * unchanged.
	 */
	protected ArrayList<PS_SearchResult> parseResults (ArrayList<PS_SearchResult> results) {
		ArrayList<PS_SearchResult> updatedResults;
		if (pubSearch) {
			updatedResults = new ArrayList<PS_SearchResult>();
			int resultsLength = results.size();
			ArrayList<PS_Edition> editions = application.getEditions();
			if (editions != null) {
				int editionsLength = editions.size();
				if (editionsLength > 0) {
					for (int i = 0; i < resultsLength; i++) {
						for (int j = 0; j < editionsLength; j++) {
							if (results.get(i).eid.equals(editions.get(j).editionguid)) {
								updatedResults.add(results.get(i));
								break;
							}
						}
					}
				}
			}
			if (updatedResults.size() > 0) {
				return updatedResults;
			} else {
				return results;
			}
		} else {
			return results;
		}
	}

	protected void setViewflipperChild (int child) {
		// Needs the fragment's view, so it works only after onCreateView has run.
		ViewFlipper vf = (ViewFlipper) getView().findViewById(R.id.search_vf);
		vf.setDisplayedChild(child);
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v,  position, id);
		V3_SearchAdapter thisAdapter = (V3_SearchAdapter) l.getAdapter();
		PS_SearchResult result = thisAdapter.getItem(position);
		Intent returnIntent = new Intent();
		// Hands the hit's pnum and eid back to the launching activity under "position" and
		// "eGuid", then closes that activity.
		returnIntent.putExtra("position",result.pnum);
		returnIntent.putExtra("eGuid",result.eid);
		getActivity().setResult(Activity.RESULT_OK,returnIntent);   
		finishActivity();
	}

	protected String buildSearchUrl (String term, String eid, boolean pubSearch) {
		String encodedTerm;
		try {
			// URLEncoder encodes spaces as "+", and these are replaced so "red car" becomes
			// "red%20car"; the fallback escapes only spaces.
			encodedTerm = URLEncoder.encode(term, "UTF-8").replace("+", "%20");
		} catch (UnsupportedEncodingException e) {
			encodedTerm = term.replace(" ", "%20");
		}
		// The eid is appended without encoding.
		String url = "http://search.publisher.example/android.aspx?q="+encodedTerm+"&eid="+eid;
		if (pubSearch) {
			url+="&t=p&s=epa";
		} else {
			url+="&t=e&s=pa";
		}
		url+="&p=0&rp=0&f=360&sm=month";
		Log.d("Rowan", ""+url);
		return url;
	}
	
	/**
	 * Overridable; onListItemClick calls it after the result has been set.
	 */
	protected void finishActivity () {
		getActivity().finish();
	}
}
