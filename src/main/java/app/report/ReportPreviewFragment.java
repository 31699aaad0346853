/*
 * Shows a paged preview of a PDF report built from the image paths, comments and title passed as
 * arguments, and on request copies it to the argument path and opens it in a viewer app.
 * startRendering launches a PdfExportTask that writes a temporary PDF in the external cache,
 * renders each page to a half-size bitmap off the main thread and hands the array to pageBitmaps,
 * after which showRenderedPages attaches a PreviewPagerAdapter that reads those bitmaps. The
 * template menu item cycles templateIndex and renders again, and the save item copies the
 * temporary file and then deletes it. The instance is retained across configuration changes, so
 * onActivityCreated starts rendering once and afterwards only re-shows finished pages. The
 * visibility of emptyView decides whether the export menu group is shown.
 */
package app.report;

import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.pdf.PdfRenderer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.core.content.FileProvider;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.zentetor.monarch.app.Analytics;
import com.zentetor.myflir.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;

import pdf.PdfPageTemplate;
import pdf.PdfReportExporter;
import common.BaseFragment;

/**
 * Should be built through newInstance so the arguments bundle holds the images, comments, path and
 * title keys that startRendering, saveReport and copyTempPdfToPath read from getArguments().
 */
public class ReportPreviewFragment extends BaseFragment {
    
    /**
     * The order here must match the levels of the template menu icon, because onPrepareOptionsMenu sets the icon
     * level to templateIndex.
     */
    private static final int[] templateLayouts = {
        R.layout.pdf_page_include_template_one,
        R.layout.pdf_page_include_template_two,
        R.layout.pdf_page_include_template_three,
        R.layout.pdf_page_include_template_four
    };
    /**
     * Null until the first startRendering and replaced on each template change; onActivityCreated
     * checks it and its status to choose between starting a render and re-showing pages.
     */
    private PdfExportTask exportTask;
    /**
     * Starts empty so the adapter count is 0 before any render; onPostExecute replaces the whole
     * array at once.
     */
    private Bitmap[] pageBitmaps = new Bitmap[0];
    /**
     * Index into templateLayouts, kept between 0 and templateLayouts.length - 1 by the check in
     * newInstance and the wrap-around in nextTemplate.
     */
    private int templateIndex = 0;
    private ViewPager pager;
    /**
     * Visible while no preview is attached; onPrepareOptionsMenu reads isShown() on it to decide
     * whether export actions appear.
     */
    private View emptyView;

    public ReportPreviewFragment() {
        // Required empty public constructor
    }

