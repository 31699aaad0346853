/*
 * Keeps one shared finder that connects a Google Play services location client on demand and
 * stores the newest fix in lastLocation. startLocationSearch either connects the client or, if it
 * is already connected, calls requestLocation. The client's connected and failed callbacks also
 * lead to requestLocation, which takes the cached fused fix or starts listening to providers under
 * a timeout. The searching flag stops a second search from starting while one runs.
 * stopLocationSearch tears everything down and drops the singleton, so the next getInstance builds
 * a fresh finder.
 */
package app.core;

import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import androidx.core.content.ContextCompat;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationServices;

import app.settings.SettingsManager;

import com.zentetor.flirone.sdk.log.Logme;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Process-wide finder. It asks the location service for a cached fix, and if there is none or the
 * service is missing it listens to the network and GPS providers for up to 15 seconds.
 */
public class LocationFinder implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener
{
	private static final String TAG = "LocationFinder";

	/**
	 * Set by the client callbacks; decides whether a new search connects first or asks for a fix
	 * at once.
	 */
	private boolean connected;
	private GoogleApiClient client;
	/**
	 * Volatile because the Timer thread and the main-looper listener clear it while
	 * startLocationSearch reads it.
	 */
	private volatile boolean searching;
	private Context context;
	/**
	 * Provider updates are delivered on the main looper, so handleLocation runs on the main
	 * thread.
	 */
	private final Looper looper;
	/**
	 * Newest fix from either the fused cache or a provider; getLastKnownLocation falls back to it.
	 */
	private Location lastLocation;
	private Timer timer;
	private LocationManager locationManager;
	private LocationListener locationListener;

	private static LocationFinder instance;

	private LocationFinder(Context context)
	{
		this.context = context;
		looper = context.getMainLooper();
	}

	private void requestLocation()
	{
		Location location = LocationServices.FusedLocationApi.getLastLocation(client);
		if (location == null)
		{
			locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
			locationListener = new LocationListener()
			{
				@Override
				public void onLocationChanged(Location location)
				{
					handleLocation(location);
				}

				@Override
				public void onStatusChanged(String provider, int status, Bundle extras)
				{
				}

				@Override
				public void onProviderEnabled(String provider)
				{
				}

				@Override
				public void onProviderDisabled(String provider)
				{
				}
			};
			// Each provider is requested only with its own permission.
			if (ContextCompat.checkSelfPermission(context, "android.permission.ACCESS_COARSE_LOCATION") == PackageManager.PERMISSION_GRANTED)
			{
				locationManager.requestLocationUpdates("network", 0, 0.0f, locationListener, looper);
			}
			try
			{
				if (ContextCompat.checkSelfPermission(context, "android.permission.ACCESS_FINE_LOCATION") == PackageManager.PERMISSION_GRANTED)
				{
					locationManager.requestLocationUpdates("gps", 0, 0.0f, locationListener, looper);
				}
			}
			catch (IllegalArgumentException e)
			{
				Logme.w(TAG, "Warning: " + e.getMessage());
			}
			// Each provider search gets a new Timer. After 15000 ms the task drops the listener
			// and clears searching; lastLocation keeps any network fix that arrived meanwhile.
			timer = new Timer();
			timer.schedule(new TimerTask()
			{
				@Override
				public void run()
				{
					Logme.w(TAG, "findLocation(): location not found in defined time; cancelling requests");
					// Updates are removed only when a permission is held, matching how they were
					// requested.
					if (ContextCompat.checkSelfPermission(context, "android.permission.ACCESS_FINE_LOCATION") == PackageManager.PERMISSION_GRANTED || ContextCompat.checkSelfPermission(context, "android.permission.ACCESS_COARSE_LOCATION") == PackageManager.PERMISSION_GRANTED)
					{
						locationManager.removeUpdates(locationListener);
					}
					searching = false;
				}
			}, 15000);
		}
		else
		{
			Logme.d(TAG, "findLocation(): lat = " + location.getLatitude() + ", lng = " + location.getLongitude());
			// A cached fix ends the search at once; no listener or timer is created.
			lastLocation = location;
			searching = false;
		}
	}

