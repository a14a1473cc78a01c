/*
 * Defines the SQLite schema for stored editions and their pages, and creates or resets the
 * database file through Android's SQLiteOpenHelper. onCreate builds both tables from the two
 * creation strings. onUpgrade and removeAll both drop the tables and call onCreate again, so any
 * version change or manual reset discards every stored row. The public table and column constants
 * give the names to use when querying these tables.
 */
package com.sollario.readersdkv3.sql;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class PS_SQLHelper extends SQLiteOpenHelper {

    public static final String TABLE_EDITIONS = "editions";
    private static final String DATABASE_NAME = "sollario.db";
    /**
     * Raising this number makes SQLiteOpenHelper call onUpgrade on the next open, and onUpgrade
     * here wipes all data.
     */
    private static final int DATABASE_VERSION = 2;

    public static final String COLUMN_ID = "id";
    public static final String COLUMN_EDITION_GUID = "edition_guid";
    public static final String COLUMN_PAGE_GUID = "page_guid";
    public static final String COLUMN_PUB_GUID = "pub_guid";
    public static final String COLUMN_NAME = "name";
    public static final String COLUMN_DATE = "date";
    public static final String COLUMN_PAGE_COUNT = "page_count";
    public static final String COLUMN_PUB_NAME = "pub_name";
    /**
     * The constant's name and its value differ, and the column itself is called page_progress.
     */
    public static final String COLUMN_DOWNLOAD_PROGRESS = "page_progress";
    /**
     * last_modified is the only editions column created without not null, so an insert may leave
     * it out.
     */
    public static final String COLUMN_LAST_MODIFIED = "last_modified";
    public static final String COLUMN_DOWNLOAD_STATE = "DOWNLOAD_STATE";

    public static final String TABLE_PAGES = "pages";

    // Database creation sql statement
    private static final String DATABASE_CREATE = "create table "
            + TABLE_EDITIONS + "( " + COLUMN_ID
            + " integer primary key autoincrement, " + COLUMN_EDITION_GUID
            + " text not null, " + COLUMN_PUB_GUID + " text not null, "
            + COLUMN_NAME + " text not null, " + COLUMN_DATE
            + " text not null, " + COLUMN_PAGE_COUNT + " int not null, "
            + COLUMN_PUB_NAME + " text not null, " + COLUMN_DOWNLOAD_PROGRESS + " int not null, "
            + COLUMN_LAST_MODIFIED + " text, " + COLUMN_DOWNLOAD_STATE + " int not null);";

    /**
     * Each page row repeats the edition, publication, name, date and page count columns. A page is
     * tied to its edition only by matching edition_guid text, because no foreign key is declared.
     */
    private static final String PAGES_DATABASE_CREATE = "create table "
            + TABLE_PAGES + "( " + COLUMN_ID
            + " integer primary key autoincrement, " + COLUMN_PAGE_GUID + " text not null, "+ COLUMN_EDITION_GUID
            + " text not null, " + COLUMN_PUB_GUID + " text not null, "
            + COLUMN_NAME + " text not null, " + COLUMN_DATE
            + " text not null, " + COLUMN_PAGE_COUNT + " int not null, "
            + COLUMN_PUB_NAME + " text not null);";

    public PS_SQLHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase database) {
        database.execSQL(DATABASE_CREATE);
        database.execSQL(PAGES_DATABASE_CREATE);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

        // IF EXISTS stops the drop from failing when a table is not there.
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_EDITIONS);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_PAGES);

        // No rows are migrated, and the upgrade starts from empty tables whatever oldVersion is.
        onCreate(db);
    }

    /**
    * Drops and recreates both tables to manually reset the db
    */
    public void removeAll(SQLiteDatabase db) {
        // The database passed in must be writable. The stored version is not changed, so this
        // reset does not trigger onUpgrade on a later open.
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_EDITIONS);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_PAGES);
        onCreate(db);
    }
}
