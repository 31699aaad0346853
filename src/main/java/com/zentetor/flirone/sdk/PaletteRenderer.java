/*
 * Renders palettes through native OpenGL code behind a GLSurfaceView renderer. Construction copies
 * every palette from PaletteManager into the camera files directory and keeps their paths in
 * palette order. Each surface change stores the size, resizes the native side, hands it the
 * palette paths and only then enables drawing; onStop disables drawing before stopping the native
 * side. mActive is volatile, so a change made on one thread is seen by onDrawFrame on the GL
 * thread.
 */
package com.zentetor.flirone.sdk;

import android.content.Context;
import android.opengl.GLSurfaceView;

import com.zentetor.flirone.sdk.palettes.PaletteManager;
import com.zentetor.flirone.sdk.util.Constants;

import java.io.BufferedOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class PaletteRenderer implements GLSurfaceView.Renderer {
    private volatile boolean mActive;

    private int fadeInFrames = 60;
    private int mWidth;
    private int mHeight;

    private String[] paths;

    private PaletteRenderer() {
    }

    public PaletteRenderer(Context context) throws IOException {
        init(context);
    }

    private void init(Context context) throws IOException {
        PaletteManager.init(context);
        PaletteManager.PALETTES[0].getFileName();
        // File names are appended directly, so this path must end with a separator.
        String destinationPath = Constants.getCameraFilesPath(context);

        paths = new String[PaletteManager.PALETTES.length];

        // Copy each palette file to the camera files directory
        for (int i = 0; i < paths.length; i++) {
            InputStream is = PaletteManager.getPaletteData(PaletteManager.PALETTES[i], context);
            paths[i] = destinationPath + PaletteManager.PALETTES[i].getFileName();
            // Both streams close after each palette; an IOException ends the loop and propagates
            // out of the constructor.
            try (is; BufferedOutputStream fos = new BufferedOutputStream(new FileOutputStream(paths[i]))) {
                int count;
                byte data[] = new byte[4096];
                while ((count = is.read(data)) != -1) {
                    fos.write(data, 0, count);
                }
            }
        }



    }

    public void onDrawFrame(GL10 gl) {
        // Frames before the first surface change or after onStop draw nothing.
        if (mActive) {
            onDrawFrameNative(gl, mWidth, mHeight);
        }
    }

    public native void onDrawFrameNative(GL10 gl, int width, int height);

    public void onStop() {
        // Cleared before the native stop so that frames arriving meanwhile are skipped.
        mActive = false;
        onStopNative();
    }

    public native void onStopNative();

    public void onSurfaceChanged(GL10 gl, int width, int height) {
        mWidth = width;
        mHeight = height;
        onSurfaceChangedNative(gl, width, height);
        // Runs on every surface change, so the palette paths are sent again after each resize.
        this.init(paths);
        mActive = true;
    }

    private native void onSurfaceChangedNative(GL10 gl, int width, int height);

    private native void init(String[] paletteFiles);

    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        onSurfaceCreatedNative(gl, config);
    }

    public native void onSurfaceCreatedNative(GL10 gl, EGLConfig config);


}
