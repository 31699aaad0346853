/*
 * Checks rules under the live screen without launching it. These are OrientationListener's bands
 * and its reporting of changes, the mapping from image-mode buttons to fusion modes, and
 * SettingsManager's saving of measurements and restoring of a checkpoint. Phone.tearDown runs
 * after each test.
 */
package app.liveview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;

import android.app.Application;

import com.zentetor.flirone.sdk.FlirImage.FusionMode;
import com.zentetor.flirone.sdk.measurements.SpotMeasurement;
import com.zentetor.myflir.R;

import app.core.OrientationListener;
import app.core.OrientationListener.Orientation;
import app.settings.SettingsManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import start.Phone;

/** The rules that the live screen's jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class LiveRulesTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void forget() throws Exception {
        Phone.tearDown();
    }

    @Test
    public void orientationChangesOnlyInsideABandAndIsToldOnce() {
        List<Orientation> told = new ArrayList<>();
        OrientationListener listener = new OrientationListener(app, 3, told::add);
        // Traced: 10 tells PORTRAIT, and 350 stays portrait without telling again; 95 tells
        // REVERSED_LANDSCAPE, and 45 and 110 keep it. 180 tells REVERSED_PORTRAIT and 270 tells
        // LANDSCAPE, which 300 and -1 keep.
        for (int degrees : new int[] {10, 350, 95, 45, 110, 180, 270, 300, -1}) {
            listener.onOrientationChanged(degrees);
        }
        // 45 and 300 lie between bands and keep the last orientation, as an unknown reading (-1) does
        assertEquals(List.of(Orientation.PORTRAIT, Orientation.REVERSED_LANDSCAPE, Orientation.REVERSED_PORTRAIT,
                Orientation.LANDSCAPE), told);
    }

    @Test
    public void onlyTheFourImageModeButtonsNameAFusionMode() {
        assertEquals(FusionMode.Blending, LiveViewFragment.fusionModeForId(R.id.image_mode_blending_btn));
        // Any other id is refused with IllegalArgumentException rather than mapped to a default.
        assertThrows(IllegalArgumentException.class, () -> LiveViewFragment.fusionModeForId(R.id.paletteButton));
    }

    @Test
    public void anEmptiedKindOfMeasurementIsForgottenAndACheckpointNeverSavedEmptiesTheSettings() {
        SettingsManager settings = SettingsManager.getInstance(app);
        settings.saveMeasurements(List.of(new SpotMeasurement()));
        // Saving an empty list after a spot leaves nothing to load, rather than the old spot.
        settings.saveMeasurements(List.of());
        assertFalse(settings.loadMeasurements().iterator().hasNext());

        settings.setShowIrScale(true);
        // No checkpoint was ever saved, so restoring one resets the IR-scale flag that was set
        // just before.
        settings.restoreCheckpoint();
        assertFalse(settings.isShowIrScale());
    }
}
