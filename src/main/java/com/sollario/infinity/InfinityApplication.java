/*
 * Application-wide state and the flows that fill it: purchase options for access checks, cached
 * view templates, downloaded publications, the store account id and the subscription manager.
 * Template loading runs downloadTemplates, which merges results into cachedTemplates, then
 * parseForViews, which collects lightbox views referenced by events, then
 * downloadMissingTemplates, which hands the whole cache to the caller. Edition loading runs
 * downloadEditions, which picks a retriever mode from connectivity and cache, then parseEditions,
 * then completeSetup or failedToParseEditions; these share editionsDownloader and editionsUrl, so
 * only one edition request is tracked at a time. Preferences file "currentUser" holds the chosen
 * account and the MPP GUID, and "timestampsFile" holds one timestamp per URL.
 */
package com.sollario.infinity;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.widget.ArrayAdapter;
import android.widget.ListAdapter;
import android.widget.Toast;

import com.amazon.inapp.purchasing.GetUserIdResponse;
import com.amazon.inapp.purchasing.ItemDataResponse;
import com.amazon.inapp.purchasing.PurchaseResponse;
import com.amazon.inapp.purchasing.PurchaseUpdatesResponse;
import com.amazon.inapp.purchasing.PurchasingManager;
import com.amazon.inapp.purchasing.PurchasingObserver;
import com.example.android.trivialdrivesample.util.Base64;
import com.sollario.httputils.DownloaderException;
import com.sollario.httputils.PS_HttpRetrieverV25;
import com.sollario.httputils.PS_HttpUtils;
import com.sollario.infinity.activities.MainActivity;
import com.sollario.infinity.components.Foreground;
import com.sollario.infinity.components.Listeners;
import com.sollario.infinity.components.TemplateDownloader;
import com.sollario.infinity.components.manager.InfinityDownloadManager;
import com.sollario.infinity.components.manager.Infinity_LoginManager;
import com.sollario.infinity.components.objectified.Event;
import com.sollario.infinity.components.objectified.PurchaseOptions;
import com.sollario.infinity.components.objectified.Subscription;
import com.sollario.infinity.components.objectified.TemplatePacket;
import com.sollario.infinity.components.objectified.TrackingConfig;
import com.sollario.infinity.components.objectified.ViewConfiguration;
import com.sollario.infinity.concurrent.EditionsParserTask;
import com.sollario.infinity.concurrent.ImageListDownloader;
import com.sollario.infinity.misc.PublicKey;
import com.sollario.infinity.push.InfinityPushSDK;
import com.sollario.infinity.utils.StaticUtils;
import com.sollario.pushsdk.Interfaces;
import com.sollario.readersdkv3.core.PS_NotificationHelper;
import com.sollario.readersdkv3.core.V3_Application;
import com.sollario.readersdkv3.download.PS_DownloadManager;
import com.sollario.readersdkv3.xml.editions.PS_Edition;
import com.sollario.readersdkv3.xml.editions.PS_Publication;
import com.sollario.subscriptionsdk.PS_Misc;
import com.sollario.subscriptionsdk.PS_SubscriptionManager;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.Stack;

/**
 * Extends V3_Application; the constructor stores each new instance in the static field that
 * getInstance returns.
 */
public class InfinityApplication extends V3_Application {
    /**
     * SHARED_PREFS_FILE is both a preferences file name and the key under which saveUser and
     * setupAccountId keep the account name. DEFAULT_USER is the account id used when no store
     * account is chosen. TIMESTAMPS_FILE is a separate preferences file keyed by full URL.
     */
    public final static String SHARED_PREFS_FILE = "currentUser", DEFAULT_USER = "GOOGLE_PLAY_DEFAULT_USER", TIMESTAMPS_FILE = "timestampsFile";
    /**
     * Holds the most recently constructed instance; it is null until the constructor has run.
     */
    protected static InfinityApplication application;

    public String readerComponentId;
    public ArrayList<Object> templateIds;
    /**
     * accountId is the raw account name; getAccountId encodes it before use. globalPopupView is
     * the fallback that getPopupView returns and that getPopups appends last.
     */
    public String defaultPublication, accountId, purchasesURL, readerViewId, splashUrl, defaultState = "default", dataCaptureUrl, globalPopupView, mppGuid;
    public boolean isMppEnabled = false, isAppRunning, enableOmnitureTracking = false, alwaysShowDataCapture;
    /**
     * Stays null until initializePayments runs; while null, isAccessAllowed decides from
     * purchaseOptions alone.
     */
    public PS_SubscriptionManager mSubscriptionManager;
    public ArrayList<TrackingConfig> trackingConfigs;
    /**
     * Holds the request started by the latest downloadEditions call. completeSetup and
     * failedToParseEditions report the parse outcome on it and then null it, so each request is
     * reported at most once.
     */
    protected PS_HttpRetrieverV25 editionsDownloader;
    protected PS_HttpRetrieverV25.HttpRetrieverListenerV25 editionsDownloadListener;
    protected String editionsUrl;
    public int splashDelay = 3;
    public boolean isGlobalAccess = true;
    public Listeners.SplashListener splashListener;
    public Listeners.UpdateSplashListener updateSplashListener;
    protected String PACKAGE_NAME;
    /**
     * Set by the two billing callbacks in initializePayments.
     */
    public boolean mBillingSupported = true;

