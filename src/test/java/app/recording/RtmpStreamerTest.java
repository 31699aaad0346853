package app.recording;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.os.Looper;

import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.jackson2.JacksonFactory;
import com.google.api.services.youtube.YouTube;
import com.google.api.services.youtube.model.IngestionInfo;
import com.google.api.services.youtube.model.LiveStream;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.function.BooleanSupplier;

import youtube.YouTubeLiveServer;

@RunWith(RobolectricTestRunner.class)
public class RtmpStreamerTest {

    private final YouTubeLiveServer server = new YouTubeLiveServer();

    public RtmpStreamerTest() throws java.io.IOException {
    }

    @After
    public void tearDown() throws Exception {
        server.close();
    }

    private static void idleUntil(BooleanSupplier condition) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    @Test
    public void publishesFramesToTheIngestOnceConnected() throws Exception {
        YouTube api = new YouTube.Builder(new NetHttpTransport(), new JacksonFactory(),
                request -> request.getHeaders().setAuthorization("Bearer test"))
                .setRootUrl(server.rootUrl()).setApplicationName("test").build();
        LiveStream stream = api.liveStreams().insert("snippet,cdn", new LiveStream()).execute();
        IngestionInfo ingestion = stream.getCdn().getIngestionInfo();
        RtmpStreamer streamer = new RtmpStreamer(ingestion.getIngestionAddress() + "/" + ingestion.getStreamName(), 4, 6);
        Bitmap frame = Bitmap.createBitmap(8, 12, Bitmap.Config.ARGB_8888);

        streamer.startRecording(null);
        assertFalse(streamer.isRecording());
        idleUntil(streamer::isRecording);
        streamer.writeFrame(frame);
        idleUntil(() -> server.framesReceived(stream.getId()) == 1);
        streamer.stop();
    }

    @Test
    public void anUnknownStreamNameIsNeverConnected() throws Exception {
        RtmpStreamer streamer = new RtmpStreamer(server.rootUrl().replace("http", "rtmp") + "live2/unknown", 4, 6);
        streamer.startRecording(null);
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(streamer.isRecording());
    }
}
