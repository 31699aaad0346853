package app.core;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.zentetor.flirone.sdk.device.Device;

public class DeviceUtils
{
	/**
	 * Shared by all callers; null means no camera is connected, and the getters below then report
	 * "-".
	 */
	private static Device device;


	/**
	 * Helper method to get app version name
	 *
	 * @param context
	 * @return the version name, or "-" if it is not available
	 */
	public static String getAppVersionName(Context context)
	{
		String result = "-";
		try
		{
			PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			// versionName can itself be null when the package declares none; only a missing
			// package yields "-".
			result = pInfo.versionName;
		}
		catch (PackageManager.NameNotFoundException nnfe) {}
		return result;
	}

	public static String getSerialNumber()
	{
		return device == null ? "-" : device.getDeviceInfo().SERIAL;
	}

	public static String getFirmwareVersion()
	{
		return device == null ? "-" : device.getDeviceInfo().VERSION;
	}


	/**
	 * Sets the currently connected device, or null if no device is available
	 *
	 * @param device
	 */
	public static void setDevice(Device device)
	{
		// Passing null marks the camera as disconnected.
		DeviceUtils.device = device;
	}

	/**
	 * Helper method to determine whether camera is connected
	 *
	 * @return true if camera is connected otherwise false
	 */
	public static boolean isDeviceConnected()
	{
		return device != null;
	}
}
