package youtube;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import net.ossrs.yasea.SrsPublisher;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.zip.GZIPInputStream;

/**
 * Stand-in for YouTube's live-streaming service, which cannot be had here: the Data API v3 calls
 * the app makes (liveBroadcasts insert, bind, transition and delete; liveStreams insert and list)
 * and the RTMP ingest that the stand-in publisher (net.ossrs.yasea.SrsPublisher) sends to, both on
 * loopback beside the phone. It keeps the broadcasts and streams it is given. A stream is active
 * while the ingest receives its frames; a broadcast goes ready, testing, live, complete only from a
 * legal state and, but for complete, with its stream active, as YouTube does. The app finds it
 * through the setting youtube.api.url (a system property) set to rootUrl().
 */
public final class YouTubeLiveServer implements Closeable {

    private static final String SERVICE_PATH = "/youtube/v3/";

    private final InetAddress loopback = InetAddress.getLoopbackAddress();
    private final HttpServer http;
    private final ServerSocket ingest;
    private final Map<String, JsonObject> broadcasts = new ConcurrentHashMap<>();
    private final Map<String, JsonObject> streams = new ConcurrentHashMap<>();
    private final Map<String, AtomicLong> frames = new ConcurrentHashMap<>();
    private volatile boolean liveStreamingEnabled = true;

    /** An answer of the API other than 200: its HTTP code, reason and message. */
    private static final class ApiError extends Exception {
        final int code;
        final String reason;

        ApiError(int code, String reason, String message) {
            super(message);
            this.code = code;
            this.reason = reason;
        }
    }

    public YouTubeLiveServer() throws IOException {
        http = HttpServer.create(new InetSocketAddress(loopback, 0), 0);
        http.createContext(SERVICE_PATH, this::handle);
        http.start();
        ingest = new ServerSocket(0, 0, loopback);
        daemon(this::acceptPublishers);
    }

    public String rootUrl() {
        return "http://" + loopback.getHostAddress() + ":" + http.getAddress().getPort() + "/";
    }

    /** Whether the signed-in channel may stream live; when not, new broadcasts are refused. */
    public void setLiveStreamingEnabled(boolean enabled) {
        liveStreamingEnabled = enabled;
    }

    /** The broadcast's lifeCycleStatus, or null when there is no such broadcast. */
    public String lifeCycleStatus(String broadcastId) {
        JsonObject broadcast = broadcasts.get(broadcastId);
        return broadcast == null ? null : broadcast.getAsJsonObject("status").get("lifeCycleStatus").getAsString();
    }

    public int broadcastCount() {
        return broadcasts.size();
    }

    /** The frames the ingest has received for the stream. */
    public long framesReceived(String streamId) {
        AtomicLong count = frames.get(streamId);
        return count == null ? 0 : count.get();
    }

    @Override
    public void close() throws IOException {
        http.stop(0);
        ingest.close();
    }

    private static void daemon(Runnable task) {
        Thread thread = new Thread(task, "YouTubeLiveServer");
        thread.setDaemon(true);
        thread.start();
    }

    private static String newId() {
        return UUID.randomUUID().toString().replace("-", "").substring(0, 16);
    }

    // ---- Data API ----

