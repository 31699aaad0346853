/*
 * Tests photo capture and the saved thermal JPEG: writing it, reopening it with its metadata,
 * editing and saving it again, deleting it, and refusing a plain JPEG. It also covers the
 * measurement classes, their model and the overlay that draws them. Photos come from capture,
 * which previews one frame, sets the lava palette and places a full-image rectangle and a spot on
 * the warm disc before asking the device for the photo. openPhoto wraps a successful capture of
 * IR_1.jpg in an image object. Native graphics mode gives real encoding and pixels.
 */
package com.zentetor.flirone.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.location.Location;
import android.net.Uri;

import com.zentetor.flirone.sdk.device.CaptureStatus;
import com.zentetor.flirone.sdk.measurements.AreaMeasurement;
import com.zentetor.flirone.sdk.measurements.CircleMeasurement;
import com.zentetor.flirone.sdk.measurements.LineMeasurement;
import com.zentetor.flirone.sdk.measurements.Measurement;
import com.zentetor.flirone.sdk.measurements.MeasurementsModel;
import com.zentetor.flirone.sdk.measurements.RectMeasurement;
import com.zentetor.flirone.sdk.measurements.SpotMeasurement;
import com.zentetor.flirone.sdk.measurements.TempUnit;
import com.zentetor.flirone.sdk.palettes.PaletteManager;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ThermalPhotoTest extends ConnectedCamera {
    /**
     * Set by openPhoto so the delete test can check that the file is gone.
     */
    private File photo;

    /**
     * Takes a photo of the live view, with a full-scene rectangle and a spot on it.
     */
    private CaptureStatus capture(File file, int orientation) throws Exception {
        preview(1);
        FrameRenderer.setPalette(PaletteManager.Palette.LAVA, app);
        // Sized to the whole 480 by 640 thermal image.
        new RectMeasurement().setSize(FrameRenderer.getImageWidth(), FrameRenderer.getImageHeight());
        // on the warm disc, at sensor pixel (29, 22)
        new SpotMeasurement().setPosition(236, 180);
        Location location = new Location("gps");
        location.setLatitude(59.3293);
        location.setLongitude(-18.0686);
        BlockingQueue<Object[]> captured = new ArrayBlockingQueue<>(1);
        // The listener receives the status and the target uri, queued together so the uri can be
        // checked against the request.
        device.capturePhoto((status, uri) -> captured.offer(new Object[] {status, uri}), Uri.fromFile(file), location, orientation);
        // Null after five seconds without a result, which makes the next line throw.
        Object[] result = captured.poll(5, TimeUnit.SECONDS);
        assertEquals(Uri.fromFile(file), result[1]);
        return (CaptureStatus) result[0];
    }

    private FlirImage openPhoto() throws Exception {
        photo = new File(app.getFilesDir(), "IR_1.jpg");
        assertEquals(CaptureStatus.SUCCESS, capture(photo, 0));
        return new FlirImage(app, photo.getPath());
    }

    @Test
    public void capturePhotoWritesAThermalJpegOrFails() throws Exception {
        File file = new File(app.getFilesDir(), "photo.jpg");
        assertEquals(CaptureStatus.SUCCESS, capture(file, 0));
        assertTrue(FlirImage.isImageIR(file.getPath()));
        // A file in a directory that does not exist cannot be written, and capture reports the
        // unknown-error status.
        assertEquals(CaptureStatus.FAILED_WITH_UNKNOWN_ERROR, capture(new File(app.getFilesDir(), "missing/photo.jpg"), 0));
        // two captures asked at once: each listener hears of its own photo
        BlockingQueue<Uri> first = new ArrayBlockingQueue<>(1), second = new ArrayBlockingQueue<>(1);
        Uri a = Uri.fromFile(new File(app.getFilesDir(), "a.jpg")), b = Uri.fromFile(new File(app.getFilesDir(), "b.jpg"));
        // Two captures asked back to back: each listener must receive its own uri, not the
        // other's.
        device.capturePhoto((status, uri) -> first.offer(uri), a, null, 0);
        device.capturePhoto((status, uri) -> second.offer(uri), b, null, 0);
        assertEquals(a, first.poll(5, TimeUnit.SECONDS));
        assertEquals(b, second.poll(5, TimeUnit.SECONDS));
    }

    @Test
    public void aSavedImageOpensWithItsMetadataAndKeepsItsEdits() throws Exception {
        long now = System.currentTimeMillis();
        FlirImage image = openPhoto();
        // The thermal size is 480 by 640 as in the live view, and the render is 640 high.
        assertEquals(480, image.getThermalWidth());
        assertEquals(640, image.render().getHeight());
        assertTrue(image.getMinTemperature() < 296 && image.getMaxTemperature() > 315);
        assertEquals(1.0, image.getEmissivity(), 0);
        assertEquals(PaletteManager.Palette.LAVA, image.getPalette());
        // The creation time must be within five seconds of the capture, compared in whole seconds.
        assertEquals(now / 1000, image.getImageCreationDate().getTime() / 1000, 5);
        assertEquals(59.3293, image.getLocation().getLatitude(), 1e-4);
        assertEquals(-18.0686, image.getLocation().getLongitude(), 1e-4);

        image.setPalette(PaletteManager.Palette.ARCTIC);
        image.setFusionMode(FlirImage.FusionMode.Blending);
        image.setBlendingStrength(0.3);
        image.setPaletteTemperatureSpan(290, 320);
        image.setIsothermRange(300, 310, TemperatureSpan.IsothermColor.GREEN);
        image.setNotes("pipe");
        // Rotating by 90 swaps the thermal width, so the reopened image is 640 wide.
        image.rotate(90);
        image.setPanning(3, 4);
        // Edits mark the image unsaved until save writes them to the new file.
        assertTrue(image.hasUnsavedChanges());
        File edited = new File(app.getFilesDir(), "IR_2.jpg");
        image.save(edited.getPath());
        assertFalse(image.hasUnsavedChanges());
        image.close();
        // A second close is allowed and does not throw.
        image.close();

        FlirImage reopened = new FlirImage(app, edited.getPath());
        assertEquals(PaletteManager.Palette.ARCTIC, reopened.getPalette());
        assertEquals(FlirImage.FusionMode.Blending, reopened.getFusionMode());
        assertEquals(0.3, reopened.getBlendingStrength(), 1e-9);
        assertEquals(320, reopened.getSpanMaxTemperature(), 0);
        assertEquals(310, reopened.getIsothermMax(), 0);
        assertEquals("pipe", reopened.getNotes());
        assertEquals(640, reopened.getThermalWidth());
        assertEquals(4, reopened.getPanY());

        Bitmap overlay = Bitmap.createBitmap(480, 640, Bitmap.Config.ARGB_8888);
        overlay.eraseColor(Color.MAGENTA);
        // Saving with a full-size magenta overlay keeps the file a thermal JPEG while its visible
        // picture takes the overlay, so the centre pixel decodes as magenta.
        reopened.save(edited.getPath(), overlay);
        assertTrue(FlirImage.isImageIR(edited.getPath()));
        byte[] saved = Files.readAllBytes(edited.toPath());
        int pixel = BitmapFactory.decodeByteArray(saved, 0, saved.length).getPixel(240, 320);
        assertTrue(Color.red(pixel) > 240 && Color.green(pixel) < 16);
    }

    @Test
    public void deleteRemovesTheImageAndItsVisualSibling() throws Exception {
        FlirImage image = openPhoto();
        // The visual sibling's name is the photo's name with _vis added before the extension.
        File visual = new File(app.getFilesDir(), "IR_1_vis.jpg");
        assertTrue(visual.createNewFile());
        assertTrue(image.delete());
        assertFalse(photo.exists() || visual.exists());

        // without the sibling the image still goes
        image = openPhoto();
        assertTrue(image.delete());
        assertFalse(photo.exists());
    }

    @Test
    public void aPlainJpegIsRefused() throws Exception {
        File plain = new File(app.getFilesDir(), "plain.jpg");
        try (FileOutputStream out = new FileOutputStream(plain)) {
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        assertFalse(FlirImage.isImageIR(plain.getPath()));
        // Opening a file without thermal data throws IllegalStateException.
        assertThrows(IllegalStateException.class, () -> new FlirImage(app, plain.getPath()));
    }

    @Test
    public void measurementsReadTheLiveFrameAndTheSavedImage() throws Exception {
        preview(1);
        RectMeasurement scene = new RectMeasurement();
        // Covering the whole image makes this a full-scene measurement.
        scene.setPosition(0, 0, FrameRenderer.getImageWidth(), FrameRenderer.getImageHeight());
        scene.setSize(FrameRenderer.getImageWidth(), FrameRenderer.getImageHeight());
        assertTrue(scene.isFullScene());
        AreaMeasurement.Marker hot = scene.getMaxMarker();
        AreaMeasurement.Marker cold = scene.getMinMarker();
        SpotMeasurement warmSpot = new SpotMeasurement();
        warmSpot.setPosition(hot.getX(), hot.getY());
        SpotMeasurement coolSpot = new SpotMeasurement();
        coolSpot.setPosition(cold.getX(), cold.getY());
        // A spot placed on the max marker reads the marker's temperature.
        assertEquals(hot.getTemperature(), warmSpot.getTemperature(), 0.01);
        // The hottest and coldest pixels differ by more than 15 degrees, and the area's
        // temperature lies strictly between its extremes.
        assertTrue(warmSpot.getTemperature() > coolSpot.getTemperature() + 15);
        assertTrue(scene.getMinTemperature() < scene.getTemperature() && scene.getTemperature() < scene.getMaxTemperature());
        CircleMeasurement circle = new CircleMeasurement();
        LineMeasurement line = new LineMeasurement();
        // A new line starts horizontal, and a new circle and line read temperatures inside the
        // scene's range.
        assertTrue(line.isHorizontal());
        for (Measurement m : new Measurement[] {circle, line}) {
            assertTrue(m.getTemperature() >= scene.getMinTemperature() && m.getTemperature() <= scene.getMaxTemperature());
        }

        FlirImage image = openPhoto();
        List<String> kinds = new ArrayList<>();
        for (Measurement m : image.getMeasurements()) {
            kinds.add(m.getClass().getSimpleName());
        }
        // The saved image holds measurements of all four kinds, the circle and line created above
        // among them.
        assertTrue(kinds.containsAll(List.of("RectMeasurement", "SpotMeasurement", "CircleMeasurement", "LineMeasurement")));
        // A spot built on the image reads the saved thermal data: 307.15 K at the disc's centre
        // (236, 180).
        SpotMeasurement onImage = new SpotMeasurement(image);
        onImage.setPosition(236, 180);
        assertEquals(307.15, onImage.getTemperature(), 0.01);
    }

    @Test
    public void measurementsRoundTripThroughTheirStrings() {
        RectMeasurement rect = new RectMeasurement();
        rect.setSize(10, 12);
        rect.setPosition(3, 4);
        rect.setMaxVisible(true);
        rect.setLabel("door");
        RectMeasurement rect2 = RectMeasurement.fromString(rect.toString());
        // Size, position, max visibility and label all survive toString and fromString.
        assertEquals(List.of(10, 12, 3, 4, true, "door"), List.of(rect2.getWidth(), rect2.getHeight(), rect2.getX(), rect2.getY(), rect2.getMaxVisible(), rect2.getLabel()));
        CircleMeasurement circle = new CircleMeasurement();
        circle.setRadius(5);
        circle.setPosition(20, 30);
        CircleMeasurement circle2 = CircleMeasurement.fromString(circle.toString());
        assertEquals(List.of(5, 20, 30), List.of(circle2.getRadius(), circle2.getX(), circle2.getY()));
        LineMeasurement line = new LineMeasurement();
        // flip(7, 0) turns the line vertical at x 7, and its string keeps both.
        line.flip(7, 0);
        LineMeasurement line2 = LineMeasurement.fromString(line.toString());
        assertEquals(List.of(false, 7), List.of(line2.isHorizontal(), line2.getX()));
        SpotMeasurement spot = new SpotMeasurement();
        spot.setPosition(8, 9);
        assertEquals(9, SpotMeasurement.fromString(spot.toString()).getY());
    }

    @Test
    public void theModelKeepsItsLimitsAndTellsItsListeners() {
        MeasurementsModel model = new MeasurementsModel();
        List<String> heard = new ArrayList<>();
        model.addListener(new MeasurementsModel.ModelListener() {
            public void onMeasurementAdded(Measurement m) { heard.add("added"); }
            public void onMeasurementRemoved(Measurement m) { heard.add("removed"); }
            public void onCleared() { heard.add("cleared"); }
        });
        // Four spots leave room for one more; the fifth reaches the limit, and a single circle
        // reaches the circle limit.
        for (int i = 0; i < 4; i++) {
            model.add(new SpotMeasurement());
        }
        assertFalse(model.hasMaximumSpotMeasurements());
        SpotMeasurement fifth = new SpotMeasurement();
        model.add(fifth);
        assertTrue(model.hasMaximumSpotMeasurements());
        assertFalse(model.hasMaximumCircleMeasurements());
        model.add(new CircleMeasurement());
        assertTrue(model.hasMaximumCircleMeasurements());
        Measurement first = model.iterator().next();
        model.remove(fifth);
        model.clear();
        // Six adds, one remove for the fifth spot, then a single clear event rather than one
        // remove per measurement.
        assertEquals(List.of("added", "added", "added", "added", "added", "added", "removed", "cleared"), heard);
        // Clearing resets the id of the measurements it removes to -1.
        assertEquals(-1, first.getId());
    }

    @Test
    public void theOverlayDrawsTheMeasurementsInTheChosenUnit() throws Exception {
        FlirImage image = openPhoto();
        OverlayRenderer renderer = new OverlayRenderer(app);
        renderer.setIRSize(image.getThermalWidth(), image.getThermalHeight());
        // Drawing 480 by 640 at 600 by 800 scales coordinates by 1.25, so 236 * 1.25 = 295 and 180
        // * 1.25 = 225.
        renderer.setRenderedSize(600, 800);
        Bitmap celsius = Bitmap.createBitmap(600, 800, Bitmap.Config.ARGB_8888);
        image.setMeasurementUnit(TempUnit.CELSIUS);
        renderer.draw(celsius, image, TempUnit.CELSIUS);
        // the spot at (236, 180) is drawn at (295, 225)
        assertNotEquals(0, celsius.getPixel(295 + 5, 225));
        // The bottom-left corner has no measurement drawn on it and stays transparent.
        assertEquals(0, celsius.getPixel(50, 780));
        Bitmap fahrenheit = Bitmap.createBitmap(600, 800, Bitmap.Config.ARGB_8888);
        image.setMeasurementUnit(TempUnit.FAHRENHEIT);
        renderer.draw(fahrenheit, image, TempUnit.FAHRENHEIT);
        // Switching the unit changes what is drawn, so the two bitmaps differ.
        assertFalse(celsius.sameAs(fahrenheit));
    }
}
