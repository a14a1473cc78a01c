/*
 * Handles a confirmed single tap on a PDF link by reading the link's action while the viewer's
 * document lock is held. URI actions are tried in order: an Atex story reference goes to the
 * application. Anything else is first reported to the application when an edition is set, then
 * opened as an email address, a YouTube, Vimeo or web address through an Android intent, or
 * treated as a page number. GoTo actions go back to the viewer, and the finally block always
 * releases the lock.
 */
package com.sollario.readersdkv3.activities.sections.reader.tools;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

import com.sollario.readersdkv3.core.V3_Application;
import com.sollario.readersdkv3.xml.atex.PS_AtexHandler;
import com.sollario.readersdkv3.xml.editions.PS_Edition;

import java.net.MalformedURLException;
import java.net.URL;

import pdftron.PDF.Action;
import pdftron.PDF.PDFViewCtrl;
import pdftron.PDF.Tools.LinkAction;
import pdftron.SDF.Obj;

public class PS_LinkAction extends LinkAction {

    /**
     * Edition passed to the application's link handler; with the one-argument constructor it stays
     * null and that call is skipped, leaving only the local handling.
     */
    private PS_Edition edition;

    public PS_LinkAction(PDFViewCtrl ctrl) {
        super(ctrl);
    }

    public PS_LinkAction(PDFViewCtrl ctrl, PS_Edition edition){
        super(ctrl);
        this.edition = edition;
    }

    @Override
    public void onPostSingleTapConfirmed() {

        //Set default next mode to viewing mode.
        mNextToolMode = 1;

        // Do nothing if there is no link.
        if (getmLink() != null) {
            try {
                // The action and its dictionary are read under this lock; the finally block
                // releases it even when a step below throws.
                mPDFView.docLock(true);

                // Execute the action
                Action action = getmLink().getAction();

                if (action != null) {
                    int type = action.getType();
                    if (type == Action.e_URI) {

                        Obj action_dict = action.getSDFObj();
                        // A URI action keeps its target string under the key URI; without it the
                        // tap opens nothing.
                        action_dict = action_dict.findObj("URI");
                        if (action_dict != null) {

                            String uri = action_dict.getAsPDFText();
                            Intent intent = null;

                            V3_Application app = ((V3_Application)mPDFView.getContext().getApplicationContext());

                            // fromString gives null for text it does not take as an Atex
                            // reference, which sends the URI on to the generic handling below.
                            PS_AtexHandler.AtexObject atex = PS_AtexHandler.AtexObject.fromString(uri);
                            if(atex != null) {

                                //User is trying to link to an Atex story, call functions via V3_Application
                                app.doAtexAction(mPDFView.getContext(), atex);

                            } else {

                                if(edition != null){
                                    app.doLinkAction(mPDFView.getContext(), uri, edition, mPDFView.getCurrentPage());
                                }

                                // An @ with no scheme separator is taken as an email address
                                // rather than a web URL.
                                if (uri.contains("@") && !uri.contains("://")) {

                                    /* Handle email */

                                    intent = new Intent(Intent.ACTION_SEND);
                                    // Strips a leading mailto: in any letter case, so only the
                                    // bare address goes into the recipients array.
                                    String[] recipients = {uri.replaceFirst("(?i)^mailto:", "")};
                                    intent.putExtra(Intent.EXTRA_EMAIL, recipients);

                                    intent.setType("text/html");

                                } else if (isUrl(uri)) {

                                    // YouTube and Vimeo links start their own activity here, so
                                    // intent stays null and the startActivity call at the end is
                                    // skipped.
                                    if (uri.contains("youtube")) {

                                        //Handle youtube link.
                                        String id = getYoutubeId(uri);

                                        String pack = "com.google.android.youtube";
                                        boolean isAppInstalled = isAppInstalled(pack);

                                        Intent youtubeIntent = new Intent(Intent.ACTION_VIEW);
                                        if (isAppInstalled) {
                                            // The app is counted as installed only when it has a
                                            // launch intent; otherwise the original web address is
                                            // opened.
                                            youtubeIntent.setData(Uri.parse("vnd.youtube://" + id));
                                        } else {
                                            youtubeIntent.setData(Uri.parse(uri));
                                        }
                                        mPDFView.getContext().startActivity(youtubeIntent);
                                    } else if (uri.contains("vimeo")) {

                                        //Handle vimeo link.
                                        getVimeoId(uri);

                                        Intent vimeoIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
                                        mPDFView.getContext().startActivity(vimeoIntent);

                                    } else {

                                        //Handle regular web link.
                                        intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
                                    }

                                } else {
                                    //Assume it's a page number.
                                    try {
                                        // Reached when the text is neither an email address nor a
                                        // URL, e.g. "12" jumps to page 12; non-numeric text throws
                                        // and nothing happens.
                                        int pnum = Integer.parseInt(uri);
                                        mPDFView.setCurrentPage(pnum);
                                    } catch (Exception e) {
                                        //String isn't page number.
                                    }
                                }

                                if (intent != null) {
                                    mPDFView.getContext().startActivity(intent);
                                }

                            }
                        }

                    } else if (type == Action.e_GoTo) {
                        // Internal destinations are carried out by the viewer itself.
                        mPDFView.executeAction(action);
                    }
                    mPDFView.invalidate();
                }
            } catch (Exception ex) {
            } finally {
                mPDFView.docUnlock();
            }
        }
    }

    /**
     * Counts a package as installed when the package manager can give a launch intent for it.
     */
    protected boolean isAppInstalled(String pack){
        PackageManager pm = mPDFView.getContext().getPackageManager();
        Intent mIntent = pm.getLaunchIntentForPackage(pack);
        return mIntent != null;
    }

    /**
     * A string counts as a URL when java.net.URL accepts it, which needs a protocol it knows, such
     * as http; a bare domain like example.com fails.
     */
    public static boolean isUrl(String urlStr) {
        boolean valid = false;
        try {
            URL url = new URL(urlStr);
            valid = true;
        } catch (MalformedURLException e) {
            valid = false;
        }
        return valid;
    }

    /**
     * Returns the text after the last '=', e.g. watch?v=abc gives abc; with no '=' the whole
     * string comes back.
     */
    protected String getYoutubeId(String uri){
        String [] newArray = uri.split("=");
        return newArray[newArray.length-1];
    }

    /**
     * Returns the last '/'-separated segment, e.g. vimeo.com/12345 gives 12345; a trailing slash
     * is ignored because split drops trailing empty strings.
     */
    protected String getVimeoId(String uri){
        String [] newArray = uri.split("/");
        return newArray[newArray.length-1];
    }

}
