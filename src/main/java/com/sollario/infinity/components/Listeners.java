package com.sollario.infinity.components;

import android.view.View;

import com.android.volley.Cache;
import com.sollario.infinity.components.objectified.Template;
import com.sollario.readersdkv3.xml.editions.PS_Edition;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Only holds nested callback interfaces and keeps no state of its own.
 */
public class Listeners {

	/**
	 * Notified about the loading of a single template and the fonts it needs
	 */
	public interface TemplateListener {

		public void templateLoaded(Template template);

		/**
		 * No cause is passed, so implementations cannot tell one kind of failure from another.
		 */
		public void templateFailed();

		public void requestFont(String fontName, String path);
	}

	public interface ViewChangeListener {

		// Gets called when a change is made to the views (removal, adding or
		//refreshing)
		public void onViewChanged();

		// Called when the view gets loaded up, passing the loaded view
		public void onViewLoaded(View v);
		
		public void viewIsEmpty();

	}

	public interface TemplatesListener {

		// When the templates have been loaded
		public void templatesLoaded(HashMap<String, com.sollario.infinity.components.objectified.Template> templates);

		public void errored();
	}

	/**
	 * Notified about changes to the download state of an edition
	 */
	public interface EditionChangeListener {

		public void downloadStarted(String editionGuid);
		public void downloadFinished(String editionGuid);
		public void deleteEdition(String editionGuid);
		public void deletePage(String editionGuid);
		/**
		 * The shown code fixes no range for progress.
		 */
		public void progressUpdate(String editionGuid, int progress);
		public void pauseDownload(String editionGuid);
		public void resumeDownload(String editionGuid);
		public void cancelDownload(String editionGuid);

	}

	/**
	 * Notified once views have been generated
	 */
	public interface ReadyListener {
		/**
		 * Called when views no longer need to be generated
		 */
		public void viewsGenerated(View v);
	}

    public interface RemakeListener {
        public void reload();
        public void refresh();
    }

    public interface EditionsListener {
        public void complete(ArrayList<PS_Edition> editions);
        public void failed();
    }

	/**
	 * The listener that notifies when the screen has rotated
	 */
	public interface ActivityRotationListener {
		/**
		 * Called when the device rotates
		 */
		public void rotated(boolean portrait);
	}

	/**
	 * Notified when a value changes
	 */
	public interface ValueChangeListener {
		public void valueChanged(String action, String value);
	}

	/**
	 * Notified when an upload has finished
	 */
	public interface UploadCompletionListener {
		/**
		 * success is a boxed Boolean, so it may be null; unboxing it without a check throws
		 * NullPointerException.
		 */
		public void finished(Boolean success);
		public void uploadResponse(String jsonResponse);
	}

	public interface RootViewListener {

        public void setRootViewId(String viewId);
    }

	public interface SplashListener {

        public void dismiss();
    }

	public interface UpdateSplashListener {
		public void updateInterval(int intervalTime);

        public void updateDismissFlag(boolean show);
    }

	public interface AccountListener {

		public void accountIdFound();
	}

	public interface CacheListener {

		/**
		 * Cache.Entry is Volley's record of a cached response, including its data and headers.
		 */
		public void cacheEntry(Cache.Entry data, String path);
	}

	public interface PassFailListener{
		public void failure();
		public void success();
	}
}
