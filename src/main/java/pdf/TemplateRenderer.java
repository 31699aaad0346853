/*
 * Fills an inflated page layout with a title, a comment and a FLIR image, then measures, lays out
 * and draws it onto any canvas. The inflated view is kept and reused across render calls and
 * inflated again only when a different layout id is passed. The title from setTitle stays on every
 * page until it is set again.
 */
package pdf;

import android.content.Context;
import android.graphics.Canvas;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.zentetor.flirone.sdk.FlirImage;
import com.zentetor.monarch.widget.FlirView;
import com.zentetor.monarch.widget.MeasurementTable;
import com.zentetor.monarch.widget.ParameterList;
import com.zentetor.myflir.R;

/**
 * Draws a report page layout filled with an image onto a canvas. The page is laid out one dp to a
 * point of the PDF page width and scaled to the canvas, so a preview bitmap looks like the page.
 * Every layout has a title, the image and a comment; the parameter list and measurement table are
 * optional.
 */
public class TemplateRenderer {
    private final Context context;
    private int layout;
    private View page;
    private CharSequence title;

    public TemplateRenderer(Context context, int layout) {
        this.context = context;
        this.layout = layout;
        // Inflated without a parent, so the root takes no layout parameters from a container;
        // render alone sizes it.
        page = LayoutInflater.from(context).inflate(layout, null);
    }

    public void setTitle(CharSequence title) {
        this.title = title;
    }

    public void render(int layout, Canvas canvas, FlirImage image, CharSequence comment) {
        if (layout != this.layout) {
            this.layout = layout;
            page = LayoutInflater.from(context).inflate(layout, null);
        }
        ((TextView) page.findViewById(R.id.pageTitle)).setText(title);
        ((TextView) page.findViewById(R.id.pageComment)).setText(comment);
        FlirView flirView = page.findViewById(R.id.pageImage);
        flirView.setFlirImage(image);
        flirView.setLabelsVisible(true);
        ParameterList parameters = page.findViewById(R.id.pageParameters);
        if (parameters != null) {
            parameters.setFlirImage(image);
        }
        MeasurementTable measurements = page.findViewById(R.id.pageMeasurements);
        if (measurements != null) {
            measurements.setMeasurements(image.getMeasurements());
        }

        // scale maps a 612 dp wide page onto the canvas: at density 2 a canvas 612 wide and 792
        // high gives 0.5, so the view is laid out 1224 by 1584 px, while a 1224 px wide bitmap
        // gives scale 1.
        float scale = canvas.getWidth() / (PdfPageTemplate.PAGE_WIDTH * context.getResources().getDisplayMetrics().density);
        int width = Math.round(canvas.getWidth() / scale);
        int height = Math.round(canvas.getHeight() / scale);
        page.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        page.layout(0, 0, width, height);
        // save and restore keep the scale from leaking into the caller's later drawing on the
        // canvas.
        canvas.save();
        canvas.scale(scale, scale);
        page.draw(canvas);
        canvas.restore();
    }
}
