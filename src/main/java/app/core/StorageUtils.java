/*
 * Helpers for media files on external storage: timestamped names from string resources, free space
 * in megabytes, a resource-formatted name built from a local file's name, and copying a stream
 * into a file while reporting download progress to a task.
 */
package app.core;

import android.content.Context;
import android.os.Environment;
import android.text.format.Time;

import app.media.CaptureFiles;

import com.zentetor.flirone.sdk.log.Logme;
import com.zentetor.monarch.content.NetworkingAsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.regex.Pattern;

public class StorageUtils
{
	private static final String TAG = "StorageUtils";

	public static final String FLIR_DIR = Environment.getExternalStorageDirectory().getAbsolutePath() + "/DCIM/FLIR";
	public static final String UPDATES_DIR = Environment.getExternalStorageDirectory().getAbsolutePath() + "/Android/data/%s/FLIROne/Updates";

	public static String getTimestampedString(Context context, int resStringId)
	{
		return getTimestampedString(context, resStringId, null);
	}

	public static String getTimestampedString(Context context, int resStringId, String extension)
	{
		Time now = new Time();
		now.setToNow();
		// The pattern gives year, month, day, a T, then hours, minutes and seconds. When an
		// extension is given, it is appended to the timestamp before it is formatted into the
		// resource string.
		String timestamp = now.format("%Y%m%dT%H%M%S");
		if (extension != null)
		{
			return context.getString(resStringId, timestamp + extension);
		}
		return context.getString(resStringId, timestamp);
	}

	private static void ensureDirectory(String dirname)
	{
		File directory = new File(dirname);
		directory.mkdirs();
	}

	public static long getFreeSpaceMb()
	{
		// 1048576 is 1024 * 1024 bytes. Integer division rounds down, so 1.5 MB free reports 1.
		return CaptureFiles.getMediaDirectory().getUsableSpace() / 1048576;
	}

	public static String formatFileName(Context context, int resStringId, String localFile)
	{
		// Example: "/x/IMG_ab12.jpg" gives the simple name "IMG_ab12.jpg" and the id "ab12". A
		// name with no underscore throws before anything is deleted. Otherwise the local file is
		// deleted before the name is returned.
		String simpleName = localFile.split("/")[localFile.split("/").length - 1];
		String uuid = simpleName.split(Pattern.quote("_"))[1].split(Pattern.quote("."))[0];
		new File(localFile).delete();
		return context.getString(resStringId, uuid);
	}

	/**
	 * Returns false when a read or write fails; the partly written file is then deleted.
	 */
	public static <Params, Progress, Result> boolean writeStreamToMediaFile(InputStream is, String folder, String fileName, NetworkingAsyncTask<Params, Progress, Result> task)
	{
		Logme.d(TAG, "writeStreamToMediaFile(): " + fileName);
		ensureDirectory(folder);
		File out = new File(folder, fileName);
		FileOutputStream os = null;
		try
		{
			os = new FileOutputStream(out);
			byte[] buffer = new byte[4096];
			readLoop:
			while (true)
			{
				// Counts bytes since the last report. Example: with full 4096-byte reads, the
				// eleventh read reaches 45056, which is over 40960, so 45056 is reported and the
				// count restarts. The reported value is the chunk size, not a running total, and a
				// final chunk under the threshold is never reported.
				int totalBytes = 0;
				while (true)
				{
					int result = is.read(buffer);
					if (result == -1)
					{
						break readLoop;
					}
					totalBytes += result;
					os.write(buffer, 0, result);

					// Progress is reported once more than 40KB have been written since the last report
					if (totalBytes > 4096 * 10)
					{
						if (task != null)
						{
							task.downloadedBytes(totalBytes);
						}
						break;
					}
				}
			}
		}
		catch (IOException e)
		{
			Logme.w(TAG, e.getMessage());
			// The partial file is deleted; the output stream is still closed in the finally block.
			out.delete();
			return false;
		}
		finally
		{
			// Errors are logged and answered with false, not thrown. The input stream is closed
			// here in every case, so the caller must not reuse it.
			if (null != is)
			{
				try
				{
					is.close();
				}
				catch (IOException e)
				{
					Logme.w(TAG, e.getMessage());
				}
			}
			if (null != os)
			{
				try
				{
					os.close();
				}
				catch (IOException e)
				{
					Logme.w(TAG, e.getMessage());
				}
			}
		}
		return true;
	}
}
