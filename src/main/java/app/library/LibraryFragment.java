/*
 * Shows captured media in a grid and runs a selection mode over it. onViewCreated binds gridView
 * and onActivityCreated starts the media loader. Each load result either installs a
 * MediaGridAdapter or refreshes the existing one, then restores the scroll position and any saved
 * checks. Selection changes from the grid come back through onSelectionModeChanged and
 * onCheckedPositionsChanged, which rebuild the menu and update the count. Menu actions read the
 * current checks through getSelectedPaths and getSelectedItems. Every callback that touches
 * gridView assumes onViewCreated has already run.
 */
package app.library;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;

import common.BaseFragment;
import features.FeatureFlag;
import app.measure.ui.DeleteDialogFragment;
import app.media.CaptureFiles;
import app.settings2.HelpFragment;
import com.zentetor.monarch.content.MediaItemLoader;
import com.zentetor.monarch.ui.MainActivity;
import com.zentetor.monarch.ui.gallery.GalleryActivity;
import com.zentetor.monarch.ui.report.ReportActivity;
import com.zentetor.monarch.ui.settings.SettingsActivity;
import com.zentetor.monarch.widget.GridPreviewListView;
import com.zentetor.monarch.widget.MediaGridAdapter;
import com.zentetor.myflir.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Grid of captured media with a multi-select mode for sharing, deleting and exporting to a report.
 * The media list comes from a MediaItemLoader through onCreateLoader, onLoadFinished and
 * onLoaderReset. The selection survives state saves through savedCheckedPositions.
 */
