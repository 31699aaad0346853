/*
 * Checks whether a URL-encoded asset path exists by opening and closing it, and supplies locale
 * tags written with dashes.
 */
package app.core;

import android.content.Context;
import android.content.res.AssetManager;

import java.io.IOException;
import java.io.InputStream;
import java.net.URLDecoder;
import java.util.Locale;

public class LocaleUtils
{
	private final static CharSequence UNDERSCORE = "_";
	private final static CharSequence DASH = "-";

	public static boolean assetExists(Context context, String uriStr)
	{
		AssetManager am = context.getResources().getAssets();
		try
		{
			String name = URLDecoder.decode(uriStr, "UTF-8");
			InputStream is = am.open(name);
			is.close();
			return true;
		}
		catch (IOException io)
		{
			// No resource
		}
		return false;
	}

	public static String getDefaultLocaleTag()
	{
		return "en-US";
	}

	public static String getSystemLocaleTag()
	{
		// Locale.toString joins language and country with an underscore, so en_US becomes en-US.
		return Locale.getDefault().toString().replace(UNDERSCORE, DASH);
	}
}