    public static ReportPreviewFragment newInstance(int templateIndex, String reportTitle, String path,
                                                    String[] imagePaths, CharSequence[] comments) {
        Bundle args = new Bundle();
        args.putStringArray("images", imagePaths);
        args.putCharSequenceArray("comments", comments);
        args.putString("path", path);
        args.putString("title", reportTitle);
        ReportPreviewFragment f = new ReportPreviewFragment();
        // An out-of-range index such as -1 or 4 is ignored, leaving templateIndex at 0. The index
        // is set on the field and not stored in the bundle; the retained instance keeps it across
        // rotation.
        if (templateIndex >= 0 && templateIndex < templateLayouts.length)
            f.templateIndex = templateIndex;

        f.setArguments(args);
        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_report_preview, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        pager = view.findViewById(R.id.preview);
        emptyView = view.findViewById(android.R.id.empty);
        // Converts 4 dp to pixels for the current density, for example 8 px at density 2.0, used
        // as the gap between pager pages.
        int margin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4, getResources().getDisplayMetrics());
        pager.setPageMargin(margin);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_export, menu);
    }

    /**
     * Runs again after each supportInvalidateOptionsMenu in startRendering and showRenderedPages,
     * so the menu follows the preview state.
     */
    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // make menu items available if preview available
        menu.setGroupVisible(R.id.menu, !emptyView.isShown());
        // set active template icon level
        menu.findItem(R.id.menu_template).getIcon().setLevel(templateIndex);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_template:
                nextTemplate();
                // nextTemplate must run first so the layout passed belongs to the new index; for
                // example index 3 wraps to 0 and template one is rendered.
                startRendering(templateLayouts[templateIndex]);
                return true;
            case R.id.menu_save:
                saveReport();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Switch to next template
     */
    void nextTemplate() {
        // Double-brace initialization builds an anonymous HashMap subclass holding the single
        // ScreenName entry.
        Analytics.logEvent("TapChangeReportTemplate", new HashMap<String, String>() {{put("ScreenName", "GenerateReport");}});

        // Repeated taps cycle the index 0, 1, 2, 3, 0.
        templateIndex++;
        if (templateIndex > templateLayouts.length - 1)
            templateIndex = 0;
    }

    /**
     * Shows the empty view and clears the adapter before the new task starts, so export actions
     * hide and old pages vanish while the new PDF is produced.
     */
    void startRendering(int pageTemplate) {
        // show empty view
        emptyView.setVisibility(View.VISIBLE);

        // de-reference old adapter
        pager.setAdapter(null);

        Bundle args = getArguments();

        String[] imgs = args.getStringArray("images");
        String title = args.getString("title");

        // Images, file, template and title go in through the constructor, while comments go in as
        // execute parameters and reach doInBackground as captions.
        exportTask = new PdfExportTask(getTempPdfFile(), pageTemplate, title, imgs);

        CharSequence[] comments = args.getCharSequenceArray("comments");
        // doInBackground runs on a worker thread; onPostExecute and onCancelled run on the main
        // thread.
        exportTask.execute(comments); // render now

        // Rebuilds the menu now that emptyView is visible, hiding the export group until pages
        // arrive.
        getActivity().supportInvalidateOptionsMenu();
    }

    File getTempPdfFile() {
        // Fixed name in the app's external cache directory, so each render writes the same file
        // and saveReport and onPause find it by recomputing this path.
        return new File(getContext().getExternalCacheDir(), "temp.pdf");
    }

    /**
     * Only request code 0 is handled: saving is retried when the first requested permission is
     * granted, and a denied or empty result does nothing.
     */
    @Override public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == 0 && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            saveReport();
    }

    /**
     * The result is the page bitmaps, or null after an IOException.
     */
    class PdfExportTask extends AsyncTask<CharSequence, Void, Bitmap[]> {
        private File pdfFile;
        private final int pageTemplate;
        private String reportTitle;
        private String[] imagePaths;

        PdfExportTask(File pdf, int pageTemplate, String reportTitle, String... images) {
            this.pdfFile = pdf;
            this.pageTemplate = pageTemplate;
            this.reportTitle = reportTitle;
            imagePaths = images;
        }

        /**
         * Reads back the file writeTo produced, read-only, and renders each page at half its width
         * and height; integer division rounds down, so a 595x842 page gives a 297x421 bitmap.
         */
        private Bitmap[] renderPages() throws IOException {
            PdfRenderer renderer = new PdfRenderer(ParcelFileDescriptor.open(pdfFile, ParcelFileDescriptor.MODE_READ_ONLY));
            Bitmap[] pages = new Bitmap[renderer.getPageCount()];

            // render all pages to bitmaps, just to show them in viewer
            for (int pageNr = 0; pageNr < renderer.getPageCount(); pageNr++) {
                PdfRenderer.Page p = renderer.openPage(pageNr);
                final int reductionFactor = 2;
                // ARGB_4444 takes 2 bytes per pixel, half the memory of ARGB_8888.
                Bitmap b = Bitmap.createBitmap(p.getWidth() / reductionFactor, p.getHeight() / reductionFactor, Bitmap.Config.ARGB_4444);
                pages[pageNr] = b;
                // A new bitmap starts transparent, so it is filled white before render draws the
                // page onto it.
                b.eraseColor(Color.WHITE);
                p.render(b, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
                // PdfRenderer allows one open page at a time, so each page is closed before the
                // next openPage.
                p.close();
            }
            renderer.close();
            return pages;
        }

        @Override
        protected Bitmap[] doInBackground(CharSequence... captions) {
            // create pdf
            try {
                // A fresh template and exporter are built on each run from the layout id chosen
                // when the task was created.
                PdfPageTemplate template = new PdfPageTemplate(getContext(), pageTemplate);
                PdfReportExporter exporter = new PdfReportExporter(getContext(), template);

                exporter.setImages(imagePaths);

                exporter.setTitle(reportTitle);
                exporter.setComments(captions);
                // The PDF must be fully written before renderPages opens the same file.
                exporter.writeTo(pdfFile);

                return renderPages();
            } catch (IOException e) {
                System.err.println("Error exporting report, " + e.getMessage());
            }
            // After an IOException this returns null, so no pages and no save are offered.
            return null;
        }

        @Override
        protected void onPostExecute(Bitmap[] bitmaps) {
            // On failure a generic error toast appears and emptyView stays visible, so the export
            // group stays hidden.
            if (bitmaps == null) {
                Toast.makeText(getContext(), R.string.toast_unknown_error, Toast.LENGTH_SHORT).show();
                return;
            }
            // Kept on the fragment so the retained instance can show the pages again from
            // onActivityCreated.
            pageBitmaps = bitmaps;
            showRenderedPages();
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            // Removes the partly or fully written temporary PDF once the task is cancelled.
            pdfFile.delete();
        }
    }

    /**
     * Builds one ImageView per page bitmap on demand; each view is its own key object, which is
     * why isViewFromObject compares identity.
     */
    class PreviewPagerAdapter extends PagerAdapter {

        @Override
        @TargetApi(21)
        public int getCount() {
            // Reads the field at call time; showRenderedPages sets a new adapter after pageBitmaps
            // changes.
            return pageBitmaps.length;
        }

        @Override
        public boolean isViewFromObject(View v, Object o) {
            return v == o;
        }

        @Override
        @TargetApi(21)
        public Object instantiateItem(ViewGroup container, int position) {
            ImageView iv = new ImageView(getContext());
            iv.setImageBitmap(pageBitmaps[position]);
            container.addView(iv);
            return iv;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }
    }

    /**
     * Starts rendering, or shows the pages if rendering has already finished
     */
    @Override public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // A task still running is left alone; its onPostExecute calls showRenderedPages when done.
        if (exportTask == null) // we haven't started a rendering task yet
            startRendering(templateLayouts[templateIndex]);
        else if (exportTask.getStatus() == AsyncTask.Status.FINISHED)
            showRenderedPages();
    }

    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Retaining keeps exportTask, pageBitmaps and templateIndex through a configuration
        // change, which onActivityCreated relies on.
        setRetainInstance(true);
        // Without this, onCreateOptionsMenu is not called and menu_export is never inflated.
        setHasOptionsMenu(true);
    }

    @Override public void onPause() {
        super.onPause();
        // stop rendering and drop the temporary pdf only when the screen is left for good
        if (getActivity().isFinishing()) {
            // Otherwise the task keeps running and the pdf stays, so its result can still be
            // shown and saved when the user comes back.
            exportTask.cancel(true);
            getTempPdfFile().delete();
        }
    }

    @TargetApi(21)
    void showRenderedPages() {
        getActivity().supportInvalidateOptionsMenu();
        pager.setAdapter(new PreviewPagerAdapter()); // renders
        // Hiding emptyView lets onPrepareOptionsMenu show the export group.
        emptyView.setVisibility(View.GONE);
    }

    /**
     * Copy the final version of the pdf and open it in an external app
     */
    void saveReport() {
        Analytics.logEvent("TapSaveReport", new HashMap<String, String>() {{put("ScreenName", "GenerateReport");}});

        // If the copy throws, the temporary PDF is kept, an error toast shows and the activity
        // stays open.
        try {
            copyTempPdfToPath();
            getTempPdfFile().delete();

            final String pdfPathName = getArguments().getString("path");
            Intent quickLook = new Intent(Intent.ACTION_VIEW);
            final File pdfFile = new File(pdfPathName);
            // The authority is the application package name plus .fileprovider and must match a
            // declared FileProvider, or getUriForFile throws.
            Uri pdfContentUri = FileProvider.getUriForFile(getContext(), getContext().getApplicationContext().getPackageName() + ".fileprovider", pdfFile);

            quickLook.setDataAndType(pdfContentUri, "application/pdf");
            // Lets the viewer app read the content URI without file permissions of its own.
            quickLook.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

            try {
                startActivity(quickLook);
            } catch (ActivityNotFoundException e) {
                Toast.makeText(getContext(), getString(R.string.toast_export_format, pdfPathName), Toast.LENGTH_SHORT).show();
            } finally {
                // The activity closes both after launching a viewer and after the toast naming the
                // saved path when no viewer exists.
                getActivity().finish();
            }
        } catch (IOException e) {
            e.printStackTrace();
            Toast.makeText(getContext(), R.string.toast_unknown_error, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Overwrites any file at the argument path by streaming the temporary PDF in 2056-byte chunks;
     * try-with-resources closes both streams even when a read or write fails.
     */
    private void copyTempPdfToPath() throws IOException {
        String path = getArguments().getString("path");
        try (FileOutputStream pdfFOut = new FileOutputStream(new File(path));
             FileInputStream tempFIn = new FileInputStream(getTempPdfFile())) {

            final int chunkSize = 2056;
            byte[] buf = new byte[chunkSize];
            int read;
            // read returns how many bytes it filled, and only that many are written, so a short
            // last chunk is copied without padding.
            while ((read = tempFIn.read(buf)) != -1) {
                pdfFOut.write(buf, 0, read);
            }

            pdfFOut.flush();
        }
    }
}
