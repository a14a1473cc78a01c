/*
 * Stores editions and their pages in two SQLite tables and keeps two cached maps of editions keyed
 * by guid: one of all editions and one of those with download_state 4. Each database method first
 * calls open(), which gets the writable database on first use or after close(). The download-state
 * setters write 2 when starting or updating progress, 1 on pause, 0 on resume and 4 when finished,
 * then rebuild both caches through notifyChange. Rows become models by column position, so the
 * column arrays and the cursor readers must stay in the same order.
 */
package com.sollario.readersdkv3.sql;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.sollario.readersdkv3.core.IndexedHashMap;
import com.sollario.readersdkv3.sql.models.PS_EditionModel;
import com.sollario.readersdkv3.sql.models.PS_PageModel;

import java.util.ArrayList;

public class PS_EditionDataSource {

    // Database fields
    private SQLiteDatabase database;
    /**
     * Creates and closes the writable database that open() hands out.
     */
    private PS_SQLHelper dbHelper;
    /**
     * Both maps are built lazily, replaced on every notifyChange, and handed to callers as they
     * are.
     */
    private IndexedHashMap<String, PS_EditionModel> editions;
    private IndexedHashMap<String, PS_EditionModel> finishededitions;

    /**
     * The order must match the indices 0 to 9 read in cursorToEdition; inserting a column shifts
     * every later field.
     */
    private String[] allColumns = { PS_SQLHelper.COLUMN_ID,  PS_SQLHelper.COLUMN_EDITION_GUID,  PS_SQLHelper.COLUMN_PUB_GUID,  PS_SQLHelper.COLUMN_NAME,  PS_SQLHelper.COLUMN_DATE,  PS_SQLHelper.COLUMN_PAGE_COUNT,  PS_SQLHelper.COLUMN_PUB_NAME,  PS_SQLHelper.COLUMN_DOWNLOAD_PROGRESS,  PS_SQLHelper.COLUMN_LAST_MODIFIED,  PS_SQLHelper.COLUMN_DOWNLOAD_STATE};
    /**
     * The order must match the indices 0 to 7 read in cursorToPage.
     */
    private String[] allColumnsPage = { PS_SQLHelper.COLUMN_ID, PS_SQLHelper.COLUMN_PAGE_GUID, PS_SQLHelper.COLUMN_EDITION_GUID, PS_SQLHelper.COLUMN_PUB_GUID, PS_SQLHelper.COLUMN_NAME, PS_SQLHelper.COLUMN_DATE, PS_SQLHelper.COLUMN_PAGE_COUNT, PS_SQLHelper.COLUMN_PUB_NAME };

    Context context;

    public PS_EditionDataSource(Context context) {

        this.context=context;//Grab a local instance

        // Only the helper is made here; the database itself opens on the first open() call.
        dbHelper = new PS_SQLHelper(context);
    }

    public void open() throws SQLException {
        if(database==null) {//If not yet created do so
            database = dbHelper.getWritableDatabase();
        }else if(!database.isOpen()){//Check db is open
            database = dbHelper.getWritableDatabase();// else if not open open it
        }
    }

    public void close() {
        dbHelper.close();
    }

    public PS_EditionModel createEdition(String guid, String pub_guid, int pageCount, String name, String date, String pubName){
        // New editions default to download state 0.
        return createEdition( guid,  pub_guid,  pageCount,  name,  date,  pubName, 0);
    }

