/*
 * Shows one reader slot: a PDF page or two-page spread drawn by a V3_PDFViewCtrl, or, with no PDF
 * URL, template-built views alone, plus optional navigation arrows. onActivityCreated restores
 * state and either schedules setupReader or calls loadView directly. setupReader builds the viewer
 * once, then downloads missing page files one at a time from a stack, merges the two files of a
 * spread, and loads the result. The document-load callback records baseline sizes and calls
 * loadView, which fetches templates and hands them to ViewMakers; their ready callbacks position
 * and scale the generated views over the pages. Click listeners cannot go into a Bundle, so they
 * are parked in ClickListeners' static maps under publicationGuid + editionGuid + pid.
 */
package com.sollario.infinity.reader.fragments;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.sollario.infinity.R;
import com.sollario.infinity.activities.InfinityReaderActivity;
import com.sollario.infinity.components.Consts;
import com.sollario.infinity.components.TemplateDownloader;
import com.sollario.infinity.components.objectified.LayoutConfiguration;
import com.sollario.infinity.components.objectified.Template;
import com.sollario.infinity.components.objectified.ViewConfiguration;
import com.sollario.infinity.components.viewmaker.ViewMaker;
import com.sollario.infinity.fragments.BasicFragment;
import com.sollario.infinity.reader.ClickListeners;
import com.sollario.infinity.reader.Listeners;
import com.sollario.infinity.reader.downloads.PageDownloader;
import com.sollario.infinity.reader.tools.InfinityToolManager;
import com.sollario.infinity.reader.tools.Infinity_LinkLoader;
import com.sollario.infinity.reader.tools.PDFUtils;
import com.sollario.infinity.utils.StaticUtils;
import com.sollario.infinity.widgets.ReaderView;
import com.sollario.readersdkv3.activities.sections.reader.V3_PDFViewCtrl;
import com.sollario.readersdkv3.components.V3_Listeners;
import com.sollario.readersdkv3.xml.links.PS_Link;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Stack;

import pdftron.PDF.PDFDoc;
import pdftron.PDF.PDFNet;
import pdftron.PDF.PDFViewCtrl;

/**
 * The public fields are the inputs read in onActivityCreated; onSaveInstanceState writes them out
 * so a recreated fragment can read them back from the Bundle.
 */
public class VerticalFragment extends BasicFragment {
    //View holder stuff
    public String viewId;
    /**
     * Together with editionGuid these two GUIDs name the folder that holds the downloaded page
     * files, and with pid they form the key into the static listener maps.
     */
    public String publicationGuid;
    public String editionGuid;
    public String pid;
    /**
     * Comma-separated list of page URLs; each page is stored under the MD5 of its URL. A null or
     * empty value means no PDF is shown and only templates are loaded.
     */
    public String pdfUrl;
    /**
     * When set, the canvas width is halved in zoom maths, page 2 gets its own right-hand template,
     * and downloaded pages are merged into one file.
     */
    public boolean isDoublePaged;

    //position
    public int horizontalPosition;

    /**
     * Each flag decides whether the matching arrow is shown and wired to the matching listener
     * below.
     */
    public boolean canGoUp;
    public boolean canGoDown;
    public boolean canGoLeft;
    public boolean canGoRight;
    /**
     * These listeners survive recreation only through ClickListeners' static maps, not through the
     * Bundle.
     */
    public View.OnClickListener goUpListener;
    public View.OnClickListener goDownListener;
    public View.OnClickListener goLeftListener;
    public View.OnClickListener goRightListener;

    /**
     * Shown while a document is opening; the document-load callback hides it.
     */
    protected ProgressBar loadingSpinner;

    protected ImageView leftArrow;
    protected ImageView rightArrow;
    protected ImageView upArrow;
    protected ImageView downArrow;

    /**
     * The left pair belongs to the first view id and page 1 of the viewer, the right pair to the
     * second view id and page 2.
     */
    protected Template leftTemplate;
    protected ViewMaker leftViewMaker;
    protected Template rightTemplate;
    protected ViewMaker rightViewMaker;
    protected View leftView;
    protected View rightView;
    protected ViewGroup rootView;
    /**
     * Created lazily in setupReader; null means no PDF was shown or the fragment was destroyed,
     * and most methods check for it.
     */
    protected V3_PDFViewCtrl mPDFView;
    /**
     * Full path of the PDF that is opened; for a spread it is the merged file whose name joins
     * both page MD5s with an underscore.
     */
    protected String page;
    protected String folderPath;
    /**
     * Canvas width and height captured when the document loads; later zoom ratios divide the
     * current canvas width by originalWidth.
     */
    protected double originalWidth;
    protected double originalHeight;
    /**
     * Viewer zoom at document load; loadTemplate passes it to ViewMaker as screenDensity.
     */
    protected double normalZoom;
    public float screenDensity;
    protected int orientation;

