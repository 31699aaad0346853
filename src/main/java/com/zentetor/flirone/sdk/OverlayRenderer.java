/*
 * Renders measurement overlays onto a canvas or bitmap from state set beforehand: IR and rendered
 * sizes, rotation, device or stored accuracy bounds, and drawing flags. draw scales IR coordinates
 * by renderedWidth / irWidth and renderedHeight / irHeight, then draws each measurement's shape by
 * its type. drawTexts then stacks the label and temperatures beside the shape, turned about their
 * anchor, and drawMarker adds hot and cold triangles for areas. format clamps each value to the
 * accuracy bounds and marks it. Paints and settings are kept on the instance and reused between
 * draws.
 */
package com.zentetor.flirone.sdk;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;

import com.zentetor.flirone.sdk.device.Device;
import com.zentetor.flirone.sdk.measurements.AreaMeasurement;
import com.zentetor.flirone.sdk.measurements.CircleMeasurement;
import com.zentetor.flirone.sdk.measurements.LineMeasurement;
import com.zentetor.flirone.sdk.measurements.Measurement;
import com.zentetor.flirone.sdk.measurements.TempUnit;

import java.util.Collection;
import java.util.Locale;

/**
 * Draws measurements over a thermal image: each shape with its temperature in the chosen unit, its
 * label, hot and cold markers, and a mark on values the camera cannot measure accurately (~ for an
 * unstable image, &lt; and &gt; outside the accuracy bounds). Positions are in IR pixels and are
 * scaled to the rendered size; text is turned by the rotation given, to stay upright when the
 * frame is turned the other way.
 */
public class OverlayRenderer {
    private static final int SELECTED_COLOR = Color.YELLOW;
    private static final int HOT_COLOR = Color.RED;
    private static final int COLD_COLOR = Color.BLUE;

    /**
     * Display density; stroke widths, offsets and text sizes are all given in dp times this value.
     */
    private final float density;
    private final Paint shapePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint markerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Size of the thermal frame that measurement positions refer to; zero or less in either size
     * disables drawing.
     */
    private int irWidth;
    private int irHeight;
    /**
     * Size the overlay is drawn at; with irWidth 80 and renderedWidth 640, one IR pixel spans 8
     * pixels.
     */
    private int renderedWidth;
    private int renderedHeight;
    /**
     * Degrees by which the text is turned about its anchor; shapes are never turned.
     */
    private int rotation;
    /**
     * When set, its bounds replace the two stored bounds below in format.
     */
    private Device device;
    private boolean drawHotColdFlags;
    private boolean drawLabels = true;
    /**
     * Puts ~ before every value that is not clamped to a bound.
     */
    private boolean isImageApprox;
    /**
     * Kelvin; equal bounds, such as both left at zero, turn clamping off.
     */
    private float upperAccuracyBound;
    private float lowerAccuracyBound;

    public OverlayRenderer(Context context) {
        density = context.getResources().getDisplayMetrics().density;
        shapePaint.setStyle(Paint.Style.STROKE);
        shapePaint.setStrokeWidth(2 * density);
        textPaint.setColor(Color.WHITE);
        textPaint.setTextSize(14 * density);
        // A black shadow keeps the white text readable on light parts of the image.
        textPaint.setShadowLayer(2 * density, 0, 0, Color.BLACK);
        markerPaint.setStyle(Paint.Style.FILL);
    }

    public void setRenderedSize(int width, int height) {
        renderedWidth = width;
        renderedHeight = height;
    }

    public void setIRSize(int width, int height) {
        irWidth = width;
        irHeight = height;
    }

    public void setRotation(int rotation) {
        this.rotation = rotation;
    }

    /**
     * The live device, whose accuracy bounds then apply; null for none.
     */
    public void setDevice(Device device) {
        this.device = device;
    }

    public void setDrawHotColdFlags(boolean drawHotColdFlags) {
        this.drawHotColdFlags = drawHotColdFlags;
    }

    public void setIsImageApprox(boolean isImageApprox) {
        this.isImageApprox = isImageApprox;
    }

