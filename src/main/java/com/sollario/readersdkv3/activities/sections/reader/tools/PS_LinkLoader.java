/*
 * Downloads an edition's link and video hotspots from the links service and adds them as PDF
 * annotations to pages as the viewer reports them ready. init fetches the link list, then the
 * video list, merges both per page into objectMap and only then calls start, which marks the
 * loader ready. Page numbers queued by pageReady are handled one per call of processNextPage,
 * which reposts itself through the handler. Plain links are annotated at once under the document
 * lock, while video links first download a thumbnail and are annotated later under the viewer's
 * lock. destroy sets isFinished, which stops queuing, processing and insertion.
 */
package com.sollario.readersdkv3.activities.sections.reader.tools;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.os.Handler;
import android.util.Log;

import com.sollario.httputils.PS_HttpRetriever;
import com.sollario.readersdkv3.R;
import com.sollario.readersdkv3.components.DownloadImageTask;
import com.sollario.readersdkv3.core.V3_Application;
import com.sollario.readersdkv3.xml.PS_XmlParser;
import com.sollario.readersdkv3.xml.links.PS_Link;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pdftron.Common.PDFNetException;
import pdftron.PDF.Action;
import pdftron.PDF.Annot;
import pdftron.PDF.Annots.Circle;
import pdftron.PDF.Annots.Link;
import pdftron.PDF.Annots.RubberStamp;
import pdftron.PDF.Annots.Square;
import pdftron.PDF.ColorPt;
import pdftron.PDF.Element;
import pdftron.PDF.ElementBuilder;
import pdftron.PDF.ElementWriter;
import pdftron.PDF.Image;
import pdftron.PDF.PDFDoc;
import pdftron.PDF.PDFViewCtrl;
import pdftron.PDF.Page;
import pdftron.PDF.Rect;

public class PS_LinkLoader {

    private Context context;
    private String eid;
    private PDFDoc doc;
    private PDFViewCtrl mPDFView;
    /**
     * Pages 1 to pageCount get an entry in objectMap; any other page number has none and is
     * skipped.
     */
    private int pageCount;

    /**
     * Read once from resources; when it parses to black, each link's own colours are used instead.
     */
    private String customColour;
    /**
     * Opacity override as text; an empty string means each link's own tran value is used.
     */
    private String customTransparency;

    /**
     * The edition id is appended to each of these to form the two request URLs.
     */
    private static String LINK_URL = "http://mobile.reader.example/links.aspx?type=link&eid=";
    private static String VIDEO_URL = "http://mobile.reader.example/links.aspx?type=video&eid=";

    /**
     * Page number to that page's links followed by its videos; assigned once both feeds have
     * arrived and only read after that.
     */
    private HashMap<Integer, ArrayList<PS_Link>> objectMap;

    /**
     * Created in the constructor, so it posts to the constructing thread's looper; processNextPage
     * uses it to reach the next page on a later turn rather than by recursion.
     */
    private Handler mHandler;

    /**
     * The <insert> marker is replaced with the video id taken from the link URL.
     */
    private String youTubeLink = "http://img.youtube.com/vi/<insert>/mqdefault.jpg";
    private String youTubeLinkHD = "http://img.youtube.com/vi/<insert>/maxresdefault.jpg";
    private String vimeoAPI = "http://vimeo.com/api/v2/video/<insert>.json";

    /**
     * Codes passed to the parser so it can tell entries from the two feeds apart.
     */
    private int TYPE_LINK = 1;
    private int TYPE_VIDEO = 2;

    private boolean isFinished = false;

    /**
     * False until both feeds are merged; until then pageReady only queues.
     */
    private boolean isReady = false;

    /**
     * Page numbers in the order reported; no duplicate check is made, so a page reported twice is
     * processed twice.
     */
    private ArrayList<Integer> pageQueue = new ArrayList<>();

    /**
     * True while processNextPage is handling a page, which keeps pageReady from starting a second
     * run.
     */
    private boolean isRunning = false;

    public PS_LinkLoader(Context context, String eid, PDFViewCtrl mPDFView, int pageCount) {
        this.context = context;
        this.eid = eid;
        this.mPDFView = mPDFView;
        this.doc = mPDFView.getDoc();
        this.pageCount = pageCount;

        this.customColour = context.getString(R.color.reader_customLinkColour);
        this.customTransparency = context.getString(R.string.reader_customTransparency);

        mHandler = new Handler();

        // Network requests start right away; if either one is cancelled, start is never called and
        // queued pages are not processed.
        init();
    }

