/*
 * Drives the live-stream capture mode end to end against a YouTubeLiveServer on loopback. The
 * server's root reaches the app through the youtube.api.url system property, which is set before
 * and cleared after each test. ShadowGoogleAccountCredential stands in for sign-in: offerAccount
 * makes an account available, and answer settles the pending picker or consent screen. Tests press
 * the shutter and then wait on the shutter image, the server's broadcast count and lifecycle
 * status, and the mode's private liveBroadcast field. Activities the app starts are read back from
 * the shadow activity's queue.
 */
package app.capture;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;

import app.settings.SettingsManager;

import com.zentetor.myflir.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.util.Map;

import shadows.ShadowGoogleAccountCredential;
import youtube.YouTubeLiveServer;

/** The live-stream mode against YouTube's live service, replaced on loopback. */
public class LiveStreamTest extends CaptureScreen {
    private static final String ACCOUNT = "viewer@example.com";
    private YouTubeLiveServer youtube;

    @Before
    public void serve() throws IOException {
        youtube = new YouTubeLiveServer();
        // Set before launch, so the app sees the loopback root; the property is process-wide,
        // which is why stopServing clears it.
        System.setProperty("youtube.api.url", youtube.rootUrl());
    }

    @After
    public void stopServing() throws IOException {
        youtube.close();
        System.clearProperty("youtube.api.url");
    }

    /** Launches the app for a user who chose the account before, and chooses the live mode. */
    private void launchLive(boolean needsConsent) {
        // Nothing is asked, so every permission is granted up front.
        launch(true);
        ShadowGoogleAccountCredential.offerAccount(activity, ACCOUNT, needsConsent);
        // Saving the account before the mode is chosen stands for an account chosen earlier, so
        // choosing the mode opens no picker.
        SettingsManager.getInstance(activity).setYoutubeAccount(ACCOUNT);
        chooseMode(R.id.modeLive);
    }

    private Intent nextStarted(String action) {
        // Takes intents off the started-activity queue, dropping those with other actions, until
        // one matches; it returns null once the queue is empty. Each call uses up what it reads,
        // so a second call sees only later starts.
        for (Intent intent; (intent = shadowOf(activity).getNextStartedActivity()) != null; ) {
            if (intent.getAction().equals(action)) {
                return intent;
            }
        }
        return null;
    }

    @Test
    public void theFirstTapWithoutAnAccountPicksOneThatIsSavedAndUsedAndATapWhileStartingCancels() {
        launch(true);
        ShadowGoogleAccountCredential.offerAccount(activity, ACCOUNT, false);
        chooseMode(R.id.modeLive);
        // the mode asks for an account at once; the user leaves that picker
        ShadowGoogleAccountCredential.answer(activity, false);
        pressShutter();
        // peek leaves the picker in the queue; the positive answer that follows picks the offered
        // account, which the settings must then hold.
        ShadowActivity.IntentForResult picker = shadowOf(activity).peekNextStartedActivityForResult();
        assertEquals(2, picker.requestCode);
        ShadowGoogleAccountCredential.answer(activity, true);
        assertEquals(ACCOUNT, SettingsManager.getInstance(activity).getYoutubeAccount());

        // a tap while the broadcast is still being made (its sign-in held up) cancels it too
        synchronized (ShadowGoogleAccountCredential.class) {
            pressShutter();
            pressShutter();
        }
        // The cancelled start has settled once the server holds a stream but no broadcast and the
        // mode has dropped its broadcast.
        until(() -> !ReflectionHelpers.<Map<?, ?>>getField(youtube, "streams").isEmpty() && youtube.broadcastCount() == 0
                && ReflectionHelpers.getField(mode(), "liveBroadcast") == null);
        // the ended start's last change of the shutter is shown before the next tap
        sleep(200);
        idle(100);

        // A fresh tap now starts normally: the waiting image first, then a broadcast held by the
        // mode and exactly one on the server; the next tap ends it and brings back the broadcast
        // shutter.
        pressShutter();
        assertEquals(R.drawable.ic_broadcast_waiting, shutterImage());
        until(() -> ReflectionHelpers.getField(mode(), "liveBroadcast") != null);
        assertEquals(1, youtube.broadcastCount());
        pressShutter();
        until(() -> youtube.broadcastCount() == 0);
        assertEquals(R.drawable.ic_shutter_broadcast, shutterImage());
    }

    @Test
    public void aTapGoesLiveAndSharesTheWatchAddressAndAnotherEndsTheBroadcast() {
        launchLive(false);
        pressShutter();
        assertEquals(R.drawable.ic_broadcast_waiting, shutterImage());
        until(() -> shutterImage() == R.drawable.ic_broadcast_streaming);
        // The share chooser wraps the real intent in EXTRA_INTENT, and its text is the watch
        // address; the broadcast id is everything after v=, so a text ending in v=abc gives abc.
        String watch = nextStarted(Intent.ACTION_CHOOSER).<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getStringExtra(Intent.EXTRA_TEXT);
        String broadcast = watch.substring(watch.indexOf("v=") + 2);
        assertEquals("live", youtube.lifeCycleStatus(broadcast));
        // The share button must offer the same address again.
        view(R.id.liveStreamShare).performClick();
        assertEquals(watch, nextStarted(Intent.ACTION_CHOOSER).<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getStringExtra(Intent.EXTRA_TEXT));

        pressShutter();
        until(() -> "complete".equals(youtube.lifeCycleStatus(broadcast)));
        assertEquals(R.drawable.ic_shutter_broadcast, shutterImage());
        // Once the broadcast has ended, the share button is hidden.
        assertFalse(view(R.id.liveStreamShare).isShown());
    }

    @Test
    public void aConsentRequestRetriesOnceGivenAndAnApiErrorShowsTheDialogWithItsHelpLink() {
        // With needsConsent set, the first token request needs consent, so the press falls back to
        // the broadcast shutter and leaves a consent screen queued under request code 3.
        launchLive(true);
        pressShutter();
        until(() -> shutterImage() == R.drawable.ic_shutter_broadcast);
        assertEquals(3, shadowOf(activity).peekNextStartedActivityForResult().requestCode);
        // Live streaming is turned off on the server before consent is given, so the retried start
        // fails with an API error.
        youtube.setLiveStreamingEnabled(false);
        ShadowGoogleAccountCredential.answer(activity, true);

        until(() -> ShadowAlertDialog.getLatestDialog() != null);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.youtube_live_stream_error), shadowOf(dialog).getMessage());
        // The dialog's positive button opens the help page; idling lets its click run before the
        // started intent is read.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(100);
        Intent help = nextStarted(Intent.ACTION_VIEW);
        assertNotNull(help);
        assertEquals(activity.getString(R.string.youtube_live_support_url), help.getDataString());
    }
}
