/*
 * Holds a report page's layout resource and the fixed page size that the exporter and renderer
 * read.
 */
package pdf;

import android.content.Context;

/**
 * The page of a report: the layout drawn on it, and its size in PostScript points (1/72 inch),
 * US Letter.
 */
public class PdfPageTemplate {
    static final int PAGE_WIDTH = 612;
    static final int PAGE_HEIGHT = 792;

    final int layout;

    public PdfPageTemplate(Context context, int layout) {
        this.layout = layout;
    }
}