public final class LibraryFragment extends BaseFragment
        implements androidx.loader.app.LoaderManager.LoaderCallbacks<List<MediaItemLoader.MediaItem>>, AdapterView.OnItemClickListener, GridPreviewListView.MultiChoiceListener {
    /**
     * Set in onPause and applied only when onLoadFinished installs the first adapter. It is then
     * reset to INVALID_POSITION, so later reloads never jump the grid.
     */
    private int pendingScrollPosition = GridView.INVALID_POSITION;
    /**
     * Assigned in onViewCreated and replaced whenever the view is recreated; its adapter stays
     * null until that view receives its first load result.
     */
    private GridPreviewListView gridView;
    /**
     * Inflated anew by onPrepareOptionsMenu each time the menu is prepared in selection mode, and
     * never cleared afterwards. It holds the count TextView that updateSelectionCount writes.
     */
    private @Nullable View actionModeView;
    /**
     * Snapshot taken in onSaveInstanceState and re-applied after every load result until a delete
     * clears it. Null means there is nothing to restore.
     */
    private @Nullable SparseBooleanArray savedCheckedPositions;
    
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        
        // initLoader reuses an existing loader with this id or calls onCreateLoader; either way,
        // results arrive in onLoadFinished, including again after the view is recreated.
        getLoaderManager().initLoader(50, null, this);
        
        getActivity().setTitle(R.string.ab_title_library);
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setHasOptionsMenu(true);
        // A retained instance keeps its fields across configuration changes, which is how
        // pendingScrollPosition and savedCheckedPositions outlive a rotation. This fragment's
        // onSaveInstanceState puts nothing of its own into outState.
        setRetainInstance(true);
    }
    
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        
        // Reads gridView, so this relies on onViewCreated having run before the menu is built. The
        // report-export variant is used only while the ReportGeneration flag is enabled.
        int id;
        if (gridView.isSelectionMode()) {
            id = FeatureFlag.getEnabledFlags().contains(FeatureFlag.ReportGeneration) ?
                               R.menu.cab_menu_library_pro : R.menu.cab_menu_library;
        } else {
            id = R.menu.menu_library;
        }
        inflater.inflate(id, menu);
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                   Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_library, null);
    }
    
    private void shareSelected() {
        // Paths and items come from the same walk over the checked positions, so with N checks
        // both lists hold N entries in the same order.
        final List<String> paths = getSelectedPaths();
        final boolean    single = paths.size() == 1;
        
        final Intent intent = new Intent(single ? Intent.ACTION_SEND
                                                            : Intent.ACTION_SEND_MULTIPLE);
        // Photos go as images and recordings as videos; a mix of both as any type.
        String type = null;
        for (final MediaItemLoader.MediaItem item : getSelectedItems()) {
            final String itemType = item.type == CaptureFiles.MediaType.VIDEO
                    || item.type == CaptureFiles.MediaType.TIME_LAPSE ? "video/mp4" : "image/jpg";
            type = type == null || type.equals(itemType) ? itemType : "*/*";
        }
        intent.setType(type);
        
        final Context   context = getContext();
        // FileProvider.getUriForFile accepts only an authority declared by a provider in the
        // manifest, and it throws IllegalArgumentException for files outside that provider's
        // configured paths.
        final String authority =
                getContext().getApplicationContext().getPackageName() + ".fileprovider";
        
        if (single) {
            intent.putExtra(Intent.EXTRA_STREAM,
                            FileProvider.getUriForFile(context,
                                                authority,
                                                new File(paths.get(0))));
        } else {
            final ArrayList<Uri> uris = new ArrayList<>(paths.size());
            
            for (final String path : paths) {
                uris.add(FileProvider.getUriForFile(context,
                                             authority,
                                             new File(path)));
            }
            
            intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
        }
        
        // Wrapping the intent in a chooser makes the user pick a target each time instead of going
        // to a default app.
        startActivity(Intent.createChooser(intent, getString(R.string.menu_share)));
    }
    
    private void openGallery() {
        final Intent intent = new Intent(getActivity(), GalleryActivity.class);
        // CLEAR_TOP reuses a GalleryActivity already in the task and drops activities above it. It
        // then opens at the first item of the first visible grid row.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("position", ((MediaGridAdapter) gridView.getAdapter()).getItemIndex(gridView.getFirstVisiblePosition()));
        
        startActivity(intent);
    }
    
    private void openSettings() {
        Intent intent = new Intent(getActivity(), SettingsActivity.class);
        intent.putExtra("fragment", HelpFragment.class.getName());
        
        startActivity(intent);
    }
    
    private void restoreScrollPosition() {
        if (pendingScrollPosition != GridView.INVALID_POSITION) {
            gridView.setSelection(pendingScrollPosition);
        }
        
        pendingScrollPosition = GridView.INVALID_POSITION;
    }
    
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_delete:
                showDeleteDialog();
                return true;
            case R.id.menu_all:
                toggleSelectAll();
                return true;
            case R.id.menu_export:
                openReportForSelected();
                return true;
            case R.id.menu_gallery:
                openGallery();
                return true;
            case R.id.menu_help:
                openSettings();
                return true;
            case R.id.menu_share:
                shareSelected();
                return true;
            case R.id.menu_tools:
                // Launch the viewer app, falling back to its store listing
                final PackageManager pm = getContext().getPackageManager();
                
                try {
                    // getLaunchIntentForPackage returns null when the package is not installed or
                    // has no launcher activity. Turning that null into ActivityNotFoundException
                    // sends both cases down the store fallback.
                    Intent intent = pm.getLaunchIntentForPackage("com.zentetor.viewer");
                    if (intent == null) {
                        throw new ActivityNotFoundException();
                    }
                    
                    intent.addCategory(Intent.CATEGORY_LAUNCHER);
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    // The market URI needs a store app to handle it; without one, the https
                    // listing opens in whatever handles web links.
                    try {
                        Intent intent = new Intent(Intent.ACTION_VIEW,
                                                          Uri.parse("market://details?id=com.zentetor.viewer"));
                        startActivity(intent);
                    } catch (ActivityNotFoundException e2) {
                        Intent intent = new Intent(Intent.ACTION_VIEW,
                                                          Uri.parse("https://play.google.com/store/apps/details?id=com.zentetor.viewer"));
                        startActivity(intent);
                    }
                }
                
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
    
    @Override
    public void onPause() {
        super.onPause();
        
        // After a configuration change the new grid has no adapter, so the next load result
        // scrolls back to this row through restoreScrollPosition.
        pendingScrollPosition = gridView.getFirstVisiblePosition();
    }
    
    @Override
    public void onPrepareOptionsMenu(final Menu menu) {
        super.onPrepareOptionsMenu(menu);
        
        final Resources resources = getResources();
        
        if (gridView.isSelectionMode()) {
            // A fresh custom view is inflated on every prepare in selection mode, and its home
            // view ends selection through ClearSelectionClickListener.
            actionModeView = View.inflate(getActivity(), R.layout.cab_library, null);
            View home = actionModeView.findViewById(android.R.id.home);
            home.setOnClickListener(new ClearSelectionClickListener());
            
            getSupportActionBar().setCustomView(actionModeView);
            getSupportActionBar().setDisplayHomeAsUpEnabled(false);
            getSupportActionBar().setDisplayShowTitleEnabled(false);
            getSupportActionBar().setDisplayShowCustomEnabled(true);
            // An accent background with the title and up arrow hidden marks selection mode; the
            // else branch restores the title, the up arrow and the primary color.
            getSupportActionBar().setBackgroundDrawable(new ColorDrawable(resources.getColor(R.color.color_accent)));
            
            updateSelectionCount();
        } else {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowTitleEnabled(true);
            getSupportActionBar().setDisplayShowCustomEnabled(false);
            getSupportActionBar().setBackgroundDrawable(new ColorDrawable(resources.getColor(R.color.color_primary)));
        }
    }
    
    @Override
    public void onSelectionModeChanged(boolean selectionMode) {
        // Rebuilding the menu makes onCreateOptionsMenu and onPrepareOptionsMenu pick the menu and
        // action bar for the new mode.
        getActivity().invalidateOptionsMenu();
    }
    
    @Override
    public void onSaveInstanceState(final Bundle outState) {
        // Only a non-empty selection is kept, and null tells onLoadFinished there is nothing to
        // re-check. The snapshot lives in this field, not in outState.
        savedCheckedPositions =
                gridView.hasSelection() ? gridView.getCheckedItemPositions() : null;
        
        super.onSaveInstanceState(outState);
    }
    
    @Override
    public boolean onBackPressed() {
        // Back in selection mode is consumed and only leaves selection. With an empty library it
        // also starts MainActivity with CLEAR_TOP before falling through to super; before the
        // first load it only falls through.
        if (gridView.isSelectionMode()) {
            // Back clears the checks as well as ending the mode, while the action bar home button
            // in ClearSelectionClickListener only ends the mode.
            gridView.clearSelection();
            gridView.endSelectionMode();
            return true;
        } else if (gridView.getAdapter() != null && gridView.getAdapter().getCount() == 0) {
            final Intent intent = new Intent(getActivity(), MainActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        }
        
        return super.onBackPressed();
    }
    
    @Override
    public void onViewCreated(final View view, final Bundle savedInstanceState) {
        // The layout must contain a GridPreviewListView with id android.R.id.list; otherwise
        // findViewById yields null and the listener calls below fail.
        gridView = view.findViewById(android.R.id.list);
        gridView.setOnItemClickListener(this);
        gridView.setOnMultiChoiceStateChangeListener(this);
    }
    
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        final Intent intent = new Intent(getActivity(), GalleryActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Unlike openGallery, this passes the raw grid position without going through
        // getItemIndex.
        intent.putExtra("position", position);
        
        startActivity(intent);
    }
    
    @Override
    public androidx.loader.content.Loader<List<MediaItemLoader.MediaItem>> onCreateLoader(int id, Bundle args) {
        // Each loader created here is a new MediaItemLoader bound to the activity; the id and args
        // are not read.
        return new MediaItemLoader(getActivity());
    }
    
    @Override
    public void onLoadFinished(androidx.loader.content.Loader<List<MediaItemLoader.MediaItem>> loader,
                   List<MediaItemLoader.MediaItem> data) {
        final Resources resources = getResources();
        // The column count is read on every result but used only when the first adapter is
        // created.
        final int columnCount =
                resources.getInteger(R.integer.library_column_count);
        
        if (gridView.getAdapter() == null) {
            final MediaGridAdapter adapter =
                    new MediaGridAdapter(getSupportActionBar().getThemedContext(), columnCount, data);
            gridView.setGridAdapter(adapter);
            // Scroll is restored only here, right after the first adapter is set, so later
            // refreshes keep the user's place.
            restoreScrollPosition();
        } else {
            final MediaGridAdapter adapter =
                    (MediaGridAdapter) gridView.getAdapter();
            adapter.setItems(data);
            adapter.notifyDataSetChanged();
        }
        
        // The subtitle is filled with data.size(), the number of loaded items, for example 12.
        getSupportActionBar().setSubtitle(getString(R.string.ab_subtitle_library_format, data.size()));
        
        if (savedCheckedPositions != null) {
            // Checks are re-applied after every result until a delete clears the snapshot. The
            // menu is then rebuilt so it shows the selection-mode actions and count.
            gridView.setCheckedItemPositions(savedCheckedPositions);
            gridView.refreshSelection();
            getActivity().invalidateOptionsMenu();
        }
    }
    
    @Override
    public void onLoaderReset(androidx.loader.content.Loader<List<MediaItemLoader.MediaItem>> loader) {}
    
    @Override
    public void onCheckedPositionsChanged(final SparseBooleanArray checked) {
        // The count view exists only once onPrepareOptionsMenu has run in selection mode.
        if (actionModeView != null) {
            updateSelectionCount();
        }
    }
    
    private void showDeleteDialog() {
        final List<String> pathList = getSelectedPaths();
        // The dialog takes an array, so the selected paths are copied into one sized to the list.
        final String[] paths = new String[pathList.size()];
        pathList.toArray(paths);
        
        final DeleteDialogFragment dialog =
                DeleteDialogFragment.newInstance(paths);
        dialog.setDeleteListener(new DeleteConfirmListener());
        dialog.show(getFragmentManager(), "deleteDialog");
    }
    
    private void openReportForSelected() {
        final List<MediaItemLoader.MediaItem> items = getSelectedItems();
        // Removal goes through the iterator, so the list can shrink while it is being walked.
        for (final Iterator<MediaItemLoader.MediaItem> it = items.iterator(); it.hasNext(); ) {
            final CaptureFiles.MediaType type = it.next().type;
            // Only photos and panoramas go to the report. Example: selecting a photo, a video and
            // a panorama gives a two-path array; selecting only videos gives an empty array, and
            // ReportActivity still starts.
            if (type != CaptureFiles.MediaType.PANORAMA && type != CaptureFiles.MediaType.PHOTO) {
                it.remove();
            }
        }
        
        final String[] paths = new String[items.size()];
        for (int i = 0; i < items.size(); i++) {
            paths[i] = items.get(i).path;
        }
        
        Intent intent = new Intent(getContext(), ReportActivity.class);
        intent.putExtra("extra_paths", paths);
        startActivity(intent);
    }
    
    private List<String> getSelectedPaths() {
        SparseBooleanArray checked = gridView.getCheckedItemPositions();
        MediaGridAdapter adapter = (MediaGridAdapter) gridView.getAdapter();
        List<String> paths = new ArrayList<>();
        
        // The loop runs to the adapter's item count, so checked positions beyond it are ignored,
        // and checked.get returns false for positions with no entry.
        for (int i = 0; i < adapter.getItemCount(); i++) {
            if (checked.get(i)) {
                paths.add(adapter.getMediaItem(i).path);
            }
        }
        
        return paths;
    }
    
    private List<MediaItemLoader.MediaItem> getSelectedItems() {
        SparseBooleanArray checked = gridView.getCheckedItemPositions();
        MediaGridAdapter adapter = (MediaGridAdapter) gridView.getAdapter();
        List<MediaItemLoader.MediaItem> items = new ArrayList<>();
        
        // This is the same walk as getSelectedPaths, so indexes line up between the two lists.
        for (int i = 0; i < adapter.getItemCount(); i++) {
            if (checked.get(i)) {
                items.add(adapter.getMediaItem(i));
            }
        }
        
        return items;
    }
    
    /**
     * The object returned by getActivity() must be an AppCompatActivity, or the cast throws ClassCastException.
     */
    private androidx.appcompat.app.ActionBar getSupportActionBar() {
        return ((AppCompatActivity) getActivity()).getSupportActionBar();
    }
    
    private void updateSelectionCount() {
        TextView count = actionModeView.findViewById(android.R.id.message);
        // The count shown is the size of the checked-position array returned by the grid.
        count.setText(String.valueOf(gridView.getCheckedItemPositions().size()));
    }
    
    private void toggleSelectAll() {
        if (gridView.isSelectionMode()) {
            final MediaGridAdapter adapter = (MediaGridAdapter) gridView.getAdapter();
            final int total = adapter.getItemCount();
            final int checked = gridView.getCheckedItemCount();
            
            // Example: with 5 items and all 5 checked, the selection is cleared; with 3 checked,
            // all are selected. Outside selection mode the menu item does nothing.
            if (checked == total) {
                gridView.clearSelection();
            } else {
                gridView.selectAll();
            }
        }
    }
    
    class DeleteConfirmListener implements DeleteDialogFragment.OnFilesDeletedListener {
        @Override
        public void onFilesDeleted() {
            // Ending the mode and dropping the snapshot keeps the next load result from
            // re-checking positions that referred to the deleted files.
            gridView.endSelectionMode();
            savedCheckedPositions = null;
        }
    }
    
    /**
     * Attached to the home view of the custom action bar; it ends selection mode and rebuilds the
     * menu in its normal layout.
     */
    class ClearSelectionClickListener implements View.OnClickListener {
        @Override
        public void onClick(final View view) {
            gridView.endSelectionMode();
            getActivity().invalidateOptionsMenu();
        }
    }
}