    private void init(){

        //First retrieve links.
        Log.d("LinkLoader", " " + LINK_URL + eid);
        PS_HttpRetriever retriever = new PS_HttpRetriever(context, LINK_URL + eid, new PS_HttpRetriever.HttpRetrieverListener() {
            @Override
            public void finished(String result) {
                // Drops the result if destroy ran while the link list was downloading, so the
                // video request is never made.
                if(isFinished) return;

                // One parser serves both feeds; the video callback captures it together with
                // linksMap.
                final PS_XmlParser parser = new PS_XmlParser();
                final HashMap<Integer, ArrayList<PS_Link>> linksMap = parser.parseLinksResponse(result, TYPE_LINK);

                //Then retrieve videos.
                PS_HttpRetriever retriever = new PS_HttpRetriever(context, VIDEO_URL + eid, new PS_HttpRetriever.HttpRetrieverListener() {
                    @Override
                    public void finished(String result) {

                        HashMap<Integer, ArrayList<PS_Link>> videosMap = parser.parseLinksResponse(result, TYPE_VIDEO);

                        // Assigned before start, so processNextPage never sees it null.
                        objectMap = new HashMap<>();

                        //Combine the two!
                        for(int i = 1; i <= pageCount; i++){
                            ArrayList<PS_Link> thisList = new ArrayList<>();
                            objectMap.put(i, thisList);

                            if(linksMap.get(i) != null) {
                                ArrayList<PS_Link> tempList = linksMap.get(i);
                                for(PS_Link link : tempList){
                                    thisList.add(link);
                                }
                            }

                            if(videosMap.get(i) != null) {
                                ArrayList<PS_Link> tempList = videosMap.get(i);
                                for(PS_Link link : tempList){
                                    thisList.add(link);
                                }
                            }

                        }

                        //Start processing.
                        start();

                    }

                    @Override
                    public void cancelled() {

                    }
                });
                retriever.execute();
            }

            @Override
            public void cancelled() {

            }
        });
        retriever.execute();

    }

    /**
     * Safe to call before the feeds arrive: the page waits in the queue, and once the loader is
     * ready and idle processing starts at once.
     */
    public void pageReady(int pnum){
        if(!isFinished) {
            pageQueue.add(pnum);

            if (isReady && !isRunning && !isFinished) {
                processNextPage();
            }
        }
    }

    protected void start(){
        isReady = true;
        processNextPage();
    }

