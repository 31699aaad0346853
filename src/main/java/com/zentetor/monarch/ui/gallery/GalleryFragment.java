/*
 * Shows the stored media as a swipeable pager and runs menu actions on the current page. onCreate
 * reads the start page and retains the fragment, onViewCreated binds the pager, split toolbar and
 * one-time tutorial overlay, and onActivityCreated starts the media loader. onLoadFinished either
 * opens the library and ends the activity when nothing is stored, or sets a GalleryPagerAdapter
 * and selects the start page. Each page selection updates the title and both menus. Clicks from
 * the action bar and the toolbar all pass through onOptionsItemSelected to helpers that edit,
 * share, export, delete, play or open the viewer app.
 */
package com.zentetor.monarch.ui.gallery;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Space;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.FileProvider;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.bumptech.glide.Glide;

import capture.ExportHelper;
import app.media.CaptureFiles.MediaType;

import app.measure.ui.DeleteDialogFragment;
import app.settings.SettingsManager;
import app.settings2.HelpFragment;

import com.zentetor.flirone.sdk.FlirImage;
import com.zentetor.monarch.app.Analytics;
import com.zentetor.monarch.content.MediaItemLoader;
import com.zentetor.monarch.ui.edit.EditImageActivity;
import com.zentetor.monarch.ui.library.LibraryActivity;
import com.zentetor.monarch.ui.report.ReportActivity;
import com.zentetor.monarch.ui.settings.SettingsActivity;
import com.zentetor.monarch.widget.FlirView;
import com.zentetor.myflir.R;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.HashMap;
import java.util.List;

import features.FeatureFlag;

