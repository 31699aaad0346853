/*
 * Serves the items table of MediaDatabaseHelper as a content provider, where the collection path,
 * "media/latest" and "media/<path>" map to codes 1, 3 and 2. query and delete go through
 * buildItemQuery, which picks the table and URI filter and then adds the caller's selection.
 * insert accepts only the collection, update always throws, and openFile looks a row up through
 * query and opens its path only inside the media directory. Writes notify observers of the URI,
 * and applyBatch runs a whole batch inside one database transaction.
 */
package com.zentetor.monarch.provider;

import android.content.ContentProvider;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentValues;
import android.content.OperationApplicationException;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import app.media.CaptureFiles;
import b2.MediaDatabaseHelper;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;

import app.core.QueryBuilder;

public class MediaProvider extends ContentProvider {
    private final UriMatcher uriMatcher = buildUriMatcher();
    private MediaDatabaseHelper dbHelper;

//  ///////////////////////////////////////////////////////////////////////////
//  Private static methods
//  ///////////////////////////////////////////////////////////////////////////

    private static UriMatcher buildUriMatcher() {
        final UriMatcher matcher = new UriMatcher(UriMatcher.NO_MATCH);
        matcher.addURI("com.zentetor.myflir.media.provider", "media", 1);
        // Registered before the wildcard because UriMatcher takes the first added child that
        // matches a segment; in the other order, "latest" would match as code 2.
        matcher.addURI("com.zentetor.myflir.media.provider", "media/latest", 3);
        matcher.addURI("com.zentetor.myflir.media.provider", "media/*", 2);
        return matcher;
    }

    public MediaProvider() {
    }

//  ///////////////////////////////////////////////////////////////////////////
//  Private methods
//  ///////////////////////////////////////////////////////////////////////////

    private void notifyUriChanged(Uri uri) {
        getContext().getContentResolver().notifyChange(uri, null);
    }

    private QueryBuilder buildItemQuery(Uri uri) {
        QueryBuilder qb = new QueryBuilder();
        final int match = uriMatcher.match(uri);
        switch (match) {
            case 1:
                qb = qb.table("items");
                break;
            case 2:
                // The item key is the decoded last path segment, compared with the path column.
                qb = qb.table("items").where("path=?", uri.getLastPathSegment());
                break;
            // Any code other than 1 or 2 goes to buildLatestItemQuery, which throws
            // IllegalArgumentException unless the code is 3, so unknown URIs fail here for both
            // query and delete.
            default:
                qb = buildLatestItemQuery(uri);
        }
        return qb;
    }

    private QueryBuilder buildLatestItemQuery(Uri uri) {
        QueryBuilder qb = new QueryBuilder();
        final int match = uriMatcher.match(uri);
        switch (match) {
            case 3:
                // Returns the rows whose added time equals the newest one: several rows when they
                // share that time, and none when the table is empty.
                qb = qb.table("items").where("added = (SELECT MAX(added) FROM items)");
                break;
            default:
                throw new IllegalArgumentException("Unknown uri:" + uri);
        }
        return qb;
    }

    private static boolean isInMediaDirectory(File file) throws IOException {
        String base = CaptureFiles.getMediaDirectory().getCanonicalPath();
        // The trailing separator stops a sibling with the same prefix from passing: with base
        // "/d/media/", "/d/media2/a.jpg" is rejected while "/d/media/a.jpg" is accepted. Canonical
        // paths first resolve ".." segments and symbolic links.
        if (!base.endsWith(File.separator)) {
            base = base + File.separator;
        }
        return file.getCanonicalPath().startsWith(base);
    }

