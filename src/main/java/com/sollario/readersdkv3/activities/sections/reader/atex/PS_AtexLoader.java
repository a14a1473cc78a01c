/*
 * Overlays interactive objects from a per-edition XML feed onto the pages of the PDF shown in a
 * view. The feed for the current page and up to two pages on either side is fetched into
 * objectMap. A page is rendered only after its feed is parsed and pageDownloaded has reported it.
 * For video, gallery and link objects an image is downloaded for each object, and each object
 * becomes an image rubber stamp plus a borderless link annotation. Drawing is serialised through
 * objectRenderQueue under the document lock, and the view is refreshed once the queue empties.
 * destroy() stops further work.
 */
package com.sollario.readersdkv3.activities.sections.reader.atex;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Handler;
import android.util.Log;

import com.sollario.httputils.PS_HttpRetriever;
import com.sollario.readersdkv3.core.V3_Application;
import com.sollario.readersdkv3.download.PS_AtexBitmapRetriever;
import com.sollario.readersdkv3.xml.atex.PS_AtexHandler;
import com.sollario.readersdkv3.xml.editions.PS_Edition;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Stack;

import org.xmlpull.v1.XmlPullParserException;

import pdftron.Common.Matrix2D;
import pdftron.Common.PDFNetException;
import pdftron.PDF.Action;
import pdftron.PDF.Annot;
import pdftron.PDF.Annots.Link;
import pdftron.PDF.Annots.RubberStamp;
import pdftron.PDF.ColorPt;
import pdftron.PDF.Element;
import pdftron.PDF.ElementBuilder;
import pdftron.PDF.ElementWriter;
import pdftron.PDF.Image;
import pdftron.PDF.PDFDoc;
import pdftron.PDF.PDFViewCtrl;
import pdftron.PDF.Page;
import pdftron.PDF.Rect;
import pdftron.SDF.Obj;

/***
 * Class responsible for loading and rendering Atex Objects using PDFTron.
 * Initialise object using constructor and call pageChange(int pnum) when the page changes.
 * Call destroy() to stop any further loading and rendering.
 */
public class PS_AtexLoader {
    // Constants

    private static String SOURCE_URL = "http://edition.reader-host.example/reader6/get_pxml.aspx?edid=";

    // Local variables
    private String eid, eName, pid, pubName;
    /**
     * Set only by destroy(). Each callback, thread and render step checks it before doing more
     * work.
     */
    private boolean isFinished = false;
    /**
     * Pages whose rendering has started. The flag is never cleared, so no page is rendered twice.
     */
    private HashMap<Integer,Boolean> renderFlags = new HashMap<Integer,Boolean>();
    private Context context;
    private PS_AtexHandler xmlParser;
    /**
     * Parsed objects per page. A page present here is never queued for download again.
     */
    private HashMap<Integer,List<PS_AtexHandler.AtexObject>> objectMap = new HashMap<Integer,List<PS_AtexHandler.AtexObject>>();
    /**
     * Pages reported through pageDownloaded. Rendering waits for this flag as well as for the
     * parsed feed.
     */
    private HashMap<Integer,Boolean> downloadFlags = new HashMap<Integer,Boolean>();
    /**
     * A stack, so the page pushed last is fetched first.
     */
    private Stack<Integer> downloadQueue = new Stack<Integer>();
    /**
     * A Stack used with add() and pop(), so the page added last is rendered first.
     */
    private Stack<Integer> renderQueue = new Stack<Integer>();
    private PDFViewCtrl viewCtrl;
    /**
     * Objects on each page that are waiting for their image downloads.
     */
    private HashMap<Integer,LinkedList<PS_AtexHandler.AtexObject>> objectQueues = new HashMap<Integer,LinkedList<PS_AtexHandler.AtexObject>>();
    /**
     * Objects already drawn on each page, reported again to the application whenever that page is
     * shown.
     */
    private HashMap<Integer,ArrayList<PS_AtexHandler.AtexObject>> adServeList = new HashMap<Integer,ArrayList<PS_AtexHandler.AtexObject>>();
    private V3_Application application;
    private int pageCount = 0;
    /**
     * A first-in, first-out queue across all pages, filled by renderPage and drained by
     * tryRenderObject.
     */
    private LinkedList<PS_AtexHandler.AtexObject> objectRenderQueue = new LinkedList<PS_AtexHandler.AtexObject>();
    /**
     * Records that objects were drawn since the last view refresh, so update() runs once per
     * drained queue.
     */
    private boolean renderInProgress = false;
    /**
     * Bound to the thread that builds the loader, and used for delayed lock retries.
     */
    private Handler handler;
    private PDFDoc doc;

