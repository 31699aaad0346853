/*
 * Copies an image returned by another app into a new timestamped photo file, then registers it
 * with MediaScanner as a photo.
 */
package capture;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import app.media.CaptureFiles;

import com.zentetor.monarch.media.MediaScanner;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Takes in what the viewer app hands back: the image it exported is copied into the media
 * directory as a new photo and added to the library. Without a returned image the viewer edited
 * the file in place, and nothing is left to do.
 */
public class ExportHelper {

    public void onExportResult(Intent data, Activity activity) {
        // data is null when the other app returned no intent.
        Uri exported = data == null ? null : data.getData();
        if (exported == null) {
            return;
        }
        File file = CaptureFiles.createImageFile(activity);
        // Try-with-resources closes both streams before the entry is added, so the file is
        // complete when it is listed.
        try (InputStream in = activity.getContentResolver().openInputStream(exported);
             OutputStream out = new FileOutputStream(file)) {
            // Copies in 8 KiB chunks until read returns -1 at end of stream.
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
        } catch (IOException e) {
            e.printStackTrace();
            // A failed copy deletes the partial file and skips the media entry, so the library
            // never lists a truncated image.
            file.delete();
            return;
        }
        MediaScanner.insertMediaEntry(Uri.fromFile(file), CaptureFiles.MediaType.PHOTO, activity);
    }
}
