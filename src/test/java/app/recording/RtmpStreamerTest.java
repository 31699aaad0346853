/*
 * Checks RtmpStreamer against the RTMP ingest of a YouTubeLiveServer on loopback. A stream is
 * first made through the YouTube API client pointed at that server, and its ingestion address and
 * stream name form the publish URL. Starting connects in the background, so the tests poll
 * isRecording and the server's frame count while running the main looper. A socket closed by
 * reflection and an unknown stream name cover the failure paths, which are told through the
 * listener and through onIOException.
 */
package app.recording;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.os.Looper;

import app.capture.CaptureError;

import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.jackson2.JacksonFactory;
import com.google.api.services.youtube.YouTube;
import com.google.api.services.youtube.model.IngestionInfo;
import com.google.api.services.youtube.model.LiveStream;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import youtube.YouTubeLiveServer;

@RunWith(RobolectricTestRunner.class)
public class RtmpStreamerTest {

    /**
     * The server opens in the field initializer, so the constructor has to declare IOException;
     * tearDown closes the server after each test.
     */
    private final YouTubeLiveServer server = new YouTubeLiveServer();

    public RtmpStreamerTest() throws IOException {
    }

    @After
    public void tearDown() throws Exception {
        server.close();
    }

    private static void idleUntil(BooleanSupplier condition) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            // Runs all tasks queued on the main looper, then sleeps 20 ms of real time so network
            // threads can act; the wait gives up after 10 seconds.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    private LiveStream newStream() throws IOException {
        // Every request carries a fixed bearer header as its authorization.
        YouTube api = new YouTube.Builder(new NetHttpTransport(), new JacksonFactory(),
                request -> request.getHeaders().setAuthorization("Bearer test"))
                .setRootUrl(server.rootUrl()).setApplicationName("test").build();
        return api.liveStreams().insert("snippet,cdn", new LiveStream()).execute();
    }

    @Test
    public void publishesFramesToTheIngestOnceConnectedUntilStoppedOrCutOff() throws Exception {
        LiveStream stream = newStream();
        IngestionInfo ingestion = stream.getCdn().getIngestionInfo();
        String url = ingestion.getIngestionAddress() + "/" + ingestion.getStreamName();
        RtmpStreamer streamer = new RtmpStreamer(url, 4, 6);
        Bitmap frame = Bitmap.createBitmap(8, 12, Bitmap.Config.ARGB_8888);

        // startRecording returns before the connection is made, so isRecording is still false
        // right after it.
        streamer.startRecording(null);
        assertFalse(streamer.isRecording());
        idleUntil(streamer::isRecording);
        streamer.writeFrame(frame);
        // One written frame must arrive at the server as exactly one frame for this stream's id.
        idleUntil(() -> server.framesReceived(stream.getId()) == 1);
        streamer.stop();
        assertFalse(streamer.isRecording());

        // the connection is cut while streaming: the listener hears of it and no frame goes out
        List<CaptureError> errors = new ArrayList<>();
        RtmpStreamer cut = new RtmpStreamer(url, 4, 6);
        cut.setListener(new Recorder.RecorderListener() {
            public void onStarted() { }
            public void onError(CaptureError error) { errors.add(error); }
            public void onStopped() { }
        });
        cut.startRecording(null);
        idleUntil(cut::isRecording);
        ((Socket) ReflectionHelpers.getField(ReflectionHelpers.getField(cut, "publisher"), "socket")).close();
        cut.writeFrame(frame);
        idleUntil(() -> !errors.isEmpty());
        // The error also stops the streamer.
        assertFalse(cut.isRecording());
    }

    @Test
    public void anUnknownStreamNameIsRefusedAndTheHandlerIsToldOfIt() throws Exception {
        List<IOException> refused = new ArrayList<>();
        // Only the stream name is unknown, so the connection is made and the publish is refused;
        // the override collects the exception.
        RtmpStreamer streamer = new RtmpStreamer(newStream().getCdn().getIngestionInfo().getIngestionAddress() + "/unknown", 4, 6) {
            @Override
            public void onIOException(IOException e) {
                refused.add(e);
            }
        };
        streamer.startRecording(null);
        idleUntil(() -> !refused.isEmpty());
        // The refusal arrives with the RTMP status code as its message, and recording never
        // starts.
        assertEquals("NetStream.Publish.BadName", refused.get(0).getMessage());
        assertFalse(streamer.isRecording());
    }
}