    protected InfinityToolManager toolManager;
    protected Listeners.PDFChangeListener changeListener;
    protected V3_Listeners.ProgressListener progressListener;
    public View.OnClickListener pageClickListener;
    /**
     * URLs still to fetch; pop takes the last one added, so "A,B" downloads B first, then A.
     */
    protected Stack<String> downloads;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without attaching; the fragment system adds the returned view to the container
        // itself.
        this.rootView = (ViewGroup) inflater.inflate(R.layout.view_pdfpage, container, false);

        this.loadingSpinner = (ProgressBar) this.rootView.findViewById(R.id.pdfPage_loadingSpinner);

        this.leftArrow = (ImageView) this.rootView.findViewById(R.id.pdfPage_arrow_left);
        this.rightArrow = (ImageView) this.rootView.findViewById(R.id.pdfPage_arrow_right);
        this.upArrow = (ImageView) this.rootView.findViewById(R.id.pdfPage_arrow_right_up);
        this.downArrow = (ImageView) this.rootView.findViewById(R.id.pdfPage_arrow_right_down);

        return this.rootView;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putString("pdfUrl", this.pdfUrl);
        // viewId is written only when it names real templates; on restore the missing key yields
        // null, which loadView treats the same as "0".
        if(this.viewId != null && !this.viewId.equals("0")) {
            outState.putString("viewId", this.viewId);
        }
        outState.putString("publicationGuid", this.publicationGuid);
        outState.putString("editionGuid", this.editionGuid);
        outState.putString("pid", this.pid);
        outState.putBoolean("isDoublePaged", this.isDoublePaged);

        // Saved under the key "pageNumber" and read back under the same key.
        outState.putInt("pageNumber", this.horizontalPosition);

        outState.putBoolean("canGoUp", this.canGoUp);
        outState.putBoolean("canGoDown", this.canGoDown);
        outState.putBoolean("canGoLeft", this.canGoLeft);
        outState.putBoolean("canGoRight", this.canGoRight);

        // String concatenation turns a null part into "null", so the key still forms; two
        // fragments with equal GUIDs and pid share one entry, and the later save overwrites the
        // earlier one.
        String key = this.publicationGuid + this.editionGuid + this.pid;
        ClickListeners.clickListeners.put(key, this.pageClickListener);
        ClickListeners.upClickListeners.put(key, this.goUpListener);
        ClickListeners.downClickListeners.put(key, this.goDownListener);
        ClickListeners.leftClickListeners.put(key, this.goLeftListener);
        ClickListeners.rightClickListeners.put(key, this.goRightListener);

        super.onSaveInstanceState(outState);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Only a recreated fragment has a Bundle; a new one keeps the public fields its creator
        // set.
        if(savedInstanceState != null) {
            this.pdfUrl = savedInstanceState.getString("pdfUrl");
            this.editionGuid = savedInstanceState.getString("editionGuid");
            this.pid = savedInstanceState.getString("pid");
            this.publicationGuid = savedInstanceState.getString("publicationGuid");
            this.viewId = savedInstanceState.getString("viewId");
            this.isDoublePaged = savedInstanceState.getBoolean("isDoublePaged");

            this.horizontalPosition = savedInstanceState.getInt("pageNumber");

            this.canGoUp = savedInstanceState.getBoolean("canGoUp");
            this.canGoDown = savedInstanceState.getBoolean("canGoDown");
            this.canGoLeft = savedInstanceState.getBoolean("canGoLeft");
            this.canGoRight = savedInstanceState.getBoolean("canGoRight");

            // Must match the key built in onSaveInstanceState; get returns null for any listener
            // never stored.
            String key = this.publicationGuid + this.editionGuid + this.pid;
            this.pageClickListener = ClickListeners.clickListeners.get(key);
            this.goUpListener = ClickListeners.upClickListeners.get(key);
            this.goDownListener = ClickListeners.downClickListeners.get(key);
            this.goLeftListener = ClickListeners.leftClickListeners.get(key);
            this.goRightListener = ClickListeners.rightClickListeners.get(key);
        }