    private void handle(HttpExchange exchange) throws IOException {
        int code;
        JsonObject answer;
        try {
            String authorization = exchange.getRequestHeaders().getFirst("Authorization");
            // Any token after "Bearer " is taken; the real API checks the token and answers 401
            // for one that is invalid or expired, which never happens here.
            if (authorization == null || !authorization.startsWith("Bearer ")) {
                throw new ApiError(401, "required", "Login Required");
            }
            Map<String, String> query = new HashMap<>();
            String rawQuery = exchange.getRequestURI().getRawQuery();
            for (String pair : rawQuery == null ? new String[0] : rawQuery.split("&")) {
                String[] nameValue = pair.split("=", 2);
                query.put(nameValue[0], nameValue.length < 2 ? "" : URLDecoder.decode(nameValue[1], "UTF-8"));
            }
            // The part query parameter is ignored and whole resources are returned; the real API
            // requires part, answers 400 without it and returns only the parts named.
            String route = exchange.getRequestMethod() + " "
                    + exchange.getRequestURI().getPath().substring(SERVICE_PATH.length());
            switch (route) {
                case "POST liveBroadcasts":
                    answer = insertBroadcast(read(exchange));
                    break;
                case "POST liveBroadcasts/bind":
                    answer = bind(query.get("id"), query.get("streamId"));
                    break;
                case "POST liveBroadcasts/transition":
                    answer = transition(query.get("id"), query.get("broadcastStatus"));
                    break;
                case "DELETE liveBroadcasts":
                    broadcasts.remove(broadcast(query.get("id")).get("id").getAsString());
                    answer = null;
                    break;
                case "POST liveStreams":
                    answer = insertStream(read(exchange));
                    break;
                case "GET liveStreams":
                    answer = listStreams(query.get("id"));
                    break;
                default:
                    throw new ApiError(404, "notFound", "Not Found");
            }
            code = answer == null ? 204 : 200;
        } catch (ApiError e) {
            code = e.code;
            JsonObject error = new JsonObject();
            error.addProperty("domain", "youtube.liveBroadcast");
            error.addProperty("reason", e.reason);
            error.addProperty("message", e.getMessage());
            JsonArray errors = new JsonArray();
            errors.add(error);
            JsonObject details = new JsonObject();
            details.addProperty("code", e.code);
            details.addProperty("message", e.getMessage());
            details.add("errors", errors);
            answer = new JsonObject();
            answer.add("error", details);
        }
        if (answer == null) {
            exchange.sendResponseHeaders(code, -1);
        } else {
            byte[] body = answer.toString().getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
            exchange.sendResponseHeaders(code, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
        exchange.close();
    }

    private static JsonObject read(HttpExchange exchange) throws IOException {
        InputStream body = exchange.getRequestBody();
        if ("gzip".equals(exchange.getRequestHeaders().getFirst("Content-Encoding"))) {
            body = new GZIPInputStream(body);
        }
        return JsonParser.parseReader(new InputStreamReader(body, StandardCharsets.UTF_8)).getAsJsonObject();
    }

    private static JsonObject part(JsonObject resource, String name) {
        if (!resource.has(name)) {
            resource.add(name, new JsonObject());
        }
        return resource.getAsJsonObject(name);
    }

    private JsonObject broadcast(String id) throws ApiError {
        JsonObject broadcast = id == null ? null : broadcasts.get(id);
        if (broadcast == null) {
            throw new ApiError(404, "liveBroadcastNotFound", "Broadcast not found");
        }
        return broadcast;
    }

    /**
     * The body is kept as sent, with no check of required fields such as snippet.title, which the
     * real insert refuses when missing.
     */
    private JsonObject insertBroadcast(JsonObject broadcast) throws ApiError {
        if (!liveStreamingEnabled) {
            throw new ApiError(403, "liveStreamingNotEnabled", "The user is not enabled for live streaming.");
        }
        String id = newId();
        broadcast.addProperty("id", id);
        part(broadcast, "status").addProperty("lifeCycleStatus", "created");
        broadcasts.put(id, broadcast);
        return broadcast;
    }

    private JsonObject bind(String id, String streamId) throws ApiError {
        JsonObject broadcast = broadcast(id);
        if (streamId == null || !streams.containsKey(streamId)) {
            throw new ApiError(404, "liveStreamNotFound", "Stream not found");
        }
        synchronized (broadcast) {
            part(broadcast, "contentDetails").addProperty("boundStreamId", streamId);
            part(broadcast, "status").addProperty("lifeCycleStatus", "ready");
        }
        return broadcast;
    }

    private JsonObject transition(String id, String target) throws ApiError {
        JsonObject broadcast = broadcast(id);
        synchronized (broadcast) {
            JsonObject status = part(broadcast, "status");
            JsonObject details = part(broadcast, "contentDetails");
            String current = status.get("lifeCycleStatus").getAsString();
            if (current.equals(target)) {
                throw new ApiError(403, "redundantTransition", "Redundant transition");
            }
            JsonObject monitor = part(details, "monitorStream");
            boolean monitored = !monitor.has("enableMonitorStream") || monitor.get("enableMonitorStream").getAsBoolean();
            boolean legal;
            if ("testing".equals(target)) {
                legal = current.equals("ready");
            } else if ("live".equals(target)) {
                legal = current.equals("testing") || current.equals("ready") && !monitored;
            } else if ("complete".equals(target)) {
                legal = current.equals("testing") || current.equals("live");
            } else {
                throw new ApiError(400, "invalidValue", "Invalid broadcastStatus");
            }
            if (!legal) {
                throw new ApiError(403, "invalidTransition", "Invalid transition");
            }
            JsonObject stream = details.has("boundStreamId") ? streams.get(details.get("boundStreamId").getAsString()) : null;
            if (!target.equals("complete") && (stream == null
                    || !"active".equals(part(stream, "status").get("streamStatus").getAsString()))) {
                throw new ApiError(403, "errorStreamInactive", "Stream is inactive");
            }
            // The broadcast takes the target status at once; on YouTube a move to testing or live
            // passes first through testStarting or liveStarting, so those states are never seen
            // here.
            status.addProperty("lifeCycleStatus", target);
            return broadcast;
        }
    }

    private JsonObject insertStream(JsonObject stream) {
        String id = newId();
        stream.addProperty("id", id);
        JsonObject ingestion = new JsonObject();
        ingestion.addProperty("ingestionAddress", "rtmp://" + loopback.getHostAddress() + ":" + ingest.getLocalPort() + "/live2");
        ingestion.addProperty("streamName", newId());
        part(stream, "cdn").add("ingestionInfo", ingestion);
        part(stream, "status").addProperty("streamStatus", "ready");
        streams.put(id, stream);
        return stream;
    }

    private JsonObject listStreams(String ids) {
        JsonArray items = new JsonArray();
        for (String id : ids == null ? new String[0] : ids.split(",")) {
            if (streams.containsKey(id)) {
                items.add(streams.get(id));
            }
        }
        JsonObject list = new JsonObject();
        list.addProperty("kind", "youtube#liveStreamListResponse");
        list.add("items", items);
        return list;
    }

    // ---- RTMP ingest ----

    private void acceptPublishers() {
        while (!ingest.isClosed()) {
            try {
                Socket socket = ingest.accept();
                daemon(() -> receive(socket));
            } catch (IOException closed) {
                return;
            }
        }
    }

    /** Takes one publisher: the handshake, its publish command, then its frames until it leaves. */
    private void receive(Socket socket) {
        JsonObject stream = null;
        try (Socket s = socket) {
            DataInputStream in = new DataInputStream(new BufferedInputStream(s.getInputStream()));
            DataOutputStream out = new DataOutputStream(new BufferedOutputStream(s.getOutputStream()));
            byte[] c1 = new byte[SrsPublisher.HANDSHAKE_SIZE];
            byte[] s1 = new byte[SrsPublisher.HANDSHAKE_SIZE];
            new Random().nextBytes(s1);
            if (in.readUnsignedByte() != 3) {
                return;
            }
            in.readFully(c1);
            out.writeByte(3);
            out.write(s1);
            out.write(c1);
            out.flush();
            byte[] c2 = new byte[SrsPublisher.HANDSHAKE_SIZE];
            in.readFully(c2);
            if (!Arrays.equals(c2, s1) || in.readUnsignedByte() != SrsPublisher.MSG_COMMAND) {
                return;
            }
            byte[] command = new byte[in.readInt()];
            in.readFully(command);
            String path = new String(command, StandardCharsets.UTF_8);
            String key = path.substring(path.lastIndexOf('/') + 1);
            for (JsonObject candidate : streams.values()) {
                if (key.equals(candidate.getAsJsonObject("cdn").getAsJsonObject("ingestionInfo").get("streamName").getAsString())) {
                    stream = candidate;
                }
            }
            byte[] status = (stream == null ? "NetStream.Publish.BadName" : SrsPublisher.PUBLISH_START).getBytes(StandardCharsets.UTF_8);
            out.writeByte(SrsPublisher.MSG_COMMAND);
            out.writeInt(status.length);
            out.write(status);
            out.flush();
            if (stream == null) {
                return;
            }
            AtomicLong count = frames.computeIfAbsent(stream.get("id").getAsString(), id -> new AtomicLong());
            while (true) {
                int type = in.readUnsignedByte();
                in.readFully(new byte[in.readInt()]);
                if (type == SrsPublisher.MSG_VIDEO) {
                    count.incrementAndGet();
                    setStreamStatus(stream, "active");
                }
            }
        } catch (IOException ended) {
            // The publisher has left.
        } finally {
            if (stream != null) {
                setStreamStatus(stream, "inactive");
            }
        }
    }

    private static void setStreamStatus(JsonObject stream, String streamStatus) {
        synchronized (stream) {
            part(stream, "status").addProperty("streamStatus", streamStatus);
        }
    }
}