    public void setUpperAccuracyBound(float kelvin) {
        upperAccuracyBound = kelvin;
    }

    public void setLowerAccuracyBound(float kelvin) {
        lowerAccuracyBound = kelvin;
    }

    public void setDrawLabels(boolean drawLabels) {
        this.drawLabels = drawLabels;
    }

    public void draw(Bitmap bitmap, Collection<Measurement> measurements, TempUnit unit) {
        draw(new Canvas(bitmap), measurements, unit);
    }

    /**
     * Stores the rotation, so later draws that omit it keep using this angle.
     */
    public void draw(Bitmap bitmap, int rotation, Collection<Measurement> measurements, TempUnit unit) {
        setRotation(rotation);
        draw(bitmap, measurements, unit);
    }

    public void draw(Bitmap bitmap, FlirImage image, TempUnit unit) {
        draw(new Canvas(bitmap), image, unit);
    }

    public void draw(Canvas canvas, FlirImage image, TempUnit unit) {
        draw(canvas, image.getMeasurements(), unit);
    }

    public void draw(Canvas canvas, Collection<Measurement> measurements, TempUnit unit) {
        // No measurements, or no IR size yet, draws nothing instead of using infinite scales.
        if (measurements == null || irWidth <= 0 || irHeight <= 0) {
            return;
        }
        // Separate x and y scales, so a rendered size of another aspect ratio stretches positions
        // rather than letterboxing them.
        float sx = (float) renderedWidth / irWidth;
        float sy = (float) renderedHeight / irHeight;
        for (Measurement m : measurements) {
            if (m.getId() < 0) {
                continue;
            }
            shapePaint.setColor(m.isSelected() ? SELECTED_COLOR : Color.WHITE);
            // Adding 0.5 puts the point at the centre of its IR pixel: x 10 with sx 8 gives 84,
            // not 80.
            float x = (m.getX() + 0.5f) * sx;
            float y = (m.getY() + 0.5f) * sy;
            // The default text spot is 8 dp right of and above the point, and the shape branches
            // below may move it.
            float textX = x + 8 * density;
            float textY = y - 8 * density;
            if (m instanceof LineMeasurement) {
                LineMeasurement line = (LineMeasurement) m;
                if (line.isHorizontal()) {
                    // A horizontal line spans the full rendered width at the point's row, and its
                    // text starts 4 dp from the left edge.
                    canvas.drawLine(0, y, renderedWidth, y, shapePaint);
                    textX = 4 * density;
                } else {
                    canvas.drawLine(x, 0, x, renderedHeight, shapePaint);
                    // Text of a vertical line sits four text heights below the top, beside the
                    // line.
                    textY = textPaint.getTextSize() * 4;
                }
            } else if (m instanceof CircleMeasurement) {
                // The radius is scaled by sx only, so the circle stays round whatever sy is.
                float radius = ((CircleMeasurement) m).getRadius() * sx;
                canvas.drawCircle(x, y, radius, shapePaint);
                textX = x + radius + 4 * density;
            } else if (m instanceof AreaMeasurement) {
                AreaMeasurement area = (AreaMeasurement) m;
                // An area's x and y are its top-left corner, so no half-pixel shift is added.
                x = m.getX() * sx;
                y = m.getY() * sy;
                canvas.drawRect(x, y, x + area.getWidth() * sx, y + area.getHeight() * sy, shapePaint);
                textX = x + 4 * density;
                // drawText takes the baseline, so this puts the first line inside the box, one
                // text height plus 4 dp below its top edge.
                textY = y + textPaint.getTextSize() + 4 * density;
            } else {
                // Any other measurement is drawn as a spot: a circle of radius 5 dp crossed by
                // lines reaching 10 dp each way.
                float arm = 10 * density;
                canvas.drawCircle(x, y, arm / 2, shapePaint);
                canvas.drawLine(x - arm, y, x + arm, y, shapePaint);
                canvas.drawLine(x, y - arm, x, y + arm, shapePaint);
            }
            // Texts are drawn after the shape, so they lie on top of it.
            drawTexts(canvas, m, unit, textX, textY, sx, sy);
        }
    }

