/*
 * Persists app settings and measurement overlays in four private SharedPreferences stores: live
 * settings, live measurements, and a checkpoint copy of each. getInstance(Context) must run once
 * before requireInstance, which throws until then; both return the same shared object. Each getter
 * reads one key with a fixed or feature-flag-derived default, and each setter writes that key and
 * applies it. saveCheckpoint and restoreCheckpoint copy whole stores in either direction,
 * replacing the target's contents. Measurements are kept as string sets keyed by class name,
 * written from toString and read back with each class's fromString.
 */
package app.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.ArraySet;
import android.util.Log;

import com.zentetor.flirone.sdk.FlirImage.FusionMode;
import com.zentetor.flirone.sdk.TemperatureSpan.IsothermColor;
import com.zentetor.flirone.sdk.measurements.CircleMeasurement;
import com.zentetor.flirone.sdk.measurements.LineMeasurement;
import com.zentetor.flirone.sdk.measurements.Measurement;
import com.zentetor.flirone.sdk.measurements.RectMeasurement;
import com.zentetor.flirone.sdk.measurements.SpotMeasurement;
import com.zentetor.flirone.sdk.measurements.TempUnit;
import com.zentetor.flirone.sdk.palettes.PaletteManager;
import com.zentetor.flirone.sdk.palettes.PaletteManager.Palette;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import app.measure.ui.EmissivityPreset;

import features.FeatureFlag;

public class SettingsManager {
    /**
     * Computed once when the class loads, so a later change in available features does not move
     * this default; getFusionMode falls back to it only while no fusion_mode key is stored.
     */
    private static final FusionMode defaultFusionMode = detectFusionMode();
    /**
     * 0.75 when the MsxStrength feature is available, otherwise 1.0; fixed at class load and used
     * by getMsxStrength as its default.
     */
    private static final float defaultMsxStrength = FeatureFlag.getAvailable().contains(FeatureFlag.MsxStrength) ? 0.75f : 1.0f;
    /**
     * Set only by getInstance and never reset, so the first Context passed in decides which stores
     * are opened for as long as the class stays loaded.
     */
    private static SettingsManager instance = null;
    private SharedPreferences myFlirPreferences;
    private SharedPreferences measurementPreferences;
    /**
     * The checkpoint stores are written only by saveCheckpoint and read only by restoreCheckpoint;
     * clearSettings and the setters leave them alone.
     */
    private SharedPreferences checkpointFlirPreferences;
    private SharedPreferences checkpointMeasurementPreferences;

    /**
     * Each store is opened through the application context in private mode; the passed Context
     * itself is not kept in a field.
     */
    private SettingsManager(Context context) {
        myFlirPreferences = context.getApplicationContext().getSharedPreferences("myflir_preferences", Context.MODE_PRIVATE);
        measurementPreferences = context.getApplicationContext().getSharedPreferences("measurements", Context.MODE_PRIVATE);
        checkpointFlirPreferences = context.getApplicationContext().getSharedPreferences("checkpoint_myflir_preferences", Context.MODE_PRIVATE);
        checkpointMeasurementPreferences = context.getApplicationContext().getSharedPreferences("checkpoint_measurements", Context.MODE_PRIVATE);
    }

    /**
     * Returns Msx when the Msx feature is available and ThermalOnly otherwise.
     */
    private static FusionMode detectFusionMode() {
        FusionMode mode;
        Set<FeatureFlag> features = FeatureFlag.getAvailable();
        if (features.contains(FeatureFlag.Msx)) {
            mode = FusionMode.Msx;
        } else {
            mode = FusionMode.ThermalOnly;
        }
        return mode;
    }

    /**
     * For callers without a Context: returns the instance made by an earlier getInstance call, and
     * throws NullPointerException if there has been none.
     */
    public static SettingsManager requireInstance() {
        SettingsManager settingsManager = instance;
        if (settingsManager != null) {
            return settingsManager;
        }
        throw new NullPointerException("SettingsManager instance not initialized");
    }

    /**
     * Lazily creates the instance on the first call; the Context is used only then and ignored on
     * later calls.
     */
    public static SettingsManager getInstance(Context context) {
        if (instance == null) {
            instance = new SettingsManager(context);
        }
        return instance;
    }

