package app.media;

import android.content.Context;
import android.net.Uri;

import app.core.StorageUtils;

import com.zentetor.myflir.R;

import java.io.File;

/**
 * Names the files that captures are written to, all in the media directory, and the content URIs
 * under which the media provider lists them.
 */
public final class CaptureFiles {
    private static final Uri CONTENT_URI = Uri.parse("content://com.zentetor.myflir.media.provider/media");

    public enum MediaType {
        PHOTO,
        PANORAMA,
        TIME_LAPSE,
        VIDEO
    }

    private CaptureFiles() {
    }

    /** The directory of all captures; it is created when missing. */
    public static File getMediaDirectory() {
        File directory = new File(StorageUtils.FLIR_DIR);
        directory.mkdirs();
        return directory;
    }

    /** A new photo file, named after the current time. */
    public static File createImageFile(Context context) {
        return new File(getMediaDirectory(), StorageUtils.createFileName(context, R.string.image_filename_format, ".jpg"));
    }

    /**
     * The file that the image at path is saved to with its overlay: the image itself, so that the
     * library keeps one file per capture.
     */
    public static File getExportFile(Context context, String path) {
        return new File(path);
    }

    public static File videoFile(Context context) {
        return new File(getMediaDirectory(), StorageUtils.createFileName(context, R.string.video_filename_format, ".mp4"));
    }

    /** A video file whose name ends with the time-lapse suffix, by which the scanner tells it apart. */
    public static File timelapseFile(Context context) {
        String suffix = context.getString(R.string.timelapse_filename_suffix);
        return new File(getMediaDirectory(), StorageUtils.createFileName(context, R.string.video_filename_format, suffix + ".mp4"));
    }

    /** The URI of the provider's list of media. */
    public static Uri getContentUri() {
        return CONTENT_URI;
    }

    /** The URI of one file's entry: the whole path is one encoded segment under the list's URI. */
    public static Uri buildItemUri(String path) {
        return CONTENT_URI.buildUpon().appendPath(path).build();
    }
}
