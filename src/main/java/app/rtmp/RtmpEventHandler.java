/*
 * Carries RTMP publisher events from whichever thread calls the notify methods to the thread that
 * built the handler, where the listener runs. Each notify method posts a Runnable. Events
 * therefore reach the listener in the order they were sent, always after the notify call has
 * returned.
 */
package app.rtmp;

import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.net.SocketException;

/**
 * Takes the RTMP publisher's connection events and hands them to the listener on the thread that
 * created this handler.
 */
public class RtmpEventHandler extends Handler {

    public interface RtmpEventListener {
        void onConnecting(String message);

        void onConnected(String url);

        void onVideoStreaming();

        void onAudioStreaming();

        void onStopped();

        void onDisconnected();

        void onVideoFpsChanged(double fps);

        void onVideoBitrateChanged(double bitrate);

        void onAudioBitrateChanged(double bitrate);

        void onSocketException(SocketException e);

        void onIOException(IOException e);

        void onIllegalArgumentException(IllegalArgumentException e);

        void onIllegalStateException(IllegalStateException e);
    }

    private final RtmpEventListener listener;

    public RtmpEventHandler(RtmpEventListener listener) {
        // Binds to the constructing thread's looper, so the handler must be built on a thread that
        // has one, such as the main thread.
        super(Looper.myLooper());
        this.listener = listener;
    }

    public void notifyConnecting(String message) {
        post(() -> listener.onConnecting(message));
    }

    public void notifyConnected(String url) {
        post(() -> listener.onConnected(url));
    }

    public void notifyVideoStreaming() {
        post(listener::onVideoStreaming);
    }

    public void notifyStopped() {
        post(listener::onStopped);
    }

    public void notifyDisconnected() {
        post(listener::onDisconnected);
    }

    public void notifyIOException(IOException e) {
        // SocketException is a kind of IOException but gets its own callback: a reset connection
        // goes to onSocketException, an EOFException to onIOException.
        if (e instanceof SocketException) {
            post(() -> listener.onSocketException((SocketException) e));
        } else {
            post(() -> listener.onIOException(e));
        }
    }
}