    // Replaces everything in the target preferences with the entries of the source preferences.
    private void copyPreferences(SharedPreferences from, SharedPreferences to) {
        SharedPreferences.Editor toEditor = to.edit();
        // Clearing in the same editor as the puts makes the target end up with exactly the
        // source's entries, because clear is processed before the puts, so keys absent from the
        // source are removed rather than left behind.
        toEditor.clear();
        // Each value is written back with the putter matching its runtime type and logged; a value
        // of any other type is skipped.
        for (Map.Entry<String, ?> entry : from.getAll().entrySet()) {
            String key = entry.getKey();
            Object value = entry.getValue();
            if (value instanceof String) {
                String stringValue = (String) value;
                toEditor.putString(key, stringValue);
                Log.d("SettingsManager", key + ": " + value);
            } else if (value instanceof Boolean) {
                Boolean booleanValue = (Boolean) value;
                toEditor.putBoolean(key, booleanValue);
                Log.d("SettingsManager", key + ": " + value);
            } else if (value instanceof Float) {
                Float floatValue = (Float) value;
                toEditor.putFloat(key, floatValue);
                Log.d("SettingsManager", key + ": " + value);
            } else if (value instanceof Integer) {
                Integer intValue = (Integer) value;
                toEditor.putInt(key, intValue);
                Log.d("SettingsManager", key + ": " + value);
            } else if (value instanceof Long) {
                Long longValue = (Long) value;
                toEditor.putLong(key, longValue);
                Log.d("SettingsManager", key + ": " + value);
            } else if (value instanceof Set) {
                // The cast is unchecked; sets read from SharedPreferences hold strings.
                Set<String> setValue = (Set<String>) value;
                toEditor.putStringSet(key, setValue);
                Log.d("SettingsManager", key + ": " + String.join(", ", setValue));
            }
        }
        // One apply per store, so the whole replacement takes effect in memory at once and reaches
        // disk asynchronously.
        toEditor.apply();
    }

    public boolean isVividIrEnabled() {
        // Until the user sets it, this follows whether the VividIr feature is available.
        return this.myFlirPreferences.getBoolean("vivid_ir_enabled", FeatureFlag.getAvailable().contains(FeatureFlag.VividIr));
    }

    public String getYoutubeAccount() {
        // Null when no account has been saved.
        return this.myFlirPreferences.getString("setting_youtube_account", null);
    }

    /**
     * Reads the four string sets, each defaulting to empty, and parses them in the order spots,
     * rectangles, lines, circles; order within one type follows the stored set's iteration. Only
     * these four types are read back, even if saveMeasurements stored other classes.
     */
    public Iterable<Measurement> loadMeasurements() {
        Log.d("SettingsManager", "Load measurements");
        Set<String> spots = this.measurementPreferences.getStringSet(SpotMeasurement.class.getName(), new HashSet<>());
        Set<String> rects = this.measurementPreferences.getStringSet(RectMeasurement.class.getName(), new HashSet<>());
        Set<String> lines = this.measurementPreferences.getStringSet(LineMeasurement.class.getName(), new HashSet<>());
        Set<String> circles = this.measurementPreferences.getStringSet(CircleMeasurement.class.getName(), new HashSet<>());
        List<Measurement> measurements = new ArrayList<>();
        for (String spot : spots) {
            // A string that fails to parse is dropped without notice, so one bad entry does not
            // stop the rest from loading.
            try {
                Log.d("SettingsManager", "SpotMeasurement: " + spot);
                measurements.add(SpotMeasurement.fromString(spot));
            } catch (Exception ignored) {
            }
        }
        for (String rect : rects) {
            Log.d("SettingsManager", "RectMeasurement: " + rect);
            try {
                measurements.add(RectMeasurement.fromString(rect));
            } catch (Exception ignored) {
            }
        }
        for (String line : lines) {
            Log.d("SettingsManager", "LineMeasurement: " + line);
            try {
                measurements.add(LineMeasurement.fromString(line));
            } catch (Exception ignored) {
            }
        }
        for (String circle : circles) {
            Log.d("SettingsManager", "CircleMeasurement: " + circle);
            try {
                measurements.add(CircleMeasurement.fromString(circle));
            } catch (Exception ignored) {
            }
        }
        return measurements;
    }

