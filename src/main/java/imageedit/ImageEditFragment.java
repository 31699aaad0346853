/*
 * Provides the screen for editing a saved thermal image: its measurements, fusion mode, blend
 * strength, panning, palette, notes and the temperature scale. onCreate loads the image named by
 * the "arg_filename" argument, or the temp copy written by onSaveInstanceState, and registers for
 * measurement-model events. onViewCreated then binds that image to the preview view, the scale
 * view and the toolbar buttons. Edits go straight into the shared image; the measurement callbacks
 * keep the add buttons enabled only while the model is below its limits. Back asks whether to save
 * when there are unsaved changes, and saveImage exports the image to a file in the media
 * directory.
 */
package imageedit;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.StateListDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Vibrator;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.zentetor.flirone.sdk.FlirImage;
import com.zentetor.flirone.sdk.TemperatureSpan;
import com.zentetor.flirone.sdk.measurements.CircleMeasurement;
import com.zentetor.flirone.sdk.measurements.LineMeasurement;
import com.zentetor.flirone.sdk.measurements.Measurement;
import com.zentetor.flirone.sdk.measurements.MeasurementsModel;
import com.zentetor.flirone.sdk.measurements.RectMeasurement;
import com.zentetor.flirone.sdk.measurements.SpotMeasurement;
import com.zentetor.flirone.sdk.palettes.PaletteManager;
import com.zentetor.monarch.app.Analytics;
import com.zentetor.monarch.widget.FlirView;
import com.zentetor.monarch.widget.IrScaleView;
import com.zentetor.monarch.widget.PaletteListener;
import com.zentetor.myflir.R;

import app.binding.FragmentEditBinding;
import app.core.ImageExporter;
import app.liveview.LiveViewFragment;
import app.measure.ui.MeasurementLabelDialog;
import app.palette.PaletteFragment;
import app.preview.PreviewScreen.PreviewHost;
import app.settings.SettingsManager;

import app.media.CaptureFiles;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

import common.BaseFragment;
import features.FeatureFlag;

public class ImageEditFragment extends BaseFragment implements PaletteListener, MeasurementLabelDialog.MeasurementListener, PreviewHost, FlirView.FlirViewGestureListener, TemperatureSpan.SpanChangeListener, MeasurementsModel.ModelListener {

    /**
     * Highest number of spot measurements, read once from the model in the static block below;
     * addSpotMeasurement stops adding at this count.
     */
    private static final int maxSpots;
    /**
     * Feature flags read once when the class loads; onPrepareOptionsMenu and parts of
     * onViewCreated query getEnabledFlags again instead.
     */
    private static EnumSet<FeatureFlag> features = FeatureFlag.getEnabledFlags();
    private View boxButton;
    private View fullButton;
    private View spotButton;
    private View lineButton;
    private View circleButton;
    private FlirImage image;
    private FragmentEditBinding binding;
    private FlirView flirView;
    private MenuItem paletteItem;
    private IrScaleView irScaleView;
    private LinearLayout measurementItems;
    private RelativeLayout liveModeLayout;
    private StateListDrawable irScaleIcon;
    private MenuItem spotItem;
    /**
     * Unsaved state carried across recreation through the "unsaved" key; onBackPressed treats it
     * together with the image's own flag, and saveImage resets it.
     */
    private boolean hadUnsavedChanges = false;
    /**
     * Set once the save prompt has been shown, so the next back press leaves without prompting
     * again.
     */
    private boolean exiting;
    private Vibrator vibrator;
    /**
     * Tracks whether the measurement button panel is open; it and liveModeVisible are kept apart
     * so at most one panel is open after a menu tap.
     */
    private boolean measurementItemsVisible;
    private boolean liveModeVisible;

    static {
        maxSpots = MeasurementsModel.getMaxSpots();
    }

