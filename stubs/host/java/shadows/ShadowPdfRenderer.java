package shadows;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.pdf.PdfRenderer;
import android.os.ParcelFileDescriptor;

import com.tom_roush.pdfbox.pdmodel.PDDocument;
import com.tom_roush.pdfbox.pdmodel.common.PDRectangle;
import com.tom_roush.pdfbox.rendering.PDFRenderer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.FileInputStream;
import java.io.IOException;

/**
 * The phone's PDF reader (android.graphics.pdf.PdfRenderer, native on the phone, none under
 * Robolectric): reads the PDF with PDFBox for Android and renders its pages with PDFBox's renderer.
 */
@Implements(PdfRenderer.class)
public class ShadowPdfRenderer {
    @RealObject
    private PdfRenderer realRenderer;
    private PDDocument document;

    @Implementation
    protected void __constructor__(ParcelFileDescriptor input) throws IOException {
        try (FileInputStream in = new FileInputStream(input.getFileDescriptor())) {
            document = PDDocument.load(in);
        }
        input.close();
    }

    @Implementation
    protected int getPageCount() {
        return document.getNumberOfPages();
    }

    /**
     * No check is made here, whereas the platform throws IllegalStateException while another page
     * is open and IllegalArgumentException for an index out of range.
     */
    @Implementation
    protected PdfRenderer.Page openPage(int index) {
        return ReflectionHelpers.callConstructor(PdfRenderer.Page.class, ClassParameter.from(PdfRenderer.class, realRenderer),
                ClassParameter.from(int.class, index));
    }

    @Implementation
    protected void close() throws IOException {
        document.close();
    }

    /** A page of the document: its size in points, rendered scaled to the bitmap it is drawn on. */
    @Implements(PdfRenderer.Page.class)
    public static class ShadowPage {
        private PDDocument document;
        private int index;

        @Implementation
        protected void __constructor__(PdfRenderer renderer, int index) {
            this.document = ((ShadowPdfRenderer) Shadow.extract(renderer)).document;
            this.index = index;
        }

        private PDRectangle size() {
            return document.getPage(index).getMediaBox();
        }

        @Implementation
        protected int getWidth() {
            return (int) size().getWidth();
        }

        @Implementation
        protected int getHeight() {
            return (int) size().getHeight();
        }

        /**
         * clip, transform and mode are ignored: the whole page is always scaled to the bitmap's
         * width, whereas the platform applies them.
         */
        @Implementation
        protected void render(Bitmap destination, Rect clip, Matrix transform, int mode) throws IOException {
            Bitmap page = new PDFRenderer(document).renderImage(index, destination.getWidth() / size().getWidth());
            // The app's pages are each one lossless image (ShadowPdfDocument), which PDFBox fills
            // from R, G, B, A bytes; this host's Bitmap reads them as B, G, R, A, so the paint
            // swaps red and blue back to the page's own colours.
            Paint swap = new Paint();
            swap.setColorFilter(new ColorMatrixColorFilter(new float[] {0, 0, 1, 0, 0, 0, 1, 0, 0, 0, 1, 0, 0, 0, 0, 0, 0, 0, 1, 0}));
            new Canvas(destination).drawBitmap(page, null, new Rect(0, 0, destination.getWidth(), destination.getHeight()), swap);
        }

        @Implementation
        protected void close() {
        }
    }
}
