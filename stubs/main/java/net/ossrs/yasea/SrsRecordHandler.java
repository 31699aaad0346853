/*
 * Ignores the listener, unlike yasea's handler, which passes recording events on to it.
 */
package net.ossrs.yasea;

import java.io.IOException;

/**
 * Stand-in for yasea's SrsRecordHandler (net.ossrs.yasea, not served). The stand-in publisher
 * records no local file, so this handler has no events to hand on; the listener is what
 * RtmpStreamer implements.
 */
public class SrsRecordHandler {

    public interface SrsRecordListener {
        void onRecordPause();

        void onRecordResume();

        void onRecordStarted(String path);

        void onRecordFinished(String path);

        void onRecordIllegalArgumentException(IllegalArgumentException e);

        void onRecordIOException(IOException e);
    }

    public SrsRecordHandler(SrsRecordListener listener) {
    }
}
