/*
 * Parses a stream holding a JSON array of strings, leniently, into a String array. A null stream
 * or any parse failure gives null, and the reader, once made, is closed afterwards.
 */
package app.core;

import android.util.JsonReader;

import com.zentetor.flirone.sdk.log.Logme;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

public class JsonUtils
{
	private static final String TAG = "JsonUtils";

	public static String[] readStringArray(InputStream is)
	{
		if (is == null)
		{
			return null;
		}
		JsonReader jr = null;
		String[] result = null;

		List<String> list = new ArrayList<String>();
		try
		{
			jr = new JsonReader(new InputStreamReader(is, "UTF-8"));

			list = new ArrayList<>();
			jr.setLenient(true);
			jr.beginArray();
			while (jr.hasNext())
			{
				try
				{
					list.add(jr.nextString());
				}
				catch (final IllegalStateException e)
				{
					// For a null element, nextNull consumes it and reading stops: ["a", null]
					// gives ["a"], but ["a", null, "b"] makes endArray throw and the result null.
					Logme.w(TAG, "IllegalStateException: " + e.getMessage());
					jr.nextNull();
					break;
				}
			}
			jr.endArray();
			result = list.toArray(new String[0]);
		}
		catch (Exception ex)
		{
			if (Logme.ALLOW_STACK_TRACE)
			{
				ex.printStackTrace();
			}
		}
		finally
		{
			if (jr != null)
			{
				try
				{
					jr.close();
				}
				catch (IOException e)
				{
				}
			}
		}

		return result;
	}
}