    /**
     * Wipes both live stores but leaves the checkpoint stores, so a later restoreCheckpoint can
     * bring back the last saved snapshot.
     */
    public void clearSettings() {
        SharedPreferences.Editor editor = this.myFlirPreferences.edit();
        editor.clear();
        editor.apply();
        this.measurementPreferences.edit().clear().apply();
    }

    /**
     * Replaces the live settings and measurements with the checkpoint copies; if saveCheckpoint
     * never ran, the checkpoint stores are empty and both live stores end up empty.
     */
    public void restoreCheckpoint() {
        Log.d("SettingsManager", "Restore checkpoint");
        copyPreferences(this.checkpointFlirPreferences, this.myFlirPreferences);
        copyPreferences(this.checkpointMeasurementPreferences, this.measurementPreferences);
    }

    /**
     * Snapshots both live stores into the checkpoint stores, overwriting any earlier snapshot.
     */
    public void saveCheckpoint() {
        Log.d("SettingsManager", "Save checkpoint");
        copyPreferences(this.myFlirPreferences, this.checkpointFlirPreferences);
        copyPreferences(this.measurementPreferences, this.checkpointMeasurementPreferences);
    }

    public void saveMeasurements(Iterable<Measurement> measurements) {
        Log.d("SettingsManager", "Save measurements");
        // Seeding the four known types with empty sets makes sure each of their keys is rewritten,
        // so a type with no measurements now has its old entry removed.
        Map<Class, Set<String>> classMeasurementMap = new HashMap<>();
        classMeasurementMap.put(SpotMeasurement.class, new ArraySet<>());
        classMeasurementMap.put(RectMeasurement.class, new ArraySet<>());
        classMeasurementMap.put(LineMeasurement.class, new ArraySet<>());
        classMeasurementMap.put(CircleMeasurement.class, new ArraySet<>());
        for (Measurement measurement : measurements) {
            // Keyed by exact runtime class, so a subclass gets its own key under its own class
            // name.
            if (!classMeasurementMap.containsKey(measurement.getClass())) {
                classMeasurementMap.put(measurement.getClass(), new ArraySet<>());
            }

            // Two measurements with the same toString collapse into one set entry, so duplicates
            // are saved once.
            String measurementSettings = measurement.toString();
            Log.d("SettingsManager", "Saving " + measurement.getClass().getSimpleName() + ": " + measurementSettings);
            classMeasurementMap.get(measurement.getClass()).add(measurementSettings);
        }
        for (Class clazz : classMeasurementMap.keySet()) {
            SharedPreferences.Editor editor;
            // Each type is written with its own editor and apply: an empty set removes the key,
            // otherwise the set replaces the stored one. Example: saving one spot and nothing else
            // stores one string under the SpotMeasurement class name and removes the other three
            // keys.
            if (classMeasurementMap.get(clazz).isEmpty()) {
                editor = this.measurementPreferences.edit().remove(clazz.getName());
            } else {
                editor = this.measurementPreferences.edit().putStringSet(clazz.getName(), classMeasurementMap.get(clazz));
            }
            editor.apply();
        }
    }

    public void setAnalyticsOptIn(boolean analyticsOptIn) {
        this.myFlirPreferences.edit().putBoolean("analytics_opt_in", analyticsOptIn).apply();
    }

    public void setBlendingStrength(float strength) {
        this.myFlirPreferences.edit().putFloat("blending_strength", strength).apply();
    }

    public void setCaptureMode(int mode) {
        this.myFlirPreferences.edit().putInt("capture_mode", mode).apply();
    }

    public void setCountdownUnit(int unit) {
        this.myFlirPreferences.edit().putInt("countdown_unit", unit).apply();
    }

    public void setEmissivityIndex(int index) {
        this.myFlirPreferences.edit().putInt("emissivity_index", index).apply();
    }

    public void setCustomEmissivity(double emissivity) {
        // Narrowed to float on storage, so the value read back may differ slightly from the double
        // passed in.
        this.myFlirPreferences.edit().putFloat("custom_index", (float) emissivity).apply();
    }