    public HashMap<String, Integer> pageIndex;
    /**
     * Keyed by template id. putAll merges each download into it, so a later download replaces
     * entries with the same key.
     */
    public HashMap<String, com.sollario.infinity.components.objectified.Template> cachedTemplates;
    /**
     * Keyed by publication GUID, which is how queryPurchaseOptions and getPopupView look entries
     * up.
     */
    public HashMap<String, PurchaseOptions> purchaseOptions;
    /**
     * The download queue that downloadImages hands to ImageListDownloader.
     */
    public Stack<String> imagesList;

    /**
     * Locale.getDefault().toString() gives language and country, for example "en_US".
     */
    public static String userLocale;

    /**
     * Creates the three maps, so callers start with empty maps rather than null. Foreground.init
     * is only called on API 14 and above.
     */
    public InfinityApplication() {
        super();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            Foreground.init(this);
        }
        this.pageIndex = new HashMap<String, Integer>();
        this.cachedTemplates = new HashMap<String, com.sollario.infinity.components.objectified.Template>();
        this.purchaseOptions = new HashMap<String, PurchaseOptions>();
        application = this;


        //Get the locale
        userLocale = Locale.getDefault().toString();
        Log.w("DevLog","Locale: " + userLocale);
    }

    /**
     * Starts from true, so access is refused only when some check explicitly denies it. The
     * subscription manager is asked first. If it refuses, access falls back to purchaseOptions. If
     * there are no options at all, access stays true. Example: the manager refuses, and the
     * publication's options are not free, not logged in, do not list the edition and have no
     * subscription with access; then queryPurchaseOptions returns false, and so does this method.
     */
    public boolean isAccessAllowed(String publicationGuid, String editionId) {
        boolean allowed = true;
        try {
            // The manager is consulted only when it exists and both ids are non-null; otherwise
            // control goes to the purchase-options branch below.
            if (mSubscriptionManager != null && publicationGuid != null && editionId != null) {
                if (mSubscriptionManager.requestPermission(publicationGuid, editionId)) {
                    allowed = true;
                } else if (this.purchaseOptions != null && this.purchaseOptions.size() > 0) {
                    if (publicationGuid != null) {
                        allowed = queryPurchaseOptions(publicationGuid, editionId);
                    } else {
                        // Without a publication GUID, access granted by the options of any
                        // publication is enough. The loop stops at the first match.
                        Set<Map.Entry<String, PurchaseOptions>> entrySet = this.purchaseOptions.entrySet();
                        allowed = false;
                        for (Map.Entry<String, PurchaseOptions> pair : entrySet) {
                            PurchaseOptions current = pair.getValue();
                            if (queryPurchaseOptions(current.publicationGuid, editionId)) {
                                allowed = true;
                                break;
                            }
                        }
                    }
                }
            } else if (this.purchaseOptions != null && this.purchaseOptions.size() > 0) {
                if (publicationGuid != null) {
                    allowed = queryPurchaseOptions(publicationGuid, editionId);
                } else {
                    // A null publication GUID reaches this scan. allowed is reset to false, so at
                    // least one publication must grant access.
                    Set<Map.Entry<String, PurchaseOptions>> entrySet = this.purchaseOptions.entrySet();
                    allowed = false;
                    for (Map.Entry<String, PurchaseOptions> pair : entrySet) {
                        PurchaseOptions current = pair.getValue();
                        if (queryPurchaseOptions(current.publicationGuid, editionId)) {
                            allowed = true;
                            break;
                        }
                    }
                }

            }
        } catch (Exception ex) {
            // Any exception grants access rather than refusing it.
            allowed = true;
            ex.printStackTrace();
        }
        return allowed;
    }

    /**
     * Returns false when there is no entry for the id or when an exception is thrown. Access is
     * granted by free access, a logged-in flag, or the edition id appearing in the options'
     * edition list. Otherwise any subscription whose access flag is set grants access, whatever
     * the edition. Example: editions ["e1"], editionId "e2", subscriptions [access=false,
     * access=true] gives true from the second subscription.
     */
    public boolean queryPurchaseOptions(String id, String editionId) {
        boolean allowed = false;
        try {
            PurchaseOptions options = this.purchaseOptions.get(id);
            if (options != null) {
                if (options.isFreeAccess || options.isLoggedIn || ((options.editions != null && options.editions.contains(editionId)))) {
                    allowed = true;
                } else {
                    //Find matching subscription
                    if (options.subscriptions != null) {
                        for (Subscription subscription : options.subscriptions) {
                            if (subscription.access) {
                                allowed = true;
                                break;
                            }
                        }
                    }
                }
            }
        } catch (Exception ex) {
            allowed = false;
            ex.printStackTrace();
        }

        return allowed;
    }

    /**
     * A publication-specific popup URL that is non-empty overrides the global one. A missing
     * entry, an empty URL or an exception returns globalPopupView, which may itself be null.
     */
    public String getPopupView(String id) {
        String result = this.globalPopupView;
        try {
            if (this.purchaseOptions != null && this.purchaseOptions.size() > 0) {
                PurchaseOptions options = this.purchaseOptions.get(id);
                if (options != null && StaticUtils.isNotEmptyOrNull(options.popupViewUrl)) {
                    result = options.popupViewUrl;
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return result;
    }

    /**
     * Collects every non-empty per-publication popup URL, in HashMap iteration order, and then the
     * global one. Duplicates are kept, and the list is empty rather than null when nothing is set.
     */
    public ArrayList<String> getPopups() {
        ArrayList<String> list = new ArrayList<String>();
        try {

            if (this.purchaseOptions != null && this.purchaseOptions.size() > 0) {
                Set<Map.Entry<String, PurchaseOptions>> entrySet = this.purchaseOptions.entrySet();
                for (Map.Entry<String, PurchaseOptions> pair : entrySet) {
                    PurchaseOptions options = pair.getValue();
                    if (options != null && StaticUtils.isNotEmptyOrNull(options.popupViewUrl)) {
                        list.add(options.popupViewUrl);
                    }
                }

            }
            if (StaticUtils.isNotEmptyOrNull(globalPopupView)) {
                list.add(globalPopupView);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return list;
    }

    // Downloader /////////////////////////////////////////////////////////////

    @Override
    protected PS_DownloadManager initializeDownloadManager() {
        // Supplies the app's own download manager, with a notification helper, to the base
        // application class.
        return new InfinityDownloadManager(this, new PS_NotificationHelper(this));
    }

    // Platform determination /////////////////////////////////////////////////


    public String getApplicationPlatform() {
        String platform = "1";
        try {
            if (isXLargeTablet()) {
                platform = "1";
            } else {
                platform = "3";
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return platform;
    }

    /**
     * Returns "8" on extra-large tablets and "7" otherwise, with "1" only if the size check
     * throws.
     */
    public String getTrackingApplicationPlatform() {
        String platform = "1";
        try {
            if (isXLargeTablet()) {
                platform = "8";
            } else {
                platform = "7";
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return platform;
    }

    /**
     * Returns the same values as getTrackingApplicationPlatform.
     */
    public String getPurchasedApplicationPlatform() {
        String platform = "1";
        try {
            if (isXLargeTablet()) {
                platform = "8";
            } else {
                platform = "7";
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return platform;
    }

    /**
     * Uses three size classes taken from string resources. Extra-large is tested before mid-size,
     * so a device matching both counts as extra-large. "1" is returned only if a lookup throws.
     */
    public String getTemplateApplicationPlatform() {
        String platform = "1";
        try {
            if (isXLargeTablet()) {
                platform = getString(R.string.platformId_largeTablet);
            } else if (isMidTablet()) {
                platform = getString(R.string.platformId_midTablet);
            } else {
                platform = getString(R.string.platformId_phone);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return platform;
    }

    // Content management /////////////////////////////////////////////////////

    public void downloadTemplates(final Listeners.TemplatesListener templatesListener, final String width, final String height, ArrayList<Object> viewIds) {
        try {
            final InfinityApplication _this = this;
            TemplateDownloader downloader = new TemplateDownloader();
            downloader.appId = getString(R.string.config_appId);
            downloader.platformId = getTemplateApplicationPlatform();
            downloader.context = this;
            downloader.accountId = this.getAccountId();
            downloader.packageName = this.getPackageName();
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                downloader.width = width;
                downloader.height = height;
                downloader.screenWidth = downloader.width;
                downloader.screenHeight = downloader.height;
            } else {
                downloader.width = height;
                downloader.height = width;
                downloader.screenWidth = downloader.height;
                downloader.screenHeight = downloader.width;
            }
            downloader.templatesListener = new Listeners.TemplatesListener() {
                @Override
                public void templatesLoaded(HashMap<String, com.sollario.infinity.components.objectified.Template> templates) {
                    // A null result calls neither parseForViews nor the caller's listener.
                    if (templates != null) {
                        _this.cachedTemplates.putAll(templates);
                        // Merges first, so parseForViews scans the new templates together with the
                        // ones already cached.
                        parseForViews(templatesListener, width, height);
                    }
                }

                @Override
                public void errored() {
                    if (templatesListener != null) {
                        templatesListener.errored();
                    }
                }
            };
            downloader.downloadTemplates(viewIds);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Unlike downloadTemplates, landscape swaps the screen values too. Example: width "768",
     * height "1024" gives screenWidth "1024" and screenHeight "768". On success the caller
     * receives the entire cache, not just the new templates. The new templates are not scanned
     * again for further lightbox views.
     */
    public void downloadMissingTemplates(final Listeners.TemplatesListener templatesListener, final String width, final String height, ArrayList<Object> viewIds) {
        try {
            final InfinityApplication _this = this;
            final TemplateDownloader downloader = new TemplateDownloader();
            downloader.appId = getString(R.string.config_appId);
            downloader.platformId = getTemplateApplicationPlatform();
            downloader.context = this;
            downloader.accountId = this.getAccountId();
            downloader.packageName = this.getPackageName();
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                downloader.width = width;
                downloader.height = height;
                downloader.screenWidth = width;
                downloader.screenHeight = height;
            } else {
                downloader.width = height;
                downloader.height = width;
                downloader.screenWidth = height;
                downloader.screenHeight = width;
            }
            downloader.templatesListener = new Listeners.TemplatesListener() {
                @Override
                public void templatesLoaded(HashMap<String, com.sollario.infinity.components.objectified.Template> templates) {
                    if (templates != null) {
                        _this.cachedTemplates.putAll(templates);
                        if (templatesListener != null) {
                            templatesListener.templatesLoaded(_this.cachedTemplates);
                        }
                        Log.i("Application", "Done, finishing");
                    }
                }

                @Override
                public void errored() {
                    if (templatesListener != null) {
                        templatesListener.errored();
                    }
                }
            };
            downloader.downloadTemplates(viewIds);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Gathers lightbox view packets from every cached template's view configurations. Packets are
     * not filtered against views already in the cache. If none are found, the listener gets the
     * cache at once; otherwise one more download round runs first.
     */
    protected void parseForViews(final Listeners.TemplatesListener templatesListener, String width, String height) {
        try {
            Set<Map.Entry<String, com.sollario.infinity.components.objectified.Template>> entrySet = this.cachedTemplates.entrySet();
            ArrayList<Object> viewIds = new ArrayList<Object>();
            for (Map.Entry<String, com.sollario.infinity.components.objectified.Template> pair : entrySet) {
                com.sollario.infinity.components.objectified.Template template = pair.getValue();
                if (template.viewConfigurations != null && template.viewConfigurations.size() > 0) {
                    Set<Map.Entry<String, ViewConfiguration>> configEntrySet = template.viewConfigurations.entrySet();
                    for (Map.Entry<String, ViewConfiguration> configPair : configEntrySet) {
                        ViewConfiguration viewConfiguration = configPair.getValue();
                        ArrayList<TemplatePacket> tempViewIds = getPackets(viewConfiguration);
                        // getPackets returns null after an exception; that configuration then
                        // contributes nothing instead of aborting the scan.
                        if (tempViewIds != null && tempViewIds.size() > 0) {
                            viewIds.addAll(tempViewIds);
                        }
                    }
                }
            }

            if (viewIds.size() > 0) {
                Log.i("Application", "Downloading missing views from templates");
                downloadMissingTemplates(templatesListener, width, height, viewIds);
            } else {
                if (templatesListener != null) {
                    templatesListener.templatesLoaded(this.cachedTemplates);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Walks child templates depth-first before reading the configuration's own events. It keeps
     * only "loadView" events whose presentationStyle equals "lightBox", ignoring case. Any
     * exception, for example an event with a null actionType, discards everything collected so far
     * and returns null.
     */
    protected ArrayList<TemplatePacket> getPackets(ViewConfiguration viewConfiguration) {
        ArrayList<TemplatePacket> viewIds = null;
        try {
            viewIds = new ArrayList<TemplatePacket>();
            if (viewConfiguration != null) {
                if (viewConfiguration.childTemplates != null && viewConfiguration.childTemplates.size() > 0) {
                    Set<Map.Entry<String, ViewConfiguration>> childEntrySet = viewConfiguration.childTemplates.entrySet();
                    for (Map.Entry<String, ViewConfiguration> childPair : childEntrySet) {
                        ArrayList<TemplatePacket> tempViewIds = getPackets(childPair.getValue());
                        if (tempViewIds != null && tempViewIds.size() > 0) {
                            viewIds.addAll(tempViewIds);
                        }
                    }
                }
                if (viewConfiguration.events != null && viewConfiguration.events.size() > 0) {
                    Set<Map.Entry<String, ArrayList<Event>>> eventEntrySet = viewConfiguration.events.entrySet();
                    for (Map.Entry<String, ArrayList<Event>> eventPair : eventEntrySet) {
                        ArrayList<Event> events = eventPair.getValue();
                        if (events != null && events.size() > 0) {
                            for (Event event : events) {
                                if (event.actionType.equals("loadView")) {
                                    if (event.params != null && event.params.size() > 0) {
                                        String presentationStyle = event.params.get("presentationStyle");
                                        if (presentationStyle != null && presentationStyle.equalsIgnoreCase("lightBox")) {
                                            // When "viewid" is absent, the "url" parameter is used
                                            // as the view id.
                                            String viewId = event.params.get("viewid");
                                            if (viewId == null) {
                                                //support for auto url
                                                viewId = event.params.get("url");
                                            }
                                            // Ids containing "%" are skipped. Example: params
                                            // {presentationStyle "LightBox", url "v12", width
                                            // "400", height "300"} produce a packet with viewId
                                            // "v12", width "400" and height "300".
                                            if (viewId != null && !viewId.contains("%")) {
                                                TemplatePacket viewIdPacket = new TemplatePacket();
                                                viewIdPacket.viewId = viewId;
                                                viewIdPacket.width = event.params.get("width");
                                                viewIdPacket.height = event.params.get("height");
                                                viewIds.add(viewIdPacket);
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            viewIds = null;
        }
        return viewIds;
    }

    /**
     * Download errors other than BADDOWNLOAD_NOCACHE only report a failed parse to the retriever;
     * the caller's listener hears nothing. BADDOWNLOAD_NOCACHE calls the listener's failed, or
     * logs when there is no listener. A cancelled request does nothing.
     */
    public void downloadEditions(final Listeners.EditionsListener editionsListener, String pubGuid) {
        try {
            final InfinityApplication _this = this;
            this.editionsDownloadListener = new PS_HttpRetrieverV25.HttpRetrieverListenerV25() {
                @Override
                public void finished(String results, boolean fromCache) {
                    parseEditions(results, fromCache, editionsListener);
                }

                @Override
                public void failed(DownloaderException ex) {
                    if (!ex.error().equals(DownloaderException.ERROR.BADDOWNLOAD_NOCACHE)) {
                        failedToParseEditions(false);
                    } else {
                        if (editionsListener != null) {
                            editionsListener.failed();
                        } else {
                            Log.e("InfinityApplication", "Editions failed to download");
                        }
                    }
                }

                @Override
                public void cancelled() {

                }
            };
            this.editionsUrl = getString(R.string.dns_root) + getString(R.string.urls_editionsForPublication);
            // Fills the GUID placeholder in the resource URL; a null pubGuid makes replace throw,
            // which is caught, so no request starts.
            this.editionsUrl = this.editionsUrl.replace("{PUBLICATIONGUID}", pubGuid);

            // When offline, and on a non-Wi-Fi connection that already has a cached file, the
            // retriever is built with three extra true flags. Wi-Fi, or mobile data with no cached
            // copy, uses the shorter constructor.
            if (!isNetworkAvailable()) {
                this.editionsDownloader = new PS_HttpRetrieverV25(this, editionsUrl, "feeds", true, true, true, this.editionsDownloadListener);
            } else {
                if (!PS_HttpUtils.isConnectedWifi(this)) {
                    if (fileExists(editionsUrl)) {
                        this.editionsDownloader = new PS_HttpRetrieverV25(this, editionsUrl, "feeds", true, true, true, this.editionsDownloadListener);
                    } else {
                        this.editionsDownloader = new PS_HttpRetrieverV25(this, editionsUrl, "feeds", true, this.editionsDownloadListener);
                    }
                } else {
                    this.editionsDownloader = new PS_HttpRetrieverV25(this, editionsUrl, "feeds", true, this.editionsDownloadListener);
                }
            }
            this.editionsDownloader.execute();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Runs EditionsParserTask on the raw feed text. A parse failure only tells the retriever,
     * through failedToParseEditions, and the caller's listener is not told. Success goes to
     * completeSetup with the caller's listener.
     */
    protected void parseEditions(final String results, final boolean fromCache, final Listeners.EditionsListener editionsListener) {
        try {
            EditionsParserTask parser = new EditionsParserTask();
            parser.editionsListener = new Listeners.EditionsListener() {
                @Override
                public void failed() {
                    failedToParseEditions(fromCache);
                }

                @Override
                public void complete(ArrayList<PS_Edition> editions) {
                    completeSetup(editions, fromCache, editionsListener);
                }
            };
            parser.execute(new String[]{results});
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Does nothing if the request was already reported or none was started.
     */
    protected void failedToParseEditions(boolean fromCache) {
        if (this.editionsDownloader != null) {
            this.editionsDownloader.fileDidNotParse(this, this.editionsUrl, "feeds", fromCache, true, false);
            this.editionsDownloader = null;
        }
    }

    /**
     * Reports a successful parse, then files the editions under the publication GUID of the first
     * edition. An existing publication with that GUID has its edition list replaced; otherwise a
     * new publication is added. An empty list dismisses the splash and never calls the editions
     * listener. A null list throws and is caught.
     */
    protected void completeSetup(ArrayList<PS_Edition> editions, boolean fromCache, Listeners.EditionsListener editionsListener) {
        try {
            if (this.editionsDownloader != null) {
                this.editionsDownloader.fileParsedCorrectly(this, this.editionsUrl, "feeds", fromCache);
                this.editionsDownloader = null;
            }

            if (editions.size() > 0) {
                PS_Publication publication = new PS_Publication();
                PS_Edition editionSetup = editions.get(0);
                publication.editions = editions;
                publication.guid = editionSetup.pubguid;
                if (this.publications == null) {
                    this.publications = new ArrayList<PS_Publication>();
                }
                PS_Publication oldPublication = null;
                for (PS_Publication existingPublication : this.publications) {
                    if (existingPublication.guid.equals(publication.guid)) {
                        oldPublication = existingPublication;
                        break;
                    }
                }
                if (oldPublication == null) {
                    this.publications.add(publication);
                } else {
                    oldPublication.editions = publication.editions;
                }
                if (editionsListener != null) {
                    editionsListener.complete(publication.editions);
                }
            } else {
                if (splashListener != null) {
                    splashListener.dismiss();
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    // Store management ///////////////////////////////////////////////////////

    public void destroy() {
        // Only releases the subscription manager; the reference itself is kept.
        if (this.mSubscriptionManager != null) {
            this.mSubscriptionManager.destroy();
        }
    }

    /**
     * Uses store type 1 when the device manufacturer is "amazon", ignoring case, and 0 otherwise.
     * Any previous manager is destroyed before a new one replaces it. When billing is ready, the
     * purchases URL is copied onto the login manager. When billing is unsupported, a toast is
     * shown, with extra text when the platform is 0.
     */
    public void initializePayments(final Activity ctx) {
        final InfinityApplication _this = this;

        int subOS = 0;
        if (Build.MANUFACTURER.equalsIgnoreCase("amazon")) {
            //Amazon
            subOS = 1;
        }
        if (this.mSubscriptionManager != null) {
            this.mSubscriptionManager.destroy();
        }

        boolean skipLegacy = getResources().getBoolean(R.bool.ps_skip_legacy);

        initilizeSubscriptionManager(ctx, subOS, skipLegacy,
                new PS_Misc.BillingReadyListener() {
                    @Override
                    public void onBillingReady(String userId) {
                        _this.mBillingSupported = true;
                        // The cast holds because initilizeSubscriptionManager passes
                        // Infinity_LoginManager.class as the login manager type.
                        Infinity_LoginManager lMan = (Infinity_LoginManager)_this.mSubscriptionManager.getLoginManager();
                        lMan.infinityURL = _this.purchasesURL;
                    }

                    @Override
                    public void onBillingNotSupported(int mPlatform) {
                        _this.mBillingSupported = false;
                        String message = getString(R.string.str_failed_to_initialize);

                        if(mPlatform == 0) {
                            message += getString(R.string.str_failed_to_initialize_google);
                        }

                        Toast.makeText(ctx, message, Toast.LENGTH_LONG).show();
                    }
                }
        );
    }

    /**
     * Records the package name in PACKAGE_NAME and takes the signing key from getPublicKey, which
     * subclasses can override.
     */
    protected void initilizeSubscriptionManager(Activity ctx, int subOS, boolean skipLegacy, PS_Misc.BillingReadyListener billingReadyListener) {
        PACKAGE_NAME = this.getPackageName();
        this.mSubscriptionManager = new PS_SubscriptionManager(ctx,
                subOS,
                PACKAGE_NAME,
                skipLegacy,
                Infinity_LoginManager.class,
                billingReadyListener,
                getPublicKey());
    }

    protected String getPublicKey() {
        return PublicKey.GOOGLE_PUBLIC_KEY;
    }

    /**
     * accountListener is called without a null check, so it must be supplied. On "amazon" devices
     * the user id is requested once the SDK is available; the listener fires whether or not the
     * request succeeds, and accountId keeps its earlier value on failure. Elsewhere, a single
     * Google account is used directly. Otherwise a saved name is used, or a non-cancellable picker
     * is shown. Example: three accounts and nothing saved give "" and show the dialog; no accounts
     * and nothing saved give DEFAULT_USER.
     */
    public void setupAccountId(final Context context, final Listeners.AccountListener accountListener) {
        try {
            if (Build.MANUFACTURER.equalsIgnoreCase("amazon")) {
                PurchasingManager.registerObserver(new PurchasingObserver(this) {
                    @Override
                    public void onGetUserIdResponse(GetUserIdResponse getUserIdResponse) {
                        // Conditional that determines the type of response received on a request for a Kindle user's user ID.
                        if (getUserIdResponse.getUserIdRequestStatus() == GetUserIdResponse.GetUserIdRequestStatus.SUCCESSFUL) {
                            String userId = getUserIdResponse.getUserId();
                            // Now that you have the user ID, save it.
                            accountId = userId;
                            accountListener.accountIdFound();
                        } else {
                            // No store user: go on with the default account id
                            accountListener.accountIdFound();
                        }
                    }

                    @Override
                    public void onItemDataResponse(ItemDataResponse itemDataResponse) {
                    }

                    @Override
                    public void onPurchaseResponse(PurchaseResponse purchaseResponse) {
                    }

                    @Override
                    public void onPurchaseUpdatesResponse(
                            PurchaseUpdatesResponse purchaseUpdatesResponse) {
                    }

                    @Override
                    public void onSdkAvailable(boolean isSandboxMode) {
                        // Initiate the request in onSdkAvailable callback.
                        PurchasingManager.initiateGetUserIdRequest();
                    }
                });
            } else {
                accountId = DEFAULT_USER;
                android.accounts.AccountManager manager = android.accounts.AccountManager.get(this);
                Account[] accounts = manager.getAccountsByType("com.google");
                if (accounts.length == 1) {
                    //Only 1 Google account on device, so use it
                    accountId = accounts[0].name;
                    accountListener.accountIdFound();
                } else {
                    // check shared prefs for saved ID
                    //If shared prefs does not have a savedID, we show the selector; with no account to choose, the default user
                    SharedPreferences mPreferences = getSharedPreferences(SHARED_PREFS_FILE, Context.MODE_PRIVATE);
                    // The default is "" only when at least one account exists, so the picker
                    // appears only when there is something to pick. A saved name wins even when no
                    // accounts remain.
                    accountId = mPreferences.getString(SHARED_PREFS_FILE, accounts.length == 0 ? DEFAULT_USER : "");
                    if (accountId.equals("")) {
                        Dialog selectorDialog = showAccountDialog(context, accounts, accountListener);
                        // Making the dialog non-cancellable means the listener fires only after
                        // the user picks an account.
                        selectorDialog.setCancelable(false);
                        selectorDialog.setCanceledOnTouchOutside(false);
                        selectorDialog.show();
                    } else {
                        accountListener.accountIdFound();
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Lists account names in the order the AccountManager returned them, so the clicked index maps
     * straight back into the array. A choice sets accountId, saves it, notifies the listener and
     * closes the dialog.
     */
    protected Dialog showAccountDialog(Context context, final Account[] accounts, final Listeners.AccountListener accountListener) {
        List<String> list = new ArrayList<>();
        for (Account account : accounts) {
            list.add(account.name);
        }
        final String[] charSequenceItems = list.toArray(new String[list.size()]);

        final AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(getString(R.string.play_services_selectPrimary));
        ListAdapter adapter = new ArrayAdapter<>(this, R.layout.listitem_account, charSequenceItems);
        builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int item) {
                String chosenAccount = charSequenceItems[item];
                accountId = chosenAccount;
                saveUser(chosenAccount);
                accountListener.accountIdFound();
                dialog.dismiss();
            }
        });
        return builder.create();
    }

    /**
     * commit writes synchronously. The key is the same string as the file name, which is where
     * setupAccountId reads it back.
     */
    protected void saveUser(String user) {
        SharedPreferences mPreferences = getSharedPreferences(SHARED_PREFS_FILE, Context.MODE_PRIVATE);
        SharedPreferences.Editor preferencesEditor = mPreferences.edit();
        preferencesEditor.putString(SHARED_PREFS_FILE, user);
        preferencesEditor.commit();
    }

    /**
     * Base64-encodes the account id's bytes in the platform default charset and removes '='
     * padding. Example: "ab" encodes to "YWI=" and is returned as "YWI". A null id, or an
     * exception during encoding, encodes "defaultUserAccount" instead.
     */
    public String getAccountId() {
        String base64 = null;
        try {
            if (this.accountId != null) {
                base64 = Base64.encode(this.accountId.getBytes());
                base64 = base64.replace("=", "");
            } else {
                base64 = Base64.encode("defaultUserAccount".getBytes());
                base64 = base64.replace("=", "");
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            base64 = Base64.encode("defaultUserAccount".getBytes());
            base64 = base64.replace("=", "");
        }
        return base64;
    }

    // Notifications //////////////////////////////////////////////////////////

    public void registerForPush(Context context, Interfaces.SuccessListener listener) {
        // Passes the operating-system value inherited from the base class; unregisterPush uses the
        // same value.
        InfinityPushSDK.registerDevice(context, mOperatingSystem, listener);
    }

    public void unregisterPush(Context context, Interfaces.SuccessListener listener) {
        InfinityPushSDK.unregisterDevice(context, mOperatingSystem, listener);
    }

    // Misc ///////////////////////////////////////////////////////////////////

    public String getName() {
        String name = "(null)";
        try {
            int labelId = this.getApplicationInfo().labelRes;
            name = getString(labelId);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return name;
    }




    public static Class getMainActivity() {
        return MainActivity.class;
    }

    /**
     * Extra key names come from string resources. When a rich-push value is present, it replaces
     * {PUSH_ID} in the rich-push URL template, and the resulting URL is logged.
     */
    public void handlePush(Bundle extras) {
        if (extras != null) {
            try {
                String id = extras.getString(getString(R.string.json_id_gcm));
                String message = extras.getString(getString(R.string.json_message_gcm));
                String richPush = extras.getString(getString(R.string.json_richPush_gcm));
                if (richPush != null) {
                    //Build rich push content url
                    String richPushUrl = getString(R.string.dns_root) + getString(R.string.urls_richPush);
                    richPushUrl = richPushUrl.replace("{PUSH_ID}", richPush);
                    Log.d("DevLog", "Url: " + richPushUrl);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Stored in the same preferences file as the chosen account, under its own key "mppGuid".
     */
    public void saveMppGuid() {
        try {
            SharedPreferences mPreferences = getSharedPreferences(InfinityApplication.SHARED_PREFS_FILE, Context.MODE_PRIVATE);
            SharedPreferences.Editor preferencesEditor = mPreferences.edit();
            preferencesEditor.putString("mppGuid", mppGuid);
            preferencesEditor.commit();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Leaves mppGuid null when nothing was ever saved.
     */
    public void restoreMppGuid() {
        try {
            SharedPreferences mPreferences = getSharedPreferences(InfinityApplication.SHARED_PREFS_FILE, Context.MODE_PRIVATE);
            mppGuid = mPreferences.getString("mppGuid", null);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }


    /**
     * The runnable's run is called directly, so the download happens on the calling thread before
     * this method returns. Nothing is attempted when the network is unavailable.
     */
    public void downloadImages() {
        try {
            if (isNetworkAvailable()) {
                Runnable downloadRunnable = new Runnable() {
                    @Override
                    public void run() {
                        ImageListDownloader imagesTask = new ImageListDownloader();
                        imagesTask.downloads = imagesList;
                        imagesTask.doDownload();
                    }
                };
                downloadRunnable.run();
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * The whole URL, including its query string, is the key.
     */
    public void saveTimeStampForUrl(String url, long timeStamp) {
        try {
            SharedPreferences mPreferences = getSharedPreferences(TIMESTAMPS_FILE, Context.MODE_PRIVATE);
            SharedPreferences.Editor preferencesEditor = mPreferences.edit();
            preferencesEditor.putLong(url, timeStamp);
            preferencesEditor.commit();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Compares the stored stamp, defaulting to 0, with the URL's "updated" query parameter,
     * defaulting to -1. Example: "...?updated=1500" with 1500 saved is not expired. With nothing
     * saved, 0 against 1500 is expired. A URL without "updated" gives -1 against 0, which is also
     * expired. A non-numeric value throws, is caught, and reports expired.
     */
    public boolean hasFileExpired(String url) {
        boolean expired = true;
        try {
            SharedPreferences mPreferences = getSharedPreferences(TIMESTAMPS_FILE, Context.MODE_PRIVATE);
            long savedStamp = mPreferences.getLong(url, 0);
            long urlStamp = -1;
            Map<String, String> params = com.sollario.infinity.utils.StaticUtils.splitQuery(url);
            if (params.containsKey("updated")) {
                urlStamp = Long.parseLong(params.get("updated"));
            }
            if (urlStamp == savedStamp) {
                expired = false;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return expired;
    }

    /**
     * If getExistingFileForUrl returns null, the exists call throws, is caught, and the result is
     * false.
     */
    public boolean fileExists(String url) {
        boolean exists = false;
        try {
            File cachedFile = getExistingFileForUrl(url);
            if (cachedFile.exists()) {
                exists = true;
                Log.w("DevLog", "File exists for [" + url + "]");
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return exists;
    }

    /**
     * Looks in the app's files directory under "feeds", the same folder name the editions
     * retriever is given, creating the folder if needed. The file name is the MD5 of the
     * normalized URL. Any exception returns null.
     */
    public File getExistingFileForUrl(String url) {
        File cachedFile = null;
        try {
            File dir = new File(this.getFilesDir() + "/feeds");
            if (!dir.exists()) {
                dir.mkdirs();
            }
            cachedFile = new File(dir, StaticUtils.makeMd5(PS_HttpUtils.normalizeUrl(url)));
        } catch (Exception ex) {
            cachedFile = null;
            ex.printStackTrace();
        }
        return cachedFile;
    }

    /**
     * Returns null if no instance has been constructed yet.
     */
    public static InfinityApplication getInstance() {
        return application;
    }


}