    /**
     * Clears the selection on all four mode buttons so that only the tapped one stays selected.
     * The slider is reset to its midpoint before the mode is set; when the value changes, the seek
     * bar listener writes it to both strengths, e.g. max 100 gives progress 50 and strength 0.5.
     * The slider is enabled only for modes that have an alpha.
     */
    private void selectFusionMode(View v) {
        binding.imageModeBlendingButton.setSelected(false);
        binding.imageModeIrButton.setSelected(false);
        binding.imageModeDcButton.setSelected(false);
        binding.imageModeMsxButton.setSelected(false);
        v.setSelected(true);
        FlirImage.FusionMode mode = LiveViewFragment.fusionModeForId(v.getId());
        binding.fusionAlpha.setProgress(binding.fusionAlpha.getMax() / 2);

        image.setFusionMode(mode);
        binding.fusionAlpha.setEnabled(mode.hasAlpha());
        flirView.refresh();
    }

    /**
     * The path stored under "arg_filename" is read later by onCreate, onViewCreated,
     * showPaletteSettings, saveImage and onSaveInstanceState.
     */
    public static Fragment newInstance(String postSaveFileName) {
        Bundle args = new Bundle();
        args.putString("arg_filename", postSaveFileName);
        Fragment fragment = new ImageEditFragment();
        fragment.setArguments(args);
        return fragment;
    }

    private void showPaletteSettings() {
        // The palette chooser is added to the back stack, so onBackPressed pops it first and
        // onPaletteSelected pops it after a choice.
        FragmentTransaction ft = getChildFragmentManager().beginTransaction();
        String filename = getArguments()
                .getString("arg_filename");
        ft.addToBackStack(null).add(R.id.edit_container,
                PaletteFragment.newInstance(
                        filename, true)).commit();
    }

    /**
     * The icon level is the palette type. Needs paletteItem, which is only set in
     * onPrepareOptionsMenu.
     */
    private void applyPaletteIcon(PaletteManager.Palette p) {
        paletteItem.getIcon().setLevel(p.getType());
    }

    private void addBoxFromTap() {
        HashMap<String, String> map = new HashMap<String, String>() {{
            put("ScreenName", "EditScreen");
        }};
        Analytics.logEvent("TapRectangularArea", map);

        addRectMeasurement(false);
    }

    private void addCircleFromTap() {
        HashMap<String, String> map = new HashMap<String, String>() {{
            put("ScreenName", "EditScreen");
        }};
        Analytics.logEvent("TapCircularArea", map);

        addCircleMeasurement();
    }


    /**
     * Adds a full-scene rectangle only when the image has none yet; addRectMeasurement also checks
     * the model's own full-scene limit.
     */
    private void addFullSceneFromTap() {
        HashMap<String, String> map = new HashMap<String, String>() {{
            put("ScreenName", "LiveScreen");
        }};
        Analytics.logEvent("TapRectangularArea", map);

        boolean addNew = true;
        for (Measurement m : image.getMeasurements()) {
            if (m instanceof RectMeasurement
                    && ((RectMeasurement) m).isFullScene()) {
                addNew = false;
                break;
            }
        }
        if (addNew)
            addRectMeasurement(true);
    }

    private void addLineFromTap() {
        HashMap<String, String> map = new HashMap<String, String>() {{
            put("ScreenName", "EditScreen");
        }};
        Analytics.logEvent("TapLine", map);

        addLineMeasurement();
    }

    private void addSpotFromTap() {
        HashMap<String, String> map = new HashMap<String, String>() {{
            put("ScreenName", "EditScreen");
        }};
        Analytics.logEvent("TapSpot", map);

        addSpotMeasurement();
    }

    /* Adds a rectangle covering the whole scene, or a small rectangle in the middle of the image. */
    private RectMeasurement addRectMeasurement(boolean isFullScene) {
        // Returns null when the matching limit is reached: the full-scene limit for a full-scene
        // rectangle, the rectangle limit otherwise. A centred rectangle is one fifth of the
        // thermal width on each side. For a 160 by 120 image that gives a size of 32 and a
        // position of (64, 44). onMeasurementAdded is called directly so the add buttons reflect
        // the new count.
        RectMeasurement rect = null;
        boolean max = image.getMeasurements().hasMaximumFullSceneMeasurement();
        if (!(isFullScene && max)
                && !(!isFullScene && image.getMeasurements().hasMaximumRectMeasurement())) {
            rect = new RectMeasurement(image);
            if (isFullScene) {
                rect.setPosition(0, 0, image.getThermalWidth(), image.getThermalHeight());
                rect.setSize(image.getThermalWidth(), image.getThermalHeight());
            } else {
                int rectSize = image.getThermalWidth() / 5;
                int halfRect = rectSize / 2;
                rect.setSize(rectSize, rectSize);
                rect.setPosition((image.getThermalWidth() / 2) - halfRect, (image.getThermalHeight() / 2) - halfRect);
            }
            flirView.refresh();
            onMeasurementAdded(rect);

            // Rebuilds the options menu, which runs onPrepareOptionsMenu again.
            getActivity().supportInvalidateOptionsMenu();
        }
        return rect;
    }