    public void setFocusBar(float focusBar) {
        this.myFlirPreferences.edit().putFloat("focus_bar", focusBar).apply();
    }

    public void setFusionMode(FusionMode fusionMode) {
        // Stored as the mode's number and turned back with FusionMode.fromNumber in getFusionMode.
        this.myFlirPreferences.edit().putInt("fusion_mode", fusionMode.asNumber()).apply();
    }

    public void setIsothermColor(IsothermColor isothermColor) {
        // Stored by enum name; getIsothermColor maps an unknown name back to PALETTE_DEFAULT.
        this.myFlirPreferences.edit().putString("isotherm_color", isothermColor.name()).apply();
    }

    public void setIsothermEnabled(boolean enabled) {
        this.myFlirPreferences.edit().putBoolean("isotherm_enabled", enabled).apply();
    }

    public void setIsothermMax(float max) {
        this.myFlirPreferences.edit().putFloat("isotherm_max", max).apply();
    }

    public void setIsothermMin(float min) {
        this.myFlirPreferences.edit().putFloat("isotherm_min", min).apply();
    }

    public void setHighGainMode(boolean highGain) {
        this.myFlirPreferences.edit().putBoolean("high_gain_mode", highGain).apply();
    }

    public void setMsxStrength(float strength) {
        this.myFlirPreferences.edit().putFloat("msx_strength", strength).apply();
    }

    public void setPreviewPalette(Palette palette) {
        // Stored by file name and resolved again through PaletteManager.getPaletteForName.
        this.myFlirPreferences.edit().putString("preview_palette", palette.getFileName()).apply();
    }

    public void setAutoCalibrate(boolean autoCalibrate) {
        this.myFlirPreferences.edit().putBoolean("auto_calibrate", autoCalibrate).apply();
    }

    public void setSaveLocation(boolean saveLocation) {
        this.myFlirPreferences.edit().putBoolean("save_location", saveLocation).apply();
    }

    public void setShowIrScale(boolean show) {
        this.myFlirPreferences.edit().putBoolean("show_ir_scale", show).apply();
    }

    public void setSpanLockEnabled(boolean enabled) {
        this.myFlirPreferences.edit().putBoolean("span_lock_enabled", enabled).apply();
    }

    public void setSpanLockMax(float max) {
        this.myFlirPreferences.edit().putFloat("span_lock_max", max).apply();
    }

    public boolean isAnalyticsOptIn() {
        // Reads false until a choice is stored; hasAnalyticsOptIn tells a stored false apart from
        // no choice.
        return this.myFlirPreferences.getBoolean("analytics_opt_in", false);
    }

    public void setSpanLockMin(float min) {
        this.myFlirPreferences.edit().putFloat("span_lock_min", min).apply();
    }

    public boolean hasAnalyticsOptIn() {
        // True once setAnalyticsOptIn has run, whatever value it stored, and false again after
        // clearSettings.
        return this.myFlirPreferences.contains("analytics_opt_in");
    }

    public void setTemperatureUnit(TempUnit tempUnit) {
        // Stored as the ordinal, so reordering TempUnit constants would change the meaning of
        // saved values; getTemperatureUnit guards only against out-of-range numbers.
        this.myFlirPreferences.edit().putInt("temperature_unit", tempUnit.ordinal()).apply();
    }

    public float getBlendingStrength() {
        return this.myFlirPreferences.getFloat("blending_strength", 0.5f);
    }

    public void setTorchOn(boolean on) {
        this.myFlirPreferences.edit().putBoolean("setting_torch_on", on).apply();
    }

    public int getCaptureMode() {
        return this.myFlirPreferences.getInt("capture_mode", 0);
    }

    public void setVividIrEnabled(boolean enabled) {
        this.myFlirPreferences.edit().putBoolean("vivid_ir_enabled", enabled).apply();
    }

    public int getCountdownUnit() {
        return this.myFlirPreferences.getInt("countdown_unit", 0);
    }

    public void markGalleryTutorialShown() {
        // Only ever sets the flag to true; within this class, clearSettings or restoreCheckpoint
        // can remove it.
        this.myFlirPreferences.edit().putBoolean("was_gallery_tutorial_shown", true).apply();
    }

