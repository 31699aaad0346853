/*
 * Shows a dialog with details about one image file: its date, plus scene temperature range,
 * emissivity and palette for infrared images, and where it was taken. onViewCreated fills the
 * detail fields and opens the path as a FlirImage when it is infrared; onActivityCreated then gets
 * a location from that image, from media metadata or from JPEG EXIF tags, centres a map on it and
 * starts an asynchronous address lookup. The lookup result returns through GeocodeTask into
 * showAddress, whose outcome is saved in the instance state and shown again after re-creation.
 * Without a location the map is collapsed and a not-available text is shown.
 */
package app.measure.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.res.Configuration;
import android.location.Address;
import android.location.Location;
import android.media.ExifInterface;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import com.zentetor.flirone.sdk.FlirImage;
import com.zentetor.flirone.sdk.measurements.TempUnit;
import com.zentetor.myflir.R;

import app.location.AddressLookupTask;
import app.settings.SettingsManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Date;

import org.osmdroid.views.MapView;

public class LocationInfoFragment extends androidx.fragment.app.DialogFragment {
    private TextView locationText;
    private GeocodeTask geocodeTask;
    /**
     * Last result passed to showAddress; written to and read from the saved state under
     * bundle_location.
     */
    private Address address;
    /**
     * Becomes true once showAddress runs with any result, null included; restored state is only
     * reapplied when it was true.
     */
    private boolean addressSearchFinished;
    private MapView mapView;
    /**
     * Set in onViewCreated only for infrared paths that open; otherwise null, which sends
     * onActivityCreated to read the file's metadata itself.
     */
    private FlirImage flirImage;

    /**
     * The path goes into the arguments Bundle, which survives re-creation; getImagePath reads it
     * back.
     */
    public static LocationInfoFragment newInstance(String filename) {
        final LocationInfoFragment f = new LocationInfoFragment();
        final Bundle args = new Bundle();
        args.putString("arg_file", filename);
        f.setArguments(args);
        return f;
    }

    // Converts an EXIF GPS rational triple ("a/b,c/d,e/f") to decimal degrees.
    private Float parseCoordinate(String coord) {
        // Expects three rationals, e.g. "51/1,30/1,36/1" gives 51 + 30/60 + 36/3600 = 51.51. Fewer
        // than three terms or a term without a slash throws an out-of-bounds exception; a zero
        // divisor yields infinity or NaN.
        String[] terms = coord.split(",", 3);
        String[] valueAndDivisor = terms[0].split("/", 2);
        double degreesValue = new Double(valueAndDivisor[0]) / new Double(valueAndDivisor[1]);

        valueAndDivisor = terms[1].split("/", 2);
        double minutesValue = (new Double(valueAndDivisor[0]) / new Double(valueAndDivisor[1])  / 60.0);

        valueAndDivisor = terms[2].split("/", 2);
        double secondsValue = (new Double(valueAndDivisor[0]) / new Double(valueAndDivisor[1]) / 3600.0);

        // No sign is applied here; callers negate the result when the reference is not N or E.
        return new Float(degreesValue + minutesValue + secondsValue);
    }

    // Shrinks the map to a single pixel in the current orientation.
    private void updateMapSize() {
        // Portrait collapses the height and any other orientation the width.
        final int orientation = getActivity().getResources().getConfiguration().orientation;
        final boolean portrait = orientation == Configuration.ORIENTATION_PORTRAIT;

        if (portrait) {
            mapView.getLayoutParams().height = 1;
        } else {
            mapView.getLayoutParams().width = 1;
        }

        // Needed so the changed layout params take effect.
        mapView.requestLayout();
    }

    /**
     * The waiting text stays until the task's result reaches showAddress through GeocodeTask.
     */
    protected void startGeocoding(Location location) {
        locationText.setText(R.string.please_wait);
        // Each call replaces geocodeTask, so only the latest task is cancelled in onDestroyView.
        geocodeTask = new GeocodeTask(getActivity());
        geocodeTask.execute(location);
    }

