/*
 * Builds a PDF in memory with one page per image path, drawn by a single TemplateRenderer that
 * carries the title across pages, and writes it to the file only after every page is done. The
 * setters must run before writeTo, and comments must hold at least as many entries as images.
 */
package pdf;

import android.content.Context;
import android.graphics.pdf.PdfDocument;

import com.zentetor.flirone.sdk.FlirImage;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Writes a report as a PDF: one page per image, drawn from the template's layout with the title,
 * the image with its parameters and measurements, and the image's comment.
 */
public class PdfReportExporter {
    private final Context context;
    private final PdfPageTemplate template;
    private String[] images = new String[0];
    private String title;
    private CharSequence[] comments = new CharSequence[0];

    public PdfReportExporter(Context context, PdfPageTemplate template) {
        this.context = context;
        this.template = template;
    }

    public void setImages(String[] images) {
        this.images = images;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    /**
     * One comment per image, in the order of the images.
     */
    public void setComments(CharSequence[] comments) {
        this.comments = comments;
    }

    /**
     * @throws IOException when an image cannot be opened or the file cannot be written.
     */
    public void writeTo(File file) throws IOException {
        // One renderer for all pages, so the layout is inflated once.
        TemplateRenderer renderer = new TemplateRenderer(context, template.layout);
        renderer.setTitle(title);
        PdfDocument document = new PdfDocument();
        try {
            for (int i = 0; i < images.length; i++) {
                PdfDocument.Page page = document.startPage(
                        new PdfDocument.PageInfo.Builder(PdfPageTemplate.PAGE_WIDTH, PdfPageTemplate.PAGE_HEIGHT, i + 1).create());
                // Each image is closed right after its page is drawn, before the next one opens.
                try (FlirImage image = new FlirImage(context, images[i])) {
                    renderer.render(template.layout, page.getCanvas(), image, comments[i]);
                }
                document.finishPage(page);
            }
            // The file is opened only here, so an image that fails to open leaves no file created;
            // the document is closed in either case.
            try (FileOutputStream out = new FileOutputStream(file)) {
                document.writeTo(out);
            }
        } finally {
            document.close();
        }
    }
}
