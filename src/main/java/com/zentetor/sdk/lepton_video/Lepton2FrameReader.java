package com.zentetor.sdk.lepton_video;

/**
 * Reads a frame from the Lepton 2.x
 */
public class Lepton2FrameReader {
    public static final int WIDTH = 80;
    public static final int HEIGHT = 60;

    /**
     * Each row is 4 header bytes plus 80 two-byte pixels, 164 bytes in all. A full frame is 60 *
     * 164 = 9840 bytes.
     */
    public static final int LEPTON_ROW_BYTE_LENGTH = 2 * WIDTH + 4;

    private int lastMin, lastMax;

    /**
     * The data from the last read frame. Is stored by row
     */
    public final int[] array = new int[WIDTH * HEIGHT];

    /**
     * @return The last max value in the frame after calling {@link #readFrame(byte[])}
     */
    public int getLastMax() {
        return lastMax;
    }

    /**
     * @return The last min value in the frame after calling {@link #readFrame(byte[])}
     */
    public int getLastMin() {
        return lastMin;
    }

    /**
     * Reads a raw frame; each row has a 4 byte header followed by big-endian unsigned 16-bit pixels.
     * @param frame The frame to read
     */
    public void readFrame(byte[] frame) {
        int pos = 0;
        // Reset for each frame, so min and max reflect only this frame.
        lastMin = 0xFFFF;
        lastMax = 0;

        for (int y = 0; y < HEIGHT; y++) {
            // Skips the 4-byte row header, so pixels of row 1 start at byte 168.
            int offset = y * LEPTON_ROW_BYTE_LENGTH + 4;

            for (int x = 0; x < WIDTH; x++) {
                // Big-endian: bytes 0x1F 0x40 give 8000. Java evaluates the left increment first,
                // so the high byte is read first.
                int temp = ((frame[offset++] & 0xFF) << 8) | (frame[offset++] & 0xFF);
                array[pos++] = temp;

                if (temp < lastMin) {
                    lastMin = temp;
                }

                if (temp > lastMax) {
                    lastMax = temp;
                }
            }
        }
    }
}