    protected void showAddress(Address address) {
        // A null address only sets the not-available text and leaves the map as it is, unlike an
        // address lacking both locality and country, which also collapses it.
        if (address != null) {
            this.address = address;
            if (address.getLocality() == null && address.getCountryName() == null) {
                locationText.setText(R.string.info_location_na);
                updateMapSize();
            } else {
                // Missing parts become empty so the comma appears only when both exist: locality L
                // and country C give "L, C", a country alone gives just C.
                String locality = address.getLocality() != null ? address.getLocality() : "";
                String country = address.getCountryName() != null ? address.getCountryName() : "";
                if (!locality.isEmpty() && !country.isEmpty()) {
                    locality += ", ";
                }
                locationText.setText(locality + country);
            }
        } else {
            locationText.setText(R.string.info_location_na);
        }
        // Set on every path so onSaveInstanceState records that the search ended, even without a
        // result.
        addressSearchFinished = true;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        Location location = null;
        if (flirImage != null) {
            location = flirImage.getLocation();
        } else {
            String fileName = getImagePath();
            File file = new File(fileName);
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            // Paths not ending in lowercase jpg are read through MediaMetadataRetriever; the rest
            // go to EXIF.
            if (!file.getAbsolutePath().substring(file.getAbsolutePath().length() - 3).equals("jpg")) {
                retriever.setDataSource(file.getAbsolutePath());
                String locationMetadata = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_LOCATION);
                if (locationMetadata != null && !locationMetadata.equals("")) {
                    double latitude;
                    double longitude;
                    String beforeSign = "(?=[/+-])"; //do not consume split character
                    // "+12.5000-045.2500/" splits into ["+12.5000", "-045.2500", "/"]; with length
                    // 3, indexes 0 and 1 give latitude and longitude.
                    String[] data = locationMetadata.split(beforeSign);
                    int length = data.length;
                    // Fewer than three pieces leaves location null.
                    if (length > 2) {
                        latitude = Double.parseDouble(data[length - 3]);
                        longitude = Double.parseDouble(data[length - 2]);

                        location = new Location("FLIR");
                        location.setLatitude(latitude);
                        location.setLongitude(longitude);
                    }

                }
            } else {
                // An IOException leaves exif null, so every attribute below reads as null and no
                // location is built.
                ExifInterface exif = null;
                try {
                    exif = new ExifInterface(file.getAbsolutePath());
                } catch (IOException e) {
                    e.printStackTrace();
                }

                boolean gpsInfoAvailable;

                String latitudeString = exif != null ? exif.getAttribute(ExifInterface.TAG_GPS_LATITUDE) : null;
                String latitudeRef = exif != null ? exif.getAttribute(ExifInterface.TAG_GPS_LATITUDE_REF) : null;
                String longitudeString = exif != null ? exif.getAttribute(ExifInterface.TAG_GPS_LONGITUDE) : null;
                String longitudeRef = exif != null ? exif.getAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF) : null;

                // All four tags are needed: the value strings give the magnitude, the references
                // give the sign.
                gpsInfoAvailable = (
                        latitudeString != null
                        && latitudeRef != null
                        && longitudeString != null
                        && longitudeRef != null
                );

                if (!gpsInfoAvailable) {
                    location = null;
                } else {
                    double latitude;
                    double longitude;
                    // Any reference other than N is treated as south and negated; likewise
                    // anything but E as west.
                    if (latitudeRef.equals("N")) {
                        latitude = parseCoordinate(latitudeString);
                    } else {
                        latitude = 0 - parseCoordinate(latitudeString);
                    }

                    if (longitudeRef.equals("E")) {
                        longitude = parseCoordinate(longitudeString);
                    } else {
                        longitude = 0 - parseCoordinate(longitudeString);
                    }

                    location = new Location("FLIR");
                    location.setLatitude(latitude);
                    location.setLongitude(longitude);
                }
            }
        }

        if (location != null) {
            startGeocoding(location);
            mapView.setTileSource(org.osmdroid.tileprovider.tilesource.TileSourceFactory.MAPNIK);
            mapView.setVisibility(View.VISIBLE);
            org.osmdroid.api.IMapController mapViewController = mapView.getController();
            // Zoom 12 centred on the point, with one marker whose title and snippet are empty.
            mapViewController.setZoom(12);
            mapView.setMultiTouchControls(true);
            ArrayList<org.osmdroid.views.overlay.OverlayItem> markers = new ArrayList<>();

            org.osmdroid.util.GeoPoint point = new org.osmdroid.util.GeoPoint(location);
            mapViewController.setCenter(point);
            org.osmdroid.views.overlay.OverlayItem overlayItem = new org.osmdroid.views.overlay.OverlayItem("", "", point);
            markers.add(overlayItem);
            org.osmdroid.views.overlay.ItemizedIconOverlay<org.osmdroid.views.overlay.OverlayItem> markerOverlay = new org.osmdroid.views.overlay.ItemizedIconOverlay<>(getContext(), markers, null);

            mapView.getOverlays().add(markerOverlay);
        } else {
            // Collapses the map when no coordinates were found.
            locationText.setText(R.string.info_location_na);
            updateMapSize();
        }

        // Runs after startGeocoding, so a restored address, possibly null, replaces the waiting
        // text until a new lookup result arrives.
        if (savedInstanceState != null
            && savedInstanceState.getBoolean("bundle_location_search_finished", false)) {
            address = savedInstanceState.getParcelable("bundle_location");
            addressSearchFinished = true;
            showAddress(address);
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Provides the location, map and detail views that onViewCreated looks up.
        return inflater.inflate(R.layout.fragment_dialog_info, container, false);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        // Cancels the current lookup as the views showAddress writes to are torn down.
        if (geocodeTask != null) {
            geocodeTask.cancel(true);
        }
        super.onDestroyView();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume(){
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The address is stored even when null; the flag tells onActivityCreated whether to
        // reapply it.
        super.onSaveInstanceState(outState);
        outState.putParcelable("bundle_location", address);
        outState.putBoolean("bundle_location_search_finished", addressSearchFinished);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        String filePath = getImagePath();
        // Set first: onActivityCreated shows the location in them even after an image that fails
        // to open.
        locationText = view.findViewById(R.id.location);
        mapView = view.findViewById(R.id.mapView);

        TextView date = view.findViewById(R.id.date);
        TextView temp = view.findViewById(R.id.temp);
        TextView emissivity = view.findViewById(R.id.emissivity);
        TextView palette = view.findViewById(R.id.palette);

        // Medium date with short time, in the default locale.
        DateFormat dateFormatter = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT);

        // Infrared is decided from the path; other files get only a date from the file's
        // modification time, and the infrared-only rows are hidden.
        if (FlirImage.isImageIR(filePath)) {
            try {
                flirImage = new FlirImage(getActivity(), filePath);
            } catch (FileNotFoundException | IllegalStateException e) {
                e.printStackTrace();
                dismiss();
                return;
            }

            date.setText(dateFormatter.format(flirImage.getImageCreationDate()));
            palette.setText(flirImage.getPalette().toString());

            // One optional decimal: 23.46 becomes "23.5" and 20.0 becomes "20".
            final DecimalFormat df = new DecimalFormat("###.#");

            // Both extremes are converted to the unit chosen in settings; the text reads min,
            // symbol, a localized joining word, max, symbol.
            TempUnit settingUnit = SettingsManager.getInstance(getActivity()).getTemperatureUnit();
            String symbol = settingUnit.getSymbol();
            double maxTemperature = settingUnit.valueOf(flirImage.getMaxTemperature());
            double minTemperature = settingUnit.valueOf(flirImage.getMinTemperature());

            String sceneTemp = df.format(minTemperature) + symbol + ' ' + getString(R.string.dialog_location_info_temp_to)
                    + ' ' + df.format(maxTemperature) + symbol;
            temp.setText(sceneTemp);

            double emissivityValue = flirImage.getEmissivity();
            // The label names the preset within 0.05 of the value, else the custom entry.
            EmissivityPreset preset = EmissivityPreset.fromValue(emissivityValue);

            emissivity.setText(df.format(flirImage.getEmissivity()) + " (" +
                preset.getDisplayName(getContext()) + ")");
        } else {
            File f = new File(filePath);
            // File.lastModified returns 0 for a missing file, which formats as the epoch start.
            long lastModified = f.lastModified();
            date.setText(dateFormatter.format(new Date(lastModified)));
            view.findViewById(R.id.tempLabel).setVisibility(View.GONE);
            view.findViewById(R.id.emissivityLabel).setVisibility(View.GONE);
            view.findViewById(R.id.paletteLabel).setVisibility(View.GONE);
            temp.setVisibility(View.GONE);
            emissivity.setVisibility(View.GONE);
            palette.setVisibility(View.GONE);
        }
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Map library settings are applied here, before the layout holding the map view is inflated.
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Map library setup: app identifier and storage directories
        org.osmdroid.config.Configuration.getInstance().setUserAgentValue("com.zentetor.myflir");
        org.osmdroid.config.Configuration.getInstance().setOsmdroidBasePath(new File(getContext().getFilesDir().getAbsolutePath(), "osmdroid"));
        org.osmdroid.config.Configuration.getInstance().setOsmdroidTileCache(new File(getContext().getFilesDir().getAbsolutePath(), "osmdroid/tiles"));

        Dialog d = super.onCreateDialog(savedInstanceState);
        // The window feature must be requested before content is set; dim 0 leaves the screen
        // behind unshaded.
        d.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        d.getWindow().setDimAmount(0.0f);
        d.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;
        return d;
    }

    /**
     * Assumes the fragment came from newInstance; without arguments getArguments returns null and
     * this throws.
     */
    protected String getImagePath() {
        return getArguments().getString("arg_file");
    }

    /**
     * Routes the lookup result back into the enclosing fragment's showAddress.
     */
    private class GeocodeTask extends AddressLookupTask  {

        public GeocodeTask(final Context context) {
            super(context);
        }

        @Override
        protected void onPostExecute(Address address) {
            super.onPostExecute(address);
            showAddress(address);
        }
    }
}
