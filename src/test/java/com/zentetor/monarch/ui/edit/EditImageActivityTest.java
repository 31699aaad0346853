/*
 * Robolectric tests of EditImageActivity, which opens a thermal photo, edits its measurements,
 * fusion, palette, scale, notes and isotherm, and saves them back. The editor field holds the
 * activity under test; edit and start set it, and the helpers fragment, image, view, menu and
 * click all read it, so a test must start the editor first. The image is read by reflection from
 * the content fragment's private field named image, so renaming that field breaks every test. Each
 * action is followed by run so posted UI work settles before the assertions, and touchImage turns
 * thermal pixel coordinates into view coordinates.
 */
package com.zentetor.monarch.ui.edit;

import static android.content.DialogInterface.BUTTON_NEGATIVE;
import static android.content.DialogInterface.BUTTON_NEUTRAL;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;

import com.zentetor.flirone.sdk.FlirImage;
import com.zentetor.flirone.sdk.FlirImage.FusionMode;
import com.zentetor.flirone.sdk.measurements.CircleMeasurement;
import com.zentetor.flirone.sdk.measurements.Measurement;
import com.zentetor.flirone.sdk.measurements.MeasurementsModel;
import com.zentetor.flirone.sdk.measurements.SpotMeasurement;
import com.zentetor.flirone.sdk.palettes.PaletteManager;
import com.zentetor.monarch.ui.AppUser;
import com.zentetor.monarch.ui.MainActivity;
import com.zentetor.monarch.ui.gallery.GalleryActivity;
import com.zentetor.monarch.widget.FlirView;
import com.zentetor.myflir.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import app.media.CaptureFiles;

public class EditImageActivityTest extends AppUser {
    /**
     * Replaced whenever a test starts or recreates the editor; after a configuration change it has
     * to be read again from the controller.
     */
    private EditImageActivity editor;

    /**
     * Opens the photo with ACTION_EDIT and a file URI, then waits with run(300) for the fragment
     * to load it.
     */
    private EditImageActivity edit(File photo) throws InterruptedException {
        editor = start(EditImageActivity.class, new Intent(Intent.ACTION_EDIT, Uri.fromFile(photo)));
        run(300);
        return editor;
    }

    private Fragment fragment() {
        // Null when the editor finished before adding its fragment, as for an unreadable file.
        return editor.getSupportFragmentManager().findFragmentById(android.R.id.content);
    }

    private FlirImage image() {
        return ReflectionHelpers.getField(fragment(), "image");
    }

    private FlirView view() {
        return editor.findViewById(R.id.preview);
    }

    /** Taps an item of the action bar, or picks it from the overflow menu. */
    private void menu(int item) throws InterruptedException {
        // An item shown in the action bar has a view with its id; otherwise it sits in the
        // overflow menu and is clicked through the shadow.
        if (editor.findViewById(item) != null) {
            editor.findViewById(item).performClick();
        } else {
            shadowOf(editor).clickMenuItem(item);
        }
        run(200);
    }

    private void click(int id) throws InterruptedException {
        editor.findViewById(id).performClick();
        run(200);
    }

    /**
     * The icon colour the scale menu item carries while the scale bar is shown.
     */
    private static final int SHOWN = 0xFFFF6F00;

    private int scaleIconColor() {
        // Assumes the icon is a GradientDrawable and takes the default of its colour state list.
        return ((GradientDrawable) shadowOf(editor).getOptionsMenu().findItem(R.id.menu_ir_scale).getIcon()).getColor().getDefaultColor();
    }

    /** Touches the preview at a point of the thermal image, as MeasurementGestures maps it. */
    private void touchImage(int x, int y, long hold, int toX, int toY) throws InterruptedException {
        // Both scales are view pixels per thermal pixel, and adding .5 aims at a pixel's centre so
        // mapping back lands on the same pixel: with a 640-wide view over a 160-wide image the
        // scale is 4, x = 10 gives 42, and 42 / 4 = 10.5 falls back to 10.
        float scaleX = (float) view().getWidth() / image().getThermalWidth();
        float scaleY = (float) view().getHeight() / image().getThermalHeight();
        // hold is the press length given to touch; the tests use 100 to drag and 800 for a long
        // press that opens a measurement's dialog.
        touch(view(), (x + .5f) * scaleX, (y + .5f) * scaleY, hold, (toX + .5f) * scaleX, (toY + .5f) * scaleY);
    }

