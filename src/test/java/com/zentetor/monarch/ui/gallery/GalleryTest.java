/*
 * Robolectric tests that drive the gallery screen from start to finish. Each test writes media
 * files through the inherited helpers, starts the gallery, pages its ViewPager and taps its menu
 * items, then checks the activities, dialogs, toasts and pixels that result. openGallery must run
 * before page, tap or info, because those helpers read the gallery and bar fields it sets. The
 * location checks also need place to register an address with the shadow geocoder before scan and
 * before the info dialog is opened. The tests cover an empty folder, paging, the drag reveal on a
 * photo, the actions for each page, and the info dialog for camera photos and plain JPEGs.
 */
package com.zentetor.monarch.ui.gallery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Color;
import android.location.Address;
import android.location.Location;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.app.NavUtils;
import androidx.fragment.app.DialogFragment;
import androidx.viewpager.widget.ViewPager;

import app.media.CaptureFiles;

import com.zentetor.flirone.sdk.FlirImage;
import com.zentetor.monarch.media.MediaScanner;
import com.zentetor.monarch.ui.CapturedMedia;
import com.zentetor.monarch.ui.MainActivity;
import com.zentetor.monarch.ui.edit.EditImageActivity;
import com.zentetor.monarch.ui.library.LibraryActivity;
import com.zentetor.monarch.ui.settings.SettingsActivity;
import com.zentetor.myflir.R;

import org.junit.Test;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.ItemizedIconOverlay;
import org.osmdroid.views.overlay.OverlayItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.File;
import java.time.Year;
import java.util.List;
import java.util.Locale;

import shadows.ShadowPhoneGeocoder;
import start.Phone;

public class GalleryTest extends CapturedMedia {
    /**
     * Set by each openGallery call, so the helpers always act on the gallery started most
     * recently, including the second one in the tutorial test.
     */
    private GalleryActivity gallery;
    /**
     * The split bottom bar, found by R.id.splitBar; tap looks menu items up here before it falls
     * back to the options menu.
     */
    private Toolbar bar;

    /**
     * With a bare intent and no extras, the gallery opens at its default page.
     */
    private void openGallery() throws InterruptedException {
        openGallery(new Intent(app, GalleryActivity.class));
    }

    private void openGallery(Intent intent) throws InterruptedException {
        gallery = start(GalleryActivity.class, intent);
        bar = gallery.findViewById(R.id.splitBar);
        // The wait ends either when the pager has an adapter or when the activity is finishing.
        // The second case covers an empty media folder: there the gallery finishes instead of
        // loading, and without it this call would wait on an adapter that never comes.
        waitFor(() -> ((ViewPager) gallery.findViewById(R.id.pager)).getAdapter() != null || gallery.isFinishing());
    }

    private void page(int position) {
        ((ViewPager) gallery.findViewById(R.id.pager)).setCurrentItem(position);
        // The 100 ms idle lets the title and the menu follow the new page before the caller
        // asserts on them.
        idle(100);
    }

    /** Taps a menu item, its button shown on the bottom bar or on the action bar, a second after the last tap. */
    private void tap(int item) throws InterruptedException {
        Thread.sleep(1001);
        if (bar.getMenu().findItem(item) != null) {
            View button = bar.findViewById(item);
            // The button must be shown and laid out with a width. An item that sits in the bar's
            // menu but is hidden or collapsed fails here instead of being clicked through the view
            // tree.
            assertTrue(button.isShown() && button.getWidth() > 0);
            button.performClick();
        } else {
            // Items that are not on the bottom bar go through the shadow's options menu, which
            // reaches the action bar and overflow items.
            shadowOf(gallery).clickMenuItem(item);
        }
        idle(100);
    }

    /**
     * Registers an address with the shadow geocoder and returns a GPS fix 0.01 degree north of it,
     * so a test can tell the stored fix from the address. For example, 59.3293 becomes 59.3393,
     * which is where the map marker is later expected.
     */
    private static Location place(double latitude, double longitude, String locality, String country) {
        Address address = new Address(Locale.US);
        address.setLatitude(latitude);
        address.setLongitude(longitude);
        address.setLocality(locality);
        address.setCountryName(country);
        ShadowPhoneGeocoder.addPlace(address);
        Location location = new Location("gps");
        location.setLatitude(latitude + 0.01);
        location.setLongitude(longitude);
        return location;
    }

