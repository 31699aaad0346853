/*
 * Checks the report screen that turns captured photos into a PDF. Each test opens the screen with
 * the photos' paths as an extra, taps a template, and waits until the preview pager has an adapter
 * before it reads the PDF from the external cache. The helper read renders each page into a bitmap
 * with the platform PDF renderer, and inked looks for dark pixels in a band of rows. Together they
 * show where the title and the comments land. The last test saves the report and follows it from
 * the cache file to the documents folder and then to the viewer intent.
 */
package com.zentetor.monarch.ui.report;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.pdf.PdfRenderer;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.viewpager.widget.ViewPager;

import com.zentetor.flirone.sdk.FrameRenderer;
import com.zentetor.flirone.sdk.palettes.PaletteManager;
import com.zentetor.monarch.ui.CapturedMedia;
import com.zentetor.myflir.R;

import org.junit.Test;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

public class ReportTest extends CapturedMedia {
    /**
     * The screen under test; openReport and the recreation in the second test replace it, and
     * every helper reads its views from here.
     */
    private ReportActivity report;

    /**
     * Passes each file's path in the "extra_paths" extra, so an empty list starts the screen with
     * an empty array, which the first test expects it to finish on.
     */
    private void openReport(List<File> photos) {
        String[] paths = photos.stream().map(File::getPath).toArray(String[]::new);
        report = start(ReportActivity.class, new Intent(app, ReportActivity.class).putExtra("extra_paths", paths));
    }

    /** Taps a template's preview and waits for the PDF's pages. */
    private File preview(int template) throws InterruptedException {
        report.findViewById(template).performClick();
        idle(100);
        ViewPager pager = report.findViewById(R.id.preview);
        // The pager only gets an adapter once the pages exist, so this waits for the PDF to be
        // written rather than for a fixed time; the returned file is the one the preview was built
        // from.
        waitFor(() -> pager.getAdapter() != null);
        return new File(report.getExternalCacheDir(), "temp.pdf");
    }