    private void addCircleMeasurement() {
        // At most one circle is allowed, counted from the measurements the view currently shows.
        int numCircles = 0;
        for (Measurement m : flirView.getMeasurements()) {
            if (m instanceof CircleMeasurement) {
                numCircles += 1;
            }
        }
        if (numCircles < 1) {
            new CircleMeasurement(image);
            flirView.refresh();

            getActivity().supportInvalidateOptionsMenu();
        }
    }

    private void addLineMeasurement() {
        // The view is invalidated and the menu rebuilt even when the line limit stops a new line
        // from being added.
        if (image.getMeasurements().hasMaximumLineMeasurements() == false) {
            new LineMeasurement(image);
        }
        flirView.postInvalidate();
        getActivity().invalidateOptionsMenu();
    }

    private void addSpotMeasurement() {
        // A new spot starts at the centre of the thermal image.
        int cx = image.getThermalWidth() / 2;
        int cy = image.getThermalHeight() / 2;
        Set<Integer> xs = new HashSet<>(maxSpots);
        Set<Integer> ys = new HashSet<>(maxSpots);
        int numSpots = 0;
        for (Measurement m : flirView.getMeasurements()) {
            if (m instanceof SpotMeasurement) {
                numSpots += 1;
                xs.add(m.getX());
                ys.add(m.getY());
            }
        }
        // The spot count is also gathered in this loop, so the limit is checked before any
        // position is chosen.
        if (numSpots >= maxSpots) return;
        /* Steps past x and y positions already taken by spots. */
        while (xs.contains(cx))
            cx += 20;
        while (ys.contains(cy))
            cy += 20;
        new SpotMeasurement(image).setPosition(cx, cy);
        flirView.postInvalidate();
        getActivity().invalidateOptionsMenu();
    }

    private ActionBar actionBar() {
        return ((AppCompatActivity) getActivity()).getSupportActionBar();
    }

    /**
     * Stores the text typed in the notes dialog on the image, then redraws the preview.
     */
    private void saveNotes(EditText input, DialogInterface dialog, int which) {
        image.setNotes(input.getText().toString());
        flirView.invalidate();
    }

    /**
     * One shared listener serves all five measurement buttons; the view id picks which measurement
     * to add.
     */
    private void dispatchImageButtonClick(View v) {
        switch (v.getId()) {
            case R.id.spotImage:
                addSpotFromTap();
                break;
            case R.id.boxImage:
                addBoxFromTap();
                break;

            case R.id.fullImage:
                addFullSceneFromTap();
                break;

            case R.id.lineImage:
                addLineFromTap();
                break;

            case R.id.circleImage:
                addCircleFromTap();
                break;

        }
    }