    public PS_EditionModel createEdition(String guid, String pub_guid, int pageCount, String name, String date, String pubName, int downloadState) {
        open();
        ContentValues values = new ContentValues();
        values.put(PS_SQLHelper.COLUMN_EDITION_GUID, guid);
        values.put(PS_SQLHelper.COLUMN_PUB_GUID, pub_guid);
        values.put(PS_SQLHelper.COLUMN_NAME, name);
        values.put(PS_SQLHelper.COLUMN_DATE, date);
        values.put(PS_SQLHelper.COLUMN_PAGE_COUNT, pageCount);
        values.put(PS_SQLHelper.COLUMN_PUB_NAME, pubName);
        // A progress of -1 marks an edition whose download has not started; startDownload sets it
        // to 0.
        values.put(PS_SQLHelper.COLUMN_DOWNLOAD_PROGRESS, -1);
        values.put(PS_SQLHelper.COLUMN_DOWNLOAD_STATE, downloadState);

        long insertId = database.insert(PS_SQLHelper.TABLE_EDITIONS, null,
                values);

        // The row is read back by its new id so the returned model carries the generated id. If
        // the insert fails, insertId is -1, the query is empty and null is returned.
        Cursor cursor = database.query(PS_SQLHelper.TABLE_EDITIONS, allColumns,
                PS_SQLHelper.COLUMN_ID + " = " + insertId, null, null, null, null);
        cursor.moveToFirst();
        PS_EditionModel newEdition = cursorToEdition(cursor);
        cursor.close();
        // Both cached maps are rebuilt so the new edition appears in getEditions at once.
        notifyChange();
        return newEdition;
    }

    public PS_PageModel createPage(String pageGuid, String eguid, String pub_guid, int pnum, String name, String date, String pubName) {
        open();
        ContentValues values = new ContentValues();
        values.put(PS_SQLHelper.COLUMN_PAGE_GUID, pageGuid);
        values.put(PS_SQLHelper.COLUMN_EDITION_GUID, eguid);
        values.put(PS_SQLHelper.COLUMN_PUB_GUID, pub_guid);
        values.put(PS_SQLHelper.COLUMN_NAME, name);
        values.put(PS_SQLHelper.COLUMN_DATE, date);
        // The page number is stored in the page-count column and read back into page.page.
        values.put(PS_SQLHelper.COLUMN_PAGE_COUNT, pnum);
        values.put(PS_SQLHelper.COLUMN_PUB_NAME, pubName);

        long insertId = database.insert(PS_SQLHelper.TABLE_PAGES, null,
                values);

        Cursor cursor = database.query(PS_SQLHelper.TABLE_PAGES, allColumnsPage,
                PS_SQLHelper.COLUMN_ID + " = " + insertId, null, null, null, null);
        cursor.moveToFirst();
        PS_PageModel newPage = cursorToPage(cursor);
        cursor.close();
        // The caches are not rebuilt because they hold only editions.
        return newPage;
    }

    public IndexedHashMap<String, PS_EditionModel> getEditions(){
        if(editions==null){
            // After the first call this returns the cached map without querying until notifyChange
            // replaces it.
            editions=getAllEditionsMap(false);
        }
        return editions;
    }
    public IndexedHashMap<String, PS_EditionModel> getEditions(boolean finishedOnly){
        // A false flag shares the all-editions cache rather than building a second map.
        if(!finishedOnly){
            return getEditions();
        }
        if(finishededitions==null){
            finishededitions=getAllEditionsMap(finishedOnly);
        }
        return finishededitions;
    }

