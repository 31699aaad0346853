package shadows;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.pdf.PdfDocument;

import com.tom_roush.pdfbox.pdmodel.PDDocument;
import com.tom_roush.pdfbox.pdmodel.PDPage;
import com.tom_roush.pdfbox.pdmodel.PDPageContentStream;
import com.tom_roush.pdfbox.pdmodel.common.PDRectangle;
import com.tom_roush.pdfbox.pdmodel.graphics.image.LosslessFactory;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * The phone's PDF writer (android.graphics.pdf.PdfDocument, native on the phone, none under
 * Robolectric): each page is drawn on a white bitmap of its size in points, and writeTo writes
 * the pages as a real PDF, each page one image, with PDFBox for Android.
 */
@Implements(PdfDocument.class)
public class ShadowPdfDocument {
    private final List<Bitmap> pages = new ArrayList<>();

    @Implementation
    protected void __constructor__() {
    }

    /**
     * No state checks here: the platform throws IllegalStateException for startPage while a page
     * is open or after close, and writeTo refuses an unfinished page. Pages are kept as images, so
     * their text is not selectable as it is in the platform's output.
     */
    @Implementation
    protected PdfDocument.Page startPage(PdfDocument.PageInfo info) {
        Bitmap page = Bitmap.createBitmap(info.getPageWidth(), info.getPageHeight(), Bitmap.Config.ARGB_8888);
        page.eraseColor(Color.WHITE);
        pages.add(page);
        return ReflectionHelpers.callConstructor(PdfDocument.Page.class, ClassParameter.from(Canvas.class, new Canvas(page)),
                ClassParameter.from(PdfDocument.PageInfo.class, info));
    }

    @Implementation
    protected void finishPage(PdfDocument.Page page) {
    }

    @Implementation
    protected void writeTo(OutputStream out) throws IOException {
        try (PDDocument document = new PDDocument()) {
            for (Bitmap bitmap : pages) {
                PDPage page = new PDPage(new PDRectangle(bitmap.getWidth(), bitmap.getHeight()));
                document.addPage(page);
                try (PDPageContentStream content = new PDPageContentStream(document, page)) {
                    content.drawImage(LosslessFactory.createFromImage(document, bitmap), 0, 0, bitmap.getWidth(), bitmap.getHeight());
                }
            }
            document.save(out);
        }
    }

    @Implementation
    protected void close() {
        pages.clear();
    }
}
