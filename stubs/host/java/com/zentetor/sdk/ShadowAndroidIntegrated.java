package com.zentetor.sdk;

import android.content.Context;

import com.zentetor.sdk.camera_client.LeptonCameraService;
import com.zentetor.sdk.camera_client.LeptonCameraServiceManager;
import com.zentetor.sdk.lepton_video.Lepton2FrameReader;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for libintegrated_lepton's native methods of AndroidIntegrated under Robolectric:
 * setup opens the phone's thermal camera service (false when there is none or another client
 * holds it), getFrame waits for the camera's next frame and gives its 80x60 pixels row by row
 * as 16-bit words (null once cleaned up or on a camera error), cleanup releases the camera, once.
 */
@Implements(AndroidIntegrated.class)
public class ShadowAndroidIntegrated {
    private final Lepton2FrameReader reader = new Lepton2FrameReader();
    private volatile LeptonCameraService service;

    @Implementation
    protected boolean setup(Context context) {
        try {
            service = LeptonCameraServiceManager.getService(context);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    @Implementation
    protected short[] getFrame() {
        LeptonCameraService camera = service;
        LeptonCameraService.FrameStatus status = camera != null ? camera.getFrameStatus() : null;
        try {
            while (status == LeptonCameraService.FrameStatus.NotReady) {
                Thread.sleep(1);
                status = camera.getFrameStatus();
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return null;
        }
        if (status != LeptonCameraService.FrameStatus.Ready) {
            return null;
        }
        reader.readFrame(camera.readFrame());
        short[] pixels = new short[reader.array.length];
        for (int i = 0; i < pixels.length; i++) {
            pixels[i] = (short) reader.array[i];
        }
        return pixels;
    }

    @Implementation
    protected synchronized void cleanup() {
        if (service != null) {
            service.release();
            service = null;
        }
    }
}
