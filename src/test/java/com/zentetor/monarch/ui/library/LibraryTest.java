/*
 * Robolectric tests of the library grid. Each test writes media through the inherited helpers,
 * starts the library, and reads the header rows and item cells from the ListView's children. It
 * reads the selection count from the action bar's custom view. openLibrary must run before cells,
 * headers or count, because they read the library and grid fields it sets. The tests cover date
 * grouping and badges, opening the gallery and navigating Up, Back on an empty library, sharing,
 * exporting and deleting a selection, and tapping the selection off again.
 */
package com.zentetor.monarch.ui.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import app.media.CaptureFiles;

import com.zentetor.monarch.media.MediaScanner;
import com.zentetor.monarch.ui.CapturedMedia;
import com.zentetor.monarch.ui.MainActivity;
import com.zentetor.monarch.ui.gallery.GalleryActivity;
import com.zentetor.monarch.ui.report.ReportActivity;
import com.zentetor.monarch.widget.GridPreviewListView;
import com.zentetor.monarch.widget.MediaGridAdapter;
import com.zentetor.myflir.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.time.LocalDate;
import java.time.format.TextStyle;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class LibraryTest extends CapturedMedia {
    private AppCompatActivity library;
    private ListView grid;

    private void openLibrary() throws InterruptedException {
        library = start(LibraryActivity.class, new Intent(app, LibraryActivity.class));
        grid = library.findViewById(android.R.id.list);
        // Waits only for the adapter to be set, so the rows may still change once the adapter
        // reports its data.
        waitFor(() -> grid.getAdapter() != null);
    }

    /** The grid's cells in order, each a thumbnail with its badge and check mark. */
    private List<View> cells() {
        List<View> cells = new ArrayList<>();
        // Only the children currently laid out are visited, so cells scrolled out of view are not
        // listed.
        for (int i = 0; i < grid.getChildCount(); i++) {
            if (grid.getChildAt(i) instanceof ViewGroup && !(grid.getChildAt(i) instanceof TextView)) {
                ViewGroup row = (ViewGroup) grid.getChildAt(i);
                for (int j = 0; j < row.getChildCount(); j++) {
                    cells.add(row.getChildAt(j));
                }
            }
        }
        return cells;
    }

    private List<String> headers() {
        List<String> headers = new ArrayList<>();
        for (int i = 0; i < grid.getChildCount(); i++) {
            // Any laid-out row that contains a header view adds its text, in display order.
            if (grid.getChildAt(i).findViewById(R.id.header) != null) {
                headers.add(((TextView) grid.getChildAt(i).findViewById(R.id.header)).getText().toString());
            }
        }
        return headers;
    }

    private String count() {
        // The count is read from the custom action bar view shown during selection mode.
        return ((TextView) library.getSupportActionBar().getCustomView().findViewById(android.R.id.message)).getText().toString();
    }

    private static String month(LocalDate date) {
        String month = date.getMonth().getDisplayName(TextStyle.SHORT, Locale.US);
        // A date in the current year gives only the short month name, such as "Jan"; other years
        // add ", " and the year.
        return date.getYear() == LocalDate.now().getYear() ? month : month + ", " + date.getYear();
    }

    @Test
    public void gridGroupsTheMediaUnderDateHeadersWithBadgesAndATapOpensThatItem() throws Exception {
        // The video is dated today, the time-lapse 40 days back and the plain JPEG 400 days back.
        // Together with the two photos, that makes five items under three headers.
        file(CaptureFiles.videoFile(app), 0, Color.RED);
        List<File> photos = photos(2, null);
        file(CaptureFiles.timelapseFile(app), 40 * DAY, Color.BLUE);
        file(new File(CaptureFiles.getMediaDirectory(), "plain.jpg"), 400 * DAY, Color.GREEN);
        scan();
        openLibrary();

        assertEquals("5 items", library.getSupportActionBar().getSubtitle());
        assertEquals(List.of("Today", month(LocalDate.now().minusDays(40)), month(LocalDate.now().minusDays(400))), headers());
        List<View> cells = cells();
        int[] badges = {View.INVISIBLE, View.INVISIBLE, View.VISIBLE, View.VISIBLE, View.INVISIBLE};
        for (int i = 0; i < 5; i++) {
            // The thumb view is the badge. Only cells 2 and 3 show one.
            assertEquals(badges[i], cells.get(i).findViewById(R.id.thumb).getVisibility());
        }
        // Cell 3's badge is the time-lapse icon.
        assertEquals(R.drawable.ic_thumb_time, shadowOf(((ImageView) cells.get(3).findViewById(R.id.thumb)).getDrawable()).getCreatedFromResId());

        // the older photo, second in the grid, opens at its own page
        cells.get(1).performClick();
        Intent gallery = shadowOf(library).getNextStartedActivity();
        assertEquals(GalleryActivity.class.getName(), gallery.getComponent().getClassName());
        GalleryActivity opened = start(GalleryActivity.class, gallery);
        // The gallery started from the tapped cell opens at that cell's position, shown as "2 /
        // 5".
        waitFor(() -> "2 / 5".contentEquals(opened.getTitle()));

        // its Gallery action opens at the first row shown
        shadowOf(library).clickMenuItem(R.id.menu_gallery);
        // The grid is at its top, so the first row shown is position 0.
        assertEquals(0, shadowOf(library).getNextStartedActivity().getIntExtra("position", -1));
        shadowOf(library).clickMenuItem(android.R.id.home);
        Intent up = shadowOf(library).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), up.getComponent().getClassName());
        // Up returns to the live screen with CLEAR_TOP.
        assertTrue((up.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        // Adapter item 1 holds the first file that photos returned, matching the cell tapped
        // above.
        assertEquals(photos.get(0).getPath(), ((MediaGridAdapter) grid.getAdapter()).getMediaItem(1).path);
    }

    @Test
    public void backOnAnEmptyLibraryGoesToTheLiveScreen() throws Exception {
        // before the first load, Back only leaves
        LibraryActivity early = Robolectric.buildActivity(LibraryActivity.class).create().start().resume().get();
        early.onBackPressed();
        assertTrue(early.isFinishing());
        assertNull(shadowOf(early).getNextStartedActivity());

        openLibrary();
        assertEquals("0 items", library.getSupportActionBar().getSubtitle());
        library.onBackPressed();
        // Once loaded and empty, Back starts the live screen as well as finishing.
        assertEquals(MainActivity.class.getName(), shadowOf(library).getNextStartedActivity().getComponent().getClassName());
        assertTrue(library.isFinishing());
    }

    @Test
    public void selectionSharesDeletesAndExportsTheCheckedItems() throws Exception {
        List<File> photos = photos(2, null);
        File video = file(CaptureFiles.videoFile(app), DAY, Color.RED);
        scan();
        openLibrary();
        assertEquals("3 items", library.getSupportActionBar().getSubtitle());
        List<View> cells = cells();

        // A long click enters selection mode with cell 1 checked, and a plain tap then adds cell
        // 2.
        cells.get(1).performLongClick();
        cells.get(2).performClick();
        idle(100);
        assertEquals("2", count());
        assertEquals(View.VISIBLE, cells().get(2).findViewById(R.id.check).getVisibility());
        assertEquals(View.INVISIBLE, cells().get(0).findViewById(R.id.check).getVisibility());

        shadowOf(library).clickMenuItem(R.id.menu_share);
        Intent share = shadowOf(library).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        // A mixed photo and video selection is shared as several streams under a wildcard type, in
        // grid order.
        assertEquals(Intent.ACTION_SEND_MULTIPLE, share.getAction());
        assertEquals("*/*", share.getType());
        ArrayList<Uri> streams = share.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertEquals(List.of(photos.get(0).getName(), video.getName()), List.of(streams.get(0).getLastPathSegment(), streams.get(1).getLastPathSegment()));

        // the report takes the photos only
        shadowOf(library).clickMenuItem(R.id.menu_export);
        Intent report = shadowOf(library).getNextStartedActivity();
        assertEquals(ReportActivity.class.getName(), report.getComponent().getClassName());
        // Only the checked photo reaches the report; the checked video is left out.
        assertEquals(List.of(photos.get(0).getPath()), List.of(report.getStringArrayExtra("extra_paths")));

        shadowOf(library).clickMenuItem(R.id.menu_all);
        idle(100);
        assertEquals("3", count());
        shadowOf(library).clickMenuItem(R.id.menu_delete);
        idle(100);
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The delete dialog counts every checked file.
        assertEquals("Delete these 3 files?", ((TextView) dialog.findViewById(R.id.dialog_delete_info_label)).getText().toString());
        dialog.findViewById(R.id.dialog_ok).performClick();
        assertFalse(photos.get(0).exists() || photos.get(1).exists() || video.exists());
        // Deleting starts the media scanner again, and the rescan then empties the grid.
        assertEquals(MediaScanner.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        scan();
        waitFor(() -> "0 items".contentEquals(library.getSupportActionBar().getSubtitle()));
        // Selection mode ends once no items remain.
        assertFalse(((GridPreviewListView) grid).isSelectionMode());
    }

    @Test
    public void tapsToggleTheSelectionUntilNoneIsLeftAndOneVideoIsSharedAsAVideo() throws Exception {
        File video = file(CaptureFiles.videoFile(app), 0, Color.RED);
        file(new File(CaptureFiles.getMediaDirectory(), "plain.jpg"), DAY, Color.GRAY);
        scan();
        openLibrary();
        // The video is dated today, so it comes first, and the long click checks only it.
        cells().get(0).performLongClick();
        idle(100);
        shadowOf(library).clickMenuItem(R.id.menu_share);
        Intent share = shadowOf(library).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        // A single video goes out as one ACTION_SEND with its own type and one stream.
        assertEquals(List.of(Intent.ACTION_SEND, "video/mp4", video.getName()),
                List.of(share.getAction(), share.getType(), ((Uri) share.getParcelableExtra(Intent.EXTRA_STREAM)).getLastPathSegment()));
        shadowOf(library).clickMenuItem(R.id.menu_delete);
        idle(100);
        // Cancel leaves the file in place.
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_cancel).performClick();
        assertTrue(video.exists());

        shadowOf(library).clickMenuItem(R.id.menu_all);
        assertEquals("2", count());
        // Select-all toggles: the second press clears every check, but selection mode stays on, so
        // the next tap checks a cell instead of opening it.
        shadowOf(library).clickMenuItem(R.id.menu_all);
        assertEquals("0", count());
        cells().get(1).performClick();
        assertEquals("1", count());
        cells().get(1).performClick();
        // Unchecking the last item leaves selection mode.
        assertFalse(((GridPreviewListView) grid).isSelectionMode());
        // None of the taps in selection mode opened the gallery.
        assertNull(shadowOf(library).getNextStartedActivity());
    }
}
