/*
 * Lists measurements as rows, each showing a type label, an average caption and the temperature in
 * the unit from settings. setMeasurements copies the collection, counts how many measurements
 * share each class, and rebuilds every row. Rows go into the container found in onFinishInflate,
 * and a placeholder cell is inflated when the list is empty.
 */
package com.zentetor.monarch.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.util.SparseIntArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zentetor.flirone.sdk.measurements.AreaMeasurement;
import com.zentetor.flirone.sdk.measurements.CircleMeasurement;
import com.zentetor.flirone.sdk.measurements.LineMeasurement;
import com.zentetor.flirone.sdk.measurements.Measurement;
import com.zentetor.flirone.sdk.measurements.RectMeasurement;
import com.zentetor.flirone.sdk.measurements.SpotMeasurement;
import com.zentetor.flirone.sdk.measurements.TempUnit;
import com.zentetor.myflir.R;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import app.settings.SettingsManager;

public class MeasurementTable extends LinearLayout {

  private final List<Measurement> measurements = new ArrayList<>();
  private ViewGroup container;
  /**
   * Keyed by the hashCode of a measurement's class, with the number of listed measurements of that
   * class as the value.
   */
  private SparseIntArray measurementCounts = new SparseIntArray();

  public MeasurementTable(Context context, AttributeSet attrs) {
    super(context, attrs);
    inflate(context, R.layout.widget_measurements, this);
  }

  private void bindTemperature(Measurement m, View cellView) {
    TextView tv = cellView.findViewById(R.id.cellThree);
    SettingsManager settingsManager = SettingsManager.requireInstance();
    TempUnit tu = settingsManager.getTemperatureUnit();

    // Uses the default locale and one decimal place; for example, 36.64 gives "36.6" followed by
    // the unit symbol.
    tv.setText(String.format("%.1f %s",
        Double.valueOf(m.getTemperature()),
        tu.getSymbol()));
  }

  void addMeasurementRow(final Measurement m) {
    final String type;
    if (m instanceof SpotMeasurement) {
      type = getContext().getString(R.string.measurement_type_SpotMeasurement);
    } else if (m instanceof CircleMeasurement) {
      type = getContext().getString(R.string.measurement_type_CircleMeasurement);
    } else if (m instanceof RectMeasurement) {
      type = getContext().getString(R.string.measurement_type_RectMeasurement);
    } else if (m instanceof LineMeasurement) {
      type = getContext().getString(R.string.measurement_type_LineMeasurement);
    } else {
      type = null;
    }

    // The id is appended only when more than one measurement of the same class is listed. Two spot
    // measurements each get the spot label plus their id, while a lone circle shows its type
    // alone.
    String label = measurementCounts.get(m.getClass().hashCode()) > 1
        ? (type + " " + m.getId())
        : type;

    // Inflated without a parent and added to the container afterwards.
    View cellView = View.inflate(getContext(), R.layout.widget_measurements_include_cell, null);
    TextView textView = cellView.findViewById(R.id.cellOne);
    textView.setText(label);
    textView = cellView.findViewById(R.id.cellTwo);
    textView.setText(R.string.measurement_info_avg);
    bindTemperature(m, cellView);
    container.addView(cellView);
    if (m instanceof AreaMeasurement) {

    } else {

    }
  }

  protected void rebuildRows() {
    // Removes old rows and any earlier placeholder before adding rows again.
    container.removeAllViews();
    for (Measurement m : measurements) {
      addMeasurementRow(m);
    }
    // No rows means the list was empty, so the placeholder cell fills the container instead.
    if (container.getChildCount() == 0) {
      inflate(getContext(), R.layout.widget_measurements_include_empty_cell, container);
    }
  }

  @Override protected void onFinishInflate() {
    super.onFinishInflate();
    container = findViewById(R.id.container);
  }

  public void setMeasurements(Collection<Measurement> measurements) {
    // Copies into the owned list, so later changes to the caller's collection do not affect the
    // rows until measurements are set again.
    this.measurements.clear();
    this.measurements.addAll(measurements);
    measurementCounts.clear();
    for (Measurement m : this.measurements) {
      // Counting goes by class, so every subclass is counted separately, including different area
      // shapes.
      int hash = m.getClass().hashCode();
      measurementCounts.put(hash, measurementCounts.get(hash, 0) + 1);
    }
    rebuildRows();
  }
}
