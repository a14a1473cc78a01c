/*
 * Loads a typeface onto a TextView, a ScrollingTextView or a Spinner from one of three sources:
 * the bundled LibSans assets, a file already downloaded under the app's files/fonts folder, or a
 * new download. Names containing "Arial" map to the bundled assets, and other names are read from
 * files/fonts/<name> or fetched by downloadFontFile. Two static maps, shared by every caller,
 * coordinate downloads. fontLoadedListeners queues the views waiting on each URL, and
 * currentDownloads lets each anonymous listener recover its font name and URL. When a download
 * finishes, each queued view gets the new typeface through setTypeFace, which moves the change
 * onto the main thread when needed.
 */
package com.sollario.infinity.components.viewmaker.minions;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.webkit.URLUtil;
import android.widget.Spinner;
import android.widget.TextView;

import com.sollario.httputils.DownloaderException;
import com.sollario.infinity.components.adapters.NothingSelectedSpinnerAdapter;
import com.sollario.infinity.concurrent.remote.PS_LastModifiedDownloader;
import com.sollario.infinity.widgets.ScrollingTextView;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

public class FontsMinion {

    public final static String TAG = "FontsMinion";
    /**
     * Keyed by font URL, and each list holds the views waiting for that download. A present key
     * means a download is in flight. isFontAvailable treats that as "not available", and
     * downloadFontFile uses it to join the running download instead of starting another.
     */
    public static HashMap<String, ArrayList<View>> fontLoadedListeners = new HashMap<>();
    /**
     * Maps each in-flight listener to {fontName, fontUrl} so that finished and failed can tell
     * which font they belong to; the entry is removed when either callback handles it.
     */
    protected static HashMap<PS_LastModifiedDownloader.PS_BinaryFileProgressListener, String[]> currentDownloads=new HashMap<>();

