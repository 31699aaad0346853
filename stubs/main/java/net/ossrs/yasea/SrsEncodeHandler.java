package net.ossrs.yasea;

import android.os.Handler;
import android.os.Looper;

/**
 * Stand-in for yasea's SrsEncodeHandler (net.ossrs.yasea, not served): hands the publisher's
 * network events to the listener on the thread that created this handler.
 */
public class SrsEncodeHandler extends Handler {

    public interface SrsEncodeListener {
        void onNetworkWeak();

        void onNetworkResume();

        void onEncodeIllegalArgumentException(IllegalArgumentException e);
    }

    /**
     * This stub holds the listener strongly, whereas yasea's handler keeps it in a WeakReference.
     */
    private final SrsEncodeListener listener;

    public SrsEncodeHandler(SrsEncodeListener listener) {
        super(Looper.myLooper());
        this.listener = listener;
    }

    public void notifyNetworkWeak() {
        post(listener::onNetworkWeak);
    }

    public void notifyNetworkResume() {
        post(listener::onNetworkResume);
    }
}
