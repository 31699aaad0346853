/*
 * Queries the capture content provider for path, type and added time, caches the list, and queries
 * again when the registered observer reports a change. The observer is registered in the
 * constructor and removed in onReset. While the loader is stopped, a result is cached but not
 * delivered.
 */
package com.zentetor.monarch.content;

import android.content.Context;
import android.database.Cursor;

import androidx.loader.content.AsyncTaskLoader;

import app.media.CaptureFiles;

import java.util.ArrayList;
import java.util.List;

/**
 * Loads the media index from the media provider, newest first, and loads it again whenever the
 * index changes.
 */
public final class MediaItemLoader extends AsyncTaskLoader<List<MediaItemLoader.MediaItem>> {

    /**
     * One captured file in the media index.
     */
    public static final class MediaItem {
        public final String path;
        public final CaptureFiles.MediaType type;
        /**
         * When the file was added to the index, in milliseconds since the epoch.
         */
        public final long created;

        MediaItem(String path, CaptureFiles.MediaType type, long created) {
            this.path = path;
            this.type = type;
            this.created = created;
        }
    }

    /**
     * On a change this observer calls onContentChanged, which loads at once while the loader is
     * started; while it is stopped, the change is only flagged for takeContentChanged.
     */
    private final ForceLoadContentObserver observer = new ForceLoadContentObserver();
    private List<MediaItem> items;

    public MediaItemLoader(Context context) {
        super(context);
        // Passing true means changes to URIs below the content URI also trigger a reload.
        getContext().getContentResolver().registerContentObserver(CaptureFiles.getContentUri(), true, observer);
    }

//  ///////////////////////////////////////////////////////////////////////////
//  Overriding methods
//  ///////////////////////////////////////////////////////////////////////////

    @Override
    public List<MediaItem> loadInBackground() {
        final List<MediaItem> result = new ArrayList<>();
        // "added DESC" puts the newest first; the columns are then read by index 0, 1 and 2,
        // matching this projection's order.
        final Cursor cursor = getContext().getContentResolver().query(CaptureFiles.getContentUri(),
                new String[]{"path", "type", "added"}, null, null, "added DESC");
        try {
            while (cursor.moveToNext()) {
                // The type column must hold the exact name of a MediaType constant, or valueOf
                // throws IllegalArgumentException and the load fails.
                result.add(new MediaItem(cursor.getString(0), CaptureFiles.MediaType.valueOf(cursor.getString(1)), cursor.getLong(2)));
            }
        } finally {
            cursor.close();
        }
        return result;
    }

    @Override
    public void deliverResult(List<MediaItem> data) {
        // The list is cached even while stopped, so the next start can hand it over without
        // querying.
        items = data;
        if (isStarted()) {
            super.deliverResult(data);
        }
    }

    @Override
    protected void onStartLoading() {
        // The cached list goes out first; a new query follows only if the content changed while
        // stopped or nothing has been loaded yet.
        if (items != null) {
            deliverResult(items);
        }
        if (takeContentChanged() || items == null) {
            forceLoad();
        }
    }

    @Override
    protected void onStopLoading() {
        // Only the running query is cancelled; the cached list survives a stop.
        cancelLoad();
    }

    @Override
    protected void onReset() {
        onStopLoading();
        // Dropping the cache makes the next start query again.
        items = null;
        getContext().getContentResolver().unregisterContentObserver(observer);
    }
}