    /**
     * Resolves a typeface for targetRef and applies it, or queues targetRef for a download if the
     * font is not on disk yet. typeName and typeUrl must be non-null; a null, like any other
     * exception here, ends in the outer catch and is only printed. Example: "Arial" gives
     * LibSans-Regular and "Arial-BoldItalic" gives LibSans-BoldItalic, while "Arial Narrow" has
     * neither flag and goes through the on-disk/download path.
     */
    public static void loadFont(final View targetRef, String typeName, String typeUrl) {
        try {
            if (typeName.contains("Arial") || typeUrl.equals("Arial.ttf") || typeUrl.equals("Arial.otf")) {
                Typeface typeFace = null;
                // An exact "Arial" name or an Arial.ttf/.otf URL means the plain regular face;
                // other names containing Arial are split by their Bold and Italic substrings
                // below.
                if (typeName.equals("Arial") || typeUrl.equals("Arial.ttf") || typeUrl.equals("Arial.otf")) {
                    typeFace = Typeface.createFromAsset(targetRef.getContext().getAssets(), "fonts/LibSans-Regular.ttf");
                } else {
                    boolean isBold = typeName.contains("Bold");
                    boolean isItalic = typeName.contains("Italic");
                    if (isBold && isItalic) {
                        typeFace = Typeface.createFromAsset(targetRef.getContext().getAssets(), "fonts/LibSans-BoldItalic.ttf");
                    } else if (isBold) {
                        typeFace = Typeface.createFromAsset(targetRef.getContext().getAssets(), "fonts/LibSans-Bold.ttf");
                    } else if (isItalic) {
                        typeFace = Typeface.createFromAsset(targetRef.getContext().getAssets(), "fonts/LibSans-Italic.ttf");
                    } else {
                        // use a previously downloaded copy if there is one
                        if (isFontAvailable(targetRef.getContext(), typeName,typeUrl)) // check for font availability
                        {
                            // The file name is typeName itself, which matches the saveLocation
                            // that downloadFontFile writes to.
                            String targetFontFile = targetRef.getContext().getFilesDir() + "/fonts/" + typeName;
                            typeFace = Typeface.createFromFile(targetFontFile);
                        }else if (URLUtil.isValidUrl(typeUrl)) {
                            Log.w(TAG,"Downloading font for [" + typeName + "] @ [" + typeUrl + "]");
                            // No typeface is set here; the download's finished callback applies it
                            // to targetRef later.
                            downloadFontFile(targetRef.getContext(), typeUrl, typeName, targetRef);
                        } else {
                            Log.e(TAG,"Error - no font available for [" + typeName + "] @ [" + typeUrl + "]");
                        }
                    }
                }
                // typeFace is still null when a download was started or no font was found, and in
                // that case the view keeps its current typeface.
                if (typeFace != null) {
                    if (targetRef instanceof TextView) {
                        final TextView textView = (TextView) targetRef;
                        // Looper.myLooper() is null on a thread without a looper, so every thread
                        // other than the main one takes the post branch, and the typeface is then
                        // set on the UI thread.
                        if (Looper.getMainLooper().equals(Looper.myLooper())) {
                            textView.setTypeface(typeFace);
                        } else {
                            final Typeface finalTypeFace = typeFace;
                            textView.post(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        textView.setTypeface(finalTypeFace);
                                    } catch (Exception ex) {
                                        ex.printStackTrace();
                                    }
                                }
                            });
                        }
                    } else if (targetRef instanceof ScrollingTextView) {
                        // ScrollingTextView wraps an inner textView, and the typeface goes on that
                        // inner view.
                        final ScrollingTextView textView = (ScrollingTextView) targetRef;
                        if (Looper.getMainLooper().equals(Looper.myLooper())) {
                            textView.textView.setTypeface(typeFace);
                        } else {
                            final Typeface finalTypeFace = typeFace;
                            textView.post(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        textView.textView.setTypeface(finalTypeFace);
                                    } catch (Exception ex) {
                                        ex.printStackTrace();
                                    }
                                }
                            });
                        }
                    } else if (targetRef instanceof Spinner) {
                        Spinner spinner = (Spinner) targetRef;
                        // The adapter must be a NothingSelectedSpinnerAdapter; any other adapter
                        // class throws ClassCastException, which the outer catch takes. Setting
                        // the same adapter again makes the spinner rebuild its views with the new
                        // placeholder typeface.
                        NothingSelectedSpinnerAdapter adapter = (NothingSelectedSpinnerAdapter) spinner.getAdapter();
                        if (adapter != null) {
                            adapter.nothingSelectedTypeFace = typeFace;
                            spinner.setAdapter(adapter);
                        }
                    }
                }
            } else {
                // Non-Arial fonts follow the same disk-then-download order as the Arial fallback
                // above. They apply through setTypeFace and catch a RuntimeException from
                // createFromFile, for example from an unparseable file, so it is logged.
                if (isFontAvailable(targetRef.getContext(), typeName, typeUrl)) {
                    String targetFontFile = targetRef.getContext().getFilesDir() + "/fonts/" + typeName;
                    try {
                        Typeface typeFace = Typeface.createFromFile(targetFontFile);
                        setTypeFace(targetRef, typeFace, typeName);
                    } catch (RuntimeException rex) {
                        Log.w(TAG, "Error - " + rex.getMessage().toString());
                    }
                } else if (URLUtil.isValidUrl(typeUrl)) {
                    downloadFontFile(targetRef.getContext(), typeUrl, typeName, targetRef);
                } else {
                    Log.e(TAG, "Error - no font available for [" + typeName + "] @ [" + typeUrl + "]");
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }


    /**
     * Applies typeFace to a TextView, to a ScrollingTextView's inner textView, or to a Spinner's
     * placeholder, posting to the view's queue when called off the main thread. Downloaded fonts
     * reach their views this way, since the finished callback may run on any thread.
     */
    protected static void setTypeFace(final View targetRef, final Typeface typeFace, String familyName) {
        try {
            if (targetRef instanceof TextView) {
                final TextView textView = (TextView) targetRef;
                if (Looper.getMainLooper().equals(Looper.myLooper())) {
                    textView.setTypeface(typeFace);
                } else {
                    textView.post(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                textView.setTypeface(typeFace);
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        }
                    });
                }
            } else if (targetRef instanceof ScrollingTextView) {
                final ScrollingTextView textView = (ScrollingTextView) targetRef;
                if (Looper.getMainLooper().equals(Looper.myLooper())) {
                    textView.textView.setTypeface(typeFace);
                } else {
                    textView.post(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                textView.textView.setTypeface(typeFace);
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        }
                    });
                }
            } else if (targetRef instanceof Spinner) {
                Spinner spinner = (Spinner) targetRef;
                NothingSelectedSpinnerAdapter adapter = (NothingSelectedSpinnerAdapter) spinner.getAdapter();
                if (adapter != null) {
                    adapter.nothingSelectedTypeFace = typeFace;
                    spinner.setAdapter(adapter);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Returns true only for the exact name "Arial", or when files/fonts/<targetFileName> exists
     * and no download for targetUrl is still running. A pending download counts as unavailable
     * because the file may be only partly written. Names that resolve outside the fonts folder,
     * such as "../x", are also reported as unavailable. mkdirs makes sure the folder exists for
     * later downloads and does nothing if it is already there.
     */
    public static boolean isFontAvailable(Context context, String targetFileName, String targetUrl) {
        boolean returnValue = true;
        try {
            if (targetFileName.equals("Arial")) {
                return returnValue;
            } else {
                // a download for this url is still pending
                if (fontLoadedListeners.containsKey(targetUrl)) {
                    return false;
                }
                String fileFolderLocation = context.getFilesDir() + "/fonts/";
                File fileFolder = new File(fileFolderLocation);
                fileFolder.mkdirs();
                if (!isInsideFontsFolder(fileFolderLocation, targetFileName)) {
                    return false;
                }
                String targetLocation = fileFolderLocation + targetFileName;
                File targetFile = new File(targetLocation);
                if (targetFile.exists()) {
                    return true;
                }
            }
            return false;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return false;
    }

    /**
     * Either starts a download of fontUrl into files/fonts/<fontName> or, if one is already
     * running for that URL, adds targetRef to its waiting list. The method is synchronized on the
     * class, so two callers for the same URL cannot both start a download. The Arial checks mirror
     * loadFont, so bundled fonts are never downloaded.
     */
    public synchronized static void downloadFontFile(final Context context, String fontUrl, final String fontName, final View targetRef) {
        try {
            if (fontName.equals("Arial") || fontUrl.equals("Arial.ttf") || fontUrl.equals("Arial.otf")) {
                return;
            }
            // Rejects names whose canonical path leaves the fonts folder, since fontName becomes
            // the save path below.
            if (!isInsideFontsFolder(context.getFilesDir() + "/fonts/", fontName)) {
                Log.e(TAG, "Error - invalid font name [" + fontName + "]");
                return;
            }
            if (!fontLoadedListeners.containsKey(fontUrl)) {
                ArrayList<View> targetRefs = new ArrayList<>();
                targetRefs.add(targetRef);
                fontLoadedListeners.put(fontUrl, targetRefs);
                PS_LastModifiedDownloader.PS_BinaryFileProgressListener fontLoadListener = new PS_LastModifiedDownloader.PS_BinaryFileProgressListener() {

                    @Override
                    public void updateProgress(Integer updatePercentage) {
                    }

                    // Looks up its own {fontName, fontUrl} pair, builds the typeface once and
                    // applies it to each waiting view. It then removes both map entries, so
                    // isFontAvailable can report the file and a later request can start a fresh
                    // download if needed. A null entry means nothing is recorded for this
                    // listener, so nothing is done.
                    @Override
                    public void finished() {
                        try {
                            String[] stringArray= currentDownloads.get(this);
                            if(stringArray!=null) {
                                String fontName = stringArray[0];
                                String fontUrl = stringArray[1];
                                ArrayList<View> srefs = fontLoadedListeners.get(fontUrl);
                                if (srefs != null && srefs.size() > 0) {
                                    String targetFontFile = null;
                                    Typeface typeFace = null;
                                    for (View sref : srefs) {
                                        if (sref != null) {
                                            if (targetFontFile == null) {
                                                // The path depends only on the files dir, so the
                                                // first non-null view's context serves for all of
                                                // them.
                                                targetFontFile = sref.getContext().getFilesDir() + "/fonts/" + fontName;
                                            }
                                            if (typeFace == null) {
                                                try {
                                                    typeFace = Typeface.createFromFile(targetFontFile);
                                                } catch (Exception ex) {
                                                    // typeface stays null and is tried again for the next view
                                                }
                                            }
                                            // If the file never parses, no view is changed, but
                                            // the list is still cleared below.
                                            if (typeFace != null) {
                                                setTypeFace(sref, typeFace, fontName);
                                            }
                                        }
                                    }
                                    // Clearing the list before the key is removed drops the
                                    // references to the waiting views.
                                    srefs.clear();
                                }
                                currentDownloads.remove(this);
                                fontLoadedListeners.remove(fontUrl);
                            }
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }

                    // Logs the error and forgets the download. The waiting views keep their
                    // current typeface, and because the URL key is removed, the next loadFont for
                    // this font tries the download again.
                    @Override
                    public void failed(DownloaderException ex) {
                        String[] stringArray = currentDownloads.get(this);
                        if (stringArray == null) {
                            return;
                        }
                        String fontName=stringArray[0];
                        String fontUrl=stringArray[1];
                        Log.e(TAG,"Errored - " + ex.error().name() + " " + ex.getHttpCode() + " for [" + fontName + "]:[" + fontUrl + "]");
                        currentDownloads.remove(this);
                        fontLoadedListeners.remove(fontUrl);
                    }
                };

                // The entry is registered before execute so that the callbacks, which look
                // themselves up here, find it. Without it, finished and failed return without
                // doing anything.
                String[] stringArray={fontName,fontUrl};
                currentDownloads.put(fontLoadListener,stringArray);

                String saveLocation = context.getFilesDir() + "/fonts/" + fontName;
                PS_LastModifiedDownloader downloader = new PS_LastModifiedDownloader(context, saveLocation,false, fontLoadListener);
                // The URL is passed as the single execute argument, and the result comes back
                // through fontLoadListener.
                downloader.execute(new String[]{fontUrl});
            } else {
                // A download for this URL is already running, so targetRef joins its waiting list
                // and is updated by the same finished callback.
                ArrayList<View> targetRefs = fontLoadedListeners.get(fontUrl);
                targetRefs.add(targetRef);
                fontLoadedListeners.put(fontUrl, targetRefs);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Canonical paths resolve ".." and symbolic links, so the check holds only if the resolved
     * file sits strictly below the folder. "Roboto.ttf" passes and "../shared_prefs/x" fails, and
     * a name that resolves to the folder itself fails because of the trailing separator. An
     * IOException counts as outside.
     */
    private static boolean isInsideFontsFolder(String folderLocation, String fileName) {
        try {
            String basePath = new File(folderLocation).getCanonicalPath();
            String targetPath = new File(folderLocation, fileName).getCanonicalPath();
            return targetPath.startsWith(basePath + File.separator);
        } catch (IOException ex) {
            return false;
        }
    }
}