    private int toParcelFileMode(String mode) {
        int realMode;
        if ("r".equals(mode)) {
            realMode = ParcelFileDescriptor.MODE_READ_ONLY;
        }
        else if ("w".equals(mode) || "wt".equals(mode)) {
            realMode = ParcelFileDescriptor.MODE_WRITE_ONLY | ParcelFileDescriptor.MODE_CREATE | ParcelFileDescriptor.MODE_TRUNCATE;
        }
        else if ("wa".equals(mode)) {
            realMode = ParcelFileDescriptor.MODE_WRITE_ONLY | ParcelFileDescriptor.MODE_CREATE | ParcelFileDescriptor.MODE_APPEND;
        }
        else if ("rw".equals(mode)) {
            realMode = ParcelFileDescriptor.MODE_READ_WRITE | ParcelFileDescriptor.MODE_CREATE;
        }
        else if ("rwt".equals(mode)) {
            realMode = ParcelFileDescriptor.MODE_READ_WRITE | ParcelFileDescriptor.MODE_CREATE | ParcelFileDescriptor.MODE_TRUNCATE;
        }
        else {
            // Any other mode, null included, throws IllegalArgumentException rather than
            // FileNotFoundException.
            throw new IllegalArgumentException("Bad mode '" + mode + '\'');
        }
        return realMode;
    }

//  ///////////////////////////////////////////////////////////////////////////
//  Overriding methods
//  ///////////////////////////////////////////////////////////////////////////

    @Override
    public ContentProviderResult[] applyBatch(ArrayList<ContentProviderOperation> operations) throws OperationApplicationException {
        ContentProviderResult[] results = null;
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        db.beginTransaction();
        try {
            // Each operation receives the results so far, so it can refer back to earlier ones. An
            // exception leaves before setTransactionSuccessful, and endTransaction then rolls the
            // whole batch back while the exception propagates.
            int opCount = operations.size();
            results = new ContentProviderResult[opCount];
            for(int i = 0; i < opCount; i++) {
                results[i] = operations.get(i).apply(this, results, i);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        return results;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int deleted = buildItemQuery(uri).where(selection, selectionArgs).delete(dbHelper.getWritableDatabase());
        // Observers are notified even when no row was deleted.
        notifyUriChanged(uri);
        return deleted;
    }

    @Override
    public String getType(Uri uri) {
        String contentType;
        final int match = uriMatcher.match(uri);
        switch (match) {
            case 2:
                contentType = "vnd.android.cursor.item/vnd.flir.media";
                break;
            // The latest-item URI can match several rows, so it is typed as a directory.
            case 3:
            case 1:
                contentType = "vnd.android.cursor.dir/vnd.flir.media";
                break;
            default:
                throw new UnsupportedOperationException("Unknown uri: " + uri);
        }
        return contentType;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        final int match = uriMatcher.match(uri);
        switch (match) {
            case 1:
                dbHelper.getWritableDatabase().insert("items", null, values);
                notifyUriChanged(uri);
                // The returned item URI is built from the path value, not from the new row id;
                // other URIs insert nothing and return null.
                return CaptureFiles.buildItemUri(values.getAsString("path"));
            default:
                return null;
        }
    }

    @Override
    public boolean onCreate() {
        dbHelper = new MediaDatabaseHelper(getContext());
        return true;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        Cursor cursor = query(uri, new String[]{"path"}, null, null, null);
        // The first row of the query decides the file; with no row, the cursor is closed here
        // because the finally below does not cover this branch.
        if (!cursor.moveToFirst()) {
            cursor.close();
            throw new FileNotFoundException("No file associated with the given uri:" + uri);
        }
        try {
            File file = new File(cursor.getString(0));
            boolean inMediaDirectory;
            // A failure to resolve canonical paths is reported as FileNotFoundException, the only
            // checked exception this method may throw.
            try {
                inMediaDirectory = isInMediaDirectory(file);
            } catch (IOException e) {
                throw new FileNotFoundException("No file associated with the given uri:" + uri);
            }
            if (!inMediaDirectory) {
                throw new FileNotFoundException("No file associated with the given uri:" + uri);
            }
            return ParcelFileDescriptor.open(file, toParcelFileMode(mode));
        } finally {
            cursor.close();
        }
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        final Cursor cursor = buildItemQuery(uri).where(selection, selectionArgs).query(dbHelper.getReadableDatabase(), projection, sortOrder);
        // Ties the cursor to the request URI so its observers hear about changes that delete and
        // insert notify on that URI.
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new IllegalArgumentException("update not supported");
    }
}