    private void drawTexts(Canvas canvas, Measurement m, TempUnit unit, float x, float y, float sx, float sy) {
        StringBuilder text = new StringBuilder();
        if (drawLabels && m.getLabel() != null && !m.getLabel().isEmpty()) {
            text.append(m.getLabel()).append('\n');
        }
        // Every non-area measurement shows its temperature; an area shows it only when avgVisible
        // is set.
        if (!(m instanceof AreaMeasurement) || ((AreaMeasurement) m).getAvgVisible()) {
            text.append(format(m.getTemperature(), unit)).append('\n');
        }
        if (m instanceof AreaMeasurement) {
            AreaMeasurement area = (AreaMeasurement) m;
            if (area.getMaxVisible()) {
                text.append("max ").append(format(area.getMaxTemperature(), unit)).append('\n');
                // The marker is drawn before the text, and drawMarker checks drawHotColdFlags
                // itself, so the max and min text appear even when markers are off.
                drawMarker(canvas, area.getMaxMarker(), HOT_COLOR, sx, sy);
            }
            if (area.getMinVisible()) {
                text.append("min ").append(format(area.getMinTemperature(), unit)).append('\n');
                drawMarker(canvas, area.getMinMarker(), COLD_COLOR, sx, sy);
            }
        }
        // save and restore confine the rotation to this text, so the canvas is unturned for the
        // next measurement.
        canvas.save();
        canvas.rotate(rotation, x, y);
        float lineY = y;
        // drawText does not break lines, so each line is drawn on its own, 1.2 text heights apart
        // (16.8 dp at 14 dp text); split drops the trailing empty piece.
        for (String line : text.toString().split("\n")) {
            canvas.drawText(line, x, lineY, textPaint);
            lineY += textPaint.getTextSize() * 1.2f;
        }
        canvas.restore();
    }

    /**
     * A triangle on the hottest (pointing up) or coldest (pointing down) pixel of an area.
     */
    private void drawMarker(Canvas canvas, AreaMeasurement.Marker marker, int color, float sx, float sy) {
        if (!drawHotColdFlags) {
            return;
        }
        float x = (marker.getX() + 0.5f) * sx;
        float y = (marker.getY() + 0.5f) * sy;
        // The sign picks the direction. With +6 dp the tip is 6 dp above the pixel's centre and
        // the base 6 dp below, pointing up. With -6 dp the two swap, and the triangle points down.
        float size = 6 * density * (color == HOT_COLOR ? 1 : -1);
        Path path = new Path();
        path.moveTo(x, y - size);
        path.lineTo(x + Math.abs(size), y + size);
        path.lineTo(x - Math.abs(size), y + size);
        path.close();
        // The shared markerPaint gets its colour just before each draw, as hot and cold markers
        // share it.
        markerPaint.setColor(color);
        canvas.drawPath(path, markerPaint);
    }

    /**
     * A temperature in the unit, as measurements give it once the unit is set on their image or
     * live view, marked when it is not accurate: ~ on an unstable image, &lt; or &gt; with the
     * bound when the value lies outside the accuracy bounds (in kelvin).
     */
    private String format(double value, TempUnit unit) {
        // The live device's bounds take precedence over the stored ones; both are kelvin and are
        // converted by valueOf into the unit the value is in.
        double lower = unit.valueOf(device != null ? device.getLowerAccuracyBound() : lowerAccuracyBound);
        double upper = unit.valueOf(device != null ? device.getUpperAccuracyBound() : upperAccuracyBound);
        String mark = isImageApprox ? "~" : "";
        // A value above upper is replaced by upper and marked >, and this mark replaces ~. With
        // upper 150, a value of 163.2 shows as >150.0 followed by the symbol.
        if (upper > lower && value > upper) {
            mark = ">";
            value = upper;
        } else if (upper > lower && value < lower) {
            mark = "<";
            value = lower;
        }
        // Formats with one decimal place, so 21.46 becomes 21.5; the default locale decides the
        // decimal mark.
        return String.format(Locale.getDefault(), "%s%.1f %s", mark, value, unit.getSymbol()).trim();
    }
}
