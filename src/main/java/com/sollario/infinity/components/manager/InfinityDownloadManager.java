/*
 * Extends the SDK download manager in two ways: it reports each edition download to Google
 * Analytics when the application holds tracking configs, and it relays every download state change
 * to the registered edition-change listeners. Each override calls the superclass first, so the SDK
 * updates its own state before any tracker or listener runs. getEditionDownloader picks the app's
 * own downloader only when a reader view id is set, and the SDK's downloader otherwise.
 */
package com.sollario.infinity.components.manager;

import android.content.Context;
import android.os.Bundle;

import com.sollario.infinity.InfinityApplication;
import com.sollario.infinity.components.Listeners;
import com.sollario.infinity.components.objectified.TrackingConfig;
import com.sollario.infinity.components.objectified.TrackingEvent;
import com.sollario.infinity.components.viewmaker.minions.TrackingMinion;
import com.sollario.infinity.reader.downloads.InfinityEditionDownloader;
import com.sollario.infinity.utils.StaticUtils;
import com.sollario.readersdkv3.core.PS_NotificationHelper;
import com.sollario.readersdkv3.core.V3_Application;
import com.sollario.readersdkv3.download.PS_DownloadManager;
import com.sollario.readersdkv3.download.PS_EditionDownloader;
import com.sollario.readersdkv3.xml.editions.PS_Edition;

import java.util.concurrent.ConcurrentLinkedQueue;

public class InfinityDownloadManager extends PS_DownloadManager
{
	/**
	 * Listeners told of every state change relayed below; the concurrent queue lets listeners be
	 * added or removed while one of the loops below is iterating, without a
	 * ConcurrentModificationException.
	 */
	public ConcurrentLinkedQueue<Listeners.EditionChangeListener> downloadChangeListeners = new ConcurrentLinkedQueue<Listeners.EditionChangeListener>();
	
	public InfinityDownloadManager(V3_Application application, PS_NotificationHelper notificationHelper) 
	{
		super(application, notificationHelper);
	}
	
	@Override
	public void downloadEdition(final PS_Edition archivededition, Context context, boolean auto) 
	{
		super.downloadEdition(archivededition, context, auto);
		// Tracking runs only after the SDK has started the download and only if at least one
		// tracking config is loaded; application is cast to InfinityApplication, so it must be
		// that type here.
		if(application!=null && ((InfinityApplication)application).trackingConfigs!=null &&((InfinityApplication)application).trackingConfigs.size()>0)
		{
			// One bundle carries the edition's guid, publication name and guid, date, name and
			// page count, and the same bundle is passed for every matching config.
			Bundle bundle = new Bundle();
			bundle.putString("EDITIONGUID",archivededition.editionguid );
			bundle.putString("PUBLICATIONNAME",archivededition.pubName);
			bundle.putString("editionDate",archivededition.date);
			bundle.putString("EDITIONNAME",archivededition.name);
			bundle.putString("PUBLICATIONGUID",archivededition.pubguid );
			bundle.putString("pageCount",archivededition.pages);
			// A config triggers tracking only when its events map has a "download" entry and its
			// provider equals "Google Analytics" ignoring case; configs for other providers are
			// passed over.
			for(TrackingConfig config : ((InfinityApplication)application).trackingConfigs)
			{
				if(config.events!=null && config.events.size()>0)
				{
						TrackingEvent event = config.events.get("download");
						if (event!=null)
						{
							if(config.provider.equalsIgnoreCase("Google Analytics"))
								{
								TrackingMinion.trackSpecialOnGA(event,bundle);
								}
						}
				}
			}
		}
	}

	@Override
	protected PS_EditionDownloader getEditionDownloader() 
	{
		// without a reader view, the SDK's reader shows the editions: from the full PDF that the SDK's downloader makes
		if(!StaticUtils.isNotEmptyOrNull(((InfinityApplication)application).readerViewId))
			return super.getEditionDownloader();
		// When a reader view id is set, a new InfinityEditionDownloader is returned on each call
		// in place of the SDK's downloader.
		return new InfinityEditionDownloader();
	}
	
	@Override
	public void resumeDownload(String editionguid) {
		super.resumeDownload(editionguid);
		// Same relay pattern as every override below: the SDK handles the action first, then each
		// listener is told of the same edition guid.
		for(Listeners.EditionChangeListener listener : downloadChangeListeners)
		{
			if(listener!=null)
				listener.resumeDownload(editionguid);
		}
	}

	@Override
	public void cancelDownload(String editionguid) {
		super.cancelDownload(editionguid);
		for(Listeners.EditionChangeListener listener : downloadChangeListeners)
		{
			if(listener!=null)
				listener.cancelDownload(editionguid);
		}
	}
	
	@Override
	public void deleteEdition(String editionguid) {
		super.deleteEdition(editionguid);
		for(Listeners.EditionChangeListener listener : downloadChangeListeners)
		{
			if(listener!=null){
				listener.deleteEdition(editionguid);
			}
		}
	}

	@Override
	public void pauseDownload(String editionguid) {
		super.pauseDownload(editionguid);
		for(Listeners.EditionChangeListener listener : downloadChangeListeners)
		{
			if(listener!=null)
				listener.pauseDownload(editionguid);
		}
	}

	@Override
	public void downloadFinished(String guid) {
		super.downloadFinished(guid);
		for(Listeners.EditionChangeListener listener : downloadChangeListeners)
		{
			if(listener!=null)
				listener.downloadFinished(guid);
		}
	}

	@Override
	public void downloadStarted(String guid) {
		super.downloadStarted(guid);
		for(Listeners.EditionChangeListener listener : downloadChangeListeners)
		{
			if(listener!=null)
				listener.downloadStarted(guid);
		}
	}

	@Override
	public void deletePage(String guid) {
		super.deletePage(guid);
		for(Listeners.EditionChangeListener listener : downloadChangeListeners)
		{
			if(listener!=null)
				listener.deletePage(guid);
		}
	}

	@Override
	public void updateEditionProgress(String editionguid, int progress) {
		super.updateEditionProgress(editionguid, progress);
		// The SDK's progress callback reaches listeners under the name progressUpdate, with the
		// progress value passed unchanged.
		for(Listeners.EditionChangeListener listener : downloadChangeListeners)
		{
			if(listener!=null)
				listener.progressUpdate(editionguid, progress);
		}
	}
}
