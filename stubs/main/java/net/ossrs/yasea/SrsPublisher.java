/*
 * Publishes frames from one daemon sending thread that runs tasks in order: startPublish connects,
 * each frame becomes one message, and once three frames are waiting, new frames are dropped and a
 * weak network is reported until the backlog clears.
 */
package net.ossrs.yasea;

import app.rtmp.RtmpEventHandler;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Random;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.Deflater;

/**
 * Stand-in for yasea's SrsPublisher (net.ossrs.yasea, not served), with the members RtmpStreamer
 * calls. It publishes to the rtmp:// URL it is given, over TCP: the RTMP handshake (C0 and C1, S0,
 * S1 and S2, C2), then messages made of a type byte, a length int and the payload: a publish
 * command (type 20, "app/streamName") that the server answers with a status, then one video
 * message (type 9) per frame: width and height as shorts and the frame's RGB bytes at the output
 * resolution, deflated (harder in HD mode than in smooth mode). It reports connecting, connected,
 * streaming, stopped and disconnected through the RTMP handler, and a backlog of frames as a weak
 * network through the encode handler.
 */
public class SrsPublisher {

    public static final int MSG_VIDEO = 9;
    public static final int MSG_COMMAND = 20;
    public static final String PUBLISH_START = "NetStream.Publish.Start";
    public static final int HANDSHAKE_SIZE = 1536;
    private static final int MAX_PENDING_FRAMES = 3;

    private SrsEncodeHandler encodeHandler;
    private RtmpEventHandler rtmpHandler;
    private int width;
    private int height;
    private volatile int compression = Deflater.BEST_COMPRESSION;
    private volatile boolean weak;
    private volatile DataOutputStream out;
    private Socket socket;
    private boolean streaming;
    private final AtomicInteger pending = new AtomicInteger();
    /** One sending thread, in order, that ends when idle. */
    private final ThreadPoolExecutor sender = new ThreadPoolExecutor(0, 1, 1, TimeUnit.SECONDS,
            new LinkedBlockingQueue<>(), task -> {
                Thread thread = new Thread(task, "SrsPublisher");
                thread.setDaemon(true);
                return thread;
            });

    public void setEncodeHandler(SrsEncodeHandler handler) {
        encodeHandler = handler;
    }

    public void setRtmpHandler(RtmpEventHandler handler) {
        rtmpHandler = handler;
    }

    /**
     * The handler is ignored and nothing is recorded, unlike yasea, which records to a local file
     * through it.
     */
    public void setRecordHandler(SrsRecordHandler handler) {
    }

    public void setOutputResolution(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public void setVideoHDMode() {
        compression = Deflater.BEST_COMPRESSION;
    }

    public void setVideoSmoothMode() {
        compression = Deflater.BEST_SPEED;
    }

    public void startPublish(String rtmpUrl) {
        sender.execute(() -> connect(rtmpUrl));
    }

    public void stopPublish() {
        sender.execute(() -> {
            close();
            rtmpHandler.notifyStopped();
        });
    }

    public void onGetArgbFrame(int[] argb, int frameWidth, int frameHeight) {
        if (out == null) {
            return;
        }
        if (pending.get() >= MAX_PENDING_FRAMES) {
            if (!weak) {
                weak = true;
                encodeHandler.notifyNetworkWeak();
            }
            return;
        }
        pending.incrementAndGet();
        final int[] frame = argb.clone();
        sender.execute(() -> send(frame, frameWidth, frameHeight));
    }

    private void connect(String rtmpUrl) {
        rtmpHandler.notifyConnecting(rtmpUrl);
        URI uri = URI.create(rtmpUrl);
        Socket s = new Socket();
        try {
            s.connect(new InetSocketAddress(uri.getHost(), uri.getPort() < 0 ? 1935 : uri.getPort()));
            DataInputStream in = new DataInputStream(new BufferedInputStream(s.getInputStream()));
            DataOutputStream o = new DataOutputStream(new BufferedOutputStream(s.getOutputStream()));
            byte[] c1 = new byte[HANDSHAKE_SIZE];
            new Random().nextBytes(c1);
            o.writeByte(3);
            o.write(c1);
            o.flush();
            byte[] s1 = new byte[HANDSHAKE_SIZE];
            byte[] s2 = new byte[HANDSHAKE_SIZE];
            if (in.readUnsignedByte() != 3) {
                throw new IOException("Unsupported RTMP version");
            }
            in.readFully(s1);
            in.readFully(s2);
            if (!Arrays.equals(c1, s2)) {
                throw new IOException("RTMP handshake failed");
            }
            o.write(s1);
            // After the handshake, each message here is a type byte, a length and the raw payload,
            // unlike RTMP, which splits messages into chunks with headers and sends AMF0 connect,
            // createStream and publish commands.
            writeMessage(o, MSG_COMMAND, uri.getPath().substring(1).getBytes(StandardCharsets.UTF_8));
            in.readUnsignedByte();
            byte[] status = new byte[in.readInt()];
            in.readFully(status);
            if (!PUBLISH_START.equals(new String(status, StandardCharsets.UTF_8))) {
                throw new IOException(new String(status, StandardCharsets.UTF_8));
            }
            socket = s;
            out = o;
            rtmpHandler.notifyConnected(rtmpUrl);
        } catch (IOException | IllegalArgumentException e) {
            try {
                s.close();
            } catch (IOException ignored) {
            }
            rtmpHandler.notifyIOException(e instanceof IOException ? (IOException) e : new IOException(e));
        }
    }

    private void send(int[] argb, int frameWidth, int frameHeight) {
        try {
            DataOutputStream o = out;
            if (o == null) {
                return;
            }
            int w = width > 0 ? width : frameWidth;
            int h = height > 0 ? height : frameHeight;
            byte[] rgb = new byte[w * h * 3];
            for (int y = 0, i = 0; y < h; y++) {
                for (int x = 0; x < w; x++) {
                    int pixel = argb[(y * frameHeight / h) * frameWidth + x * frameWidth / w];
                    rgb[i++] = (byte) (pixel >> 16);
                    rgb[i++] = (byte) (pixel >> 8);
                    rgb[i++] = (byte) pixel;
                }
            }
            ByteArrayOutputStream payload = new ByteArrayOutputStream();
            DataOutputStream frame = new DataOutputStream(payload);
            frame.writeShort(w);
            frame.writeShort(h);
            // Frames go out as deflated RGB, unlike yasea, which sends encoded H.264 video.
            Deflater deflater = new Deflater(compression);
            deflater.setInput(rgb);
            deflater.finish();
            byte[] buffer = new byte[1 << 16];
            while (!deflater.finished()) {
                frame.write(buffer, 0, deflater.deflate(buffer));
            }
            deflater.end();
            writeMessage(o, MSG_VIDEO, payload.toByteArray());
            if (!streaming) {
                streaming = true;
                rtmpHandler.notifyVideoStreaming();
            }
        } catch (IOException e) {
            close();
            rtmpHandler.notifyIOException(e);
            rtmpHandler.notifyDisconnected();
        } finally {
            if (pending.decrementAndGet() == 0 && weak) {
                weak = false;
                encodeHandler.notifyNetworkResume();
            }
        }
    }

    private void close() {
        out = null;
        streaming = false;
        if (socket != null) {
            try {
                socket.close();
            } catch (IOException ignored) {
            }
            socket = null;
        }
    }

    private static void writeMessage(DataOutputStream o, int type, byte[] payload) throws IOException {
        o.writeByte(type);
        o.writeInt(payload.length);
        o.write(payload);
        o.flush();
    }
}