    public ArrayList<PS_PageModel> getAllPages() {
        ArrayList<PS_PageModel> pages = new ArrayList<>();

        open();
        // Matching ids above 0 selects every row, since SQLite row ids start at 1.
        Cursor cursor = database.query(PS_SQLHelper.TABLE_PAGES,
                allColumnsPage, PS_SQLHelper.COLUMN_ID + " > 0 ", null, null, null, null);

        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            PS_PageModel page = cursorToPage(cursor);
            pages.add(page);
            cursor.moveToNext();
        }
        cursor.close();
        return pages;
    }

    private IndexedHashMap<String, PS_EditionModel> getAllEditionsMap(boolean finishedOnly) {
        open();
        IndexedHashMap<String, PS_EditionModel> editions = new IndexedHashMap<String, PS_EditionModel>();
        Cursor cursor = database.query(PS_SQLHelper.TABLE_EDITIONS,
                allColumns, PS_SQLHelper.COLUMN_ID + " > 0 ", null, null, null, null);
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            PS_EditionModel edition = cursorToEdition(cursor);
            if(finishedOnly){
                // State 4 is the value notifyDownloadFinished writes.
                if(edition.download_state==4)//Only add if finished
                    editions.put(edition.guid, edition);
            }else{
                editions.put(edition.guid, edition);
            }
            cursor.moveToNext();
        }
        cursor.close();
        return editions;
    }

    public ArrayList<PS_EditionModel> getUnfinishedDownloads() {
        open();
        ArrayList<PS_EditionModel> notfinished = new ArrayList<PS_EditionModel>();
        Cursor cursor = database.query(PS_SQLHelper.TABLE_EDITIONS,
                allColumns, PS_SQLHelper.COLUMN_DOWNLOAD_STATE + "< 4", null, null, null, null);
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            PS_EditionModel edition = cursorToEdition(cursor);
            notfinished.add(edition);
            cursor.moveToNext();
        }
        cursor.close();
        return notfinished;
    }

    public PS_EditionModel getEdition(String guid){
        open();
        Cursor cursor = database.query(PS_SQLHelper.TABLE_EDITIONS,
                allColumns,  PS_SQLHelper.COLUMN_EDITION_GUID + " = ?", new String[]{String.valueOf(guid)}, null, null, null);
        cursor.moveToFirst();
        // Returns null when no row has this guid; if several match, the first is used.
        PS_EditionModel newEdition = cursorToEdition(cursor);
        cursor.close();
        return newEdition;
    }

    public void startDownload(String guid){
        open();

        String strFilter = PS_SQLHelper.COLUMN_EDITION_GUID + " = ?";
        ContentValues args = new ContentValues();
        // Resets progress to 0 and marks the edition as downloading (2).
        args.put(PS_SQLHelper.COLUMN_DOWNLOAD_PROGRESS, 0);
        args.put(PS_SQLHelper.COLUMN_DOWNLOAD_STATE, 2);
        database.update(PS_SQLHelper.TABLE_EDITIONS, args, strFilter, new String[]{String.valueOf(guid)});
        notifyChange();
    }

    public void resumeDownload(String guid){
        open();

        String strFilter = PS_SQLHelper.COLUMN_EDITION_GUID + " = ?";
        ContentValues args = new ContentValues();
        args.put(PS_SQLHelper.COLUMN_DOWNLOAD_STATE, 0);
        database.update(PS_SQLHelper.TABLE_EDITIONS, args, strFilter, new String[]{String.valueOf(guid)});
        notifyChange();
    }

    public void setLastModifiedDate(String guid, String date){
        open();

        String strFilter = PS_SQLHelper.COLUMN_EDITION_GUID + " = ?";
        ContentValues args = new ContentValues();
        args.put(PS_SQLHelper.COLUMN_LAST_MODIFIED, date);
        // Unlike the state setters, this leaves both caches untouched, so cached models keep their
        // earlier lastModified until the next rebuild.
        database.update(PS_SQLHelper.TABLE_EDITIONS, args, strFilter, new String[]{String.valueOf(guid)});
    }

    public void pauseDownload(String guid){
        open();

        String strFilter = PS_SQLHelper.COLUMN_EDITION_GUID + " = ?";
        ContentValues args = new ContentValues();
        args.put(PS_SQLHelper.COLUMN_DOWNLOAD_STATE, 1);
        database.update(PS_SQLHelper.TABLE_EDITIONS, args, strFilter, new String[]{String.valueOf(guid)});
        notifyChange();
    }

    public void deleteEdition(String guid){
        deleteEdition(guid, true);
    }

    public void deleteEdition(String guid, Boolean deleteFromDisk){
        open();

        // The deleter is built before the row is removed and executed only after the delete. Page
        // rows for the edition are left to deletePages.
        PS_EditionDeleter deleter = deleteFromDisk ? new PS_EditionDeleter(guid, context, false) : null;
        String strFilter = PS_SQLHelper.COLUMN_EDITION_GUID + " = ?";
        database.delete(PS_SQLHelper.TABLE_EDITIONS, strFilter, new String[]{String.valueOf(guid)});

        if(deleter != null)
        {
            deleter.execute();
        }
        notifyChange();
    }

    public void deletePage(String guid){
        open();
        String strFilter = PS_SQLHelper.COLUMN_PAGE_GUID + " = ?";
        database.delete(PS_SQLHelper.TABLE_PAGES, strFilter, new String[]{String.valueOf(guid)});
    }

    public PS_PageModel getPage(String guid){
        open();
        Cursor cursor = database.query(PS_SQLHelper.TABLE_PAGES,
                allColumnsPage,  PS_SQLHelper.COLUMN_PAGE_GUID + " = ?", new String[]{String.valueOf(guid)}, null, null, null);
        cursor.moveToFirst();
        // Returns null when no page has this guid.
        PS_PageModel newPage = cursorToPage(cursor);
        cursor.close();
        return newPage;
    }

    public void deletePages(String guid){
            open();
            String strFilter = PS_SQLHelper.COLUMN_EDITION_GUID + " = ?";
            // Removes every page whose edition guid matches, not a single page.
            database.delete(PS_SQLHelper.TABLE_PAGES, strFilter, new String[]{String.valueOf(guid)});
    }

    public void setDownloadProgress(String guid, int newCount)
    {
        open();
        String strFilter = PS_SQLHelper.COLUMN_EDITION_GUID + " = ?";
        ContentValues args = new ContentValues();
        args.put(PS_SQLHelper.COLUMN_DOWNLOAD_PROGRESS, newCount);
        // Each progress write also sets state 2, so an update arriving after pauseDownload marks
        // the edition as downloading again.
        args.put(PS_SQLHelper.COLUMN_DOWNLOAD_STATE, 2);
        database.update(PS_SQLHelper.TABLE_EDITIONS, args, strFilter, new String[]{String.valueOf(guid)});
        // Each call rebuilds both caches, which takes two full table queries per progress update.
        notifyChange();
    }

    public void notifyDownloadFinished(String guid)
    {
        open();
        String strFilter = PS_SQLHelper.COLUMN_EDITION_GUID + " = ?";
        ContentValues args = new ContentValues();
        args.put(PS_SQLHelper.COLUMN_DOWNLOAD_STATE, 4);
        database.update(PS_SQLHelper.TABLE_EDITIONS, args, strFilter, new String[]{String.valueOf(guid)});
        notifyChange();
    }

    private void notifyChange(){ //refresh both cached maps so they remain in sync and don't always need retrieving...
        // Both maps are replaced with new objects, so a map a caller got earlier keeps its old
        // contents.
        editions=getAllEditionsMap(false);
        finishededitions=getAllEditionsMap(true);
    }

    private PS_EditionModel cursorToEdition(Cursor cursor) {
        PS_EditionModel edition=null;
        // An empty cursor gives null, which reaches callers of getEdition and createEdition.
        // Otherwise this reads only the current row.
        if(cursor.getCount()>0){
            edition = new PS_EditionModel();
            edition.id = cursor.getLong(0);
            edition.guid = cursor.getString(1);
            edition.pubGuid = cursor.getString(2);
            edition.name = cursor.getString(3);
            edition.date = cursor.getString(4);
            edition.pageCount = cursor.getInt(5);
            edition.pubName = cursor.getString(6);
            edition.downloadProgress = cursor.getInt(7);
            edition.lastModified = cursor.getString(8);
            edition.download_state = cursor.getInt(9);
        }
        return edition;
    }

    private PS_PageModel cursorToPage(Cursor cursor) {

        PS_PageModel page=null;
        // The same empty-cursor rule applies to pages: null is returned and no model is built.
        if(cursor.getCount()>0){
            page = new PS_PageModel();
            page.id = cursor.getLong(0);
            page.guid = cursor.getString(1);
            page.eguid = cursor.getString(2);
            page.pubGuid = cursor.getString(3);
            page.name = cursor.getString(4);
            page.date = cursor.getString(5);
            page.page = cursor.getInt(6);
            page.pubName = cursor.getString(7);
        }
        return page;
    }

    /**
     * Call to manually reset db
     */
    public void removeAll() {
        // The current database reference is handed to the helper, and notifyChange then rebuilds
        // both caches from the tables as the helper leaves them.
        dbHelper.removeAll(database);
        notifyChange();
    }
}
