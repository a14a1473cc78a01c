/*
 * Loads the app settings, then sends one request per publication to build
 * application.publications, then starts the tab activity. The requests run one at a time: each
 * success starts the next through loadEditions(index + 1), so publications are appended in
 * settings order. A failed or cancelled request shows a no-network toast and closes the screen,
 * and the list stays partly filled.
 */
package com.sollario.readersdkv3.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import com.sollario.httputils.DownloaderException;
import com.sollario.httputils.PS_HttpRetrieverV2;
import com.sollario.readersdkv3.R;
import com.sollario.readersdkv3.activities.tabs.V3_TabActivity;
import com.sollario.readersdkv3.core.PS_AppSettingsManager;
import com.sollario.readersdkv3.core.PS_URLs;
import com.sollario.readersdkv3.core.V3_Application;
import com.sollario.readersdkv3.xml.PS_XmlParser;
import com.sollario.readersdkv3.xml.appsettings.PS_PublicationSettings;

import java.util.ArrayList;

/**
 * Start of the reader: loads the app settings (from the server on a dynamic app's first run) and the edition
 * list of each publication, then opens V3_TabActivity.
 */
public class V3_SplashScreen extends Activity {
	protected V3_Application application;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.v3_splashscreen);

		application = (V3_Application) getApplication();
		// Cleared first so that running the splash screen again does not add a second copy of each
		// publication.
		application.publications.clear();

		PS_AppSettingsManager settingsManager = application.getAppSettingsManager();
		// After initialize, a null getAppSettings means no settings are held yet, so they are
		// fetched first; otherwise the edition lists load at once.
		settingsManager.initialize();
		if (settingsManager.getAppSettings() == null)
			loadAppSettings();
		else
			loadEditions(0);
	}

	protected void loadAppSettings() {
		// The package name is the app id sent to the settings service.
		new PS_HttpRetrieverV2(this, PS_URLs.APP_SETTINGS_URL + "appid=" + getPackageName(), new Listener() {
			@Override
			public void finished(String xml) {
				// The parsed settings are stored before loadEditions runs, because loadEditions
				// reads them back from the manager.
				application.getAppSettingsManager().setAppSettings(new PS_XmlParser().parseAppSettingsResponse(xml));
				loadEditions(0);
			}
		}).execute();
	}

	/**
	 * Loads the edition list of the publication at index, then of the next ones
	 */
	protected void loadEditions(final int index) {
		ArrayList<PS_PublicationSettings> publications = application.getAppSettingsManager().getAppSettings().publications;
		// Ends the chain; with no publications the reader opens at once.
		if (index >= publications.size()) {
			openReader();
			return;
		}

		// Kept in a final local because the callback runs later and needs this publication's guid.
		final String guid = publications.get(index).GUID;
		new PS_HttpRetrieverV2(this, PS_URLs.EDITION_LIST_URL + guid, new Listener() {
			@Override
			public void finished(String xml) {
				// Each publication keeps the guid it was requested with; detectSupplements decides
				// whether editions of other publications in the answer are kept.
				application.publications.add(new PS_XmlParser().parsePublicationListResponse(xml, guid, application.detectSupplements));
				loadEditions(index + 1);
			}
		}).execute();
	}

	protected void openReader() {
		// The flag is set before the tab activity starts, and finish takes the splash screen off
		// the back stack.
		application.isReaderRunning = true;
		startActivity(new Intent(this, V3_TabActivity.class));
		finish();
	}

	protected void loadFailed() {
		Toast.makeText(this, R.string.str_no_network_available, Toast.LENGTH_SHORT).show();
		finish();
	}

	/**
	 * Success differs for each request and is left to each anonymous subclass; failure and
	 * cancellation are handled the same way for all of them.
	 */
	private abstract class Listener implements PS_HttpRetrieverV2.HttpRetrieverListenerV2 {
		@Override
		public void failed(DownloaderException ex) {
			loadFailed();
		}

		@Override
		public void cancelled() {
			loadFailed();
		}
	}
}
