package app.capture;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.icu.text.SimpleDateFormat;
import android.icu.util.TimeZone;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.zentetor.flirone.sdk.FrameRenderer;
import com.zentetor.flirone.sdk.OverlayRenderer;
import com.zentetor.flirone.sdk.measurements.Measurement;
import com.zentetor.flirone.sdk.measurements.TempUnit;
import com.zentetor.monarch.app.Analytics;
import com.zentetor.myflir.R;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException;
import com.google.api.client.googleapis.json.GoogleJsonResponseException;
import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.json.JsonFactory;
import com.google.api.client.json.jackson2.JacksonFactory;
import com.google.api.client.util.DateTime;
import com.google.api.client.util.ExponentialBackOff;
import com.google.api.services.youtube.YouTube;
import com.google.api.services.youtube.model.CdnSettings;
import com.google.api.services.youtube.model.IngestionInfo;
import com.google.api.services.youtube.model.LiveBroadcast;
import com.google.api.services.youtube.model.LiveBroadcastContentDetails;
import com.google.api.services.youtube.model.LiveBroadcastSnippet;
import com.google.api.services.youtube.model.LiveBroadcastStatus;
import com.google.api.services.youtube.model.LiveStream;
import com.google.api.services.youtube.model.LiveStreamListResponse;
import com.google.api.services.youtube.model.LiveStreamSnippet;
import com.google.api.services.youtube.model.MonitorStreamInfo;

import app.recording.RtmpStreamer;
import app.settings.SettingsManager;

import java.io.IOException;
import java.text.DateFormat;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

public class YouTubeLiveFragment extends CaptureControls implements FrameRenderer.BitmapReceiver {

    /**
     * Manages the core behavior of the YouTube Data API and allows us to perform authenticated
     * actions such as broadcast and live stream management.
     */
    public static class YouTubeApi {

        /**
         * Creates an event via POST method. createBroadcast API will also bind the
         * stream with the broadcast.
         *
         * @param youtube   service that manages the communication operations with YouTube Data API
         * @param eventDesc brief description of the event
         * @param eventName title of the event
         * @return the broadcast bound to its stream, or null if the request failed
         */
        public static LiveBroadcast createBroadcast(YouTube youtube, String eventDesc,
                                                    String eventName) throws UserRecoverableAuthIOException {
            // Format the logged start time in UTC
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
            dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));

            // Schedule the event to start five seconds from now
            Date startTime = new Date(System.currentTimeMillis() + 5000);

            Log.i("YouTube", String.format("Creating event: name='%s', description='%s', date='%s'.",
                    eventName, eventDesc, dateFormat.format(startTime)));

