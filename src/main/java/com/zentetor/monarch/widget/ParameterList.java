/*
 * Shows a table of label and value rows describing a thermal image: file name, creation time, GPS
 * position when present, palette, emissivity, and the maximum and minimum temperatures. The row
 * container is looked up in onFinishInflate, so setFlirImage only works after inflation has
 * finished. Each call clears the table and then adds rows through addRow in display order. The
 * temperature unit from the settings is also written back onto the image.
 */
package com.zentetor.monarch.widget;

import android.content.Context;
import android.location.Location;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zentetor.flirone.sdk.FlirImage;
import com.zentetor.flirone.sdk.measurements.TempUnit;
import com.zentetor.myflir.R;

import app.measure.ui.EmissivityPreset;
import app.settings.SettingsManager;

import java.text.DateFormat;
import java.util.Date;

public class ParameterList extends LinearLayout {
  private ViewGroup container;

  public ParameterList(Context context, AttributeSet attrs) {
    super(context, attrs);
    inflate(context, R.layout.widget_parameters, this);
  }

  void addRow(String title, String value) {
    View root = inflate(getContext(), R.layout.widget_parameters_include_cell, null);
    TextView cellOne = root.findViewById(R.id.cellOne);
    TextView cellTwo = root.findViewById(R.id.cellTwo);
    cellOne.setText(title);
    cellTwo.setText(value);
    container.addView(root);
  }

  @Override protected void onFinishInflate() {
    super.onFinishInflate();
    container = findViewById(R.id.container);
  }

  public void setFlirImage(FlirImage image) {
    // Clearing first means a second call replaces the rows rather than appending to them.
    container.removeAllViews();

    // Filename
    addRow(getContext().getString(R.string.report_info_filename), image.getLoadedFilename());

    // Date and Time
    Date date = image.getImageCreationDate();
    // Short date and short time in the device locale.
    DateFormat dateFormat = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT);
    addRow(getContext().getString(R.string.report_info_date), dateFormat.format(date));

    // Optional GPS Location
    Location location = image.getLocation();
    // Latitude and longitude rows appear only when the image has a location, so the table can have
    // six or eight rows.
    if (location != null) {
      // Five decimal places: 51.123456 becomes "51.12346". The default locale chooses the decimal
      // separator.
      String latitude = String.format("%.5f", location.getLatitude());
      String longitude = String.format("%.5f", location.getLongitude());
      addRow(getContext().getString(R.string.report_info_latitude), latitude);
      addRow(getContext().getString(R.string.report_info_longitude), longitude);
    }

    // Palette
    addRow(getContext().getString(R.string.report_info_palette), image.getPalette().toString());

    // Temperature unit from the settings
    TempUnit unit = SettingsManager.getInstance(getContext()).getTemperatureUnit();
    // The unit has to be set on the image before the max and min are read, so the values match the
    // symbol printed beside them.
    image.setMeasurementUnit(unit);

    // Emissivity
    addRow(getContext().getString(R.string.report_info_emissivity), EmissivityPreset.fromValue(image.getEmissivity()).getDisplayName(getContext()));

    // Max Temperature
    addRow(getContext().getString(R.string.report_info_max), String.format("%.1f %s", image.getMaxTemperature(), unit.getSymbol()));

    // Min Temperature
    addRow(getContext().getString(R.string.report_info_min), String.format("%.1f %s", image.getMinTemperature(), unit.getSymbol()));
  }
}
