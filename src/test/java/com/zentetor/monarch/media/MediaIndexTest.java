/*
 * Drives the capture media index through the app's content resolver under Robolectric. Each test
 * fills the shared capture folder with small files and seeds rows with insert or
 * MediaScanner.insertMediaEntry. It then reads the rows back as a map from path to type. The first
 * test runs MediaScanner once and checks which files it lists and which rows it drops. The second
 * checks the provider's latest and single-item queries, file opening and deletion. The folder is
 * emptied before each test, so only the files that test writes are there for the scan.
 */
package com.zentetor.monarch.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import android.app.Application;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;

import app.media.CaptureFiles;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class MediaIndexTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final ContentResolver resolver = app.getContentResolver();
    /**
     * folder is the capture folder that the scanner walks and that the provider is expected to
     * open files from.
     */
    private final File folder = CaptureFiles.getMediaDirectory();

    @Before
    public void emptyTheCaptureFolder() {
        for (File file : folder.listFiles()) {
            file.delete();
        }
    }

    /**
     * Writes a one-byte file under the given name in the capture folder and returns its path,
     * which is the key rows are matched by; that one byte is what the stat size check in the
     * second test reads back.
     */
    private String capture(String name) throws IOException {
        File file = new File(folder, name);
        Files.write(file.toPath(), new byte[] {1});
        return file.getPath();
    }

    /**
     * Queries the path and type columns into a map keyed by path, so assertions compare whole row
     * sets regardless of their order; two rows with the same path would fold into one entry.
     */
    private Map<String, String> media(Uri uri) {
        Map<String, String> media = new HashMap<>();
        try (Cursor cursor = resolver.query(uri, new String[] {"path", "type"}, null, null, null)) {
            while (cursor.moveToNext()) {
                media.put(cursor.getString(0), cursor.getString(1));
            }
        }
        return media;
    }

    /**
     * Inserts a PHOTO row straight through the provider with an explicit added value, so tests can
     * order rows without waiting on clock time; the path need not lie in the capture folder.
     */
    private void index(String path, long added) {
        ContentValues values = new ContentValues();
        values.put("path", path);
        values.put("added", added);
        values.put("type", "PHOTO");
        resolver.insert(CaptureFiles.getContentUri(), values);
    }

    @Test
    public void theScannerIndexesNewCapturesButNotTheirVisualSiblingsAndDropsRowsOfGoneFiles() throws Exception {
        String photo = capture("IMG_1.jpg");
        capture("IMG_1_vis.jpg");
        capture("notes.txt");
        String video = capture("VID_1.mp4");
        String timelapse = capture("VID_2_timelapse.mp4");
        // A row for IMG_0.jpg, a file that is never written, which the scan is expected to drop.
        MediaScanner.insertMediaEntry(Uri.fromFile(new File(folder, "IMG_0.jpg")), CaptureFiles.MediaType.PHOTO, app);
        // IMG_1.jpg is already indexed before the scan, so the scan meets both a known file and
        // new ones.
        index(photo, 1);

        // handleIntent runs the intent service's work on the test thread, so the scan has finished
        // when the assertion runs.
        Robolectric.buildIntentService(MediaScanner.class, new Intent(app, MediaScanner.class)).create().handleIntent();

        // Expected types follow the names: .jpg is PHOTO, .mp4 is VIDEO and a _timelapse suffix is
        // TIME_LAPSE; IMG_1_vis.jpg and notes.txt get no row, and the IMG_0.jpg row is gone.
        assertEquals(Map.of(photo, "PHOTO", video, "VIDEO", timelapse, "TIME_LAPSE"), media(CaptureFiles.getContentUri()));
    }

    @Test
    public void theProviderAnswersTheLatestAndOneItemOpensOnlyMediaFilesAndDeletesRows() throws Exception {
        String older = capture("IMG_1.jpg");
        String newer = capture("IMG_2.jpg");
        File outside = new File(app.getFilesDir(), "IMG_3.jpg");
        Files.write(outside.toPath(), new byte[] {1});
        // Added values 1, 3 and 2 make the newer photo latest, while the file outside the capture
        // folder sits between the two.
        index(older, 1);
        index(newer, 3);
        index(outside.getPath(), 2);

        // The latest URI is expected to answer only the row with the greatest added value, 3.
        assertEquals(Map.of(newer, "PHOTO"), media(Uri.withAppendedPath(CaptureFiles.getContentUri(), "latest")));
        assertEquals(Map.of(older, "PHOTO"), media(CaptureFiles.buildItemUri(older)));
        assertEquals(1, resolver.openFileDescriptor(CaptureFiles.buildItemUri(older), "r").getStatSize());
        // The outside file exists and has a row, yet opening it is expected to fail because it is
        // not in the capture folder; the next line covers a path in the folder that has no file.
        assertThrows(FileNotFoundException.class, () -> resolver.openFileDescriptor(CaptureFiles.buildItemUri(outside.getPath()), "r"));
        assertThrows(FileNotFoundException.class, () -> resolver.openFileDescriptor(CaptureFiles.buildItemUri(folder + "/IMG_4.jpg"), "r"));

        // Delete is expected to report one row and to leave the other two rows, the outside one
        // included.
        assertEquals(1, resolver.delete(CaptureFiles.buildItemUri(older), null, null));
        assertEquals(Map.of(newer, "PHOTO", outside.getPath(), "PHOTO"), media(CaptureFiles.getContentUri()));
    }
}