            try {
                // Create a liveBroadcastSnippet object and set the values for the broadcast.
                LiveBroadcastSnippet broadcastSnippet = new LiveBroadcastSnippet();
                broadcastSnippet.setTitle(eventName);
                broadcastSnippet.setScheduledStartTime(new DateTime(startTime));

                // Disable the monitor stream and request low latency.
                LiveBroadcastContentDetails contentDetails = new LiveBroadcastContentDetails();
                MonitorStreamInfo monitorStream = new MonitorStreamInfo();
                monitorStream.setEnableMonitorStream(false);
                contentDetails.setMonitorStream(monitorStream);
                // This field is set by its JSON key through the generic set call.
                contentDetails.set("enableLowLatency", true);

                // Create a liveBroadcastStatus object and set the privacy status for the broadcast.
                LiveBroadcastStatus status = new LiveBroadcastStatus();
                // An unlisted broadcast is reachable only through its link, and that link is
                // handed out by shareLiveStream.
                status.setPrivacyStatus("unlisted");

                // Create the actual broadcast
                LiveBroadcast broadcast = new LiveBroadcast();
                broadcast.setKind("youtube#liveBroadcast");
                broadcast.setSnippet(broadcastSnippet);
                broadcast.setStatus(status);
                broadcast.setContentDetails(contentDetails);

                // Order matters here. The broadcast is inserted, then the stream, then the two are
                // bound. Only the broadcast returned by bind carries the boundStreamId that
                // buildBroadcastInfo reads.
                YouTube.LiveBroadcasts.Insert liveBroadcastInsert =
                        youtube.liveBroadcasts().insert("snippet,status,contentDetails", broadcast);
                LiveBroadcast returnedBroadcast = liveBroadcastInsert.execute();

                // The stream uses the same title as the broadcast
                LiveStreamSnippet streamSnippet = new LiveStreamSnippet();
                streamSnippet.setTitle(eventName);

                CdnSettings cdnSettings = new CdnSettings();
                // Variable resolution and frame rate keep the stream from being tied to one of the
                // two frame sizes chosen in startEncoder.
                cdnSettings.set("resolution", "variable");
                cdnSettings.set("frameRate", "variable");
                cdnSettings.setIngestionType("rtmp");

                LiveStream stream = new LiveStream();
                stream.setKind("youtube#liveStream");
                stream.setSnippet(streamSnippet);
                stream.setCdn(cdnSettings);

                // Create the insert request
                YouTube.LiveStreams.Insert liveStreamInsert = youtube.liveStreams().insert("snippet,cdn", stream);

                // Execute the insert request
                LiveStream returnedStream = liveStreamInsert.execute();

                // Bind the broadcast to the live stream
                YouTube.LiveBroadcasts.Bind liveBroadcastBind =
                        youtube.liveBroadcasts().bind(returnedBroadcast.getId(),
                                "id,contentDetails,snippet,status");
                liveBroadcastBind.setStreamId(returnedStream.getId());
                return liveBroadcastBind.execute();

            } catch (GoogleJsonResponseException e) {
                System.err.println("GoogleJsonResponseException code: " + e.getStatusCode() + " : "
                        + e.getMessage());
                e.printStackTrace();
            } catch (UserRecoverableAuthIOException e) {
                // The caller catches this and launches the consent screen. This catch must stay
                // ahead of the IOException catch because the exception is a subclass of it.
                throw e;
            } catch (IOException e) {
                System.err.println("IOException: " + e.getMessage());
                e.printStackTrace();
            } catch (Throwable t) {
                System.err.println("Throwable: " + t.getStackTrace());
                t.printStackTrace();
            }

