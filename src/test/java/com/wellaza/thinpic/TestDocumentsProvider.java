/*
 * Serves files on disk as documents for DocumentsContract URIs, with each file's path as its
 * document id. query returns one row for the document, or one row for each entry of a directory
 * when the URI ends in /children. openFile opens the file at the id's path in the requested mode.
 * insert, update and delete return null or 0.
 */
package com.wellaza.thinpic;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;

import java.io.File;
import java.io.FileNotFoundException;

/** The SD card's document tree for the tests: each file is a document whose id is its path. */
public class TestDocumentsProvider extends ContentProvider {

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
        // The document id is used as a file path; for a children URI it names the parent
        // directory.
        File document = new File(DocumentsContract.getDocumentId(uri));
        File[] files = uri.getPath().endsWith("/children") ? document.listFiles() : new File[] { document };
        // Only projected columns are filled, since MatrixCursor's RowBuilder.add(column, value)
        // skips names not in the projection.
        MatrixCursor cursor = new MatrixCursor(projection);
        for (File file : files) {
            cursor.newRow().add(DocumentsContract.Document.COLUMN_DOCUMENT_ID, file.getPath())
                    .add(DocumentsContract.Document.COLUMN_DISPLAY_NAME, file.getName())
                    .add(DocumentsContract.Document.COLUMN_MIME_TYPE,
                            file.isDirectory() ? DocumentsContract.Document.MIME_TYPE_DIR : "image/jpeg");
        }
        return cursor;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // parseMode turns a mode string such as "r" or "rw" into the flags that open needs.
        return ParcelFileDescriptor.open(new File(DocumentsContract.getDocumentId(uri)), ParcelFileDescriptor.parseMode(mode));
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        return 0;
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