    public void saveImage() {
        String filename = getArguments()
                .getString("arg_filename");
        File f = new File(filename);
        // An existing file outside the media directory is not overwritten; a new image file is
        // created there, and its path is used for the export and the content URI.
        if (f.exists() && !f.getParentFile().equals(CaptureFiles.getMediaDirectory())) {
            filename = CaptureFiles.createImageFile(getContext()).getAbsolutePath();
        }
        Uri imageFileUri = Uri.fromFile(CaptureFiles.getExportFile(getContext(), filename));
        ImageExporter.saveOverlayImage(getContext(), image, imageFileUri.getPath());
        Uri uri = CaptureFiles.buildItemUri(filename);
        // Notifies observers of the item's content URI that the image has changed.
        getActivity().getContentResolver().notifyChange(uri, null);
        // The edits made before a recreation are saved now too.
        hadUnsavedChanges = false;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        vibrator = (Vibrator) getActivity().getSystemService(Context.VIBRATOR_SERVICE);
        // Replaces the action bar title with a custom view whose home button saves and then goes
        // back through BackButtonListener.
        View customView = View.inflate(getActivity(), R.layout.cab_done, null);
        customView.findViewById(android.R.id.home).setOnClickListener(new BackButtonListener());
        actionBar().setCustomView(customView);
        actionBar().setDisplayHomeAsUpEnabled(false);
        actionBar().setDisplayShowTitleEnabled(false);
        actionBar().setDisplayShowCustomEnabled(true);
        // Carried across recreation because onBackPressed checks it alongside the image's own
        // flag.
        if (savedInstanceState != null) {
            hadUnsavedChanges = savedInstanceState.getBoolean("unsaved");
        }
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // onCreate may turn this back off below when the image cannot be loaded.
        setHasOptionsMenu(true);

        String filename;

        // A temp path saved by onSaveInstanceState wins over the argument, so edits made before
        // recreation are reloaded.
        if (savedInstanceState != null && savedInstanceState.containsKey("temp_file_path")) {
            filename = savedInstanceState.getString("temp_file_path");
        } else {
            filename = getArguments().getString("arg_filename");
        }
        // An image already loaded from the same path is kept rather than read again;
        // TextUtils.equals also copes with a null path.
        if (image == null
                || !TextUtils.equals(image.getLoadedFile(), filename)) {
            try {
                image = new FlirImage(getActivity(),
                        filename);
            } catch (IllegalStateException | FileNotFoundException e) {
                Toast.makeText(
                        getActivity().getApplicationContext(),
                        R.string.toast_load_invalid_ir,
                        Toast.LENGTH_SHORT
                ).show();
                getActivity().finish();
                // Neither menu nor view (onCreateView) is made without an image.
                setHasOptionsMenu(false);
            }
        }
        if (image != null) {
            // Paired with the removal in onDestroyView, so the model does not keep calling a
            // destroyed fragment.
            image.getMeasurements().addListener(this);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_edit, menu);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                   Bundle savedInstanceState) {
        // No view without an image: onCreate has closed the activity with the toast.
        if (image == null) {
            return null;
        }
        // The binding is kept in a field because onViewCreated and selectFusionMode reach the
        // controls through it.
        binding = FragmentEditBinding.inflate(getLayoutInflater());
        return binding.getRoot();
    }