            // Every failure except a recoverable auth error ends up here. The caller shows the
            // error dialog on null.
            return null;

        }

        /**
         * Deletes a single broadcast given its ID
         *
         * @param youtube    service that manages the communication operations with YouTube Data API
         * @param broadcastId ID of broadcast to delete
         */
        public static void deleteBroadcast(YouTube youtube, String broadcastId) throws IOException {
            YouTube.LiveBroadcasts.Delete liveBroadcastDelete = youtube.liveBroadcasts().delete(broadcastId);
            liveBroadcastDelete.execute();
        }

        /**
         * Ends broadcast given the ID
         *
         * @param youtube    service that manages the communication operations with YouTube Data API
         * @param broadcastId ID of broadcast to end
         */
        public static void endBroadcast(YouTube youtube, String broadcastId) throws IOException {
            YouTube.LiveBroadcasts.Transition liveBroadcastTransition =
                    youtube.liveBroadcasts().transition("complete", broadcastId, "status");
            liveBroadcastTransition.execute();
        }

        /**
         * Converts broadcast (which also is binded to a live stream) to a BroadcastInfo object
         *
         * @param youtube   service that manages the communication operations with YouTube Data API
         * @param broadcast a binded LiveBroadcast
         * @return a BroadcastInfo object
         */
        public static BroadcastInfo buildBroadcastInfo(YouTube youtube, LiveBroadcast broadcast) throws IOException {

            BroadcastInfo broadcastInfo = new BroadcastInfo();
            broadcastInfo.setBroadcast(broadcast);

            // Get back the binded stream to extract the ingestUrl
            String boundLiveStreamId = broadcast.getContentDetails().getBoundStreamId();
            // With no bound stream, ingestUrl stays null and getIngestUrl returns null.
            if (boundLiveStreamId != null) {
                String ingestUrl = fetchIngestUrl(youtube, boundLiveStreamId);
                broadcastInfo.setIngestUrl(ingestUrl);
            }
            return broadcastInfo;
        }

        /**
         * Extracts embedded ingestUrl from a stream, ingestUrl is needed for streaming live
         *
         * @param youtube  service that manages the communication operations with YouTube Data API
         * @param streamId ID of stream to get ingestUrl
         * @return the ingestion address joined with the stream name, or an empty string if the
         * stream was not found
         */
        public static String fetchIngestUrl(YouTube youtube, String streamId) throws IOException {

            String ingestUrl = "";

            YouTube.LiveStreams.List liveStreamList = youtube.liveStreams().list("cdn");
            liveStreamList.setId(streamId);
            LiveStreamListResponse liveStreamListResponse = liveStreamList.execute();
            List<LiveStream> returnedStreamList = liveStreamListResponse.getItems();
            // If no stream matches the ID, the result is an empty string. Otherwise address A and
            // stream name K give "A/K".
            if (!returnedStreamList.isEmpty()) {
                LiveStream stream = returnedStreamList.get(0);
                IngestionInfo ingestionInfo = stream.getCdn().getIngestionInfo();
                // The address alone is not enough to push to. The stream name must be appended
                // after a slash.
                ingestUrl = ingestionInfo.getIngestionAddress() + "/" + ingestionInfo.getStreamName();
            }
            return ingestUrl;
        }

        /**
         * Transitions a broadcast to "live" which allows us to stream on YouTube Servers
         *
         * @param youtube    service that manages the communication operations with YouTube Data API
         * @param broadcastId ID of broadcast that we are transitioning to "live" stream
         */
        public static void goLive(YouTube youtube, String broadcastId) throws IOException {
            // Sleep for 5000 ms for YouTube to process the binded stream
            try {
                // An interrupt only cuts the wait short. The transition is still attempted.
                Thread.sleep(5000);
            } catch(InterruptedException ex) {
                Log.e("YouTube", "", ex);
            }

            // Transition events to "live"
            YouTube.LiveBroadcasts.Transition liveBroadcastTransition =
                    youtube.liveBroadcasts().transition("live", broadcastId, "status");
            liveBroadcastTransition.execute();
        }
    }


    /**
     * BroadcastInfo holds a YouTube broadcast together with the RTMP ingest url of the stream
     * bound to it.
     */
    public static class BroadcastInfo {

        // Attributes
        private LiveBroadcast broadcast;
        private String ingestUrl;

        /**
         * Returns the broadcast id
         *
         * @return string that is associated with broadcast
         */
        public String getBroadcastId() {
            // setBroadcast must be called before any getter that reads the broadcast, or these
            // calls throw on null.
            return this.broadcast.getId();
        }

        /**
         * Returns the ingest url to push to YouTube, null if broadcast not binded to a stream
         *
         * @return url to push to
         */
        public String getIngestUrl() {
            return this.ingestUrl;
        }

        /**
         * Returns the title of the broadcast
         *
         * @return string that has the title
         */
        public String getTitle() {
            return this.broadcast.getSnippet().getTitle();
        }


        /**
         * Returns the watchable link for a particular broadcast
         *
         * @return link
         */
        public String getWatchUrl() {
            // The broadcast ID is used as the video ID in the watch link.
            return "http://www.youtube.com/watch?v=" + getBroadcastId();
        }

        /**
         * Set the liveBroadcast object of this broadcastInfo object
         *
         * @param broadcast a LiveBroadcast object type
         */
        public void setBroadcast(LiveBroadcast broadcast) {
            this.broadcast = broadcast;
        }

        /**
         * Set the ingestUrl of this broadcastInfo object
         *
         * @param ingestUrl the RTMP url to push the stream to
         */
        public void setIngestUrl(String ingestUrl) {
            this.ingestUrl = ingestUrl;
        }
    }

    // Constants
    private final static int REQUEST_CODE_ACCOUNT_PICKER = 2;
    private final static int REQUEST_CODE_AUTH_RECOVERABLE = 3;

    /**
     * The root address of the YouTube Data API: the setting youtube.api.url (a system property),
     * else the real one.
     */
    private static String apiRootUrl() {
        return System.getProperty("youtube.api.url", YouTube.DEFAULT_ROOT_URL);
    }

    //Fields
    private volatile BroadcastInfo liveBroadcast;
    final HttpTransport transport = AndroidHttp.newCompatibleTransport();
    final JsonFactory jsonFactory = new JacksonFactory();
    GoogleAccountCredential credential;
    private boolean initialized;
    /**
     * This is set when the broadcast goes live. It is read for the duration in onShutterTapped.
     */
    private long startTime;
    /**
     * This is true from the start tap until startBroadcast's finally block, or until a cancel tap.
     */
    private volatile boolean starting;
    private volatile boolean live = false;
    private RtmpStreamer encoder;
    private View shareButton;
    private TempUnit tempUnit;
    private Matrix rotationMatrix = new Matrix();
    private HandlerThread renderThread;
    private OverlayRenderer overlayRenderer;
    @Override
    protected boolean hasStorageSpace() {
        // Frames go to an RTMP URL rather than local storage, so this mode always reports enough
        // space.
        return true;
    }

    // Data fields for OverlayRenderer
    Collection<Measurement> measurements;
    private int irWidth;
    private int irHeight;
    private String ingestUrl = null;


    /**
     * Deletes the pending broadcast on YouTube and resets the live state
     */
    private void deleteBroadcast() {
        // A new client is built for each call from the credential set up in bindModeView.
        YouTube api = new YouTube.Builder(transport, jsonFactory, credential)
                .setApplicationName(getContext().getApplicationInfo().name).setRootUrl(apiRootUrl()).build();
        try {
            if (liveBroadcast != null) {
                YouTubeApi.deleteBroadcast(api, liveBroadcast.getBroadcastId());
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // The state is cleared whether or not the delete request succeeded.
            liveBroadcast = null;
            live = false;
        }
    }

    /**
     * Instantiates a LiveBroadcast object on YouTube Data API, it will also bind the live stream
     * to the broadcast allowing support for RTMP encoder streaming sessions
     */
    private void startBroadcast() {
        YouTube api = new YouTube.Builder(transport, jsonFactory, credential)
                .setApplicationName(getContext().getApplicationInfo().name).setRootUrl(apiRootUrl()).build();

        try {

            // Set default title to the current date and time
            String dateString = DateFormat.getDateTimeInstance(
                    DateFormat.SHORT, DateFormat.LONG).format(new Date());

            // The broadcast is created with an empty description and a title built from the
            // current short date and long time.
            LiveBroadcast returnedBroadcast = YouTubeApi.createBroadcast(api, "",
                    getContext().getResources().getString(R.string.live_stream_title, dateString));

            // On null the method returns early, but the finally block still clears starting and
            // restores the shutter icon.
            if (returnedBroadcast != null) {
                liveBroadcast = YouTubeApi.buildBroadcastInfo(api, returnedBroadcast);
            } else {
                showErrorDialogAsync();
                return;
            }

            String encoderURL = liveBroadcast.getIngestUrl();
            String broadcastId = liveBroadcast.getBroadcastId();

            // Start the encoder, unless a cancel tap came while the broadcast was made
            if (starting) {
                startEncoder(encoderURL);
            }

            // Each goLive call sleeps 5 s before it transitions. A failure adds one to retry, and
            // once retry has passed 3 the next failure is rethrown. That allows up to five
            // attempts, or about 25 s of sleeping, before the outer catch runs.
            int retry = 0;
            // A cancel tap clears starting and deletes the broadcast, which ends the wait.
            while(!live && starting) {
                try {
                    YouTubeApi.goLive(api, broadcastId);
                    // A cancel tap during the go-live wait has ended this start.
                    live = starting;
                } catch(IOException e) {
                    // Broadcast already went live, no action needed
                    if (e instanceof GoogleJsonResponseException && ((GoogleJsonResponseException) e).getDetails() != null
                            && String.valueOf(((GoogleJsonResponseException) e).getDetails().getMessage()).contains("Redundant")) {
                        live = starting;
                        continue;
                    }
                    if(retry <= 3) retry += 1;
                    else throw e;
                }
            }

        } catch (final UserRecoverableAuthIOException e) {
            ((Activity) getContext()).startActivityForResult(
                    e.getIntent(), REQUEST_CODE_AUTH_RECOVERABLE);
        } catch (IOException e) {
            Log.e("YouTube", "", e);
            // A reason containing "NotEnabled" on the first error shows the dialog with the help
            // link. Every other IOException gets a generic toast. The size check guards get(0).
            if (e instanceof GoogleJsonResponseException && ((GoogleJsonResponseException) e).getDetails() != null &&
                    ((GoogleJsonResponseException) e).getDetails().getErrors() != null &&
                    ((GoogleJsonResponseException) e).getDetails().getErrors().size() > 0 &&
                    (((GoogleJsonResponseException) e).getDetails().getErrors().get(0).getReason().contains("NotEnabled"))) {
                showErrorDialogAsync();
            } else {
                ((Activity) getContext()).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(getContext(), R.string.toast_unknown_error, Toast.LENGTH_LONG).show();
                    }
                });
            }
        } finally {
            // This runs on every path: success, null broadcast, or exception. It clears starting
            // and updates the UI on the main thread, because startBroadcast runs on an executor
            // thread. A start that did not go live, cancelled or failed, stops its encoder and
            // deletes its broadcast.
            if (!live && liveBroadcast != null) {
                stopEncoder();
                deleteBroadcast();
            }
            starting = false;
            ((Activity) getContext()).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (live) {
                        // This time is the base for the VideoLength value logged when the shutter
                        // ends the stream.
                        startTime = System.currentTimeMillis();
                        shareButton.setVisibility(View.VISIBLE);
                        animateShutterImage(R.drawable.ic_broadcast_streaming);
                        shareLiveStream();
                    } else {
                        animateShutterImage(R.drawable.ic_shutter_broadcast);
                    }
                }
            });
        }
    }

    /**
     * Opens the YouTube live support page
     *
     * @param dialog the dialog generating the callback
     * @param which  the value, indicating which button was pressed
     */
    private void openYoutubeHelp(DialogInterface dialog, int which) {
        String url = getContext()
                .getString(R.string.youtube_live_support_url);
        Intent i = new Intent(Intent.ACTION_VIEW);
        i.setData(Uri.parse(url));
        getContext().startActivity(i);
    }

    private void showErrorDialog() {
        new AlertDialog.Builder(getContext())
                .setTitle(R.string.dialog_error_title)
                .setNegativeButton(R.string.cancel, null)
                .setPositiveButton(R.string.open_youtube, this::openYoutubeHelp)
                .setMessage(R.string.youtube_live_stream_error)
                .setIcon(R.drawable.ic_broadcast_white)
                .create()
                .show();
    }

    private void shareLiveStream() {
        // A null liveBroadcast means there is nothing to share, so the share button does nothing.
        if (liveBroadcast == null) {
            return;
        }
        Intent sendIntent = new Intent(Intent.ACTION_SEND);
        sendIntent.setType("text/plain");
        sendIntent.putExtra(Intent.EXTRA_SUBJECT, liveBroadcast.getTitle());
        sendIntent.putExtra(Intent.EXTRA_TEXT, liveBroadcast.getWatchUrl());
        getContext().startActivity(Intent.createChooser(sendIntent, getContext().getResources()
                .getString(R.string.menu_share)));
    }

    /**
     * startBroadcast runs off the main thread, and the dialog must be built on the UI thread.
     */
    private void showErrorDialogAsync() {
        ((Activity) getContext()).runOnUiThread(this::showErrorDialog);
    }

    /**
     * Creates a HandlerThread to record / stream live
     *
     * @param outputVideo RTMP url of where the stream will go
     */
    private void startEncoder(String outputVideo) {

        final int videoHeight = 720;
        int videoWidth;

        // getRotation() is used as the screen rotation in degrees. A quarter turn (90, 270, -90)
        // gives a width of 960; 0 or 180 gives 540. The height is always 720.
        if (getRotation() % 180 != 0) {
            videoWidth = 960;
        } else {
            videoWidth = 540;
        }

        // Rotate the frames to match the current orientation
        rotationMatrix.reset();
        switch (getRotation()) {
            // The rotation turns the frame about the origin, and the translation moves it back
            // into positive coordinates. For example, a -90° turn sends x into negative y, and
            // shifting by videoHeight moves it back on canvas. Any value not listed here leaves
            // the frames unrotated.
            case 90:
                rotationMatrix.setRotate(-90);
                rotationMatrix.postTranslate(videoHeight, 0);
                break;
            case 270:
                rotationMatrix.setRotate(90);
                rotationMatrix.postTranslate(0, videoWidth);
                break;
            case 180:
                rotationMatrix.setRotate(180);
                rotationMatrix.postTranslate(videoWidth, videoHeight);
                break;
            case -90:
                rotationMatrix.setRotate(90);
                rotationMatrix.postTranslate(0, videoWidth);
                break;
        }

        // This thread is quit in stopEncoder. Each start creates a new thread.
        renderThread = new HandlerThread("YouTubeEncoder");
        renderThread.start();
        new Handler(renderThread.getLooper())
                .post(new Runnable() {
                    @Override
                    public void run() {
                        // The encoder is created on the render thread before this fragment
                        // registers for frames. onBitmapReceived therefore always has an encoder
                        // when frames start arriving from here.
                        encoder = new RtmpStreamer(outputVideo, videoWidth, videoHeight);
                        encoder.startRecording(null);
                        FrameRenderer.addBitmapReceiver(YouTubeLiveFragment.this);
                        FrameRenderer.startRecording();
                    }
                });
    }

    /**
     * Stops the encoder and its handler thread and resets the live state
     */
    private void stopEncoder() {
        // Frames are cut off before the encoder stops, so no frame is written to a stopped
        // encoder.
        FrameRenderer.stopRecording();
        FrameRenderer.removeBitmapReceiver(YouTubeLiveFragment.this);
        if (encoder != null) {
            encoder.stop();
        }
        ingestUrl = null;
        live = false;
        if (renderThread != null) renderThread.quit();
    }

    /**
     * Finds the share button in the layout, sets its click listener and the broadcast icon
     *
     * @param layout the view of this capture mode
     */
    @Override
    void setupViews(View layout) {
        animateShutterImage(R.drawable.ic_shutter_broadcast);
        shareButton = layout.findViewById(R.id.liveStreamShare);
        shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                shareLiveStream();
            }
        });
    }

    /**
     * Sets up this mode when the user selects it
     * - Creates the overlay renderer drawn onto the streamed frames
     * - Initializes the YouTube credentials once
     * - Restarts the encoder if a broadcast is still active
     */
    @Override
    void bindModeView() {

        overlayRenderer = new OverlayRenderer(getContext());

        // Credentials are set up once per fragment instance. Later calls to this method only
        // rebuild the overlay renderer and resume.
        if (!initialized) {
            // Initialize credentials and service object. Youtube Data Api is what we use to list,
            // remove, create, setup-up broadcasts, setup streams
            List<String> scopes = Arrays.asList("profile", "https://www.googleapis.com/auth/youtube");
            credential = GoogleAccountCredential.usingOAuth2(
                    getContext().getApplicationContext(), scopes);
            // The backoff object is passed to the credential through setBackOff.
            credential.setBackOff(new ExponentialBackOff());

            String accountName = SettingsManager.getInstance(getContext()).getYoutubeAccount();
            // If no account is saved, the picker is launched, and its result arrives with
            // REQUEST_CODE_ACCOUNT_PICKER.
            if (accountName != null) {
                credential.setSelectedAccountName(accountName);
            } else {
                ((Activity) getContext()).startActivityForResult(credential.newChooseAccountIntent(),
                        REQUEST_CODE_ACCOUNT_PICKER);
            }

            initialized = true;
        }

        // Resume live session when the mode was paused
        if (liveBroadcast != null) {
            final String encoderUrl = liveBroadcast.getIngestUrl();
            startEncoder(encoderUrl);
            live = true;
            animateShutterImage(R.drawable.ic_broadcast_streaming);
        }
    }


    @Override
    public void onShutterTapped() {
        // The shutter has three states. While live, a tap ends the broadcast. While starting, a
        // tap cancels it. Otherwise a tap begins a new one.
        if (live) {
            // The encoder stops first. Ending the broadcast is a network call, so it runs on its
            // own thread, and liveBroadcast is cleared there even if the call fails.
            stopEncoder();
            Executors.newSingleThreadExecutor().execute(new Runnable() {
                @Override
                public void run() {
                    //Access YouTube API and end broadcast
                    YouTube api = new YouTube.Builder(transport, jsonFactory, credential)
                            .setApplicationName(getContext().getApplicationInfo().name).setRootUrl(apiRootUrl()).build();

                    try {
                        YouTubeApi.endBroadcast(api, liveBroadcast.getBroadcastId());
                    } catch (IOException | IllegalArgumentException e) {
                        e.printStackTrace();
                    } finally {
                        liveBroadcast = null;
                    }
                }
            });
            shareButton.setVisibility(View.INVISIBLE);
            animateShutterImage(R.drawable.ic_shutter_broadcast);
            // The duration is in whole seconds, with the fraction dropped. For example, 125900 ms
            // becomes 125.
            final long totalTime = TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis() - startTime);
            Analytics.logEvent("LiveStream", new HashMap<String, String>() {{
                put("VideoLength",
                        String.format("%d", totalTime));
                put("ScreenView",
                        "LiveScreen");
            }
            });
        } else if (starting) {
            // A cancel during startup deletes the broadcast only if it was already created. If it
            // was not, just the flag and the icon are reset, and the start deletes it once made.
            starting = false;
            if (liveBroadcast != null) {
                stopEncoder();
                Executors.newSingleThreadExecutor().execute(this::deleteBroadcast);
            }
            animateShutterImage(R.drawable.ic_shutter_broadcast);
        } else {

            // Get the temperature unit from the settings manager (already set for preferred unit)
            tempUnit = SettingsManager.requireInstance().getTemperatureUnit();

            // If no account is selected yet, the saved account is tried before asking the user to
            // pick one.
            if(credential.getSelectedAccountName() == null) {
                credential.setSelectedAccountName(SettingsManager.getInstance(getContext()).getYoutubeAccount());
            }

            if (credential.getSelectedAccountName() == null) {
                ((Activity) getContext()).startActivityForResult(credential.newChooseAccountIntent(),
                        REQUEST_CODE_ACCOUNT_PICKER);
            } else {
                starting = true;
                animateShutterImage(R.drawable.ic_broadcast_waiting);
                // Network calls run on a single-use executor thread, not the UI thread.
                Executors.newSingleThreadExecutor().execute(this::startBroadcast);
            }
        }
    }


    @Override
    public void stop() {
        super.stop();
        // Only the encoder is stopped here. liveBroadcast is kept so that bindModeView can resume
        // pushing to the same ingest URL.
        if (live) {
            stopEncoder();
        }
    }

    @Override
    public boolean supportsTimer() {
        return false;
    }

    @Override
    public void deactivate() {
        super.deactivate();
        shareButton.setVisibility(View.GONE);
    }

    @Override
    public int getModeColor() {
        return R.color.youtube_red;
    }


    @Override
    public void activate() {
        super.activate();
        // The share button is shown only while the stream is live.
        shareButton.setVisibility(live ? View.VISIBLE : View.GONE);
    }

    /**
     * Handles a rendered frame as argument, will apply overlay and fire it to the RTMP stream
     *
     * @param frame the rendered frame
     */
    @Override
    public void onBitmapReceived(Bitmap frame) {
        // Draw the overlay if available
        overlayRenderer.setRenderedSize(frame.getWidth(), frame.getHeight());
        // The overlay is drawn into the frame itself, before rotation, using the latest
        // measurements from attachMeasurements.
        overlayRenderer.setIRSize(irWidth, irHeight);
        overlayRenderer.draw(frame, getRotation(), measurements, tempUnit);

        // Rotate if needed
        Bitmap toSend = (rotationMatrix.isIdentity()) ? frame :
                Bitmap.createBitmap(frame, 0, 0, frame.getWidth(), frame.getHeight(),
                        rotationMatrix, false);
        encoder.writeFrame(toSend);
    }

    @Override
    public void onTelemetryReceived(int meterValue, boolean batteryCharging, boolean needsBackgroundCorrection) {

    }

    @Override
    public void attachMeasurements(Collection<Measurement> measurements, int irWidth, int irHeight) {
        // Update any overlay info
        this.irWidth = irWidth;
        this.irHeight = irHeight;
        this.measurements = measurements;
    }

}
