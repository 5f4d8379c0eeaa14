package android.support.v4.provider;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.DocumentsContract;

/**
 * Stand-in for support-v4's DocumentFile (not in r7), with the members ReduceImageService calls:
 * a document of a granted document tree, queried through DocumentsContract.
 */
public class DocumentFile {

    private final Context context;
    private final Uri documentUri;

    private DocumentFile(Context context, Uri documentUri) {
        this.context = context;
        this.documentUri = documentUri;
    }

    /** The root document of a tree Uri. */
    public static DocumentFile fromTreeUri(Context context, Uri treeUri) {
        return new DocumentFile(context, DocumentsContract.buildDocumentUriUsingTree(treeUri,
                DocumentsContract.getTreeDocumentId(treeUri)));
    }

    /** The child with the given display name, or null. */
    public DocumentFile findFile(String displayName) {
        Uri children = DocumentsContract.buildChildDocumentsUriUsingTree(documentUri,
                DocumentsContract.getDocumentId(documentUri));
        // A query that throws here reaches the caller; support-v4 catches it and finds no child.
        Cursor cursor = context.getContentResolver().query(children, new String[] {
                DocumentsContract.Document.COLUMN_DOCUMENT_ID,
                DocumentsContract.Document.COLUMN_DISPLAY_NAME }, null, null, null);
        DocumentFile child = null;
        if (cursor != null) {
            while (child == null && cursor.moveToNext()) {
                if (displayName.equals(cursor.getString(1))) {
                    child = new DocumentFile(context,
                            DocumentsContract.buildDocumentUriUsingTree(documentUri, cursor.getString(0)));
                }
            }
            cursor.close();
        }
        return child;
    }

    /** Whether the document exists and is a directory. */
    public boolean isDirectory() {
        // A query that throws here reaches the caller; support-v4 catches it and answers false.
        Cursor cursor = context.getContentResolver().query(documentUri,
                new String[] { DocumentsContract.Document.COLUMN_MIME_TYPE }, null, null, null);
        boolean directory = false;
        if (cursor != null) {
            directory = cursor.moveToFirst()
                    && DocumentsContract.Document.MIME_TYPE_DIR.equals(cursor.getString(0));
            cursor.close();
        }
        return directory;
    }

    /** The document's Uri. */
    public Uri getUri() {
        return documentUri;
    }
}