    @Override
    public void onDestroyView() {
        if (image != null) {
            image.getMeasurements().removeListener(this);
        }
        super.onDestroyView();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        StateListDrawable icon;
        switch (item.getItemId()) {
            case R.id.menu_palette:
                showPaletteSettings();
                return true;
            case (R.id.menu_ir_scale):
                // The icon state comes from the visibility before the toggle: a shown scale gets
                // the plain enabled state and is hidden, a hidden one gets selected plus enabled
                // and is shown.
                boolean enabled = this.irScaleView.isShown();
                // The toggle drawable is loaded once and reused. With fade durations of zero,
                // getCurrent returns the drawable for the new state at once.
                if (irScaleIcon == null) {
                    irScaleIcon = (StateListDrawable) getResources().getDrawable(R.drawable.ic_ir_scale_toggle, null);
                    irScaleIcon.setEnterFadeDuration(0);
                    irScaleIcon.setExitFadeDuration(0);
                }
                final int[] stateSet;
                if (enabled) {
                    stateSet = new int[]{android.R.attr.state_enabled};
                } else {
                    stateSet = new int[]{android.R.attr.state_selected, android.R.attr.state_enabled};
                }
                irScaleIcon.setState(stateSet);
                item.setIcon(irScaleIcon.getCurrent());
                this.irScaleView.setVisibility(enabled ? View.GONE : View.VISIBLE);
                break;
            case (R.id.menu_spot):
                // Opening the measurement panel always closes the image-mode panel, so the two
                // never show together.
                liveModeLayout.setVisibility(View.GONE);
                liveModeVisible = false;
                liveModeLayout.setEnabled(false);


                if (!measurementItemsVisible) {
                    measurementItemsVisible = true;
                    measurementItems.setVisibility(View.VISIBLE);
                    measurementItems.setEnabled(true);
                    HashMap<String, String> map = new HashMap<String, String>() {{
                        put("ScreenName", "EditScreen");
                    }};
                    Analytics.logEvent("TapMeasurement", map);
                } else {
                    measurementItemsVisible = false;
                    measurementItems.setVisibility(View.GONE);
                    measurementItems.setEnabled(false);
                    HashMap<String, String> map = new HashMap<String, String>() {{
                        put("ScreenName", "EditScreen");
                    }};
                    Analytics.logEvent("TapMeasurement", map);
                }
                icon = (StateListDrawable) getResources().getDrawable(R.drawable.ic_spot_meter, null);
                icon.setEnterFadeDuration(0);
                icon.setExitFadeDuration(0);
                // A negative attribute in a state set matches when that state is absent, so a
                // closed panel shows the icon's not-enabled look.
                icon.setState(new int[]{measurementItemsVisible ? android.R.attr.state_enabled : -android.R.attr.state_enabled});
                item.setIcon(icon.getCurrent());
                break;
            case (R.id.msx_ironly):
                // Mirrors the measurement case: the measurement panel is closed and the image-mode
                // panel toggled.
                measurementItemsVisible = false;
                measurementItems.setVisibility(View.GONE);
                measurementItems.setEnabled(false);

                if (!liveModeVisible) {
                    liveModeLayout.setVisibility(View.VISIBLE);
                    liveModeLayout.setEnabled(true);
                    liveModeVisible = true;
                } else {
                    liveModeLayout.setVisibility(View.GONE);
                    liveModeLayout.setEnabled(false);
                    liveModeVisible = false;
                }

                icon = (StateListDrawable) getResources().getDrawable(R.drawable.ic_blending_mode, null);
                icon.setState(new int[]{liveModeVisible ? android.R.attr.state_selected : -android.R.attr.state_selected});
                item.setIcon(icon.getCurrent());
                return true;
            case R.id.annotation:
                // The field is filled with the current notes; only the Save button writes them
                // back through saveNotes, and Cancel leaves them as they were.
                final EditText input = new EditText(getContext());
                input.setText(image.getNotes());
                AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                builder.setView(input)
                        .setIcon(R.drawable.ic_text_input)
                        .setTitle(R.string.report_info_notes)
                        .setNegativeButton(R.string.cancel, null)
                        .setPositiveButton(
                                R.string.save,
                                (dialog, which) -> saveNotes(input, dialog, which))
                        .create().show();
            default:
                return super.onOptionsItemSelected(item);
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Re-enables the measurement buttons after the measurements are cleared.
     */
    @Override
    public void onCleared() {
        // Every add button is enabled again, since an empty model is below all of its limits.
        spotButton.setEnabled(true);
        boxButton.setEnabled(true);
        fullButton.setEnabled(true);
        lineButton.setEnabled(true);
        circleButton.setEnabled(true);
    }

    @Override
    public void onMeasurementAdded(Measurement mm) {
        // A spot only affects the spot button. Any other kind updates the box, full-scene, line and
        // circle buttons.
        if (mm instanceof SpotMeasurement) {
            spotButton.setEnabled(!image.getMeasurements().hasMaximumSpotMeasurements());
        } else {
            boxButton.setEnabled(!image.getMeasurements()
                    .hasMaximumRectMeasurement());
            fullButton.setEnabled(!image.getMeasurements()
                    .hasMaximumFullSceneMeasurement());

            lineButton.setEnabled(!image.getMeasurements().hasMaximumLineMeasurements());
            circleButton.setEnabled(!image.getMeasurements().hasMaximumCircleMeasurements());
        }
    }

    @Override
    public void onMeasurementChanged(Measurement mm) {
        flirView.refresh();
    }

    @Override
    public void onDeleteAll() {
        // Each measurement's remove is called before the model is cleared, and the image is
        // notified before the preview is redrawn.
        for (Measurement m : image.getMeasurements()) {
            m.remove();
        }
        image.getMeasurements().clear();
        image.onMeasurementsChanged();
        flirView.refresh();
    }

    @Override
    public void onDelete(Measurement m) {
        // Order: detach the measurement, drop it from the model, notify the image, reset its
        // settings, and only then redraw and rebuild the menu. The device vibrates for 250 ms to
        // confirm the delete.
        m.remove();
        image.getMeasurements().remove(m);
        image.onMeasurementsChanged();
        m.ResetSettings();
        flirView.refresh();
        getActivity().supportInvalidateOptionsMenu();
        vibrator.vibrate(250);
    }

    @Override
    public void onMeasurementSelected(Measurement m) {
        // The label dialog reports back to this fragment through MeasurementListener, which covers
        // onDelete and onDeleteAll.
        DialogFragment dialog = MeasurementLabelDialog.newInstance(
                m, this);

        // Any exception thrown while showing the dialog is printed and the dialog is not shown.
        try {
            dialog.show(getFragmentManager(), "deleteDialog");

        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }

    @Override
    public void onMeasurementRemoved(Measurement mm) {
        if (mm instanceof SpotMeasurement) {
            spotButton.setEnabled(!image.getMeasurements()
                    .hasMaximumSpotMeasurements());
        } else {
            boxButton.setEnabled(!image.getMeasurements()
                    .hasMaximumRectMeasurement());
            fullButton.setEnabled(!image.getMeasurements()
                    .hasMaximumFullSceneMeasurement());

            lineButton.setEnabled(!image.getMeasurements().hasMaximumLineMeasurements());
            circleButton.setEnabled(!image.getMeasurements().hasMaximumCircleMeasurements());
        }
    }

    @Override
    public boolean toggleImageModes() {
        return false;
    }

    @Override
    public boolean toggleMeasurementBar() {
        return false;
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // The menu items are cached here, after inflation, for applyPaletteIcon. The blending-mode
        // item is shown only for fusion images, and notes only when the ImageAnnotation flag is
        // on.
        spotItem = menu.findItem(R.id.menu_spot);
        menu.findItem(R.id.msx_ironly).setVisible(image.isFusion());
        menu.findItem(R.id.annotation).setVisible(FeatureFlag.getEnabledFlags().contains(FeatureFlag.ImageAnnotation));
        paletteItem = menu.findItem(R.id.menu_palette);
    }

    @Override
    public void onPaletteSelected(PaletteManager.Palette p) {
        // The icon is updated before the palette is applied. If applying it throws IOException,
        // the error is printed, yet the preview is still redrawn and the chooser is popped.
        applyPaletteIcon(p);
        try {
            image.setPalette(p);
        } catch (IOException e) {
            e.printStackTrace();
        }

        flirView.refresh();
        getChildFragmentManager().popBackStack();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The flag is taken from the image before the copy below is written.
        outState.putBoolean("unsaved", this.image.hasUnsavedChanges());
        /* Saves the image to a file whose path is restored when the fragment is recreated. */
        String filename = this.image.getLoadedFile();
        String imageFileName = getArguments().getString("arg_filename");
        // While the image is still the argument file, the edits go to a new temp jpg in the cache
        // directory; once a temp file is loaded, that same file is overwritten. The path is stored
        // under "temp_file_path" for onCreate. If createTempFile throws, filename keeps the
        // argument path, and that is what is stored.
        if (filename.equals(imageFileName)) {
            /* We are not working on a temp file - create one and save the image there. */
            try {
                File f = File.createTempFile("edit", ".jpg", getActivity().getCacheDir());
                filename = f.getPath();
                this.image.save(filename);
            } catch (IOException e) {
                e.printStackTrace();
            }
        } else {
            this.image.save(filename);
        }
        outState.putString("temp_file_path", filename);
    }

    /**
     * Back first closes the palette chooser. It leaves at once when neither the image nor the
     * pre-recreation state has unsaved changes, or once the prompt has been shown.
     */
    @Override
    public boolean onBackPressed() {
        // Returns true when a child fragment such as the palette chooser was popped, so the back
        // press ends there.
        if (getChildFragmentManager().popBackStackImmediate()) {
            return true;
        }
        if (!this.image.hasUnsavedChanges() && !hadUnsavedChanges
                || exiting) { // If we are exiting already
            return false;
        }
        // The prompt cannot be cancelled. Both buttons call the activity's back handling again,
        // and by then exiting is true, so this method returns false.
        new AlertDialog.Builder(getContext()).setIcon(
                android.R.drawable.ic_dialog_alert).setTitle(
                R.string.save).setCancelable(false).setPositiveButton(
                R.string.save,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        saveImage();
                        getActivity().onBackPressed();
                    }

                }).setNegativeButton(R.string.cancel,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        getActivity().onBackPressed();
                    }
                }).show();
        exiting = true;
        return true;
    }

    /**
     * Requires image to be loaded by onCreate; every image call here assumes it is non-null.
     */
    @Override
    @SuppressLint("ClickableViewAccessibility")
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // The preview stays disabled, with measurements editable; this fragment receives its
        // toolbar and gesture events.
        flirView = binding.preview;
        flirView.setToolbarClickListener(this);
        flirView.setGestureListener(this);
        flirView.setMeasurementsEditable(true);
        flirView.setEnabled(false);

        measurementItems = view.findViewById(R.id.measurement_items);
        liveModeLayout = view.findViewById(R.id.image_mode_layout_live);
        exiting = false;


        irScaleView = binding.editIrScale;

        // Both panels start closed, matching the visibility fields the menu toggles read.
        measurementItems.setVisibility(View.GONE);
        measurementItems.setEnabled(false);
        measurementItemsVisible = false;
        liveModeLayout.setVisibility(View.GONE);
        liveModeVisible = false;
        String filename = getArguments()
                .getString("arg_filename");

        flirView.setEnabled(false);
        flirView.setFlirImage(image);
        // The unit from the app settings is applied to the image before its measurements are
        // handed to the view.
        image.setMeasurementUnit(SettingsManager.getInstance(getContext()).getTemperatureUnit());
        flirView.setMeasurements(image.getMeasurements());

        irScaleView.setTemperatureSpan(image);

        // Span changes from the image trigger onSpanChange, which redraws the preview.
        image.addSpanChangeListener(ImageEditFragment.this);

        spotButton = view.findViewById(R.id.spotImage);
        boxButton = view.findViewById(R.id.boxImage);
        fullButton = view.findViewById(R.id.fullImage);
        lineButton = view.findViewById(R.id.lineImage);
        circleButton = view.findViewById(R.id.circleImage);

        View.OnClickListener listener = v -> dispatchImageButtonClick(v);

        spotButton.setOnClickListener(listener);
        boxButton.setOnClickListener(listener);
        fullButton.setOnClickListener(listener);
        // Line and circle buttons are wired only when their feature flag is on; otherwise they are
        // hidden.
        if (FeatureFlag.getEnabledFlags().contains(FeatureFlag.LineMeasurement)) {
            lineButton.setOnClickListener(listener);
        } else {
            lineButton.setVisibility(View.GONE);
        }
        if (FeatureFlag.getEnabledFlags().contains(FeatureFlag.CircleMeasurement)) {
            circleButton.setOnClickListener(listener);
        } else {
            circleButton.setVisibility(View.GONE);
        }


        // The initial progress is set before the slider listener is attached, so loading it does
        // not write the strengths back. With max 100 and a blending strength of 0.3 the slider
        // shows 30. Without blending mode or either strength flag, the slider is hidden.
        if (image.getFusionMode() == FlirImage.FusionMode.Blending) {
            binding.fusionAlpha.setProgress((int) (image.getBlendingStrength() * binding.fusionAlpha.getMax()));
        } else if (features.contains(FeatureFlag.BlendingFusion) || features.contains(FeatureFlag.MsxStrength)) {
            binding.fusionAlpha.setProgress((int) (image.getMsxStrength() * binding.fusionAlpha.getMax()));
        } else {
            binding.fusionAlpha.setVisibility(View.GONE);
        }

        // Marks the button for the image's current fusion mode; any other mode leaves no button
        // selected.
        View firstSelectedMode = null;
        switch (image.getFusionMode()) {
            case Msx:
                firstSelectedMode = binding.imageModeMsxButton;

                break;
            case Blending:
                firstSelectedMode = binding.imageModeBlendingButton;

                break;
            case VisualOnly:
                firstSelectedMode = binding.imageModeDcButton;

                break;
            case ThermalOnly:
                firstSelectedMode = binding.imageModeIrButton;

                break;
        }
        if (firstSelectedMode != null) {
            firstSelectedMode.setSelected(true);
        }

        binding.fusionAlpha.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // The same fraction of the slider range is written to both strengths, so switching
                // modes keeps the blend at the level last chosen.
                image.setMsxStrength((double) progress / seekBar.getMax());
                image.setBlendingStrength((double) progress / seekBar.getMax());
                flirView.refresh();

            }
        });

        binding.parallax.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            // The pan is captured once, when the listener is created, so each offset is measured
            // from the starting pan rather than added up.
            final int panY = image.getPanY();
            final int panX = image.getPanX();

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // The offset is taken from the slider's midpoint: with max 40 and progress 25 it
                // is +5. Images taller than they are wide pan vertically; all others pan
                // horizontally.
                int offset = progress - (seekBar.getMax() / 2);
                if (image.getThermalWidth() < image.getThermalHeight()) {
                    image.setPanning(image.getPanX(), panY + offset);
                } else {
                    image.setPanning(panX + offset, image.getPanY());
                }
                flirView.refresh();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
        // The same variable is reused for the mode buttons; the blending button is wired only when
        // BlendingFusion is on and is hidden otherwise.
        listener = v -> selectFusionMode(v);
        binding.imageModeMsxButton.setOnClickListener(listener);
        if (features.contains(FeatureFlag.BlendingFusion)) {
            binding.imageModeBlendingButton.setOnClickListener(listener);
        } else {
            binding.imageModeBlendingButton.setVisibility(View.GONE);
        }
        binding.imageModeDcButton.setOnClickListener(listener);
        binding.imageModeIrButton.setOnClickListener(listener);


        // Initial enabled states follow the model limits, in the same way onMeasurementAdded
        // updates them later.
        spotButton.setEnabled(!image.getMeasurements()
                .hasMaximumSpotMeasurements());
        boxButton.setEnabled(!image.getMeasurements()
                .hasMaximumRectMeasurement());
        fullButton.setEnabled(!image.getMeasurements()
                .hasMaximumFullSceneMeasurement());

        lineButton.setEnabled(!image.getMeasurements().hasMaximumLineMeasurements());
        circleButton.setEnabled(!image.getMeasurements().hasMaximumCircleMeasurements());

        HashMap<String, String> map = new HashMap<String, String>() {{
            put("Screen", "EditScreen");
        }};
        Analytics.logEvent("ScreenLoad", map);
    }

    @Override
    public void onPaletteChange() {
        // The redraw is posted to the view, so it runs on the UI thread.
        flirView.post(new Runnable() {
            @Override
            public void run() {
                flirView.updateRendering(false);
            }
        });

    }

    /**
     * Last span reported to onSpanChange, used only to log how far the maximum moved.
     */
    private double previousSpanMax = 0.0;
    private double previousSpanMin = 0.0;

    @Override
    public void onSpanChange(double spanMin, double spanMax) {
        Log.d("IRScale", "Max diff " + Math.abs(previousSpanMax - spanMax));

        flirView.post(new Runnable() {
            @Override
            public void run() {
                flirView.updateRendering(false);
            }
        });
        previousSpanMax = spanMax;
        previousSpanMin = spanMin;

    }

    @Override
    public void onSpanLockChange(boolean locked) {

    }

    @Override
    public void onSettingsOpened() {
        // Both panels are hidden when settings open; their enabled states are left unchanged.
        measurementItemsVisible = false;
        measurementItems.setVisibility(View.GONE);
        liveModeVisible = false;
        liveModeLayout.setVisibility(View.GONE);
    }

    /**
     * Used by the custom action bar's home button: it saves unconditionally and then hands back to
     * the activity, with no prompt.
     */
    class BackButtonListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            saveImage();
            getActivity().onBackPressed();
        }
    }
}
