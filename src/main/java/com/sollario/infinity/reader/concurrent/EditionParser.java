package com.sollario.infinity.reader.concurrent;

import android.os.AsyncTask;
import android.webkit.URLUtil;

import com.sollario.infinity.reader.Listeners;
import com.sollario.infinity.reader.objectified.ReaderPage;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class EditionParser extends AsyncTask<String, Void, ArrayList<ArrayList<ArrayList<ReaderPage>>>>   {

    public Listeners.EditionParserListener listener;
    public boolean isDoublePaged = false;

    @Override
    protected ArrayList<ArrayList<ArrayList<ReaderPage>>> doInBackground(String... params) {
        ArrayList<ArrayList<ArrayList<ReaderPage>>> pageGroups = null;

        try {
            //Convert the String into a JSON Object
            JSONObject jObj = new JSONObject(params[0]);

            //Initialise container for pageGroups
            pageGroups = new ArrayList<ArrayList<ArrayList<ReaderPage>>>();

            //Initialise first pageGroup
            ArrayList<ArrayList<ReaderPage>> pageGroup = new ArrayList<ArrayList<ReaderPage>>();


            JSONArray pageGroupsArr = jObj.optJSONArray("pageGroups");
            if(pageGroupsArr != null) {
                int pageGroupsLen = pageGroupsArr.length();

                //Loop through each pageGroup
                for (int i = 0; i < pageGroupsLen; i++) {
                    JSONObject childNode = pageGroupsArr.getJSONObject(i);
                    JSONArray pageArr = childNode.optJSONArray("pages");
                    if(pageArr != null) {
                        int pageArrLen = pageArr.length();

                        if (pageArrLen > 0) {

                            //Initialise page container for this pageGroup
                            ArrayList<ReaderPage> pages = new ArrayList<ReaderPage>();

                            //Loop through each page in this pageGroup
                            for (int v = 0; v < pageArrLen; v++) {

                                JSONObject pageObj = pageArr.getJSONObject(v);

                                //Initialise this page
                                ReaderPage page = new ReaderPage();

                                //Get PDF url, cleared if it is not a valid url
                                page.pdfUrl = pageObj.optString("pdf");
                                if (!URLUtil.isValidUrl(page.pdfUrl))
                                    page.pdfUrl = "";

                                //Assign the associated viewId
                                page.viewId = pageObj.optString("view",null);

                                //Use the pdf file name as the page identifier
                                page.pageIdentifier = page.pdfUrl.substring(page.pdfUrl.lastIndexOf("/") + 1);
                                if (page.pageIdentifier.equals("page.pdf")) {
                                    //Generic file name, use the parent folder name instead
                                    String[] pathParts = page.pdfUrl.split("/");
                                    page.pageIdentifier = pathParts[pathParts.length - 2] + ".pdf";
                                }

                                //Get link to preview image for this page, falling back to the image
                                page.preview = pageObj.optString("preview");
                                if( page.preview.equals("") )
                                    page.preview = pageObj.optString("image");


                                //Add this page to the list of pages for this pageGroup
                                pages.add(page);
                            }

                            //Trim page container
                            pages.trimToSize();

                            //Add array of pages to this pageGroup
                            pageGroup.add(pages);

                            //Trim pageGroup
                            pageGroup.trimToSize();

                            //Are we in double page mode
                            if( isDoublePaged && i < pageGroupsLen -1) {
                                if( i % 2 == 0) {
                                    //Append to pageGroup array
                                    pageGroups.add(pageGroup);

                                    //Initialise empty pageGroup container for next pageGroup
                                    pageGroup = new ArrayList<ArrayList<ReaderPage>>();
                                }
                            }
                            else {
                                //Append to pageGroup array
                                pageGroups.add(pageGroup);

                                //Initialise empty pageGroup container for next pageGroup
                                pageGroup = new ArrayList<ArrayList<ReaderPage>>();
                            }
                        }
                    }
                }

                //Append a pageGroup still held for its pair
                if (!pageGroup.isEmpty()) {
                    pageGroups.add(pageGroup);
                }
            }

            //Trim pageGroup container
            pageGroups.trimToSize();

        } catch (Exception ex) {
            ex.printStackTrace();
            pageGroups = null;

        }
        return pageGroups;
    }

    @Override
    protected void onPostExecute(ArrayList<ArrayList<ArrayList<ReaderPage>>> pageGroups) {
        super.onPostExecute(pageGroups);
        if(listener != null) {
            if(pageGroups != null) {
                listener.editionParsed(pageGroups);
            }
            else {
                listener.failed();
            }
        }
    }
}