    @Test
    public void aPhotoOpensFromTheGalleryAndFromAContentUri() throws Exception {
        MainActivity main = start(MainActivity.class, null);
        // The gallery's edit item can take a while to appear after the gallery opens, hence the
        // await below.
        File photo = takePhoto(main);
        main.findViewById(R.id.galleryButton).performClick();
        GalleryActivity gallery = follow(main, GalleryActivity.class);
        await(() -> gallery.findViewById(R.id.menu_edit) != null);
        gallery.findViewById(R.id.menu_edit).performClick();
        editor = follow(gallery, EditImageActivity.class);
        run(300);
        // Opened from the gallery, the editor loads the file itself rather than a copy.
        assertEquals(photo.getPath(), image().getLoadedFile());
        assertTrue(editor.findViewById(R.id.editIrScale).isShown());
        // The displayed maximum must match the span maximum within 0.1.
        assertEquals(image().getSpanMaxTemperature(), Double.parseDouble(((TextView) editor.findViewById(R.id.maxText)).getText().toString()), 0.1);

        // The authority must match the app's FileProvider. Opened through a content URI, the
        // editor reads a copy: a different path with the same bytes.
        Uri content = FileProvider.getUriForFile(app, "com.zentetor.myflir.fileprovider", photo);
        editor = start(EditImageActivity.class, new Intent(Intent.ACTION_VIEW, content));
        assertNotEquals(photo.getPath(), image().getLoadedFile());
        assertTrue(Arrays.equals(Files.readAllBytes(photo.toPath()), Files.readAllBytes(new File(image().getLoadedFile()).toPath())));

        // a file URI encodes the space of the name
        File spaced = new File(app.getFilesDir(), "roof photo.jpg");
        // Uri.fromFile encodes the space as %20, so the editor has to decode the path to find this
        // file.
        Files.copy(photo.toPath(), spaced.toPath());
        edit(spaced);
        assertEquals(spaced.getPath(), image().getLoadedFile());
    }

    @Test
    public void theScaleShowsThePhotosSpanInTheSettingsUnit() throws Exception {
        edit(photo());
        TextView min = editor.findViewById(R.id.minText), max = editor.findViewById(R.id.maxText);
        // the room at 20-22 °C, the hot disc at 45-70 °C
        assertEquals(21, Double.parseDouble(min.getText().toString()), 1.5);
        // A tolerance of 13 around 57.5 accepts 44.5 to 70.5, enough for any maximum on the hot
        // disc, and 1.5 around 21 accepts 19.5 to 22.5 for the room.
        assertEquals(57.5, Double.parseDouble(max.getText().toString()), 13);
    }