    /** The PDF's pages as the phone's PDF reader draws them, one pixel a point. */
    private static Bitmap[] read(File pdf) throws Exception {
        // Both the renderer and each page are closed by try-with-resources, because the platform
        // renderer allows one open page at a time.
        try (PdfRenderer renderer = new PdfRenderer(ParcelFileDescriptor.open(pdf, ParcelFileDescriptor.MODE_READ_ONLY))) {
            Bitmap[] pages = new Bitmap[renderer.getPageCount()];
            for (int i = 0; i < pages.length; i++) {
                try (PdfRenderer.Page page = renderer.openPage(i)) {
                    // Every page must be 612 by 792 points; the bitmap has the same size, so one
                    // pixel stands for one point and the row bounds in the tests are page points.
                    assertEquals(List.of(612, 792), List.of(page.getWidth(), page.getHeight()));
                    pages[i] = Bitmap.createBitmap(612, 792, Bitmap.Config.ARGB_8888);
                    page.render(pages[i], null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
                }
            }
            return pages;
        }
    }

    /** Whether text or image is drawn between the rows, in the page's left half. */
    private static boolean inked(Bitmap page, int top, int bottom) {
        for (int y = top; y < bottom; y++) {
            // Columns 36 to 305 are the left half of the 612-point width after a 36-point margin,
            // so content in the right half is never counted.
            for (int x = 36; x < 306; x++) {
                // A pixel is ink when its red channel is below 100; white paper has 255 there, so
                // only dark or red-poor marks count.
                if (Color.red(page.getPixel(x, y)) < 100) {
                    return true;
                }
            }
        }
        return false;
    }

    @Test
    public void chooserShowsFourPreviewsATitleAndACommentFieldPerImage() throws Exception {
        openReport(List.of());
        assertTrue(report.isFinishing());

        openReport(photos(3, null));
        assertTrue(report.findViewById(R.id.reportTitle) instanceof EditText);
        LinearLayout comments = report.findViewById(R.id.reportCommentsContainer);
        assertEquals(3, comments.getChildCount());
        // Hints number the images from one, so the third field, at child index 2, reads "image 3".
        assertEquals("Comment on image 3", ((EditText) comments.getChildAt(2)).getHint().toString());
        int[] buttons = {R.id.previewOneButton, R.id.previewTwoButton, R.id.previewThreeButton, R.id.previewFourButton};
        Bitmap[] previews = new Bitmap[4];
        for (int i = 0; i < 4; i++) {
            ImageView button = report.findViewById(buttons[i]);
            // The preview images are filled in later, so each button is polled until it has a
            // drawable.
            waitFor(() -> button.getDrawable() != null);
            previews[i] = ((BitmapDrawable) button.getDrawable()).getBitmap();
            assertTrue(inked(previews[i], 0, previews[i].getHeight()));
            // Each preview is compared with all earlier ones, so any two templates that draw the
            // same bitmap fail.
            for (int j = 0; j < i; j++) {
                assertFalse(previews[i].sameAs(previews[j]));
            }
        }
    }

    @Test
    public void aTemplateWritesThePdfAndTheTemplateItemCyclesIt() throws Exception {
        openReport(photos(3, null));
        // the chosen images outlive the screen's recreation
        report = (ReportActivity) last().recreate().get();
        ((EditText) report.findViewById(R.id.reportTitle)).setText("Roof");
        ((EditText) ((LinearLayout) report.findViewById(R.id.reportCommentsContainer)).getChildAt(0)).setText("Leak by the chimney");
        // The title and the first comment are typed after recreation, so the PDF shows that the
        // recreated screen still has the three paths.
        File pdf = preview(R.id.previewTwoButton);

        Bitmap[] pages = read(pdf);
        // One page per image: three photos give three pages, and the pager shows the same count.
        assertEquals(3, pages.length);
        assertEquals(3, ((ViewPager) report.findViewById(R.id.preview)).getAdapter().getCount());
        // the title on each page, the comment on the first only
        assertTrue(inked(pages[0], 36, 60) && inked(pages[2], 36, 60));
        // Rows 740 to 756 near the foot of the page hold the comment; only page 0 has it because
        // only the first comment field was filled.
        assertTrue(inked(pages[0], 740, 756));
        assertFalse(inked(pages[1], 740, 756));
        // The second template button sets the menu icon's level to 1, so the levels count
        // templates from zero.
        assertEquals(1, shadowOf(report).getOptionsMenu().findItem(R.id.menu_template).getIcon().getLevel());

        shadowOf(report).clickMenuItem(R.id.menu_template);
        ViewPager pager = report.findViewById(R.id.preview);
        waitFor(() -> pager.getAdapter() != null);
        assertEquals(2, shadowOf(report).getOptionsMenu().findItem(R.id.menu_template).getIcon().getLevel());
        // Cycling rewrites the same temp file, so reading it again gives a first page that differs
        // from the one drawn by template two.
        assertFalse(read(pdf)[0].sameAs(pages[0]));
    }

    @Test
    public void saveWritesTheReportIntoDocumentsAndOffersToOpenIt() throws Exception {
        // The palette is set before the photo is taken, so the photo and the preview are coloured
        // the same way.
        FrameRenderer.setPalette(PaletteManager.Palette.IRON, app);
        File photo = photos(1, null).get(0);
        openReport(List.of(photo));
        File pdf = preview(R.id.previewOneButton);
        // the preview shows the page in the photo's colours: on the warm disc, as the photo has it there
        idle(100);
        Bitmap shown = ((BitmapDrawable) ((ImageView) ((ViewPager) report.findViewById(R.id.preview)).getChildAt(0)).getDrawable()).getBitmap();
        int disc = BitmapFactory.decodeFile(photo.getPath()).getPixel(236, 180), seen = shown.getPixel(150, 112);
        // Shifts 0, 8 and 16 pick the blue, green and red bytes of the ARGB ints, leaving alpha
        // aside; each channel may differ by up to 24 out of 255.
        for (int shift = 0; shift <= 16; shift += 8) {
            assertEquals(disc >> shift & 0xff, seen >> shift & 0xff, 24);
        }
        // The bytes are taken before the pause, so the later comparison shows that neither the
        // pause nor the save rewrote the report.
        byte[] written = Files.readAllBytes(pdf.toPath());
        // a pause keeps the written report
        last().pause().resume();

        shadowOf(report).clickMenuItem(R.id.menu_save);
        File[] saved = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS).listFiles();
        assertEquals(1, saved.length);
        // The name is "Report_", eight digits, a "T", six digits and ".pdf", and it must be the
        // only file in Documents.
        assertTrue(saved[0].getName().matches("Report_\\d{8}T\\d{6}\\.pdf"));
        assertArrayEquals(written, Files.readAllBytes(saved[0].toPath()));
        // Saving moves the report, so the cache copy is gone once the saved copy matches byte for
        // byte.
        assertFalse(pdf.exists());
        Intent open = shadowOf(report).getNextStartedActivity();
        assertEquals(List.of(Intent.ACTION_VIEW, "application/pdf", saved[0].getName()),
                List.of(open.getAction(), open.getType(), open.getData().getLastPathSegment()));
        // The viewer gets the PDF's type and a read grant on its URI, and the screen closes once
        // it has handed the file over.
        assertTrue((open.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        assertTrue(report.isFinishing());
    }
}