        // Built before setupReader or loadView can run, because setupPdfTools copies it into the
        // tool manager.
        this.changeListener = new Listeners.PDFChangeListener() {
            @Override
            public void scaleChange() {
                // For a spread half the canvas width counts as one page. With 1600 px at load,
                // originalWidth is 1600 too, so the ratio starts at 800 / 1600 = 0.5.
                int width = (int) (mPDFView.getCanvasWidth() / (isDoublePaged ? 2 : 1));
                double ratio = width / originalWidth;
                toolManager.calculatedZoom = ratio;

                // A scale change regenerates both template overlays so they follow the new zoom.
                if (leftViewMaker != null) {
                    loadTemplate(leftViewMaker, true);
                }
                if (rightViewMaker != null) {
                    loadTemplate(rightViewMaker, false);
                }
            }

            @Override
            public void moved() {
                adjustPosition();
            }

            @Override
            public void tapped() {
                pageClickListener.onClick(mPDFView);
            }
        };

        // Every downloaded page and merged spread is read from and written to this folder under
        // the app's files directory.
        this.folderPath = getActivity().getFilesDir() + "/pdfs/" + this.publicationGuid + "/" + this.editionGuid + "/";
        if(this.pdfUrl != null && !this.pdfUrl.equalsIgnoreCase("")) {
            // Computed before setupReader runs, since setupReader checks whether this file already
            // exists.
            this.page = this.getDoublePagePdf();
            // Runs setupReader from the view's message queue after 10 ms instead of inline during
            // onActivityCreated.
            getView().postDelayed(new Runnable() {
                @Override
                public void run() {
                    setupReader();
                }
            }, 10);
        } else {
            // With no viewer, loadView sizes templates from the fragment's own view.
            loadView();
        }

        // Each arrow is shown and given its listener only when its flag is set; otherwise it is
        // removed from layout with GONE.
        if(this.canGoUp) {
            this.upArrow.setVisibility(View.VISIBLE);
            this.upArrow.bringToFront();
            this.upArrow.setOnClickListener(this.goUpListener);
        } else {
            this.upArrow.setVisibility(View.GONE);
        }

        if(this.canGoDown) {
            this.downArrow.setVisibility(View.VISIBLE);
            this.downArrow.bringToFront();
            this.downArrow.setOnClickListener(this.goDownListener);
        } else {
            this.downArrow.setVisibility(View.GONE);
        }

        if(this.canGoLeft) {
            this.leftArrow.setVisibility(View.VISIBLE);
            this.leftArrow.bringToFront();
            this.leftArrow.setOnClickListener(this.goLeftListener);
        } else {
            this.leftArrow.setVisibility(View.GONE);
        }