    @Test
    public void aPlainJpegOrAnotherSchemeClosesTheEditor() throws Exception {
        File plain = new File(app.getFilesDir(), "plain.jpg");
        try (FileOutputStream out = new FileOutputStream(plain)) {
            // An 8 by 8 JPEG with no thermal data.
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // The editor closes, shows the invalid-image toast and never adds its fragment.
        assertTrue(edit(plain).isFinishing());
        assertEquals(app.getString(R.string.toast_load_invalid_ir), ShadowToast.getTextOfLatestToast());
        assertNull(fragment());
        // An https URI is refused as well, again without a fragment.
        editor = start(EditImageActivity.class, new Intent(Intent.ACTION_EDIT, Uri.parse("https://example.com/a.jpg")));
        assertTrue(editor.isFinishing());
        assertNull(fragment());

        // the edits kept for a restart are gone with the cache when the editor comes back
        Intent intent = edit(photo()).getIntent();
        Bundle state = new Bundle();
        // Pausing, saving, stopping and destroying mimic the system ending the editor while
        // keeping its state bundle.
        started.get(started.size() - 1).pause().saveInstanceState(state).stop().destroy();
        for (File kept : app.getCacheDir().listFiles()) {
            // Deleting the cache removes what the editor kept of the photo for a restart.
            kept.delete();
        }
        // Resetting makes the check below see only the toast of the restored editor.
        ShadowToast.reset();
        // Recreated from the saved bundle, the editor finds nothing in the cache and closes with
        // the same toast as for an invalid file.
        started.add(Robolectric.buildActivity(EditImageActivity.class, intent).setup(state));
        assertTrue(started.get(started.size() - 1).get().isFinishing());
        assertEquals(app.getString(R.string.toast_load_invalid_ir), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void measurementsAreAddedWithinTheirLimits() throws Exception {
        edit(photo());
        menu(R.id.menu_spot);
        assertTrue(editor.findViewById(R.id.measurement_items).isShown());
        // Box, full, line and circle allow one each: a first click adds it and disables the
        // button, and the second click leaves the count unchanged, as the total below shows.
        int[] buttons = {R.id.boxImage, R.id.fullImage, R.id.lineImage, R.id.circleImage};
        for (int id : buttons) {
            click(id);
            assertFalse(editor.findViewById(id).isEnabled());
            click(id);
        }
        // The loop runs getMaxSpots() + 1 times, one past the limit, so the last click must add
        // nothing and the button ends disabled.
        for (int i = 0; i <= MeasurementsModel.getMaxSpots(); i++) {
            click(R.id.spotImage);
        }
        assertFalse(editor.findViewById(R.id.spotImage).isEnabled());
        HashSet<String> kinds = new HashSet<>();
        // A set of positions, so spots on the same point would count once; its size must equal the
        // limit, meaning every spot got its own point.
        HashSet<List<Integer>> spots = new HashSet<>();
        for (Measurement m : view().getMeasurements()) {
            kinds.add(m.getClass().getSimpleName());
            if (m instanceof SpotMeasurement) {
                spots.add(List.of(m.getX(), m.getY()));
                // Spot coordinates are in thermal pixels and stay inside the image.
                assertTrue(m.getX() < image().getThermalWidth() && m.getY() < image().getThermalHeight());
            }
        }
        // One each of the four single kinds plus the full set of spots.
        assertEquals(4 + MeasurementsModel.getMaxSpots(), view().getMeasurements().size());
        assertEquals(MeasurementsModel.getMaxSpots(), spots.size());
        assertEquals(new HashSet<>(List.of("SpotMeasurement", "RectMeasurement", "LineMeasurement", "CircleMeasurement")), kinds);
        assertTrue(image().hasUnsavedChanges());
    }

    @Test
    public void measurementsAreDraggedResizedAndEditedInTheirDialog() throws Exception {
        edit(photo());
        menu(R.id.menu_spot);
        click(R.id.circleImage);
        // The circle is the only measurement yet, so the iterator's first element is it.
        CircleMeasurement circle = (CircleMeasurement) view().getMeasurements().iterator().next();
        int x = circle.getX(), y = circle.getY();
        // Pressing 70 pixels below the centre and dragging to 120 below leaves the radius at 120,
        // the release point's distance from the centre.
        touchImage(x, y + 70, 100, x, y + 120);
        assertEquals(120, circle.getRadius());
        // A long press on the centre opens the circle's dialog; its label and max switch apply on
        // the positive button.
        touchImage(x, y, 800, x, y);
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.label)).setText("pipe");
        ShadowDialog.getLatestDialog().findViewById(R.id.switchMax).performClick();
        answer(BUTTON_POSITIVE);
        assertEquals("pipe", circle.getLabel());
        assertTrue(circle.getMaxVisible());

        click(R.id.spotImage);
        // The spot is whichever measurement is not the circle.
        Measurement spot = view().getMeasurements().stream().filter(m -> m != circle).findFirst().get();
        // A press at the circle's centre picks the spot over the circle, so the drag moves the
        // spot to x + 80, y + 40.
        touchImage(x, y, 100, x + 80, y + 40);
        assertEquals(List.of(x + 80, y + 40), List.of(spot.getX(), spot.getY()));
        touchImage(x + 80, y + 40, 800, x + 80, y + 40);
        // The spot's dialog removes it on the negative button, leaving only the circle.
        answer(BUTTON_NEGATIVE);
        assertEquals(List.of(circle), List.copyOf(view().getMeasurements()));
        touchImage(x, y, 800, x, y);
        // For the circle, neutral and then positive on the dialog that follows remove it, which
        // enables the circle button again.
        answer(BUTTON_NEUTRAL);
        answer(BUTTON_POSITIVE);
        assertTrue(view().getMeasurements().isEmpty());
        assertTrue(editor.findViewById(R.id.circleImage).isEnabled());
    }

    /**
     * The app's photos carry the phone camera's visual image: the image modes show it alone, with
     * the palette's colours mixed in or its edges on them, and the parallax moves it.
     */
    @Test
    public void imageModesStrengthAndParallaxChangeTheFusion() throws Exception {
        edit(photo());
        // The image-mode item must be offered for this photo.
        assertTrue(shadowOf(editor).getOptionsMenu().findItem(R.id.msx_ironly).isVisible());
        menu(R.id.msx_ironly);
        assertTrue(editor.findViewById(R.id.image_mode_layout_live).isShown());
        int[] buttons = {R.id.image_mode_dc_btn, R.id.image_mode_ir_btn, R.id.image_mode_msx_btn, R.id.image_mode_blending_btn};
        FusionMode[] modes = {FusionMode.VisualOnly, FusionMode.ThermalOnly, FusionMode.Msx, FusionMode.Blending};
        Bitmap[] shown = new Bitmap[buttons.length];
        for (int i = 0; i < buttons.length; i++) {
            click(buttons[i]);
            assertEquals(modes[i], image().getFusionMode());
            assertTrue(editor.findViewById(buttons[i]).isSelected());
            // Each mode's render is kept to compare the modes with each other below.
            shown[i] = image().render();
        }
        int x = shown[0].getWidth() / 2, y = shown[0].getHeight() / 2, grey = shown[0].getPixel(x, y);
        // In visual-only mode the centre pixel is grey, equal in red, green and blue, and the
        // thermal render differs from it.
        assertTrue(Color.red(grey) == Color.green(grey) && Color.green(grey) == Color.blue(grey));
        assertFalse(shown[0].sameAs(shown[1]));
        SeekBar strength = editor.findViewById(R.id.fusionAlpha);
        assertTrue(strength.isEnabled());
        strength.setProgress(30);
        // Progress maps to strength over 100: 30 gives 0.3.
        assertEquals(0.3, image().getBlendingStrength(), 1e-9);
        // The blended render must differ from both the visual-only and the thermal-only renders.
        assertFalse(image().render().sameAs(shown[0]) || image().render().sameAs(shown[1]));
        click(R.id.image_mode_msx_btn);
        // MSX with the strength set still differs from thermal alone.
        assertFalse(image().render().sameAs(shown[1]));

        click(R.id.image_mode_dc_btn);
        int panY = image().getPanY();
        ((SeekBar) editor.findViewById(R.id.parallax)).setProgress(60);
        // Progress 60 moves the visual image 10 thermal rows down from its previous pan.
        assertEquals(panY + 10, image().getPanY());
        // scale is render rows per thermal row, so the grey centre pixel is found 10 * scale rows
        // lower: with a 480-row render over 120 thermal rows, that is 40 rows.
        int scale = shown[0].getHeight() / image().getThermalHeight();
        assertEquals(grey, image().render().getPixel(x, y + 10 * scale));
        assertFalse(image().render().sameAs(shown[0]));
        // A tap on the preview hides the image-mode panel; the menu item shows it again and the
        // measurement menu hides it.
        touch(view(), 5, 5, 50, 5, 5);
        assertFalse(editor.findViewById(R.id.image_mode_layout_live).isShown());
        menu(R.id.msx_ironly);
        assertTrue(editor.findViewById(R.id.image_mode_layout_live).isShown());
        menu(R.id.menu_spot);
        assertFalse(editor.findViewById(R.id.image_mode_layout_live).isShown());
    }

    @Test
    public void paletteScaleNotesSpanAndIsothermApplyToTheImage() throws Exception {
        edit(photo());
        menu(R.id.menu_palette);
        // A real-time wait, on top of run, before the palette button is clicked.
        Thread.sleep(700);
        click(R.id.lava);
        assertEquals(PaletteManager.Palette.LAVA, image().getPalette());
        // Picking a palette applies it and closes the picker, leaving no child fragment.
        assertTrue(fragment().getChildFragmentManager().getFragments().isEmpty());
        // The scale starts shown; the scale item toggles it, and its icon colour follows.
        assertEquals(SHOWN, scaleIconColor());
        menu(R.id.menu_ir_scale);
        assertFalse(editor.findViewById(R.id.editIrScale).isShown());
        assertNotEquals(SHOWN, scaleIconColor());
        menu(R.id.menu_ir_scale);
        assertTrue(editor.findViewById(R.id.editIrScale).isShown());
        assertEquals(SHOWN, scaleIconColor());

        menu(R.id.annotation);
        ((EditText) ((ViewGroup) ShadowDialog.getLatestDialog().findViewById(android.R.id.custom)).getChildAt(0)).setText("leak at the joint");
        // The annotation dialog's custom view holds the text field as its first child, and
        // positive stores the text as the photo's notes.
        answer(BUTTON_POSITIVE);
        assertEquals("leak at the joint", image().getNotes());

        ((EditText) editor.findViewById(R.id.maxText)).setText("310");
        // Typing into the maximum field sets the span maximum exactly.
        assertEquals(310, image().getSpanMaxTemperature(), 0);
        click(R.id.isothermToggle);
        // The toggle opens the isotherm controls, then the switch turns the isotherm on.
        click(R.id.isothermEnableSwitch);
        assertTrue(image().getIsothermActive());
    }

    @Test
    public void doneSavesTheOverlayAndRotationKeepsTheEdits() throws Exception {
        File photo = photo();
        edit(photo);
        menu(R.id.menu_spot);
        click(R.id.boxImage);
        // Switching to landscape and applying a configuration change recreates the editor, so it
        // is read again from the controller.
        RuntimeEnvironment.setQualifiers("+land");
        started.get(started.size() - 1).configurationChange(new Configuration(app.getResources().getConfiguration()));
        editor = (EditImageActivity) started.get(started.size() - 1).get();
        run(300);
        // The box added before rotation survives the recreation.
        assertEquals(1, image().getMeasurements().size());
        byte[] before = Files.readAllBytes(photo.toPath());
        // The action bar's custom view acts as the done button.
        editor.getSupportActionBar().getCustomView().performClick();
        run(300);
        assertTrue(editor.isFinishing());
        // Saving rewrites the photo file, and reading it again with a new FlirImage finds the box.
        assertFalse(Arrays.equals(before, Files.readAllBytes(photo.toPath())));
        assertEquals(1, new FlirImage(app, photo.getPath()).getMeasurements().size());
        // Saving also notifies the content resolver about the photo's item URI, built by
        // CaptureFiles from its path.
        assertTrue(shadowOf(app.getContentResolver()).getNotifiedUris().stream()
                .anyMatch(notified -> notified.uri.equals(CaptureFiles.buildItemUri(photo.getPath()))));
    }

    @Test
    public void backWithUnsavedChangesAsksToSaveOrCancel() throws Exception {
        File photo = photo();
        byte[] before = Files.readAllBytes(photo.toPath());
        // With no changes, back closes the editor at once.
        edit(photo).onBackPressed();
        assertTrue(editor.isFinishing());
        edit(photo);
        menu(R.id.menu_spot);
        click(R.id.spotImage);
        menu(R.id.menu_palette);
        // With the palette picker open, the first back only closes the picker.
        editor.onBackPressed();
        run(200);
        assertTrue(fragment().getChildFragmentManager().getFragments().isEmpty());
        // The second back asks about the unsaved spot instead of closing.
        editor.onBackPressed();
        assertFalse(editor.isFinishing());
        // Negative discards: the editor closes and the file stays byte for byte unchanged.
        answer(BUTTON_NEGATIVE);
        assertTrue(editor.isFinishing());
        assertTrue(Arrays.equals(before, Files.readAllBytes(photo.toPath())));
        edit(photo);
        menu(R.id.menu_spot);
        click(R.id.spotImage);
        editor.onBackPressed();
        // Positive saves before closing, so the reloaded file has the spot.
        answer(BUTTON_POSITIVE);
        assertTrue(editor.isFinishing());
        assertEquals(1, new FlirImage(app, photo.getPath()).getMeasurements().size());
    }
}
