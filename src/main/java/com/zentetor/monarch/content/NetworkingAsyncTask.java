package com.zentetor.monarch.content;

import android.os.AsyncTask;

/**
 * A background task that downloads into a file. StorageUtils.writeStreamToMediaFile tells it of
 * each part it writes.
 */
public abstract class NetworkingAsyncTask<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {

    /**
     * Called with the number of bytes written since the previous call.
     */
    public abstract void downloadedBytes(int bytes);
}
