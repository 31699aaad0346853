/*
 * Runs reverse geocoding for one location on an AsyncTask worker thread and yields the first
 * matching address.
 */
package app.location;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.AsyncTask;

import java.io.IOException;
import java.util.List;

/**
 * Looks up the address of a location in the background. The result is null when the geocoder
 * knows none or cannot be reached.
 */
public class AddressLookupTask extends AsyncTask<Location, Void, Address> {
    private final Context context;

    public AddressLookupTask(Context context) {
        // The application context lets the task outlive the caller's activity without keeping that
        // activity in memory.
        this.context = context.getApplicationContext();
    }

    @Override
    protected Address doInBackground(Location... locations) {
        // Only the first argument is used, so execute must be given at least one location.
        Location location = locations[0];
        try {
            // At most one result is requested, since only the first is returned.
            List<Address> addresses = new Geocoder(context).getFromLocation(location.getLatitude(), location.getLongitude(), 1);
            return addresses == null || addresses.isEmpty() ? null : addresses.get(0);
        } catch (IOException e) {
            return null;
        }
    }
}