    /**
     * Decoded bitmaps keyed by file path. Link images are cached after their white background is
     * erased.
     */
    private HashMap<String,Bitmap> atexBitmaps = new HashMap<String,Bitmap>();

    /**
     * The view must already hold its document, because doc is captured once here.
     */
    public PS_AtexLoader(Context context, PS_Edition edition, PDFViewCtrl mPDFView, int pageCount){
        this.context = context;
        this.application = (V3_Application) context.getApplicationContext();
        this.eid = edition.editionguid;
        this.eName = edition.name;
        this.pid = edition.pubguid;
        if(edition.pubName != null)
            this.pubName = edition.pubName;
        else
            this.pubName = "Apptest";
        this.viewCtrl = mPDFView;
        this.doc = this.viewCtrl.getDoc();
        this.handler = new Handler();
        xmlParser = new PS_AtexHandler(eid, eName, pid, pubName);
        this.pageCount = pageCount;

        Log.e("AtexInit", "New Atex: "+edition.editionguid +" & PDFViewCtrl: "+mPDFView);

        // Queuing around page 0 rejects 0, -1 and -2, so only pages 2 and 1 are pushed, and page 1
        // is popped first.
        queuePages(0);
    }

    /**
     * Far pages are pushed first and the current page last, so pops run nearest-first. For pnum 5
     * the pushes are 3, 7, 4, 6, 5 and the pops are 5, 6, 4, 7, 3.
     */
    private void queuePages(int pnum){
        if(!isFinished){
            queuePage(pnum - 2);
            queuePage(pnum+2);

            queuePage(pnum-1);
            queuePage(pnum+1);

            queuePage(pnum);

            tryDownloadPage();
        }
    }

    private void queuePage(int pnum){

        // Pages are 1-based, so any page outside 1..pageCount is dropped, and so is a page already
        // queued or already parsed.
        if(!isFinished && pnum > 0 && pnum <= this.pageCount) {
            if (!downloadQueue.contains(pnum) && !objectMap.containsKey(pnum)) {
                this.downloadQueue.push(pnum);
            }
        }
    }

    /**
     * Each finished feed pops the next page, so one call starts a chain that walks the stack.
     */
    private void tryDownloadPage() {
            if (this.downloadQueue.size() > 0) {
                final int pnum = this.downloadQueue.pop();
                downloadPage(pnum);
            }
    }

