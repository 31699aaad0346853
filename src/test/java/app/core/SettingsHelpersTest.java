/*
 * Checks helpers that the settings and help screens rest on, against the test application's own
 * resources and assets. The checks cover locale tags and asset lookup with the default-locale
 * pages, timestamped file names, the help topic list and its pages, and the emissivity presets
 * with their display names.
 */
package app.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import androidx.core.util.Pair;

import com.zentetor.monarch.content.AsyncHelpLoader;
import com.zentetor.myflir.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.Locale;

import app.measure.ui.EmissivityPreset;

@RunWith(RobolectricTestRunner.class)
public class SettingsHelpersTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void pagesOfAnotherLocaleFallBackToTheDefaultOnes() {
        // The default locale is process-wide, so it is restored in finally to leave other tests
        // unaffected.
        Locale saved = Locale.getDefault();
        try {
            Locale.setDefault(Locale.FRANCE);
            assertEquals("fr-FR", LocaleUtils.getSystemLocaleTag());
        } finally {
            Locale.setDefault(saved);
        }
        // No French page exists, so pages are looked up in the default locale's folder, which must
        // hold every page listed.
        assertFalse(LocaleUtils.assetExists(context, "html/fr-FR/terms.html"));
        for (String page : new String[]{"aboutflir.htm", "aboutone.htm", "licenses.html", "terms.html"}) {
            assertTrue(page, LocaleUtils.assetExists(context, "html/" + LocaleUtils.getDefaultLocaleTag() + "/" + page));
        }
    }

    @Test
    public void fileNamesCarryTheTimestamp() {
        // The name is IMG_, eight digits, T, six digits and then the given suffix; without a
        // suffix, it ends on the digits.
        assertTrue(StorageUtils.getTimestampedString(context, R.string.image_filename_format, ".jpg")
                .matches("IMG_\\d{8}T\\d{6}\\.jpg"));
        assertTrue(StorageUtils.getTimestampedString(context, R.string.video_filename_format)
                .matches("VID_\\d{8}T\\d{6}"));
    }

    @Test
    public void helpTopicsLoadWithTheirPages() {
        // loadInBackground is called directly, so it runs on the test thread.
        List<Pair<String, String>> topics = new AsyncHelpLoader(context).loadInBackground();
        assertEquals("Getting started", topics.get(0).first);
        assertEquals("getting_started", topics.get(0).second);
        for (Pair<String, String> topic : topics) {
            // Each topic's second element names its page in the en-US help folder.
            assertTrue(topic.second, LocaleUtils.assetExists(context, "html/en-US/help/" + topic.second + ".htm"));
        }
    }

    @Test
    public void emissivityPresetsMatchWithinTheirToleranceAndNameByOrder() {
        // 0.87 and 0.3 fall within the tolerance of MATTE and GLOSSY; 0.7 matches neither and
        // gives CUSTOM.
        assertEquals(EmissivityPreset.MATTE, EmissivityPreset.fromValue(0.87));
        assertEquals(EmissivityPreset.GLOSSY, EmissivityPreset.fromValue(0.3));
        assertEquals(EmissivityPreset.CUSTOM, EmissivityPreset.fromValue(0.7));
        // Presets take their names by position in emissivity_entries, so the two must have the
        // same length.
        assertEquals(EmissivityPreset.values().length, context.getResources().getStringArray(R.array.emissivity_entries).length);
        assertEquals("Custom", EmissivityPreset.CUSTOM.getDisplayName(context));
    }
}
