/*
 * Keeps the capture table in step with the media directory. onHandleIntent lists the files
 * MediaFileFilter accepts, addNewFiles queues an insert for each file, and removeStaleEntries
 * queues a delete for every row whose path matches no listed file. Each list goes to the media
 * provider as one batch, which MediaProvider.applyBatch runs in a single transaction, so a failing
 * operation drops its whole batch and the error is only logged. insertMediaEntry records one
 * freshly written file directly and asks the system media scanner to index it.
 */
package com.zentetor.monarch.media;

import android.app.IntentService;
import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.RemoteException;
import android.text.TextUtils;

import app.media.CaptureFiles;

import com.zentetor.flirone.sdk.log.Logme;
import com.zentetor.myflir.R;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Locale;

public final class MediaScanner extends IntentService {

    private static final String TAG = MediaScanner.class.getSimpleName();

    public MediaScanner() {
        super(MediaScanner.class.getName());
    }

//  ///////////////////////////////////////////////////////////////////////////
//  Private methods
//  ///////////////////////////////////////////////////////////////////////////

    /**
     * Removes entries in the database that do not correspond to actual files.
     * @param files a list of existing files on the system.
     */
    private void removeStaleEntries(File[] files) {
        final ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();
        final Cursor cursor = getContentResolver().query(CaptureFiles.getContentUri(), new String[]{"path"}, null, null, null);
        // A row is kept only when its path string exactly equals some listed file's absolute path,
        // and each row is checked against the whole array.
        while (cursor.moveToNext()) {
            boolean found = false;
            final String dbFile = cursor.getString(0);
            for (File file : files) {
                if (TextUtils.equals(file.getAbsolutePath(), dbFile)) {
                    found = true;
                    break;
                }
            }
            if (!found) {
                operations.add(ContentProviderOperation.newDelete(CaptureFiles.buildItemUri(dbFile)).build());
            }
        }
        cursor.close();
        // On failure the provider has already rolled back, so no stale row is removed on this run.
        try {
            getContentResolver().applyBatch("com.zentetor.myflir.media.provider", operations);
        } catch (RemoteException | OperationApplicationException e) {
            Logme.d(TAG, e.getMessage());
        }
    }

    /**
     * Defaults to PHOTO, also for null or empty names, and picks another type only when the last
     * dot has text on both sides. For "clip.mp4" dot is 4, the extension "mp4" equals
     * EXTENSIONS[2], and the result is VIDEO; ".mp4" has dot 0 and stays PHOTO.
     */
    private CaptureFiles.MediaType getMediaType(String fileName) {
        CaptureFiles.MediaType mediaType = CaptureFiles.MediaType.PHOTO;
        if (fileName == null || fileName.length() == 0) {
            return mediaType;
        }
        int dot = fileName.lastIndexOf('.');
        if (dot > 0 && ((dot + 1) < fileName.length())) {
            String name = fileName.substring(0, dot);
            String extension = fileName.substring(dot + 1);

            // The name suffixes are tested before the extension, so a panorama or time-lapse name
            // wins over an mp4 extension.
            if (name.endsWith(getString(R.string.panorama_filename_suffix))) {
                mediaType = CaptureFiles.MediaType.PANORAMA;
            } else if (name.endsWith(getString(R.string.timelapse_filename_suffix))) {
                mediaType = CaptureFiles.MediaType.TIME_LAPSE;
            } else if (extension.equalsIgnoreCase(MediaFileFilter.EXTENSIONS[2])) {
                mediaType = CaptureFiles.MediaType.VIDEO;
            }
        }
        return mediaType;
    }

    /**
     * Inserts new database entries for new files, if any.
     */
    private void addNewFiles(File[] files) {
        final ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();
        for (File file : files) {
            CaptureFiles.MediaType type = getMediaType(file.getName().toLowerCase());
            // added takes the file's last-modified time in milliseconds, and type takes the enum
            // constant's name, which getMediaType computed from the lowercased file name.
            operations.add(ContentProviderOperation.newInsert(CaptureFiles.getContentUri())
                    .withValue("path", file.getAbsolutePath())
                    .withValue("added", file.lastModified())
                    .withValue("type", type.name())
                    .build());
        }
        try {
            getContentResolver().applyBatch("com.zentetor.myflir.media.provider", operations);
        } catch (RemoteException | OperationApplicationException e) {
            Logme.d(TAG, e.getMessage());
        }
    }

    /**
     * Unlike a scan, this sets added to the current time and uses the Uri's path as the stored
     * path; scanFile gets no MIME type and no callback.
     */
    public static void insertMediaEntry(Uri outputUri, CaptureFiles.MediaType type, Context context) {
        ContentValues values = new ContentValues();
        values.put("added", System.currentTimeMillis());
        values.put("path", outputUri.getPath());
        values.put("type", type.name());
        context.getContentResolver().insert(CaptureFiles.getContentUri(), values);
        MediaScannerConnection.scanFile(context, new String[]{outputUri.getPath()}, null, null);
    }

//  ///////////////////////////////////////////////////////////////////////////
//  Overriding methods
//  ///////////////////////////////////////////////////////////////////////////

    @Override
    protected void onHandleIntent(final Intent intent) {
        // listFiles gives null when the directory is missing or unreadable, and then the table is
        // left untouched.
        final File[] files = CaptureFiles.getMediaDirectory().listFiles(new MediaFileFilter());
        if(files != null) {
            addNewFiles(files);
            removeStaleEntries(files);
        }
    }

//  ///////////////////////////////////////////////////////////////////////////
//  Static nested classes
//  ///////////////////////////////////////////////////////////////////////////

    /**
     * Rejects files that are not images or videos, when filtering and matching files to update
     * the database.
     */
    private static final class MediaFileFilter implements FilenameFilter {
        /**
         * getMediaType treats index 2 as the video extension, so the order of this array matters.
         */
        private static final String[] EXTENSIONS = {"jpeg", "jpg", "mp4"};

        @SuppressWarnings("RedundantIfStatement")
		@Override
        public boolean accept(File dir, String filename) {
            // skip the "_vis." companion files
            if (filename.contains("_vis.")) {
                return false;
            }
            for (String ext : EXTENSIONS) {
                // Locale.US keeps the lowercasing independent of the device language, so "IMG.JPG"
                // passes the suffix test.
                if (filename.toLowerCase(Locale.US).endsWith(ext)) {
                    return true;
                }
            }
            return false;
        }
    }
}
