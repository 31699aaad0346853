/*
 * A loader that reloads on every start. It picks a locale-specific asset path with a fallback,
 * reads a flat string array, and folds consecutive elements into title/id pairs. Failures give an
 * empty list, not an exception.
 */
package com.zentetor.monarch.content;

import android.content.Context;

import androidx.core.util.Pair;
import androidx.loader.content.AsyncTaskLoader;

import com.zentetor.flirone.sdk.log.Logme;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import app.core.JsonUtils;
import app.core.LocaleUtils;

/**
 * Loads the help topics that ship with the app: the asset html/<locale>/help/topics.json, or the
 * default locale's when the system locale has none. It is a JSON array of strings that holds, in
 * turn, each topic's title and its id; the id names the topic's page, help/<id>.htm, beside it.
 * The result pairs the title (first) with the id (second), in file order.
 */
public class AsyncHelpLoader extends AsyncTaskLoader<List<Pair<String, String>>> {
    private static final String TAG = AsyncHelpLoader.class.getSimpleName();

    public AsyncHelpLoader(Context context) {
        super(context);
    }

    @Override
    protected void onStartLoading() {
        // No result is kept, so every start, such as returning to the screen, parses the asset
        // again.
        forceLoad();
    }

    @Override
    public List<Pair<String, String>> loadInBackground() {
        String path = "html/" + LocaleUtils.getSystemLocaleTag() + "/help/topics.json";
        if (!LocaleUtils.assetExists(getContext(), path)) {
            // The fallback path is not checked; if it is missing too, open throws an IOException
            // that is caught below.
            path = "html/" + LocaleUtils.getDefaultLocaleTag() + "/help/topics.json";
        }
        List<Pair<String, String>> topics = new ArrayList<>();
        try {
            String[] entries = JsonUtils.readStringArray(getContext().getAssets().open(path));
            // With 5 entries this adds pairs (0,1) and (2,3) and drops the unpaired last entry; a
            // null array gives an empty list.
            for (int i = 0; entries != null && i + 1 < entries.length; i += 2) {
                topics.add(new Pair<>(entries[i], entries[i + 1]));
            }
        } catch (IOException e) {
            // The list stays empty here, since the exception comes from open or from the read,
            // before any pair is added.
            Logme.w(TAG, "No help topics: " + e.getMessage());
        }
        return topics;
    }
}