public final class GalleryFragment extends Fragment implements LoaderManager.LoaderCallbacks<List<MediaItemLoader.MediaItem>>,
        ViewPager.OnPageChangeListener, Toolbar.OnMenuItemClickListener {

    /**
     * Its adapter is null until the first load finishes; every helper that reads items goes
     * through it.
     */
    private ViewPager pager;
    private Toolbar toolbar;
    /**
     * Starts as the page from the arguments, then tracks the last selected or paused page; a new
     * load result builds its adapter around it.
     */
    private int currentPosition;
    private ExportHelper exportHelper;
    /**
     * Time of the last accepted menu click in milliseconds; 0 means no click has been accepted
     * yet.
     */
    private long lastClickTime;
    private LinearLayout tutorialOverlay;

    /**
     * Does nothing before the first load or once detached; the dialog receives the single item's
     * path wrapped in an array.
     */
    private void confirmDelete(int position) {
        MediaItemLoader.MediaItem item = getItemAt(position);
        FragmentManager manager = getFragmentManager();
        if (item == null || manager == null) {
            return;
        }

        DialogFragment fragment = DeleteDialogFragment.newInstance(new String[]{item.path});
        try {
            // show can throw IllegalStateException after the activity has saved its state.
            fragment.show(manager, "deleteDialog");
        } catch (IllegalStateException e) {
            // the dialog is not shown
        }
    }

    /**
     * Skipped before the first load, when getItemAt returns null.
     */
    private void editImage(int position) {

        MediaItemLoader.MediaItem item = getItemAt(position);
        if (item == null) {
            return;
        }
        String path = item.path;
        Intent intent = new Intent(getActivity(), EditImageActivity.class);
        intent.setAction(Intent.ACTION_EDIT);
        // A file URI sends EditImageActivity down its file-scheme branch, which reads the path
        // back from it.
        intent.setData(Uri.parse("file://" + path));
        startActivity(intent);
    }

    /**
     * The menus show export only when report generation is enabled and the current page is
     * editable.
     */
    private void exportReport(int position) {

        MediaItemLoader.MediaItem item = getItemAt(position);
        Intent intent = new Intent(this.getContext(), ReportActivity.class);
        String[] paths = new String[1];
        paths[0] = item.path;
        intent.putExtra("extra_paths", paths);
        startActivity(intent);
    }

    /**
     * Returns null while no adapter is set; a position outside the list throws from List.get.
     */
    private MediaItemLoader.MediaItem getItemAt(int position) {
        GalleryPagerAdapter adapter = (GalleryPagerAdapter) pager.getAdapter();
        if (adapter == null) {
            return null;
        } else {
            return adapter.getItem(position);
        }
    }

    /**
     * Needs an adapter to be set, which onPrepareOptionsMenu checks first. Videos and time-lapses
     * are never editable; a photo or panorama is editable only if it holds IR data.
     */
    private boolean canEditCurrent() {
        MediaItemLoader.MediaItem currentPreview = getItemAt(pager.getCurrentItem());
        if (currentPreview.type == MediaType.VIDEO || currentPreview.type == MediaType.TIME_LAPSE) {
            return false;
        } else return FlirImage.isImageIR(currentPreview.path);

    }

    /**
     * The page travels in the arguments so it survives recreation, and onCreate reads it back.
     */
    public static GalleryFragment newInstance(int position) {
        Bundle args = new Bundle();
        args.putInt("position", position);
        GalleryFragment instance = new GalleryFragment();
        instance.setArguments(args);
        return instance;
    }

    /**
     * Used by page taps, so a tap on a photo page does nothing.
     */
    private void playIfVideo(int position) {

        MediaItemLoader.MediaItem item = getItemAt(position);
        if (item.type == MediaType.TIME_LAPSE || item.type == MediaType.VIDEO) {
            playVideo(item.path);
        }
    }

    /**
     * Looks for the viewer package among installed apps. When it is missing, the store page opens,
     * or the store's web page when no store app is there. The analytics event is always logged:
     * appInstalled is "true", "false", or absent when another exception produced a toast.
     */
    private void openInViewerTool(int position) {
        boolean appInstalled = false;
        // Gets its appInstalled entry only after the chooser launch or the store fallback has
        // started.
        HashMap<String, String> properties = new HashMap<>(1);
        PackageManager pm = getActivity().getPackageManager();
        // Flag 0 asks for no extra metadata, since only package names are compared.
        List<ApplicationInfo> apps = pm.getInstalledApplications(0);
        for (ApplicationInfo info : apps) {
            if (info.packageName.equals("com.zentetor.viewer")) {
                appInstalled = true;
                break;
            }
        }

        try {
            if (!appInstalled) {
                // A missing viewer takes the store fallback below, as a failed launch does.
                throw new ActivityNotFoundException();
            }
            MediaItemLoader.MediaItem item = getItemAt(position);
            // The authority is the app's package name plus ".fileprovider"; a path outside the
            // provider's roots throws IllegalArgumentException, which lands in the toast branch.
            Uri photoURI = FileProvider.getUriForFile(getContext(),
                    getContext().getApplicationContext().getPackageName() + ".fileprovider", new File(item.path));
            // Grants read and write on the URI to the viewer package itself, in addition to the
            // grant flags carried by the intent.
            getContext().grantUriPermission("com.zentetor.viewer", photoURI, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            Intent viewerIntent = new Intent(Intent.ACTION_EDIT);
            viewerIntent.setDataAndType(photoURI, "image/*");
            viewerIntent.setClassName("com.zentetor.viewer", "com.zentetor.viewer.MainActivity");
            viewerIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            // Wraps an intent pinned to one activity class; a null title leaves the chooser with
            // the platform's default.
            Intent chooserIntent = Intent.createChooser(viewerIntent, null);
            int REQUEST_CODE_FLIR_VIEWER_RESULT = 0x213;
            startActivityForResult(chooserIntent, REQUEST_CODE_FLIR_VIEWER_RESULT);
            properties.put("appInstalled", "true");
        } catch (ActivityNotFoundException ex) {
            // A market URI needs a store app; without one, the same page opens in a browser.
            try {
                Intent viewStore =
                        new Intent(Intent.ACTION_VIEW,
                                Uri.parse("market://details?id=com.zentetor.viewer"));
                startActivity(viewStore);
            } catch (ActivityNotFoundException innerEx) {
                Intent viewWeb =
                        new Intent(Intent.ACTION_VIEW,
                                Uri.parse("https://play.google.com/store/apps/details?id=com.zentetor.viewer"));
                startActivity(viewWeb);
            }
            properties.put("appInstalled", "false");
        } catch (Exception e) {
            Toast.makeText(getContext(), e.getMessage(), Toast.LENGTH_SHORT).show();
        } finally {
            Analytics.logEvent("TapFLIRTools", properties);
        }
    }

    /**
     * The player gets read and write grants on a provider URI; a device with no handler for
     * video/mp4 gets a toast instead.
     */
    private void playVideo(String path) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        Uri uri = FileProvider.getUriForFile(getContext(),
                getContext().getApplicationContext().getPackageName() + ".fileprovider", new File(path));
        intent.setDataAndType(uri, "video/mp4");
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException ex) {
            Toast.makeText(getActivity(), R.string.toast_no_video_player, Toast.LENGTH_SHORT).show();
        }
    }


    /**
     * Returns early before the first load or once detached. Here the provider authority is a fixed
     * string, not built from the package name.
     */
    private void shareItem(int position) throws FileNotFoundException {

        GalleryPagerAdapter adapter = (GalleryPagerAdapter) pager.getAdapter();
        Context context = getContext();
        if (adapter == null || context == null) {
            return;
        }

        Uri uri = FileProvider.getUriForFile(context,
                "com.zentetor.myflir" + ".fileprovider", new File(adapter.getItem(position).path));

        String mediaName="";
        // Builds the analytics event name: a panorama logs "SharedPanorama", and an unlisted type
        // logs "SharedUnknown: " followed by its enum name.
        switch (adapter.getItem(position).type) {
            case PHOTO:
                mediaName = "Photo";
                break;
            case PANORAMA:
                mediaName = "Panorama";
                break;
            case TIME_LAPSE:
                mediaName = "Sequence";
                break;
            case VIDEO:
                mediaName = "Video";
                break;
            default:
                mediaName = "Unknown: ".concat( adapter.getItem(position).type.name());
                break;
        }

        // Double-brace initialization makes an anonymous HashMap subclass that holds a reference
        // to this fragment.
        Analytics.logEvent("Shared"+mediaName, new HashMap<String, String>() {{put("ScreenName", "EditScreen");}});

        Intent shareIntent = new Intent(Intent.ACTION_SEND);

        MediaType type = adapter.getItem(position).type;
        shareIntent.setType(type == MediaType.VIDEO || type == MediaType.TIME_LAPSE ? "video/mp4" : "image/*");
        shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
        shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        Intent chooseIntent = Intent.createChooser(shareIntent, "Share");
        startActivity(chooseIntent);
    }


    /**
     * SettingsActivity is told which fragment to show through the class name under "fragment".
     */
    private void openHelp() {
        Intent intent = new Intent(getActivity(), SettingsActivity.class);
        intent.putExtra("fragment", HelpFragment.class.getName());
        startActivity(intent);
    }


    private void showInfo(int position) {
        MediaItemLoader.MediaItem item = getItemAt(position);
        if (item == null) return;
        // The cast holds because onAttach rejects any other host.
        GalleryActivity activity =(GalleryActivity) getActivity();
        activity.showLocationInfo(item.path);
    }


    private void openLibrary() {
        startActivity(new Intent(getActivity(), LibraryActivity.class));
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // initLoader reuses an existing loader with id 1685, so the retained fragment gets that
        // loader's last result again instead of starting a new one.
        getLoaderManager().initLoader(1685, null, this);
        // The split toolbar has its own menu, and onMenuItemClick routes its clicks to
        // onOptionsItemSelected.
        toolbar.inflateMenu(R.menu.menu_split_gallery);
        toolbar.setOnMenuItemClickListener(this);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            // Only results with code 531 and RESULT_OK reach the export helper; every other result
            // is ignored.
            case 531:
                if (resultCode == Activity.RESULT_OK) {
                    exportHelper.onExportResult(data, getActivity());
                }
                break;
            default:
        }

    }

    @Override
    public void onAttach(Activity activity) {
        // Checked before super so the fragment never attaches to another activity type; showInfo
        // depends on this cast.
        if (!(activity instanceof GalleryActivity)) {
            throw new ClassCastException("Parent Activity must be a GalleryActivity");
        }
        super.onAttach(activity);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        currentPosition = getArguments().getInt("position", 0);

        // A retained instance keeps its fields through configuration changes and skips onCreate
        // then, so the position argument is read only once.
        setRetainInstance(true);
        lastClickTime = 0;
        exportHelper = new ExportHelper();
        Analytics.logEvent("ScreenLoad", new HashMap<String, String>() {{
            put("Screen", "GalleryScreen");
        }});
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Inflates only into a menu with no visible items, so nothing is added when the menu is
        // already filled.
        if(!menu.hasVisibleItems())
            inflater.inflate(R.menu.menu_gallery, menu);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // With a null root, the layout parameters on the layout's root element are not applied.
        return inflater.inflate(R.layout.fragment_gallery, null);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Any menu click hides the tutorial overlay, even a click that is rejected below.
        tutorialOverlay.setVisibility(View.GONE);
        // ignore repeated clicks within one second
        long currentTime = System.currentTimeMillis();
        // Example: a click at 5000 ms followed by one at 5600 ms is dropped (600 < 1000), and one
        // at 6200 ms passes, because a dropped click does not move lastClickTime. The first click
        // always passes while lastClickTime is 0.
        if (lastClickTime != 0 && (currentTime - lastClickTime < 1000)) {
            return false;
        }


        lastClickTime = currentTime;

        int position = pager.getCurrentItem();
        switch (item.getItemId()) {
            case R.id.menu_tools:
                openInViewerTool(position);
                return true;
            case R.id.menu_export:
                exportReport(position);
                return true;
            case R.id.menu_edit:
                editImage(position);
                return true;
            case R.id.menu_info:
                showInfo(position);
                return true;
            case R.id.menu_library:
                openLibrary();
                return true;
            case R.id.menu_share:
                try {
                    shareItem(position);
                } catch (FileNotFoundException e) {
                    // A failed share returns false, as if the item had not been handled.
                    e.printStackTrace();
                    return  false;
                }
                return true;
            case R.id.menu_delete:
                confirmDelete(position);
                return true;
            case R.id.menu_help:
                openHelp();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }

    }

    @Override
    public void onPause() {
        // Saved so a later load result reopens on this page.
        currentPosition = pager.getCurrentItem();
        super.onPause();
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        // Before the first load the menu is left as inflated.
        if (pager.getAdapter() == null) {
            return;
        }
        boolean canEdit = canEditCurrent();

        MenuItem infoItem = menu.findItem(R.id.menu_info);
        if (infoItem != null) {
            infoItem.setVisible(true);
        }

        MenuItem editItem = menu.findItem(R.id.menu_edit);
        if (editItem != null) {
            editItem.setVisible(canEdit);
        }

        MenuItem exportItem = menu.findItem(R.id.menu_export);
        if (exportItem != null) {
            // Export needs both the ReportGeneration flag and an editable page.
            exportItem.setVisible(FeatureFlag.getEnabledFlags().contains(FeatureFlag.ReportGeneration) && canEdit);
        }

        menu.findItem(R.id.menu_tools);
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        // unused
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        // unused
    }

    @Override
    public void onPageSelected(int position) {
        // The title format receives the 1-based page and the count: page index 2 of 10 items
        // passes 3 and 10.
        getActivity().setTitle(pager.getAdapter().getPageTitle(position));
        // invalidateOptionsMenu re-prepares the activity's menu, but the toolbar menu is separate,
        // so the next line prepares it directly.
        getActivity().invalidateOptionsMenu();
        onPrepareOptionsMenu(toolbar.getMenu());
        currentPosition = position;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        pager = view.findViewById(R.id.pager);
        pager.setPageMargin(getResources().getDimensionPixelOffset(R.dimen.margin_pager_gallery));
        pager.setOnPageChangeListener(this);
        toolbar = view.findViewById(R.id.splitBar);

        tutorialOverlay = view.findViewById(R.id.gallery_tutorial_overlay);
        // The tutorial shows only on the first visit: it is marked as shown at once, and tapping
        // the overlay hides it.
        if(!SettingsManager.getInstance(this.getActivity()).isGalleryTutorialShown()) {
            SettingsManager.getInstance(this.getActivity()).markGalleryTutorialShown();
            tutorialOverlay.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    view.setVisibility(View.GONE);
                }
            });
        }else{
            tutorialOverlay.setVisibility(View.GONE);
        }
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        // Toolbar clicks share the action-bar path, including the one-second click filter.
        return onOptionsItemSelected(item);
    }


    @Override
    public Loader<List<MediaItemLoader.MediaItem>> onCreateLoader(int id, Bundle args) {
        return new MediaItemLoader(getActivity());
    }

    @Override
    public void onLoadFinished(Loader<List<MediaItemLoader.MediaItem>> loader, List<MediaItemLoader.MediaItem> data) {
        // With no media, the gallery hands over to the library and this activity finishes.
        if (data.size() == 0) {
            openLibrary();
            getActivity().finish();
        } else {
            // The adapter is centred on the saved page with the pager's offscreen limit, so pages
            // built before the jump to that page can be blanks.
            GalleryPagerAdapter adapter = new GalleryPagerAdapter(getActivity(), data, currentPosition,
                    pager.getOffscreenPageLimit());
            pager.setAdapter(adapter);
            pager.setCurrentItem(currentPosition);
            // Called directly so the title and menus are set even when the pager reports no
            // selection, as when the page index does not change.
            onPageSelected(pager.getCurrentItem());
        }
    }

    @Override
    public void onLoaderReset(Loader<List<MediaItemLoader.MediaItem>> loader) {
        // unused
    }


    /**
     * Builds pages one at a time from the loaded list; each page object is the view that it adds
     * to the container.
     */
    class GalleryPagerAdapter extends PagerAdapter {

        private final Context context;
        private final List<MediaItemLoader.MediaItem> items;
        /**
         * True until the first page inside the offscreen range around the start page is built.
         */
        private boolean pendingCentering = false;
        private int centerPosition;
        private int offscreenLimit;

        public GalleryPagerAdapter(Context context, List<MediaItemLoader.MediaItem> items,
                                   int centerPosition, int offscreenLimit) {
            this.context = context;
            this.items = items;
            // until the first real page is built, pages outside the offscreen range around the start position are blanks
            if (centerPosition >= 0) {
                this.centerPosition = centerPosition;
                this.offscreenLimit = offscreenLimit;
                pendingCentering = true;
            }
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return context.getString(R.string.ab_title_gallery_format, position + 1, getCount());
        }


        @Override
        public Object instantiateItem(ViewGroup container, final int position) {

            // blank placeholder for pages away from the start position
            if (pendingCentering && (position < centerPosition - offscreenLimit
                    || position > centerPosition + offscreenLimit)) {
                // Example: with start 7 and offscreen limit 1, while the flag is set only pages 6
                // to 8 are built, and any other page becomes an empty Space that is never added to
                // the container.
                return new Space(context);
            }
            // The first real page ends the centering phase, and every page requested after it is
            // built.
            pendingCentering = false;

            View itemView = View.inflate(context, R.layout.pager_item_gallery, null);
            final MediaItemLoader.MediaItem item = getItem(position);
            // Any type other than photo or panorama gets the video layout, with Glide loading a
            // still from the file.
            if (item.type != MediaType.PHOTO && item.type != MediaType.PANORAMA) {
                View video = ((ViewStub) itemView.findViewById(R.id.stubVideo)).inflate();
                ImageView videoImage = video.findViewById(R.id.image2);
                Glide.with(videoImage).load(item.path).into(videoImage);
                videoImage.setOnClickListener(clickListener);

            } else if (!FlirImage.isImageIR(item.path)) {
                View photo = ((ViewStub) itemView.findViewById(R.id.stubImage)).inflate();
                ImageView image = photo.findViewById(R.id.image2);
                Glide.with(image).load(item.path).into(image);
                image.setOnClickListener(clickListener);
            } else {

                try {
                    // An IR file goes into the FlirView with the temperature unit from settings
                    // and labels hidden; if loading fails, the exception is printed and the page
                    // stays without an image.
                    FlirImage flirImage = new FlirImage(context, item.path);
                    FlirView view = itemView.findViewById(R.id.imageIR);
                    view.setFlirImage(flirImage);
                    flirImage.setMeasurementUnit(SettingsManager.getInstance(GalleryFragment.this.getContext()).getTemperatureUnit());
                    view.setLabelsVisible(false);
                    view.setOnClickListener(clickListener);
                } catch (FileNotFoundException|IllegalStateException e) {
                    e.printStackTrace();
                }

            }

            container.addView(itemView);

            return itemView;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // Works because instantiateItem returns the page view itself, or the Space
            // placeholder.
            return view.equals(object);
        }

        public MediaItemLoader.MediaItem getItem(int position) {
            return items.get(position);
        }

        /**
         * Plays the pager's current item, not the position of the tapped view; playIfVideo ignores
         * photos.
         */
        private View.OnClickListener clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                playIfVideo(pager.getCurrentItem());
            }
        };
    }

}