    private View info() throws InterruptedException {
        tap(R.id.menu_info);
        // The dialog is looked up by its fragment tag, so a change to the tag in GalleryActivity
        // breaks this lookup with a null.
        DialogFragment info = (DialogFragment) gallery.getSupportFragmentManager().findFragmentByTag("GalleryActivity_DialogLocationInfo");
        View view = info.getDialog().findViewById(R.id.location);
        // Waits until the location field no longer shows its text starting with "Please", so the
        // address lookup has filled it in before any assertions run.
        waitFor(() -> !((TextView) view).getText().toString().startsWith("Please"));
        // Returns the dialog's decor view so text() can read any field of the dialog by id.
        return info.getDialog().getWindow().getDecorView();
    }

    private static String text(View dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    @Test
    public void anEmptyGalleryOpensTheLibrary() throws Exception {
        openGallery();
        // With no media, the gallery hands over to the library and finishes itself.
        assertEquals(LibraryActivity.class.getName(), shadowOf(gallery).getNextStartedActivity().getComponent().getClassName());
        assertTrue(gallery.isFinishing());
    }

    @Test
    public void pagerPagesThroughTheMediaAndDraggingAPhotoRevealsItsVisualLayer() throws Exception {
        photos(1, null);
        // The time-lapse is dated a day back, so it comes second and the photo is page 0.
        File video = file(CaptureFiles.timelapseFile(app), DAY, Color.BLUE);
        // the live screen indexes the media folder as it starts, and its gallery button opens the gallery
        MainActivity live = start(MainActivity.class, new Intent(app, MainActivity.class));
        assertEquals(MediaScanner.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        scan();
        live.findViewById(R.id.galleryButton).performClick();
        openGallery(shadowOf(live).getNextStartedActivity());
        // The title is the 1-based position over the item count.
        assertEquals("1 / 2", gallery.getTitle().toString());
        assertEquals(MainActivity.class.getName(), NavUtils.getParentActivityIntent(gallery).getComponent().getClassName());
        View tutorial = gallery.findViewById(R.id.gallery_tutorial_overlay);
        assertTrue(tutorial.isShown());
        tutorial.performClick();
        assertFalse(tutorial.isShown());

        View flirView = gallery.findViewById(R.id.imageIR);
        // The drag runs from the top edge down to half the view's height. The sample at one
        // quarter of the height therefore lies inside the revealed area.
        long now = SystemClock.uptimeMillis();
        flirView.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 100, 0, 0));
        flirView.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, 100, flirView.getHeight() / 2f, 0));
        // the phone camera's grey image, which the photo carries
        int pixel = draw(flirView).getPixel(flirView.getWidth() / 2, flirView.getHeight() / 4);
        // A grey pixel has equal red, green and blue.
        assertTrue(Color.red(pixel) == Color.green(pixel) && Color.green(pixel) == Color.blue(pixel));
        flirView.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 100, flirView.getHeight() / 2f, 0));
        // After release and a second of idle time, the same spot no longer shows the revealed
        // pixel.
        idle(1000);
        assertNotEquals(pixel, draw(flirView).getPixel(flirView.getWidth() / 2, flirView.getHeight() / 4));

        page(1);
        assertEquals("2 / 2", gallery.getTitle().toString());
        // The page's own image view is found inside the pager; tapping a recording starts an
        // ACTION_VIEW for its file.
        View recording = ((View) gallery.findViewById(R.id.pager)).findViewById(R.id.image2);
        recording.performClick();
        Intent play = shadowOf(gallery).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, play.getAction());
        assertEquals("video/mp4", play.getType());
        assertEquals(video.getName(), play.getData().getLastPathSegment());
        // With activity checking on, Robolectric fails to start any intent that no installed
        // activity resolves. The second tap therefore finds no player, and the gallery shows its
        // toast instead.
        shadowOf(app).checkActivities(true);
        recording.performClick();
        assertEquals(app.getString(R.string.toast_no_video_player), ShadowToast.getTextOfLatestToast());

        // the tutorial shows once
        openGallery();
        // The second gallery in the same test skips the overlay, because the tutorial's dismissal
        // outlives the first activity.
        assertFalse(gallery.findViewById(R.id.gallery_tutorial_overlay).isShown());
    }

    @Test
    public void menuActsOnThePageShown() throws Exception {
        // Pages run newest first: the photo at 0, the plain JPEG (a day old) at 1, and the video
        // (two days old) at 2.
        File photo = photos(1, null).get(0);
        file(new File(CaptureFiles.getMediaDirectory(), "plain.jpg"), DAY, Color.GRAY);
        File video = file(CaptureFiles.videoFile(app), 2 * DAY, Color.RED);
        scan();
        openGallery();

        tap(R.id.menu_tools);
        // With the viewer app not installed, Tools points at the viewer's store listing.
        assertTrue(startedBy(gallery).stream().anyMatch(i -> "market://details?id=com.zentetor.viewer".equals(i.getDataString())));
        // with no store app either, the store's web page opens in the browser
        shadowOf(app).checkActivities(true);
        // The market intent now fails to resolve, and the browser installed here takes the web
        // link instead.
        Phone.installBrowser();
        tap(R.id.menu_tools);
        assertEquals("https://play.google.com/store/apps/details?id=com.zentetor.viewer", startedBy(gallery).get(0).getDataString());
        shadowOf(app).checkActivities(false);
        PackageInfo viewer = new PackageInfo();
        viewer.packageName = "com.zentetor.viewer";
        shadowOf(app.getPackageManager()).installPackage(viewer);
        // Once the viewer package is installed, Tools starts exactly one intent. It wraps an
        // ACTION_EDIT aimed at the viewer for the current photo.
        tap(R.id.menu_tools);
        List<Intent> started = startedBy(gallery);
        assertEquals(1, started.size());
        Intent edit = started.get(0).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(List.of(Intent.ACTION_EDIT, "com.zentetor.viewer", "image/*", photo.getName()),
                List.of(edit.getAction(), edit.getComponent().getPackageName(), edit.getType(), edit.getData().getLastPathSegment()));

        tap(R.id.menu_export);
        // Export passes only the current page's path in extra_paths.
        assertEquals(List.of(photo.getPath()), List.of(shadowOf(gallery).getNextStartedActivity().getStringArrayExtra("extra_paths")));
        tap(R.id.menu_edit);
        Intent editor = shadowOf(gallery).getNextStartedActivity();
        assertEquals(EditImageActivity.class.getName(), editor.getComponent().getClassName());
        assertEquals(photo.getPath(), editor.getData().getPath());
        tap(R.id.menu_library);
        assertEquals(LibraryActivity.class.getName(), shadowOf(gallery).getNextStartedActivity().getComponent().getClassName());
        tap(R.id.menu_help);
        Intent help = shadowOf(gallery).getNextStartedActivity();
        assertEquals(List.of(SettingsActivity.class.getName(), "app.settings2.HelpFragment"),
                List.of(help.getComponent().getClassName(), help.getStringExtra("fragment")));
        tap(R.id.menu_share);
        // Share wraps its ACTION_SEND in EXTRA_INTENT, so the inner intent is the one checked.
        Intent share = shadowOf(gallery).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(List.of(Intent.ACTION_SEND, "image/*"), List.of(share.getAction(), share.getType()));

        // a plain picture is not edited nor reported; a video is shared as a video
        page(1);
        assertFalse(bar.getMenu().findItem(R.id.menu_edit).isVisible());
        // Export is read from the options menu, not from the bar, because it is not a bar item.
        assertFalse(shadowOf(gallery).getOptionsMenu().findItem(R.id.menu_export).isVisible());
        page(2);
        tap(R.id.menu_share);
        share = shadowOf(gallery).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("video/mp4", share.getType());

        page(0);
        tap(R.id.menu_delete);
        // Deletion happens only once the confirmation dialog's OK is pressed.
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_ok).performClick();
        assertFalse(photo.exists());
        scan();
        // After the rescan two items remain, and the gallery stays at the first.
        waitFor(() -> "1 / 2".contentEquals(gallery.getTitle()));
        assertTrue(video.exists());

        // the image the viewer hands back joins the library, as the phone hands the result back
        File exported = file(new File(app.getCacheDir(), "viewer.jpg"), 0, Color.YELLOW);
        int request = -1;
        // Drains every activity started for a result and keeps the largest request code. That code
        // is then used to replay the viewer's result.
        for (ShadowActivity.IntentForResult next; (next = shadowOf(gallery).getNextStartedActivityForResult()) != null; ) {
            request = Math.max(request, next.requestCode);
        }
        // onActivityResult is protected, so it is called reflectively, with RESULT_OK and a file
        // URI for the image written to the cache.
        ReflectionHelpers.callInstanceMethod(gallery, "onActivityResult", ClassParameter.from(int.class, request),
                ClassParameter.from(int.class, Activity.RESULT_OK), ClassParameter.from(Intent.class, new Intent().setData(Uri.fromFile(exported))));
        waitFor(() -> "1 / 3".contentEquals(gallery.getTitle()));
        // The folder holds the plain JPEG, the video and the imported image; the photo was deleted
        // earlier.
        assertEquals(3, CaptureFiles.getMediaDirectory().list().length);
    }

    @Test
    public void infoShowsTheImageAndWhereItWasTaken() throws Exception {
        File photo = photos(1, place(59.3293, 18.0686, "Stockholm", "Sweden")).get(0);
        file(new File(CaptureFiles.getMediaDirectory(), "plain.jpg"), DAY, Color.GRAY);
        scan();
        openGallery();

        View dialog = info();
        FlirImage image = new FlirImage(app, photo.getPath());
        // The location reads "locality, country" from the address registered by place.
        assertEquals("Stockholm, Sweden", text(dialog, R.id.location));
        assertTrue(text(dialog, R.id.date).contains(String.valueOf(Year.now().getValue())));
        // Both ends are whole degrees with at most one decimal, written as a range in Celsius.
        assertTrue(text(dialog, R.id.temp).matches("\\d+(\\.\\d)?°C to \\d+(\\.\\d)?°C"));
        assertTrue(text(dialog, R.id.emissivity).startsWith("1 ("));
        // The palette name must match what FlirImage reads from the same file.
        assertEquals(image.getPalette().toString(), text(dialog, R.id.palette));
        MapView map = dialog.findViewById(R.id.mapView);
        OverlayItem marker = ((ItemizedIconOverlay<?>) map.getOverlays().get(0)).getItem(0);
        // The marker sits on the photo's own fix, 59.3293 + 0.01, not on the geocoded address.
        assertEquals(59.3393, marker.getPoint().getLatitude(), 1e-4);
        assertEquals(18.0686, marker.getPoint().getLongitude(), 1e-4);

        // Dismissed first, so the next info() reads a fresh dialog for the new page.
        ShadowDialog.getLatestDialog().dismiss();
        page(1);
        dialog = info();
        assertEquals(app.getString(R.string.info_location_na), text(dialog, R.id.location));
        assertFalse(dialog.findViewById(R.id.temp).isShown());
        // A picture without temperatures hides the temperature row, and without a location it
        // collapses the map to a height of 1.
        assertEquals(1, dialog.findViewById(R.id.mapView).getLayoutParams().height);
    }

    @Test
    public void infoReadsTheLocationOfAPlainJpegFromItsExif() throws Exception {
        // The returned fix is ignored; only the address registered with the shadow geocoder is
        // needed here.
        place(59.9139, 10.7522, "Oslo", "Norway");
        File plain = file(new File(CaptureFiles.getMediaDirectory(), "plain.jpg"), 0, Color.GRAY);
        ExifInterface exif = new ExifInterface(plain.getPath());
        // EXIF stores degrees, minutes and seconds as rationals. 59 + 55/60 + 2/3600 gives
        // 59.9172, and 10 + 45/60 + 8/3600 gives 10.7522.
        exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE, "59/1,55/1,2/1");
        exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE_REF, "N");
        exif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE, "10/1,45/1,8/1");
        exif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF, "E");
        exif.saveAttributes();
        scan();
        openGallery();

        View dialog = info();
        assertEquals("Oslo, Norway", text(dialog, R.id.location));
        OverlayItem marker = ((ItemizedIconOverlay<?>) ((MapView) dialog.findViewById(R.id.mapView)).getOverlays().get(0)).getItem(0);
        // The marker follows the EXIF position, which lies north of the registered address's
        // 59.9139.
        assertEquals(59.9172, marker.getPoint().getLatitude(), 1e-4);
        assertEquals(10.7522, marker.getPoint().getLongitude(), 1e-4);
    }
}