    /**
     * cancelled() does nothing, so a cancelled request ends the chain until queuePages runs again.
     */
    private void downloadPage(final int pnum){
        Log.d("Atex", SOURCE_URL+eid+"&pnum="+pnum);
        new PS_HttpRetriever(this.context, SOURCE_URL + eid+"&pnum="+pnum, new PS_HttpRetriever.HttpRetrieverListener(){

            @Override
            public void finished(
                    String result) {
                if(!isFinished) {
                    Log.i("Atex", "Downloaded atex_" + eid + "_page feed: " + pnum);
                    try {
                        List<PS_AtexHandler.AtexObject> objects = xmlParser.parse(result);
                        objectMap.put(pnum, objects);
                        // A page whose PDF page has not been reported yet waits here.
                        // pageDownloaded queues it later.
                        if (downloadFlags.containsKey(pnum) && !renderFlags.containsKey(pnum) && !renderQueue.contains(pnum)) {
                            renderQueue.add(pnum);
                        }
                    } catch (UnsupportedEncodingException e) {
                        // If parsing fails, objectMap keeps no entry for the page, so a later
                        // queuePages can fetch it again.
                        e.printStackTrace();
                    } catch (XmlPullParserException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    // A render is attempted and the next download started whether or not parsing
                    // succeeded.
                    loadPage();
                    tryDownloadPage();
                }
            }

            @Override
            public void cancelled() {

            }
        }).execute();
    }

    /**
     * If the feed is not parsed yet, loadPage(int) pops this page and then skips it. The feed
     * callback queues it again, because downloadFlags is now set.
     */
    public void pageDownloaded(final int pnum){
        new Thread(new Runnable() {
            @Override
            public void run() {
                Log.i("Atex", "page downloaded: " + pnum);
                downloadFlags.put(pnum, true);
                if (!renderQueue.contains(pnum)) {
                    renderQueue.add(pnum);
                }
                loadPage();
            }
        }).start();

    }

    public void pageChange(final int pnum){
        Log.i("Atex", "page change: " + pnum );
        queuePages(pnum);
        // If the page has both its feed and its download but was never rendered, it is rendered at
        // once. If it only has its download, it waits in renderQueue for the feed callback.
        if (objectMap.containsKey(pnum) && downloadFlags.containsKey(pnum)) {
            if (!renderFlags.containsKey(pnum))
                loadPage(pnum);
        } else if( downloadFlags.containsKey(pnum)){
            if(!renderQueue.contains(pnum)) {
                renderQueue.add(pnum);
            }
        }

        // Objects already drawn on this page are reported as served again each time the page is
        // shown.
        ArrayList<PS_AtexHandler.AtexObject> pageList = adServeList.get(pnum);

        if(pageList != null)
            for (PS_AtexHandler.AtexObject atexObject : pageList) {
                application.atexObjectServed(context, atexObject);
            }
    }

    /**
     * Takes one page per call, the one most recently added.
     */
    private synchronized void loadPage(){
        if(renderQueue.size() > 0){
            final int pnum = renderQueue.pop();
            loadPage(pnum);
        }

    }

    /**
     * The work runs on a new thread. The page is skipped if the loader is finished, there is no
     * document, or the page has no parsed objects.
     */
    private void loadPage(final int pnum){
        Log.i("Atex", "loadPage, line: " + pnum);
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (!isFinished && doc != null && objectMap.get(pnum) != null) {
                    try {
                        // The flag is set before any image is fetched, so pageChange will not
                        // start this page a second time.
                        renderFlags.put(pnum, true);
                        Log.i("Atex", "Rendering page: " + pnum);
                        List<PS_AtexHandler.AtexObject> objects = objectMap.get(pnum);
                        objectQueues.put(pnum, new LinkedList<PS_AtexHandler.AtexObject>());
                        final LinkedList<PS_AtexHandler.AtexObject> objectQueue = objectQueues.get(pnum);

                        for (PS_AtexHandler.AtexObject object : objects) {
                            // Only these three types get an image and annotations; every other
                            // object is ignored.
                            if (object.type.equals("OVIDEO") || object.type.equals("OGALLERY") || object.type.equals("OLINK")) {
                                objectQueue.add(object);
                            }
                        }

                        // Each object's image download reports back separately, and the last one
                        // to finish triggers renderPage. A page with none of these objects starts
                        // nothing.
                        for (final PS_AtexHandler.AtexObject object : objectQueue) {
                            String resourceUrl = getImageUrl(object);
                            new PS_AtexBitmapRetriever(context, resourceUrl, object.fileExt,
                                    new PS_AtexBitmapRetriever.AtexBitmapRetrieverListener() {
                                        @Override
                                        public void finished(final String fileName) {
                                            object.pnum = pnum;
                                            object.bitmapFile = fileName;
                                            object.readyToRender = true;
                                            boolean readyToRender = true;
                                            for (PS_AtexHandler.AtexObject atexObject : objectQueue) {
                                                if (!atexObject.readyToRender) {
                                                    readyToRender = false;
                                                    break;
                                                }
                                            }
                                            if (readyToRender) {
                                                renderPage(pnum);
                                            }
                                        }

                                        @Override
                                        public void cancelled() {

                                        }
                                    }).execute();
                        }

                        // After the image downloads start, the next page waiting to render is
                        // taken.
                        loadPage();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }).start();
    }

    /**
     * renderPage empties the page queue, so a later call for the same page finds nothing to move.
     */
    private void renderPage(final int pnum){
        Log.i("Atex", "renderPage: " + pnum);
        final LinkedList<PS_AtexHandler.AtexObject> objectQueue = objectQueues.get(pnum);
        while(objectQueue.size()>0){
            //render the object
            objectRenderQueue.add(objectQueue.removeFirst());
        }

        tryRenderObject();
    }

    /**
     * Each object is drawn under doc.tryLock. The method then calls itself until the queue is
     * empty, and only then is the view updated.
     */
    private synchronized void tryRenderObject(){
        Log.i("AtexRender", "tryRenderObject: ");

        if(objectRenderQueue.size()>0){
            renderInProgress = true;
            try {
                if(doc.tryLock()) {
                    try {
                        renderObject(objectRenderQueue.removeFirst());
                    } finally {
                        doc.unlock();
                    }
                    tryRenderObject();
                } else {
                    // document is busy, retry shortly
                    handler.postDelayed(new Runnable(){

                        @Override
                        public void run() {
                            tryRenderObject();

                        }}, 200);
                }
            } catch (PDFNetException e) {
                e.printStackTrace();
            }

        } else {
            if(renderInProgress){
                viewCtrl.update();
                renderInProgress = false;
            }
        }
    }

    /**
     * Skipped entirely once destroy() has run.
     */
    private void renderObject(final PS_AtexHandler.AtexObject object){
        if(!isFinished) {
            try {

                Bitmap thisBitmap = atexBitmaps.get(object.bitmapFile);

                if (thisBitmap == null) {
                    File file = new File(object.bitmapFile);
                    FileInputStream fis;
                    BitmapFactory.Options bfOptions = new BitmapFactory.Options();
                    bfOptions.inDither = true;
                    bfOptions.inPurgeable = true;
                    bfOptions.inInputShareable = true;
                    fis = new FileInputStream(file);
                    thisBitmap = BitmapFactory.decodeStream(fis, null, bfOptions);

                    // Opaque white pixels of a link image become transparent, so only its artwork
                    // covers the page.
                    if (object.type.equalsIgnoreCase("OLINK")) {
                        thisBitmap = eraseBG(thisBitmap, Color.WHITE);
                    }


                    atexBitmaps.put(object.bitmapFile, thisBitmap);
                }

                Image img = Image.create(doc, thisBitmap);

                // PDF page size
                Page page = doc.getPage(object.pnum);

                double pageX = page.getPageWidth();
                double pageY = page.getPageHeight();
                // PDF coordinates start at the bottom left, while the
                // object positions are given from the top, so flip y
                double x1 = object.xpos;
                double y1 = 100 - (object.ypos + object.height);
                // positions and sizes are percentages of the page size
                double absX1 = pageX / 100 * x1;
                double absY1 = pageY / 100 * y1;
                double absWidth = pageX / 100 * object.width;
                double absHeight = pageY / 100 * object.height;
                double absX2 = absX1 + absWidth;
                double absY2 = absY1 + absHeight;

                // For a 612 by 792 page with xpos 10, ypos 20, width 30 and height 10, y1 is 70.
                // That gives the rectangle (61.2, 554.4) to (244.8, 633.6).
                Rect rect = new Rect(absX1, absY1, absX2, absY2);

                // stamp annotation showing the image
                final RubberStamp stamp = RubberStamp.create(doc, rect);
                stamp.setAppearance(CreateImageAppearance(doc, img));
                page.annotPushBack(stamp);

                // The link covers the same rectangle as the stamp and carries the object's string
                // form as its URI. A zero border width keeps it invisible.
                Link linkAnnot = Link.create(doc, rect, Action.createURI(doc, object.toString()));
                Annot.BorderStyle bs = linkAnnot.getBorderStyle();
                bs.setWidth(0);
                linkAnnot.setBorderStyle(bs);
                page.annotPushBack(linkAnnot);


                Log.i("Atex", "Rendering object: " + object.bitmapFile + " , on page: " + object.pnum);

                // The record of served objects and the report to the application run off the
                // rendering thread.
                new Thread(new Runnable() {

                    @Override
                    public void run() {
                        ArrayList<PS_AtexHandler.AtexObject> pageList = adServeList.get(object.pnum);
                        if (pageList == null) {
                            pageList = new ArrayList<PS_AtexHandler.AtexObject>();
                            adServeList.put(object.pnum, pageList);
                        }
                        pageList.add(object);

                        application.atexObjectServed(context, object);
                    }
                }).start();

            } catch (java.io.FileNotFoundException e) {
                e.printStackTrace();
            } catch (InterruptedException e) {
                e.printStackTrace();
            } catch (PDFNetException e) {
                e.printStackTrace();
            } catch (RuntimeException e) {
                // an undecodable image, for one: the object is left out
                e.printStackTrace();
            }
        }
    }

    /**
     * Only pixels exactly equal to color change. They become 0, which is fully transparent. With
     * Color.WHITE only opaque pure white matches.
     */
    private static Bitmap eraseBG(Bitmap src, int color) {

        // convert to mutable bitmap
        int width = src.getWidth();
        int height = src.getHeight();

        // A mutable ARGB_8888 copy is needed because setPixels on the source may fail and it may
        // lack alpha.
        Bitmap mutable = src.copy(Bitmap.Config.ARGB_8888, true);
        mutable.setHasAlpha(true);


        int[] pixels = new int[width * height];

        // get pixel array from source

        src.getPixels(pixels, 0, width, 0, 0, width, height);

        for (int i=0; i < width*height; i++) {

            //If color matches
            if(pixels[i]==color)
                pixels[i] = 0x0;
        }

        // write pixels into bitmap

        mutable.setPixels(pixels, 0, width, 0, 0, width, height);


        return mutable;
    }

// returns an appearance object that is suitable for annotations (e.g. stamps or signature widgets)
    private static Obj CreateImageAppearance(PDFDoc doc, Image img)
    {
        // Stays null if building the stream throws, so the stamp then gets a null appearance.
        Obj appearance = null;

        try
        {
            ElementBuilder eb = new ElementBuilder(); // Used to build new Element objects.
            ElementWriter ew = new ElementWriter(); // Used to write Elements to a new content stream.

            ew.begin(doc); // begin writing a new content stream

            // With the identity matrix the image fills the unit square. The BBox written below
            // maps that square onto the annotation rectangle.
            Element image = eb.createImage(img, new Matrix2D());
            Rect bbox = image.getBBox(); // Get image bounding box.

            image.getGState().setFillOpacity(1);

            ew.writeElement(image);
            appearance = ew.end();
            ew.destroy();

            eb.destroy();

            // Once the appearance stream is created, set this object as
            // a form.
            appearance.putRect("BBox", bbox.getX1(), bbox.getY1(), bbox.getX2(), bbox.getY2());
            appearance.putName("Subtype", "Form");
        }
        catch (PDFNetException e)
        {
            e.printStackTrace();
        }

        return appearance;
    }

    /**
     * For source "S", file "ab12" and fileExt "png" this gives "S/a/b/ab12.png". The file name
     * must have at least two characters.
     */
    private static String getImageUrl(final PS_AtexHandler.AtexObject object){
        return object.source + "/" + object.file.charAt(0) +"/" + object.file.charAt(1) +"/" + object.file + "." + object.fileExt;
    }

    private static ColorPt getColor(String color){
        ColorPt pt = null;
        try{
            // Short hex strings are left-padded to six digits, so "ff" becomes "0000ff".
            while(color.length()<6){
                color = "0"+color;
            }
            String colorStr = "#"+color;
            int c = Color.parseColor(colorStr);
            double b =Color.blue(c)/255.0;
            double g = Color.green(c)/255.0;
            double r = Color.red(c)/255.0;

            pt = new ColorPt(0.7,0.0,0.0);
        } catch(Exception e){
            e.printStackTrace();
        }
        return pt;


    }

    /**
     * Work already under way stops at its next isFinished check. The queues themselves are not
     * cleared.
     */
    public void destroy(){
        this.isFinished = true;
    }
}
