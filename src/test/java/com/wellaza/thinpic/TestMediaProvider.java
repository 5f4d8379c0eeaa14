/*
 * Keeps the rows of an images table in an in-memory SQLite database, created in onCreate and
 * closed in shutdown. insert returns the collection URI with the new id appended, and update
 * changes the row whose id ends the URI. For a URI that names one item, query adds an id match
 * ahead of the caller's selection, binding that id before the caller's args.
 */
package com.wellaza.thinpic;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The images table of MediaStore for the tests, in SQLite. As Android's provider does, it puts the
 * caller's selection inside WHERE ( ... ), which GalleryPickerActivity's GROUP BY relies on.
 */
public class TestMediaProvider extends ContentProvider {

    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        // Passing null creates an in-memory database that lasts as long as this provider instance.
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE images (_id INTEGER PRIMARY KEY, _data TEXT, bucket_id TEXT,"
                + " bucket_display_name TEXT, mime_type TEXT, orientation INTEGER DEFAULT 0,"
                + " datetaken INTEGER, date_added INTEGER, title TEXT, description TEXT)");
        return true;
    }

    @Override
    public void shutdown() {
        db.close();
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
        List<String> params = new ArrayList<>();
        // A null selection becomes (1), which is true for every row.
        String where = "(" + (selection == null ? "1" : selection) + ")";
        if (uri.getPathSegments().size() > 3) {
            where = "_id = ? AND " + where;
            params.add(uri.getLastPathSegment());
        }
        if (args != null) {
            params.addAll(Arrays.asList(args));
        }
        // The projection is joined as given, so a caller must pass one, and sortOrder is appended
        // as is.
        return db.rawQuery("SELECT " + TextUtils.join(",", projection) + " FROM images WHERE " + where
                + (sortOrder == null ? "" : " ORDER BY " + sortOrder), params.toArray(new String[0]));
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // For an INTEGER PRIMARY KEY, the rowid that db.insert returns is the _id, or -1 if the
        // insert fails.
        return ContentUris.withAppendedId(uri, db.insert("images", null, values));
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        // The selection is ignored and the row is matched by the id at the end of the URI, so
        // callers pass an item URI.
        return db.update("images", values, "_id = ?", new String[] { uri.getLastPathSegment() });
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        return 0;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
