/*
 * Shows one ongoing download notification with a custom progress layout and updates it in place.
 * createNotification sets up the manager and the notification, so it must run before
 * progressUpdate, completed or cancel. Every call uses the same id, so a later notify replaces the
 * shown notification instead of adding another, and cancel removes it.
 */
package com.sollario.readersdkv3.core;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

import com.sollario.readersdkv3.R;

public class PS_NotificationHelper {
	private NotificationManager mNotificationManager;
	/**
	 * All calls use this fixed id, so only one download notification can be shown per id.
	 */
	private int NOTIFICATION_ID = 1;
	private Notification mNotification;
    private CharSequence mContentTitle;
    private PendingIntent mContentIntent;
    private Context mContext;

    // Constructor
    public PS_NotificationHelper(Context context){
        mContext = context;
    }

	public void createNotification(){
		mNotificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
		
		int icon = android.R.drawable.stat_sys_download;
		CharSequence tickerText = "Downloading Edition...";
		long when = System.currentTimeMillis();

		mNotification = new Notification(icon, tickerText, when);

		// The empty Intent gives the notification a content intent without opening a specific
		// screen.
		Intent notificationIntent = new Intent();
		mContentIntent = PendingIntent.getActivity(mContext, 0, notificationIntent, 0);

		// Set the info for the views that show in the notification panel.
		mNotification.setLatestEventInfo(mContext, "", "", mContentIntent);
        // An ongoing notification cannot be swiped away by the user, so completed or cancel must
        // remove it.
        mNotification.flags = Notification.FLAG_ONGOING_EVENT;
        
		mNotification.contentView = new RemoteViews(mContext.getPackageName(), R.layout.ps_status_bar_download_progress);
        mNotification.contentView.setTextViewText(R.id.status_text, "Downloading Edition");
        mNotification.contentView.setImageViewResource(R.id.status_icon, icon);
		// The progress bar runs from 0 to 100, so progressUpdate expects a percentage.
		mNotification.contentView.setProgressBar(R.id.status_progress, 100, 0, false);
		
        mNotificationManager.notify(NOTIFICATION_ID, mNotification);
	}
	
	public void progressUpdate(int progress){
        mNotification.contentView.setProgressBar(R.id.status_progress, 100, progress, false);
        mNotificationManager.notify(NOTIFICATION_ID, mNotification);
	}
	
	public void completed() {
		mNotificationManager.cancel(NOTIFICATION_ID);
	}
	
	public void cancel() {
		mNotificationManager.cancel(NOTIFICATION_ID);
	}
	
}
