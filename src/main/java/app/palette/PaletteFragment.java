/*
 * Presents nine palette tiles and lets the user pick one. onViewCreated pairs each tile with the
 * palette at the same index of PaletteManager.PALETTES, tags it and finds the toolbar.
 * onActivityCreated runs after that and does one of two things: with a "path" argument it renders
 * that image once per palette into the tiles, and without one it starts a live GL preview through
 * PaletteRenderer. A tile tap hands its tagged palette to the parent fragment as a
 * PaletteListener, and the home button goes back. onStop stops the renderer and shows the
 * activity's action bar again.
 */
package app.palette;

import android.graphics.Matrix;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;

import com.zentetor.flirone.sdk.FlirImage;
import com.zentetor.flirone.sdk.PaletteRenderer;
import com.zentetor.flirone.sdk.palettes.PaletteManager;
import com.zentetor.monarch.app.Analytics;
import com.zentetor.monarch.widget.PaletteListener;
import com.zentetor.myflir.R;

import app.preview.DisplayMatrix;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.HashMap;

import common.BaseFragment;
import common.PermissionActivity;

public class PaletteFragment extends BaseFragment implements View.OnClickListener {

    /**
     * Tile view ids in the same order as PaletteManager.PALETTES; index i of both belongs
     * together, so reordering one without the other mislabels the tiles.
     */
    private static final int[] paletteViewIds;
    private DisplayMatrix displayInfo;
    private PaletteRenderer paletteRenderer;
    /**
     * Set when the view is created; onClick drops taps made less than 700 ms after it.
     */
    private long lastClickTime;
    private Toolbar toolbar;

    private Matrix transform = new Matrix();

    static {
        paletteViewIds = new int[]{R.id.iron, R.id.gray, R.id.blackhot, R.id.rainbow, R.id.contrast, R.id.arctic, R.id.lava, R.id.coldest, R.id.hottest};
    }

    public PaletteFragment() {
    }

    /**
     * The "path" and "toolbar" arguments are read back in onActivityCreated.
     */
    public static PaletteFragment newInstance(String path, boolean toolbar) {
        Bundle bundle = new Bundle();
        bundle.putString("path", path);
        bundle.putBoolean("toolbar", toolbar);
        PaletteFragment fragment = new PaletteFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Bundle bundle = getArguments();
        if (bundle != null) {
            renderPalettes(bundle.getString("path"));
            // When "toolbar" is false, this fragment's toolbar is hidden. When it is true, the
            // toolbar's home button is wired up and the host's action bar is hidden instead, and
            // onStop shows it again. Both branches need toolbar, which onViewCreated has already
            // found.
            if (!bundle.getBoolean("toolbar"))
                toolbar.setVisibility(View.GONE);
            else {
                toolbar.findViewById(android.R.id.home).setOnClickListener(this);
                ((PermissionActivity) getActivity()).getSupportActionBar().hide();
            }

        }

        View root = getView();

        // The live preview starts only when no path was given. An empty path skips rendering but
        // still gets no live preview, because getString returns it as non-null.
        if (bundle == null || bundle.getString("path") == null) {
            if (root != null) {
                GLSurfaceView preview = root.findViewById(R.id.live_palette);
                if (preview != null) {
                    preview.setVisibility(View.VISIBLE);
                    preview.setZOrderMediaOverlay(true);
                    // GLSurfaceView requires the client version to be set before setRenderer is
                    // called.
                    preview.setEGLContextClientVersion(2);
                    preview.setPreserveEGLContextOnPause(false);

                    try {
                        paletteRenderer = new PaletteRenderer(getContext());
                        preview.setRenderer(paletteRenderer);
                    } catch (IOException e) {
                        // On failure paletteRenderer stays null and no renderer is attached, which
                        // is why onStop checks for null.
                        e.printStackTrace();
                    }
                }
            }
        }

        displayInfo = new DisplayMatrix(getActivity().getWindowManager().getDefaultDisplay());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Analytics.logEvent("ScreenLoad", new HashMap<String, String>() {{
            put("Screen", "PaletteScreen");
        }});
        return inflater.inflate(R.layout.fragment_palette, container, false);
    }

    @Override
    public void onPause() {
        super.onPause();
        // The catch covers both a missing view and a surface that never received a renderer, as
        // happens when a path was given.
        GLSurfaceView preview = getView().findViewById(R.id.live_palette);
        try {
            preview.onPause();
        } catch (NullPointerException e) {
            // Do nothing
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Resumes what onPause paused; as there, a missing view or renderer is ignored.
        try {
            ((GLSurfaceView) getView().findViewById(R.id.live_palette)).onResume();
        } catch (NullPointerException ignored) {
        }
    }

    @Override
    public void onStop() {
        if (paletteRenderer != null)
            paletteRenderer.onStop();
        super.onStop();
        // Undoes the hide done in onActivityCreated; getSupportActionBar can return null, hence
        // the check.
        ActionBar actionBar = ((PermissionActivity) getActivity()).getSupportActionBar();
        if (actionBar != null)
            actionBar.show();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        lastClickTime = System.currentTimeMillis();
        // Find all the potential palette views
        for (int i = 0; i < paletteViewIds.length; i++) {
            // PaletteManager is initialised before PALETTES is read; this call runs once for every
            // tile.
            PaletteManager.init(getContext());
            final PaletteManager.Palette palette = PaletteManager.PALETTES[i];
            // Find the preview view
            View paletteView = view.findViewById(paletteViewIds[i]);
            // Tag it with the palette
            paletteView.setTag(palette);
            // The tag set above is read back in onClick to learn which palette was chosen.
            paletteView.setOnClickListener(this);
            TextView textView = paletteView.findViewById(R.id.paletteLabel);
            textView.setText(palette.toString());
        }
        toolbar = view.findViewById(R.id.toolbar);
    }

    public void renderPalettes(String path) {
        // A null or empty path leaves every tile unrendered.
        if (TextUtils.isEmpty(path)) {
            return;
        }

        FlirImage flirOne;
        try {
            // If the file cannot be opened, no tile is rendered at all.
            flirOne = new FlirImage(getContext(), path);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return;
        }

        // update thermal bitmap
        for (int i = 0; i < paletteViewIds.length; i++) {
            final PaletteManager.Palette palette = PaletteManager.PALETTES[i];
            int id = paletteViewIds[i];

            View paletteView = getView().findViewById(id);
            ImageView tempView = paletteView.findViewById(R.id.paletteImage);
            try {
                // One FlirImage is reused: the palette is switched before each render, and an
                // IOException skips only that tile.
                flirOne.setPalette(palette);
                tempView.setImageBitmap(flirOne.render());
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

    }

    @Override
    public void onClick(View v) {
        long currentTime = System.currentTimeMillis();
        // For example, if the view was created at 10000 ms and the tap comes at 10500, then 500 <
        // 700 and the tap is dropped; lastClickTime is not updated here.
        if (currentTime - lastClickTime < 700)
            return;

        if (v.getId() != android.R.id.home) {
            // The tile's tag holds its palette; a parent fragment that does not implement
            // PaletteListener makes the cast fail.
            final PaletteManager.Palette palette = (PaletteManager.Palette) v.getTag();
            ((PaletteListener) getParentFragment()).onPaletteSelected(palette);
            Analytics.logEvent("TapPalette", new HashMap<String, String>() {{
                put("PaletteName:", palette.toString());
            }});
        } else {
            getActivity().onBackPressed();
        }
    }
}