        if(this.canGoRight) {
            this.rightArrow.setVisibility(View.VISIBLE);
            this.rightArrow.bringToFront();
            this.rightArrow.setOnClickListener(this.goRightListener);
        } else {
            this.rightArrow.setVisibility(View.GONE);
        }
    }

    /**
     * Builds and configures the viewer once, then either fetches the page files or opens the
     * existing local file.
     */
    protected void setupReader() {
        try {

            // The null check means a repeated call reuses the viewer and only repeats the file
            // check and load.
            if (this.mPDFView == null) {
                this.mPDFView = new V3_PDFViewCtrl(this.rootView.getContext(), null);

                this.mPDFView.setupThumbnails(true, false, false, 0, 52428800L, 0.1);
                this.mPDFView.setPageSpacing(0, 3, 0, 0);
                this.mPDFView.setZoomLimits(2, 1D, 6D);
                this.mPDFView.setBuiltInPageSlidingSpeed(5000, 200);

                this.mPDFView.setAntiAliasing(true);
                this.mPDFView.setImageSmoothing(true);
                this.mPDFView.setCaching(true);
                this.mPDFView.setClientBackgroundColor(255, 255, 255, false);

                // Fires after setDoc in loadPagePdf; templates are requested only from here,
                // because loadView reads page 1's size from the open document.
                this.mPDFView.setDocumentLoadListener(new PDFViewCtrl.DocumentLoadListener() {
                    @Override
                    public void onDocumentLoaded() {
                        setReaderOrientation();
                        if (loadingSpinner != null) {
                            if (loadingSpinner.getVisibility() != View.GONE) {
                                loadingSpinner.setVisibility(View.GONE);
                            }
                        }
                        // Baselines must be stored before loadView, since loadTemplate and
                        // updateLayout divide by originalWidth.
                        normalZoom = mPDFView.getZoom();
                        originalWidth = mPDFView.getCanvasWidth();
                        originalHeight = mPDFView.getCanvasHeight();

                        loadView();
                    }
                });

                // The tool manager is attached before any document, so taps and moves reach
                // changeListener from the start.
                this.setupPdfTools();

                Log.d(TAG, "PDF Version: " + PDFNet.getVersion());

                this.rootView.addView(this.mPDFView);
            }

            // For a spread this checks the merged file; if it is missing, downloadPage walks every
            // URL and skips page files already on disk.
            if (!this.pdfExists(this.page)) {
                this.downloadPage();
            } else {
                this.loadPagePdf();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Moves the left and right overlays to where page point (0,0) of pages 1 and 2 lands on
     * screen. If it maps to (40, 900) on a canvas 1000 high, the margins become left 40, top -100.
     */
    protected void adjustPosition() {
        try {
            // Runs only after the tool manager exists, so overlays are not moved before the viewer
            // is set up.
            if(this.toolManager != null) {
                double[] leftCoords = this.mPDFView.convPagePtToScreenPt(0, 0, 1);
                int lX = (int)leftCoords[0];
                int lY = (int)(leftCoords[1] - this.mPDFView.getCanvasHeight());

                if(this.leftView != null) {
                    // The cast needs RelativeLayout params on the overlay; any other type throws
                    // ClassCastException, which the catch below logs.
                    RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) this.leftView.getLayoutParams();
                    params.leftMargin = lX;
                    params.topMargin = lY;
                    this.leftView.setLayoutParams(params);
                }

                // Page 2 feeds the right overlay; when a single page has no right overlay its
                // margins are not touched.
                leftCoords = this.mPDFView.convPagePtToScreenPt(0, 0, 2);
                lX = (int)leftCoords[0];
                lY = (int)(leftCoords[1] - this.mPDFView.getCanvasHeight());

                if(this.rightView != null) {
                    RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) this.rightView.getLayoutParams();
                    params.leftMargin = lX;
                    params.topMargin = lY;
                    this.rightView.setLayoutParams(params);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Sets up sequential downloading: the listener's finished() pulls the next URL, so only one
     * PageDownloader runs at a time.
     */
    protected void downloadPage() {
        try {
            this.progressListener = new V3_Listeners.ProgressListener() {
                @Override
                public void updateProgress(Integer value) {

                }

                @Override
                public void finished() {
                    downloadSinglePage();
                }

                @Override
                public void interupted() {

                }
            };

            downloads = new Stack<String>();
            // The URL list is split on bare commas; spaces around entries are kept as part of each
            // URL.
            String[] urls = this.pdfUrl.split(",");
            for(String url : urls) {
                this.downloads.add(url);
            }

            this.downloadSinglePage();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Pops one URL at a time. Files already present are skipped by recursing at once; an empty
     * stack means every page is local, so it either merges a spread or opens the single page.
     */
    protected void downloadSinglePage() {
        try {
            if(this.downloads.size() > 0) {
                String url = this.downloads.pop();
                // File names are the MD5 of the URL, the same naming that getDoublePagePdf and
                // completeDps rely on.
                String localPid = StaticUtils.makeMd5(url);
                File existingFile = new File(this.folderPath + localPid);
                if(existingFile.exists()) {
                    this.downloadSinglePage();
                } else {
                    // The downloader gets the MD5 name and the shared listener, whose finished()
                    // calls this method again for the next URL.
                    PageDownloader pageDownloader = new PageDownloader(this.publicationGuid, this.editionGuid, localPid, this.getActivity(), this.progressListener);
                    pageDownloader.execute(url);
                }
            } else {
                if(this.isDoublePaged) {
                    this.completeDps();
                } else {
                    // For a single page, this.page is the downloaded file itself, so it can be
                    // opened directly.
                    this.loadPagePdf();
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Merges two downloaded pages into the file at this.page, then opens it. Nothing happens
     * unless the first page's file exists.
     */
    protected void completeDps() {
        try {
            String[] pids = this.pdfUrl.split(",");
            String fileName = this.folderPath + StaticUtils.makeMd5(pids[0]);

            if(this.pdfExists(fileName)) {
                if(pids.length > 1) {
                    fileName = this.folderPath + StaticUtils.makeMd5(pids[1]);
                    if(this.pdfExists(fileName)) {
                        // The second id's file is passed before the first id's file, and the merge
                        // runs only when both exist.
                        PDFUtils.makeDoublePage(this.folderPath + StaticUtils.makeMd5(pids[1]), this.folderPath + StaticUtils.makeMd5(pids[0]), this.page);
                    }
                } else {
                    // With one id, makeDoublePage gets an empty string in place of the other file
                    // path.
                    PDFUtils.makeDoublePage("", this.folderPath + StaticUtils.makeMd5(pids[0]), this.page);
                }
                this.loadPagePdf();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * With "A,B" it returns folderPath + md5(A) + "_" + md5(B); with "A" it returns folderPath +
     * md5(A). On an exception it returns "".
     */
    protected String getDoublePagePdf() {
        String result = "";
        try {
            String[] pids = this.pdfUrl.split(",");
            if(pids.length > 1) {
                result = this.folderPath + StaticUtils.makeMd5(pids[0]) + "_" + StaticUtils.makeMd5(pids[1]);
            } else {
                result = this.folderPath + StaticUtils.makeMd5(pids[0]);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return result;
    }

    protected void loadPagePdf() {
        try {
            // Skipped when the fragment is detached or the viewer is missing, since both are
            // needed to open and show the document.
            if (this.isAdded()) {
                if (this.mPDFView != null) {
                    if (loadingSpinner != null) {
                        if(loadingSpinner.getVisibility() != View.VISIBLE) {
                            loadingSpinner.setVisibility(View.VISIBLE);
                        }
                        loadingSpinner.bringToFront();
                    }

                    // Opens the file at this.page; setDoc then triggers the document-load
                    // listener, which hides the spinner.
                    PDFDoc doc = new PDFDoc(this.page);
                    this.mPDFView.setDoc(doc);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Loads the templates named by viewId, or falls back to a plain tool manager when viewId holds
     * no real id.
     */
    protected void loadView() {
        try {
            if(this.viewId == null || this.viewId.equals("0") || this.viewId.equals("null") || this.viewId.equals("null,null")) {
                this.addClickHandler();
            } else {
                // split drops trailing empty strings, so a value made only of commas gives an
                // empty array and nothing is requested.
                String[] viewIds = this.viewId.split(",");
                if(viewIds.length > 0) {
                    TemplateDownloader templateDownloader = new TemplateDownloader();
                    templateDownloader.appId = getString(R.string.config_appId);
                    templateDownloader.platformId = this.application.getTemplateApplicationPlatform();
                    templateDownloader.accountId = this.application.getAccountId();
                    templateDownloader.packageName = this.application.getPackageName();
                    templateDownloader.context = this.getActivity();

                    if (this.mPDFView != null) {
                        // Pages are numbered from 1; sizes come from page 1 in PDF units, not
                        // screen pixels.
                        int ph = (int) this.mPDFView.getDoc().getPage(1).getPageHeight();
                        int pw = (int) this.mPDFView.getDoc().getPage(1).getPageWidth();
                        templateDownloader.width = Integer.toString(pw);
                        templateDownloader.screenWidth = templateDownloader.width;
                        templateDownloader.height = Integer.toString(ph);
                        templateDownloader.screenHeight = templateDownloader.height;
                    } else {
                        // Without a document, the fragment's pixel size is used, halved in width
                        // for a spread.
                        if (this.isDoublePaged) {
                            templateDownloader.width = Integer.toString(this.getView().getWidth() / 2);
                        } else {
                            templateDownloader.width = Integer.toString(this.getView().getWidth());
                        }
                        templateDownloader.screenWidth = templateDownloader.width;
                        templateDownloader.height = Integer.toString(this.getView().getHeight());
                        templateDownloader.screenHeight = templateDownloader.height;
                    }

                    // Called back with templates keyed by id. The left template always comes from
                    // the first id; the right one only for a spread with a second id.
                    templateDownloader.templatesListener = new com.sollario.infinity.components.Listeners.TemplatesListener() {
                        @Override
                        public void templatesLoaded(HashMap<String, Template> thisCollection) {
                            if (thisCollection.size() > 0) {
                                String[] viewIds = viewId.split(",");
                                leftTemplate = thisCollection.get(viewIds[0]);
                                if (isDoublePaged && viewIds.length > 1) {
                                    rightTemplate = thisCollection.get(viewIds[1]);
                                }
                                if (leftTemplate != null) {
                                    // Each ViewMaker must be created before loadTemplate, which is
                                    // passed that field.
                                    setupLeftViewMaker();
                                    loadTemplate(leftViewMaker, true);
                                }
                                if (rightTemplate != null) {
                                    setupRightViewMaker();
                                    loadTemplate(rightViewMaker, false);
                                }
                            } else {
                                // An empty result falls back to tap handling only.
                                addClickHandler();
                            }
                        }

                        @Override
                        public void errored() {

                        }
                    };

                    // "null" entries are not requested. With "null,7" only "7" is fetched; in the
                    // callback the left lookup of "null" finds nothing, so only the right side is
                    // built, and only for a spread.
                    ArrayList<Object> ids = new ArrayList<Object>();
                    for (String s : viewIds) {
                        if (!s.equals("null")) {
                            ids.add(s);
                        }
                    }
                    ids.trimToSize();

                    templateDownloader.downloadTemplates(ids);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Ensures taps and moves reach changeListener even when no template is shown; it does nothing
     * if a tool manager already exists.
     */
    protected void addClickHandler() {
        if(this.toolManager == null) {
            this.setupPdfTools();
        }
    }

    /**
     * A spread uses one view mode, with a different presentation mode at position 0 than at later
     * positions; a single page uses another view and presentation mode.
     */
    protected void setReaderOrientation() {
        try {
            if (this.isDoublePaged) {
                this.mPDFView.setPageViewMode(0);
                if (this.horizontalPosition == 0) {
                    this.mPDFView.setPagePresentationMode(5);
                } else {
                    this.mPDFView.setPagePresentationMode(3);
                }
            } else {
                this.mPDFView.setPageViewMode(1);
                this.mPDFView.setPagePresentationMode(1);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Any exception, such as the NullPointerException from new File(null), is logged and reported
     * as false.
     */
    protected boolean pdfExists(String fileName){
        boolean exists;
        try {
            File existingPdf = new File(fileName);
            exists = existingPdf.exists();
        } catch(Exception e) {
            Log.w(TAG, "File not found: " + fileName);
            exists = false;
        }
        return exists;
    }

    @Override
    public void onPause() {
        if(this.mPDFView != null) {
            // The viewer is paused before the fragment's own pause runs.
            this.mPDFView.pause();
        }

        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();

        // The viewer resumes after super, then each ViewMaker gets its resume hook.
        if(this.mPDFView != null) {
            this.mPDFView.resume();
        }

        if(this.leftViewMaker != null) {
            this.leftViewMaker.processOnResume();
        }
        if(this.rightViewMaker != null) {
            this.rightViewMaker.processOnResume();
        }
    }

    @Override
    public void onDestroy() {
        // The document is closed before the overlays and the viewer are torn down.
        this.closeDoc();

        // ViewMakers are destroyed only inside this check, so without a tool manager they are left
        // as they are.
        if(this.toolManager != null) {
            this.leftView = null;
            if (this.leftViewMaker != null) {
                this.leftViewMaker.destroy();
                this.leftViewMaker = null;
            }

            this.rightView = null;
            if (this.rightViewMaker != null) {
                this.rightViewMaker.destroy();
                this.rightViewMaker = null;
            }
        }

        if(this.mPDFView != null) {
            // The tool manager is detached from the viewer before its back-reference is cleared,
            // so the viewer does not hold it once it is dropped.
            this.mPDFView.setToolManager(null);
            if(this.toolManager != null) {
                this.toolManager.readerFragment = null;
                this.toolManager = null;
            }

            // Child views are removed and the viewer is detached from rootView before destroy,
            // then the field is nulled so later lifecycle calls skip it.
            this.mPDFView.closeTool();
            int length = this.mPDFView.getChildCount();
            if(length > 0) {
                this.mPDFView.removeAllViews();
            }
            this.rootView.removeView(this.mPDFView);
            this.mPDFView.destroy();
            this.mPDFView = null;
        }

        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        if(this.mPDFView != null) {
            // Asks the viewer to release memory it can rebuild, such as cached renders.
            this.mPDFView.purgeMemory();
        }
    }

    protected void closeDoc() {
        if(this.mPDFView != null) {
            this.mPDFView.closeDoc();
        }
    }

    /**
     * Feeds the generator the current zoom, density and orientation, picks the template for its
     * side, and turns the generated links into viewer links.
     */
    public void loadTemplate(ViewMaker generator, boolean isLeft) {
        try {
            if (this.isAdded()) {
                if (this.mPDFView != null) {
                    this.orientation = getActivity().getResources().getConfiguration().orientation;
                    generator.orientation = this.orientation;
                    // Unlike scaleChange, the full canvas width is used here: a canvas of 1500
                    // with originalWidth 1000 gives zoom 1.5.
                    double ratio = this.mPDFView.getCanvasWidth() / this.originalWidth;
                    generator.zoom = ratio;
                    generator.screenDensity = (float) this.normalZoom;
                    generator.isPortrait = this.orientation == Configuration.ORIENTATION_PORTRAIT;

                    if(isLeft) {
                        generator.template = this.leftTemplate;
                        // Needs the chosen side's template to be non-null; otherwise the
                        // NullPointerException is caught and logged below.
                        generator.viewConfigurations = this.leftTemplate.viewConfigurations;
                    } else {
                        generator.template = this.rightTemplate;
                        generator.viewConfigurations = this.rightTemplate.viewConfigurations;
                    }

                    generator.loadTemplateVerticalFrag(new Listeners.GetPageLinksListener() {
                        @Override
                        public void gotLinkObjects(ArrayList<PS_Link> thisList) {
                            for (PS_Link l : thisList) {
                                // Every link is tagged with horizontalPosition + 1, so position 4
                                // gives page 5, and is treated as a rectangle.
                                l.page = horizontalPosition + 1;
                                l.isRect = true;
                            }
                            if (mPDFView != null) {
                                // The loader places the links on the viewer for the chosen side,
                                // update redraws, and the loader is then destroyed.
                                Infinity_LinkLoader ill = new Infinity_LinkLoader(getActivity(), thisList, mPDFView);
                                ill.processPage(isLeft);
                                mPDFView.update();

                                ill.destroy();
                                System.gc();
                            }
                        }
                    });
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Needs a viewer and an attached fragment; the activity must be an InfinityReaderActivity,
     * otherwise the cast fails and the exception is logged.
     */
    protected void setupPdfTools() {
        try {
            if(this.mPDFView != null && this.isAdded()) {
                ReaderView target = ((InfinityReaderActivity)this.getActivity()).getReaderView();
                if(target != null && target.readerFragment != null) {
                    // The reader view's fragment is passed on when one exists; otherwise the tool
                    // manager is built from the viewer alone.
                    this.toolManager = new InfinityToolManager(this.mPDFView, target.readerFragment);
                } else {
                    this.toolManager = new InfinityToolManager(this.mPDFView);
                }
                // Handing over changeListener is what routes scale, move and tap events back to
                // this fragment.
                this.toolManager.changeListener = this.changeListener;
                this.mPDFView.setToolManager(this.toolManager);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        //Set orientation type
        this.setReaderOrientation();

        // Each ViewMaker gets the new orientation before its rotation handling runs.
        if(this.leftViewMaker != null) {
            this.leftViewMaker.isPortrait = newConfig.orientation == Configuration.ORIENTATION_PORTRAIT;
            this.leftViewMaker.eventMinion.doRotation();
        }
        if(this.rightViewMaker != null) {
            this.rightViewMaker.isPortrait = newConfig.orientation == Configuration.ORIENTATION_PORTRAIT;
            this.rightViewMaker.eventMinion.doRotation();
        }
    }

    /**
     * Creates the left generator; once its views are ready the callback ensures a tool manager,
     * stores and shows the view, places it over page 1, then sizes it.
     */
    protected void setupLeftViewMaker() {
        try {
            this.leftViewMaker = new ViewMaker(this, this.rootView);
            this.leftViewMaker.readyListener = new com.sollario.infinity.components.Listeners.ReadyListener() {
                @Override
                public void viewsGenerated(View view) {
                    try {
                        if (toolManager == null) {
                            setupPdfTools();
                        }

                        leftView = view;
                        if (view.getVisibility() != View.VISIBLE) {
                            view.setVisibility(View.VISIBLE);
                        }
                        view.bringToFront();

                        // Positioning comes before updateLayout, which then sets the size and
                        // position of each child from its configuration.
                        adjustPosition();

                        updateLayout(view, leftViewMaker);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            };

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Same as setupLeftViewMaker for the right-hand overlay over page 2.
     */
    protected void setupRightViewMaker() {
        try {
            this.rightViewMaker = new ViewMaker(this, this.rootView);
            this.rightViewMaker.readyListener = new com.sollario.infinity.components.Listeners.ReadyListener() {
                @Override
                public void viewsGenerated(View view) {
                    try {
                        if (toolManager == null) {
                            setupPdfTools();
                        }

                        rightView = view;
                        if (view.getVisibility() != View.VISIBLE) {
                            view.setVisibility(View.VISIBLE);
                        }
                        view.bringToFront();

                        adjustPosition();

                        updateLayout(view, rightViewMaker);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            };

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Scales the template to fit the page and lays it out. With a single-page canvas 1200 wide,
     * originalWidth 1200 and a root of 600×800 that fits, the ratio is 1 and the adjustments are
     * 1200/600 = 2 and 800/800 = 1, so every view is scaled by 2.
     */
    protected void updateLayout(View view, ViewMaker generator) {
        try {
            try {
                int width = (int) (this.mPDFView.getCanvasWidth() / (this.isDoublePaged ? 2 : 1));
                double ratio = width / this.originalWidth;
                // The tool manager receives the ratio before it is raised to a minimum of 1 below.
                this.toolManager.calculatedZoom = ratio;

                ViewConfiguration rootConfig = generator.viewConfigurations.get(generator.template.rootIdentifier);
                LayoutConfiguration rootConfiguration = null;

                // The orientation's configuration is used, with the other orientation as fallback
                // when it is missing.
                if (generator.isPortrait) {
                    rootConfiguration = rootConfig.portraitConfiguration;
                } else {
                    rootConfiguration = rootConfig.landscapeConfiguration;
                }

                if(rootConfiguration == null) {
                    if(!generator.isPortrait) {
                        rootConfiguration = rootConfig.portraitConfiguration;
                    } else {
                        rootConfiguration = rootConfig.landscapeConfiguration;
                    }
                }

                double rootPDFratio = (double) rootConfiguration.position.width / (double) rootConfiguration.position.height;
                double rootOldWidth = (double) rootConfiguration.position.width;
                double rootOldHeight = (double) rootConfiguration.position.height;
                // width / (width / height) gives back the root's own height up to truncation, so
                // unless clamped, screenAdjustmentY stays about 1.
                int height = (int) (rootConfiguration.position.width / rootPDFratio);

                //Clamp to the canvas height
                if (height > this.mPDFView.getCanvasHeight()) {
                    // For a 600×1200 root on a canvas 1000 high, height becomes 1000 and width
                    // 500, so both adjustments are about 0.833.
                    height = (int) this.mPDFView.getCanvasHeight();
                    width = (int) (height * rootPDFratio);
                }

                double screenAdjustmentX = width / rootOldWidth;
                double screenAdjustmentY = height / rootOldHeight;

                // The zoom is never allowed below 1, so zooming out does not shrink the overlay
                // below its adjusted size.
                if (ratio < 1) {
                    ratio = 1;
                }

                double screenAdjustment = Math.max(screenAdjustmentX, screenAdjustmentY);

                this.loopLayout(view, this.mPDFView, ratio, generator, screenAdjustment);
            } catch (IllegalStateException ex) {
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Post-order walk: children are handled before this view's zoom is multiplied, so each view is
     * scaled by zoom × screenAdjustment once, with no compounding by depth.
     */
    protected void loopLayout(View view, ViewGroup parent, double zoom, ViewMaker generator, double screenAdjustment) {
        if(view instanceof  ViewGroup) {
            ViewGroup tempParent = (ViewGroup) view;
            int length = tempParent.getChildCount();
            if(length > 0) {
                for(int i = 0; i < length; i++) {
                    this.loopLayout(tempParent.getChildAt(i), tempParent, zoom, generator, screenAdjustment);
                }
            }
        }

        int x = 0;
        int y = 0;
        int w = 0;
        int h = 0;

        // The view's tag must be a String id; it is looked up first in viewConfigurations, then in
        // uniqueConfigurations.
        String id = (String) view.getTag();
        ViewConfiguration containerConfig = generator.viewConfigurations.get(id);
        if(containerConfig == null) {
            containerConfig = generator.uniqueConfigurations.get(id);
        }

        if(containerConfig != null) {
            LayoutConfiguration containerConfiguration = null;

            // Uses the orientation stored by loadTemplate, not the generator's isPortrait, with
            // the other orientation as fallback.
            if (this.orientation == Configuration.ORIENTATION_PORTRAIT) {
                containerConfiguration = containerConfig.portraitConfiguration;
            } else {
                containerConfiguration = containerConfig.landscapeConfiguration;
            }

            if(containerConfiguration == null) {
                if(this.orientation != Configuration.ORIENTATION_PORTRAIT) {
                    containerConfiguration = containerConfig.portraitConfiguration;
                } else {
                    containerConfiguration = containerConfig.landscapeConfiguration;
                }
            }

            zoom = zoom * screenAdjustment;
            // With x 50, width 300, zoom 1 and adjustment 2, the view gets left 100 and right 100
            // + 600 = 700.
            x = (int)(containerConfiguration.position.x * zoom);
            y = (int)(containerConfiguration.position.y * zoom);
            w = (int)(containerConfiguration.position.width * zoom);
            h = (int)(containerConfiguration.position.height * zoom);
            view.layout(x, y, x + w, y + h);
        } else {
            Log.e(TAG, "no config for: [" + id + "]");
        }

        if(view.getVisibility() != View.VISIBLE) {
            view.setVisibility(View.VISIBLE);
        }

        view.bringToFront();

        // A view with no parent is added to the parent passed in; for the root call that parent is
        // the PDF viewer itself.
        if(view.getParent() == null) {
            parent.addView(view);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Results are forwarded to both ViewMakers only when the result code equals
        // REQUEST_RETURNING_PACKET.
        if(resultCode == Consts.Requests.REQUEST_RETURNING_PACKET) {
            if (this.leftViewMaker != null) {
                this.leftViewMaker.onActivityResult(requestCode, resultCode, data);
            }
            if (this.rightViewMaker != null) {
                this.rightViewMaker.onActivityResult(requestCode, resultCode, data);
            }
        }
    }

    /**
     * Tag for this class's Log calls.
     */
    public static final String TAG = "VerticalFragment";
}
