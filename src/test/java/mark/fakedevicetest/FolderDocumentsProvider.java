/*
 * Serves one real directory as a document tree, for code that resolves the tree Uri through
 * DocumentsContract under Robolectric. treeUri stores the directory in a static field and
 * registers the provider under its authority. query, call and openFile then map document ids to
 * files, with "root" standing for the directory itself and a bare file name for each child. The
 * directory is static state shared by every instance, so a later treeUri call replaces it for all
 * of them.
 */
package mark.fakedevicetest;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.provider.DocumentsContract.Document;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

import org.robolectric.Robolectric;

/**
 * The system documents provider behind the folder picker's answer, over a real folder: the tree's
 * root document is the folder, its children the files in it.
 */
public class FolderDocumentsProvider extends ContentProvider {
    private static final String AUTHORITY = "mark.fakedevicetest.documents";
    /**
     * Set by treeUri before the provider is created; every lookup resolves against it, and it
     * stays null until then.
     */
    private static File folder;

    /** Serves the folder and gives the tree Uri the picker hands back for it. */
    static Uri treeUri(File dir) {
        folder = dir;
        // The folder is set first because calls made through ContentResolver on AUTHORITY reach
        // this class as soon as it is registered.
        Robolectric.buildContentProvider(FolderDocumentsProvider.class).create(AUTHORITY);
        return DocumentsContract.buildTreeDocumentUri(AUTHORITY, "root");
    }

    private static File file(Uri uri) {
        String id = DocumentsContract.getDocumentId(uri);
        // A child id is a bare file name, so only files directly inside the folder can be
        // addressed; the id "a.png" becomes folder/a.png.
        return id.equals("root") ? folder : new File(folder, id);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        MatrixCursor cursor = new MatrixCursor(projection);
        // A Uri ending in "children" lists the folder's files; any other Uri describes just the
        // one document it names.
        File[] files = "children".equals(uri.getLastPathSegment()) ? folder.listFiles() : new File[]{file(uri)};
        for (File file : files) {
            MatrixCursor.RowBuilder row = cursor.newRow();
            for (String column : projection) {
                // The folder reports "root" so its id maps back through file(), and each child
                // reports its name for the same reason.
                if (column.equals(Document.COLUMN_DOCUMENT_ID)) row.add(file.equals(folder) ? "root" : file.getName());
                else if (column.equals(Document.COLUMN_DISPLAY_NAME)) row.add(file.getName());
                else if (column.equals(Document.COLUMN_MIME_TYPE)) row.add(file.isDirectory() ? Document.MIME_TYPE_DIR : "image/png");
                else row.add(null);
            }
        }
        return cursor;
    }

    /** DocumentsContract.createDocument: a new empty file in the folder. */
    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        // The parent Uri only serves to build the new document's Uri; the file is created directly
        // in folder whatever parent names.
        Uri parent = extras.getParcelable(DocumentsContract.EXTRA_URI);
        String name = extras.getString(Document.COLUMN_DISPLAY_NAME);
        try {
            // createNewFile returns false instead of failing when the name exists, so a duplicate
            // name leaves the existing file in place.
            new File(folder, name).createNewFile();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        Bundle result = new Bundle();
        // The new Uri carries the name as its document id, which file() maps back to the created
        // file.
        result.putParcelable(DocumentsContract.EXTRA_URI, DocumentsContract.buildDocumentUriUsingTree(parent, name));
        return result;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // parseMode turns a mode string such as "r" or "rw" into open flags; opening a missing
        // file for reading throws FileNotFoundException.
        return ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.parseMode(mode));
    }

    @Override
    public boolean onCreate() {
        // Nothing to set up, since all the provider's state is in the static folder.
        return true;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
