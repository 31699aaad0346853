package shadows;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.opengl.GLSurfaceView;

import com.zentetor.flirone.sdk.ThermalEngine;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.microedition.khronos.opengles.GL10;

/**
 * The phone's GL surface, which Robolectric cannot give (no EGL): the view's renderer runs on a
 * render thread of its own against the imaging stand-in's GL ({@link ThermalEngine#gl()}), when
 * requestRender asks and, in continuous mode, ten times a second. The surface is created and sized
 * from the view's size before the first frame, and again after onPause; each drawn frame is read
 * back and shown as the view's foreground, so that the screen shows it.
 */
@Implements(GLSurfaceView.class)
public class ShadowGLSurfaceView extends org.robolectric.shadows.ShadowGLSurfaceView {
    @RealObject
    private GLSurfaceView view;
    private final ExecutorService thread = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "GLThread stand-in");
        t.setDaemon(true);
        return t;
    });
    private final AtomicBoolean pending = new AtomicBoolean();
    private volatile GLSurfaceView.Renderer renderer;
    private volatile int renderMode = GLSurfaceView.RENDERMODE_CONTINUOUSLY;
    private volatile boolean paused;
    private boolean created;
    private int surfaceWidth;
    private int surfaceHeight;
    private int sizeWaits;

    /**
     * A second call just replaces the renderer here, while GLSurfaceView throws
     * IllegalStateException when a renderer was already set.
     */
    @Implementation
    protected void setRenderer(GLSurfaceView.Renderer renderer) {
        this.renderer = renderer;
        requestRender();
    }

    /**
     * Any value is stored here, while GLSurfaceView rejects modes other than its two with
     * IllegalArgumentException.
     */
    @Implementation
    protected void setRenderMode(int renderMode) {
        this.renderMode = renderMode;
    }

    @Implementation
    protected int getRenderMode() {
        return renderMode;
    }

    @Implementation
    protected void requestRender() {
        if (renderer != null && !paused && pending.compareAndSet(false, true)) {
            thread.execute(this::render);
        }
    }

    @Implementation
    @Override
    protected void onPause() {
        paused = true;
        thread.execute(() -> created = false);
    }

    @Implementation
    @Override
    protected void onResume() {
        paused = false;
        requestRender();
    }

    private void render() {
        pending.set(false);
        int width = view.getWidth();
        int height = view.getHeight();
        if (width > 0 && height > 0 && !paused) {
            GL10 gl = ThermalEngine.gl();
            if (!created) {
                renderer.onSurfaceCreated(gl, null);
                created = true;
                surfaceWidth = 0;
            }
            if (width != surfaceWidth || height != surfaceHeight) {
                renderer.onSurfaceChanged(gl, width, height);
                surfaceWidth = width;
                surfaceHeight = height;
            }
            renderer.onDrawFrame(gl);
            show(gl, width / 2, height / 2);
        }
        boolean waitingForSize = width == 0 && ++sizeWaits < 100;
        // Continuous mode redraws every 100 ms here, rather than as often as the display takes
        // frames.
        if (!paused && (waitingForSize || renderMode == GLSurfaceView.RENDERMODE_CONTINUOUSLY && view.isAttachedToWindow())) {
            try {
                TimeUnit.MILLISECONDS.sleep(100);
            } catch (InterruptedException e) {
                return;
            }
            requestRender();
        }
    }

    /** Reads the frame back, bottom row first as GL gives it, and shows it on the view. */
    private void show(GL10 gl, int width, int height) {
        ByteBuffer bgra = ByteBuffer.allocate(width * height * 4).order(ByteOrder.LITTLE_ENDIAN);
        gl.glReadPixels(0, 0, width, height, GL10.GL_RGBA, GL10.GL_UNSIGNED_BYTE, bgra);
        int[] pixels = new int[width * height];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                pixels[y * width + x] = bgra.getInt(((height - 1 - y) * width + x) * 4);
            }
        }
        Bitmap frame = Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
        view.post(() -> view.setForeground(new BitmapDrawable(view.getResources(), frame)));
    }
}
