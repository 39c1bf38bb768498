package com.torralix.host;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;

import java.io.File;

/**
 * Stands in for Android's media index (MediaStore's "external" files table, authority "media"),
 * which Robolectric lacks: one SQLite table with the columns AlbumService reads, queried through
 * SQLiteQueryBuilder as the real provider does (it puts the selection in parentheses). Files the
 * run makes are added with {@link #add}; each folder is a row of its own whose id its files carry
 * as their parent. The app only reads the index: the other calls are refused.
 */
public class MediaIndexProvider extends ContentProvider {

    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL("create table files (_id integer primary key, _data text unique, media_type integer,"
                + " parent integer, date_added integer, orientation integer)");
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
        SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
        builder.setTables("files");
        return builder.query(db, projection, selection, args, null, null, sort);
    }

    /**
     * Indexes a file as the media scanner would: added at the time the file was last written.
     *
     * @param mediaType 1 for an image, 3 for a video
     * @param orientation the image's rotation in degrees
     */
    public void add(File file, int mediaType, int orientation) {
        ContentValues values = new ContentValues();
        values.put("_data", file.getPath());
        values.put("media_type", mediaType);
        values.put("parent", folderId(file.getParentFile()));
        values.put("date_added", file.lastModified() / 1000);
        values.put("orientation", orientation);
        db.insertOrThrow("files", null, values);
    }

    /** The folder's row id, adding the folder (media type 0) on first use. */
    private long folderId(File folder) {
        ContentValues values = new ContentValues();
        values.put("_data", folder.getPath());
        values.put("media_type", 0);
        db.insertWithOnConflict("files", null, values, SQLiteDatabase.CONFLICT_IGNORE);
        return DatabaseUtils.longForQuery(db, "select _id from files where _data = ?",
                new String[]{folder.getPath()});
    }

    @Override
    public String getType(Uri uri) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        throw new UnsupportedOperationException();
    }
}