	public static LocationFinder getInstance(Context context)
	{
		// Not synchronized. Only the first context is kept until stopLocationSearch clears the instance.
		if (instance == null)
		{
			instance = new LocationFinder(context);
		}
		return instance;
	}

	private void handleLocation(Location location)
	{
		Logme.d(TAG, "onLocationChanged(): provider = " + location.getProvider() + ", lat = " + location.getLatitude() + ", lng = " + location.getLongitude());
		// Only a GPS fix ends the search early; network fixes just update lastLocation while
		// waiting. A GPS fix removes the listener, as the timeout does, so the next search's
		// listener is the only one.
		if (location.getProvider() != null && location.getProvider().equalsIgnoreCase("gps"))
		{
			timer.cancel();
			timer.purge();
			locationManager.removeUpdates(locationListener);
			searching = false;
		}
		lastLocation = location;
	}

	@Override
	public void onConnectionFailed(ConnectionResult result)
	{
		connected = false;
		// Without the location service the search goes on with the network and GPS providers.
		requestLocation();
	}

	@Override
	public void onConnectionSuspended(int cause)
	{
		connected = false;
	}

	@Override
	public void onConnected(Bundle connectionHint)
	{
		connected = true;
		requestLocation();
	}

	public synchronized void startLocationSearch()
	{
		// searching stays true until a cached fix, a GPS fix or the timeout clears it; calls
		// meanwhile are logged and ignored.
		if (!searching)
		{
			searching = true;
			// The client is built once per instance and routes both connection callbacks to this
			// object.
			if (client == null)
			{
				client = new GoogleApiClient.Builder(context).addApi(LocationServices.API).addConnectionCallbacks(this).addOnConnectionFailedListener(this).build();
			}

			if (!connected)
			{
				Logme.d(TAG, "findLocationInBackground(): connect to service");
				client.connect();
			}
			else
			{
				Logme.d(TAG, "findLocationInBackground(): findLocation");
				requestLocation();
			}
		}
		else
		{
			Logme.w(TAG, "findLocationInBackground(): IGNORE as request already running");
		}
	}

	public Location getLastKnownLocation()
	{
		if (client == null)
		{
			client = new GoogleApiClient.Builder(context).addApi(LocationServices.API).addConnectionCallbacks(this).addOnConnectionFailedListener(this).build();
		}

		// An unconnected client starts a search whose fix arrives later through the callbacks, so
		// this call can only return what is cached now.
		if (client == null || !client.isConnected())
		{
			startLocationSearch();
		}

		Location location = LocationServices.FusedLocationApi.getLastLocation(client);

		// With no fused fix, the stored fix is returned. With neither, another search is requested
		// (ignored if one runs) and null is returned.
		if (location == null)
		{
			if (lastLocation == null)
			{
				startLocationSearch();
				return null;
			}
			else
			{
				return lastLocation;
			}
		}

		// A fused fix takes precedence over the stored one and replaces it.
		lastLocation = location;

		return location;
	}

	public void stopLocationSearch()
	{
		Logme.d(TAG, "release()");

		if (timer != null)
		{
			timer.cancel();
			timer.purge();
		}
		
        if(locationManager != null && locationListener != null)
        {
        	if(ContextCompat.checkSelfPermission(context, "android.permission.ACCESS_FINE_LOCATION") == PackageManager.PERMISSION_GRANTED || ContextCompat.checkSelfPermission(context, "android.permission.ACCESS_COARSE_LOCATION") == PackageManager.PERMISSION_GRANTED)
            {
        		locationManager.removeUpdates(locationListener);
            }
        }
		
		if (client != null)
		{
			client.disconnect();
		}
		connected = false;

		// The next getInstance builds a new finder with the new context, connected and searching
		// false and no stored fix.
		instance = null;
	}

	public boolean isLocationEnabled()
	{
		// Reads the app's save-location setting, not the state of the system location services.
		return SettingsManager.getInstance(context).isSaveLocation();
	}
}
