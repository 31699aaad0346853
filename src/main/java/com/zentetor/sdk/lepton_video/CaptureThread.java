package com.zentetor.sdk.lepton_video;

import com.zentetor.sdk.camera_client.LeptonCameraService;

/**
 * Polls the camera service for new frames and hands them to a {@link FrameReceiver}.
 */
public class CaptureThread {
    private final LeptonCameraService service;
	private Thread thread = null;
    private FrameReceiver onFrameReceived;

    /**
     * Constructs a capture thread for a certain service
     *
     * @param service The service to retrieve a frame
     */
    public CaptureThread(final LeptonCameraService service) {
        this.service = service;
    }

    /**
     * Hand the frame to the {@link FrameReceiver} to be processed
     * @param frame The frame the be processed
     */
    private void feedFrame(byte[] frame) {
        // Reads the field once, so a concurrent setOnFrameReceived(null) cannot clear it between
        // the check and the call. Runs on the capture thread.
        FrameReceiver receiver = onFrameReceived;
        if (receiver != null) {
            receiver.receiveFrame(frame);
        }
    }

    /**
     * Wait for the capture thread to stop
     */
    public void join() throws InterruptedException {
        // Copies the field, so a concurrent start() that replaces it does not change which thread
        // is joined.
        Thread current = thread;
        if (current != null) {
            current.join();
        }
    }

    /**
     * Set the {@link FrameReceiver} for this capture
     * @param onFrameReceived The frame receiver
     */
    public void setOnFrameReceived(FrameReceiver onFrameReceived) {
        this.onFrameReceived = onFrameReceived;
    }

    /**
     * Start the capture thread
     */
    public void start() {
        // Restarting is allowed once stop() has interrupted the previous thread, even before that
        // thread exits. Call join() first to wait for it.
        if (thread != null && thread.isAlive() && !thread.isInterrupted()) {
            throw new IllegalStateException("Capture thread already started");
        }

        thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // The loop ends on interrupt, either when checked here or when thrown out of
                    // sleep.
                    while (!Thread.currentThread().isInterrupted()) {
                        LeptonCameraService.FrameStatus status = service.getFrameStatus();
                        switch (status != null ? status : LeptonCameraService.FrameStatus.Error) {
                            case Ready:
                                feedFrame(service.readFrame());
                                break;
                            case NotReady:
                            case Error:
                                // Polls once per millisecond while no frame is ready, and after
                                // an error or a failed call (null).
                                Thread.sleep(1);
                                break;
                        }
                    }
                } catch (InterruptedException ie) {
                    //do nothing
                }
            }
        });
        thread.start();
    }

    /**
     * Stop the capture thread
     */
    public void stop() {
        // Only requests interruption. Use join() to wait until the loop has exited.
        Thread current = thread;
        if (current != null) {
            current.interrupt();
        } else {
            throw new IllegalStateException("Capture thread not started");
        }
    }

    public interface FrameReceiver {
        /**
         * Receive a frame
         * @param frame The frame
         */
        void receiveFrame(byte[] frame);
    }
}
