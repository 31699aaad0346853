/*
 * Checks two widgets outside any app screen: a view built with no attributes that takes a null
 * frame, and a record indicator whose counting depends on being attached to a window. The main
 * looper's clock is advanced by hand, so timed updates happen only inside idle. Phone.tearDown
 * runs after each test to undo shared state.
 */
package com.zentetor.monarch.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;
import android.view.ViewGroup;

import androidx.appcompat.view.ContextThemeWrapper;

import com.zentetor.myflir.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

import start.Phone;

/** The widgets' own rules, on views outside the app's screens. */
@RunWith(RobolectricTestRunner.class)
public class WidgetsTest {
    /**
     * The app theme is wrapped around the application so that the widgets can resolve their themed
     * attributes.
     */
    private final Context context = new ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.AppTheme);

    @After
    public void forget() throws Exception {
        Phone.tearDown();
    }

    private static void idle(long millis) {
        // Advancing the paused main looper runs every message due within the span, so a 1000 ms
        // idle lets at least one indicator tick through.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Test
    public void aFlirViewWithoutAnImageTakesANullFrameAndRefreshes() {
        FlirView view = new FlirView(context, null);
        // A null frame followed by refresh must neither throw nor produce a top bitmap.
        view.setFrame(null);
        view.refresh();
        assertNull(view.getTopBitmap());
    }

    @Test
    public void theRecordIndicatorCountsOnlyWhileInAWindow() {
        Activity activity = Robolectric.setupActivity(Activity.class);
        RecordIndicator indicator = new RecordIndicator(context, null);
        activity.setContentView(indicator);
        indicator.start();
        idle(1000);
        assertNotEquals("", indicator.getText().toString());
        ((ViewGroup) indicator.getParent()).removeView(indicator);
        // The text is cleared after detaching, so any count written while the view is out of a
        // window would show.
        indicator.setText("");
        idle(2000);
        assertEquals("", indicator.getText().toString());
        // Attaching again restarts the count without another start() call.
        activity.setContentView(indicator);
        idle(1000);
        assertNotEquals("", indicator.getText().toString());
    }
}