    /**
     * Synchronized, so a direct call from pageReady and a posted call cannot run the body
     * together. Each call handles at most one page, then posts another call; the chain stops when
     * the queue is empty, the loader is not ready or destroy has run.
     */
    protected synchronized void processNextPage(){

        if(!isReady || isRunning || isFinished || pageQueue.size() <= 0) return;

        isRunning = true;

        // Takes from the front, so pages are handled in the order they were reported.
        final int thisPage = pageQueue.remove(0);

        if(objectMap.get(thisPage) != null) {

            try {

                // doc is cleared by destroy, so a page reached after that is dropped from the
                // queue untouched.
                if (doc != null) {
                    // Write lock, since annotations are added to the page; the inner finally
                    // always releases it.
                    doc.lock();
                    try {
                        final Page page = doc.getPage(thisPage);
                        final ArrayList<PS_Link> links = objectMap.get(thisPage);

                        for (final PS_Link link : links) {
                            // Vimeo needs two requests: the API's JSON gives the large thumbnail
                            // URL, then that image is downloaded, and only then is the link
                            // inserted. With no network neither the thumbnail nor the link
                            // annotation is added.
                            if (link.isVimeo) {

                                final String vimeoId = getVimeoId(link.url);
                                final String vimeoLink = vimeoAPI.replace("<insert>", vimeoId);

                                boolean isNetwork = ((V3_Application)context.getApplicationContext()).isNetworkAvailable();
                                if(isNetwork) {
                                    PS_HttpRetriever retriever = new PS_HttpRetriever(context, vimeoLink, new PS_HttpRetriever.HttpRetrieverListener() {
                                        @Override
                                        public void finished(String result) {
                                            try {
                                                // The API answers with an array; the first object's
                                                // thumbnail_large field holds the image address.
                                                JSONArray json = new JSONArray(result);
                                                JSONObject video = json.getJSONObject(0);
                                                String screen = video.getString("thumbnail_large");

                                                DownloadImageTask.BitmapDownloadedListener listener = new DownloadImageTask.BitmapDownloadedListener() {
                                                    @Override
                                                    public void finished(Bitmap bitmap) {
                                                        insertLinkLocked(link, page, bitmap);
                                                    }
                                                };
                                                new DownloadImageTask(listener).execute(screen);

                                            } catch (JSONException e) {
                                                // JSON Exception
                                                e.printStackTrace();
                                            }
                                        }

                                        @Override
                                        public void cancelled() {

                                        }
                                    });
                                    retriever.execute();
                                }

                            } else if (link.isYoutube) {

                                //Grab bitmap from youtube.
                                String youtubeID = getYoutubeId(link.url);
                                // e.g. a link ending v=abc requests
                                // img.youtube.com/vi/abc/mqdefault.jpg.
                                String url = youTubeLink.replace("<insert>", youtubeID);

                                boolean isNetwork = ((V3_Application)context.getApplicationContext()).isNetworkAvailable();

                                if(isNetwork) {

                                    DownloadImageTask.BitmapDownloadedListener listener = new DownloadImageTask.BitmapDownloadedListener() {
                                        @Override
                                        public void finished(Bitmap bitmap) {
                                            insertLinkLocked(link, page, bitmap);
                                        }
                                    };
                                    new DownloadImageTask(listener).execute(url);

                                }



                            } else {
                                // Non-video links are drawn right away while the write lock is
                                // still held, with no thumbnail.
                                insertLink(link, page, null);
                            }
                        }
                    } finally {
                        doc.unlock();
                    }
                }
            } catch(Exception ex) {
                ex.printStackTrace();
            }
        }

        // Cleared before posting, or the posted call would return at once and the queue would
        // stall.
        isRunning = false;

        // Posting instead of recursing ends this call first and lets other events on the looper
        // run between pages.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                processNextPage();
            }
        });

    }

    // a video link's thumbnail comes after the page's lock is let go, so it goes in under the viewer's lock
    private void insertLinkLocked(PS_Link link, Page page, Bitmap bitmap) {
        try {
            // The finally block unlocks even when insertLink throws.
            mPDFView.docLock(true);
            insertLink(link, page, bitmap);
        } catch (PDFNetException e) {
            e.printStackTrace();
        } finally {
            mPDFView.docUnlock();
        }
    }

    /**
     * Link positions are percentages of the page with y measured from the top, while PDF
     * coordinates start at the bottom, so y is flipped. Example: on a 600 by 800 page, x=10, y=20,
     * w=30, h=10 gives y1=70 and rect (60,560)-(240,640). Does nothing once destroy has run.
     */
    protected void insertLink(PS_Link link, Page page, Bitmap bitmap){
        if(!isFinished) {
            try {

                double pageX = page.getPageWidth();
                double pageY = page.getPageHeight();

                double x1 = link.x;
                double y1 = 100 - (link.y + link.h);

                double absX1 = (pageX / 100.0) * x1;
                double absY1 = (pageY / 100.0) * y1;
                double absWidth = (pageX / 100.0) * link.w;
                double absHeight = (pageY / 100.0) * link.h;
                double absX2 = absX1 + absWidth;
                double absY2 = absY1 + absHeight;

                Rect rect = new Rect(absX1, absY1, absX2, absY2);

                //Pad Rect.
                double py = 5;
                double px = 5;

                double padX1 = absX1 - px;
                double padY1 = absY1 - py;
                double padX2 = absX2 + px;
                double padY2 = absY2 + py;
                Rect padRect = new Rect(padX1, padY1, padX2, padY2);


                Link linkAnnot = Link.create(doc, padRect, Action.createURI(doc, link.url));
                Annot.BorderStyle bs = linkAnnot.getBorderStyle();
                // A border width of 0 hides the link annotation's own outline, so only the drawn
                // shape or thumbnail shows.
                bs.setWidth(0);
                linkAnnot.setBorderStyle(bs);

                if (link.isVideo) {

                    // Videos get no square or circle; without a thumbnail or with a zero-sized
                    // area only the invisible link annotation is added.
                    if (bitmap != null && absHeight != 0 && absWidth != 0) {

                        // The thumbnail is scaled to the unpadded size cut down to whole units,
                        // and the play icon is centred on it.
                        Bitmap thumbnail = Bitmap.createScaledBitmap(bitmap, (int) absWidth, (int) absHeight, true);
                        Bitmap play = BitmapFactory.decodeResource(context.getResources(), R.drawable.youtube_play_small);
                        Bitmap imageOverlay = overlay(thumbnail, play);

                        Image img = Image.create(doc, imageOverlay);
                        ElementBuilder eb = new ElementBuilder();

                        ElementWriter writer = new ElementWriter();

                        // Drawn from the padded rectangle's lower-left corner at the unpadded
                        // size.
                        Element e = eb.createImage(img, padX1, padY1, absWidth, absHeight);

                        writer.begin(page);
                        writer.writeElement(e);

                        RubberStamp stamp = RubberStamp.create(doc, padRect);
                        stamp.setAppearance(writer.end());
                        writer.destroy();
                        eb.destroy();

                        // Pushed before the link annotation, so the link comes later in the page's
                        // annotation list.
                        page.annotPushBack(stamp);

                    }

                } else if (link.isRect) {

                    Square square = Square.create(doc, rect);

                    ColorPt color;
                    ColorPt borderColor;

                    // A custom colour of black means no override: each link's own fill and border
                    // colours apply; any other custom colour, with # removed, is used for both.
                    if(Color.parseColor(customColour) == Color.BLACK) {
                        color = getColor(link.color);
                        borderColor = getColor(link.borderColor);
                    } else {
                        color = getColor(customColour.replace("#", ""));
                        borderColor = getColor(customColour.replace("#", ""));
                    }

                    if (link.showBorder) {
                        // 3 is the number of colour components, matching the RGB ColorPt that
                        // getColor builds.
                        square.setColor(borderColor, 3);
                    }

                    square.setInteriorColor(color, 3);

                    // A non-empty custom transparency is parsed as a double and overrides each
                    // link's own tran value.
                    double transparency = (!customTransparency.equalsIgnoreCase("")) ? Double.parseDouble(customTransparency) : link.tran;


                    square.setOpacity(transparency);

                    page.annotPushBack(square);

                } else {

                    // Every link that is neither a video nor marked as a rect is drawn as a circle
                    // in the same unpadded rect.
                    Circle circle = Circle.create(doc, rect);

                    ColorPt color;
                    ColorPt borderColor;
                    if(Color.parseColor(customColour) == Color.BLACK) {
                        color = getColor(link.color);
                        borderColor = getColor(link.borderColor);
                    } else {
                        color = getColor(customColour.replace("#", ""));
                        borderColor = getColor(customColour.replace("#", ""));
                    }
                    if (link.showBorder) {
                        circle.setColor(borderColor, 3);
                    }

                    circle.setInteriorColor(color, 3);

                    double transparency = (!customTransparency.equalsIgnoreCase("")) ? Double.parseDouble(customTransparency) : link.tran;

                    circle.setOpacity(transparency);

                    page.annotPushBack(circle);

                }

                // Added last on every path, so it follows any stamp or shape in the page's
                // annotation list.
                page.annotPushBack(linkAnnot);

            } catch (PDFNetException e) {
                e.printStackTrace();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Keeps the text after the last '=', as the tap handler does for YouTube addresses.
     */
    private String getYoutubeId(String uri){
        String [] newArray = uri.split("=");
        return newArray[newArray.length-1];
    }

    /**
     * Keeps the last '/'-separated segment, which is put into the Vimeo API address.
     */
    private String getVimeoId(String uri){
        String [] newArray = uri.split("/");
        return newArray[newArray.length-1];
    }

    /**
     * Copies the image onto a new bitmap of the same size and config, then draws the icon centred,
     * e.g. a 200x100 image with a 40x40 icon puts it at (80,30). An icon larger than the image
     * gets negative offsets and is clipped.
     */
    private Bitmap overlay(Bitmap image, Bitmap icon) {
        Bitmap bmOverlay = Bitmap.createBitmap(image.getWidth(), image.getHeight(), image.getConfig());
        Canvas canvas = new Canvas(bmOverlay);
        canvas.drawBitmap(image, new Matrix(), null);

        int centreX = (canvas.getWidth()  - icon.getWidth()) /2;
        int centreY = (canvas.getHeight() - icon.getHeight()) /2;

        canvas.drawBitmap(icon, centreX, centreY, null);

        return bmOverlay;
    }

    /**
     * Left-pads a hex string to six digits, e.g. ff becomes #0000ff, and turns it into RGB parts
     * from 0 to 1. When app settings set useRedLinks to yes, every colour becomes dark red (0.7,
     * 0, 0). Bad or null input is printed and null is returned.
     */
    private ColorPt getColor(String color) {
        try {
            while (color.length() < 6) {
                color = "0" + color;
            }
            color = "#" + color;
            int c = Color.parseColor(color);

            double r = Color.red(c);
            double g = Color.green(c);
            double b = Color.blue(c);

            ColorPt newColor = new ColorPt(r / 255, g / 255, b / 255);

            boolean useRed = false;
            if(context != null && context.getApplicationContext() != null &&
                    ((V3_Application) context.getApplicationContext()) != null &&
                    ((V3_Application) context.getApplicationContext()).getAppSettingsManager() != null &&
                    ((V3_Application) context.getApplicationContext()).getAppSettingsManager().getAppSettings() != null &&
                    "yes".equalsIgnoreCase(((V3_Application) context.getApplicationContext()).getAppSettingsManager().getAppSettings().useRedLinks)) {
                useRed = true;
            }

            return (useRed) ? new ColorPt(0.7, 0, 0) : newColor;

        } catch(Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Later insertLink calls do nothing, and clearing doc makes a page still queued get skipped;
     * downloads already running still finish, but what they return is dropped.
     */
    public void destroy(){
        isFinished = true;
        doc = null;
    }

}