    public void setYoutubeAccount(String account) {
        this.myFlirPreferences.edit().putString("setting_youtube_account", account).apply();
    }

    public int getEmissivityIndex() {
        return this.myFlirPreferences.getInt("emissivity_index", 0);
    }

    public boolean isAutoCalibrate() {
        // Defaults to true, as save_location does, unlike the other boolean settings here.
        return this.myFlirPreferences.getBoolean("auto_calibrate", true);
    }

    public float getEmissivityValue() {
        // When the stored index is the CUSTOM preset's ordinal, the user-entered value is
        // returned, 0.0 if none was set; otherwise the preset at that index supplies the value.
        // The stored index must be a valid EmissivityPreset ordinal, since setEmissivityIndex
        // stores any int.
        if (getEmissivityIndex() == EmissivityPreset.CUSTOM.ordinal()) {
            return this.myFlirPreferences.getFloat("custom_index", 0.0f);
        }
        return (float) EmissivityPreset.values()[getEmissivityIndex()].getValue();
    }

    public boolean isSaveLocation() {
        return this.myFlirPreferences.getBoolean("save_location", true);
    }

    public float getFocusBar() {
        return this.myFlirPreferences.getFloat("focus_bar", 1.0f);
    }

    public boolean isGalleryTutorialShown() {
        return this.myFlirPreferences.getBoolean("was_gallery_tutorial_shown", false);
    }

    public FusionMode getFusionMode() {
        // Without a stored value this uses the mode picked from feature flags at class load.
        return FusionMode.fromNumber(this.myFlirPreferences.getInt("fusion_mode", defaultFusionMode.asNumber()));
    }

    public IsothermColor getIsothermColor() {
        try {
            // The default name is passed so that a missing key also parses to PALETTE_DEFAULT.
            String settingIsothermColorName = this.myFlirPreferences.getString("isotherm_color", IsothermColor.PALETTE_DEFAULT.name());
            return IsothermColor.valueOf(settingIsothermColorName);
        } catch (IllegalArgumentException ignored) {
            return IsothermColor.PALETTE_DEFAULT;
        }
    }

    public boolean isIsothermEnabled() {
        return this.myFlirPreferences.getBoolean("isotherm_enabled", false);
    }

    public float getIsothermMax() {
        return this.myFlirPreferences.getFloat("isotherm_max", 0.0f);
    }

    public float getIsothermMin() {
        return this.myFlirPreferences.getFloat("isotherm_min", 0.0f);
    }

    public boolean isHighGainMode() {
        return this.myFlirPreferences.getBoolean("high_gain_mode", false);
    }

    public float getMsxStrength() {
        // The default depends on the MsxStrength feature, as fixed in defaultMsxStrength.
        return this.myFlirPreferences.getFloat("msx_strength", defaultMsxStrength);
    }

    public Palette getPreviewPalette() {
        // Without a stored name the default palette's file name is looked up.
        return PaletteManager.getPaletteForName(this.myFlirPreferences.getString("preview_palette", Palette.getDefault().getFileName()));
    }

    public boolean isShowIrScale() {
        return this.myFlirPreferences.getBoolean("show_ir_scale", false);
    }

    public boolean isSpanLockEnabled() {
        return this.myFlirPreferences.getBoolean("span_lock_enabled", false);
    }

    public float getSpanLockMax() {
        return this.myFlirPreferences.getFloat("span_lock_max", 0.0f);
    }

    public float getSpanLockMin() {
        return this.myFlirPreferences.getFloat("span_lock_min", 0.0f);
    }

    public TempUnit getTemperatureUnit() {
        TempUnit defaultTempUnit = TempUnit.CELSIUS;
        int unit = this.myFlirPreferences.getInt("temperature_unit", defaultTempUnit.ordinal());
        TempUnit[] values = TempUnit.values();
        // A stored number outside the constant range falls back to CELSIUS; for example -1, or a
        // number equal to the count of TempUnit constants, yields CELSIUS.
        return unit < 0 || unit >= values.length ? defaultTempUnit : values[unit];
    }

    public boolean isTorchOn() {
        return this.myFlirPreferences.getBoolean("setting_torch_on", false);
    }
}
