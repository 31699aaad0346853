package com.zentetor.sdk.internal;

import android.os.IBinder;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Stand-in for the phone's thermal camera: the vendor framework's manager that the system service
 * "flir.lepton_camera_service" hands out (ServiceV3). It is a plain 80x60 sensor looking at a
 * synthetic scene that changes over time, with its factory calibration and its I2C registers.
 * <p>
 * Frames: 60 rows of 164 bytes, each a 4-byte header (row number, CRC left 0) and 80 big-endian
 * pixels in centikelvin (radiometric, T-linear), one new frame every 1/9 s. The scene: a room at
 * 20-22 °C (warmer at the top), a warm disc at 34 °C around (22, 30) and a hot disc circling
 * around (54, 30) whose temperature swings between 45 and 70 °C over 20 s.
 * <p>
 * Registers: 16-bit words at even byte addresses, read and written as little-endian byte pairs.
 * They follow the sensor's command interface: 0x0000 power, 0x0002 status (bit 1 boot mode,
 * bit 2 booted, high byte the signed result of the last command), 0x0004 command, 0x0006 data
 * length in words, 0x0008-0x0026 data words 0-15, 0xF800 the block buffer for longer data.
 * Writing the command register runs it: the command id's low two bits are 0 get, 1 set, 2 run;
 * the rest names an attribute. A set keeps the data words under that name and a get returns
 * them (zeros for one never set); a run is accepted. Module bits other than AGC 0x01, SYS 0x02, VID 0x03, OEM 0x08 and
 * RAD 0x0E give -7 (undefined function); a get or set of a known attribute with another length
 * gives -6 (data size). Known attributes: SYS serial number 0x0208 (4 words), uptime 0x020C
 * (2 words, ms since open), FFC shutter mode 0x023C (first word 1 = automatic), gain mode 0x0248
 * (1 word, 0 high, 1 low), telemetry enable 0x0218 and location 0x021C (2 words each, a 32-bit
 * value, as the other switches and modes); OEM part number 0x481C (16 words), software version
 * 0x4820 (4 words: GPP major, minor, build bytes and a spare one, then DSP the same), GPIO mode
 * 0x4854, Vsync phase delay 0x4858, temporal filter 0x4870 (on), column noise estimate 0x4874;
 * RAD radiometry 0x4E10 (on), housing and shutter temperature corrections 0x4E44 and 0x4E48
 * (3 words: aux gain, shutter gain, offset), arbitrary offset 0x4EB8 (2 words: amplitude, decay),
 * T-linear 0x4EC0 (on). The OEM reboot 0x4842 puts them back to these defaults and restarts the
 * uptime.
 */
public class LeptonCameraManager
{
    public static final String MODEL = "Thermal Phone";
    public static final int WIDTH = 80;
    public static final int HEIGHT = 60;
    public static final int REG_STATUS = 0x0002;
    public static final int REG_COMMAND = 0x0004;
    public static final int REG_DATA_LENGTH = 0x0006;
    public static final int REG_DATA = 0x0008;
    public static final int REG_BLOCK = 0xF800;

    private static final long FRAME_INTERVAL_NANOS = 1_000_000_000L / 9;
    private static final String CALIBRATION = ""
            + ".calib.myflir.modelName text \"" + MODEL + "\"\n"
            + ".calib.myflir.thermalFrameDelay int32 0\n"
            + ".calib.myflir.visualFrameDelay int32 0\n"
            + ".calib.myflir.alignRotation double 0.0\n"
            + ".calib.myflir.alignTranslationX double 4.0\n"
            + ".calib.myflir.alignTranslationY double -2.0\n"
            + ".calib.myflir.alignScale double 1.0\n"
            + ".calib.myflir.alignDistance double 1.0\n";

    private final short[] registers = new short[0x8000];
    private final Map<Integer, short[]> attributes = new HashMap<>();
    private byte[] calibrationZip;
    private final byte[] frame = new byte[HEIGHT * (4 + 2 * WIDTH)];
    private IBinder owner;
    private long openedAtMillis;
    private long lastFrameNanos;
    private int frameIndex = -1;

    public LeptonCameraManager()
    {
        boot();
        try
        {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (ZipOutputStream zip = new ZipOutputStream(bytes))
            {
                zip.putNextEntry(new ZipEntry("CameraFiles/system/calib.rsc"));
                zip.write(CALIBRATION.getBytes(StandardCharsets.UTF_8));
            }
            calibrationZip = bytes.toByteArray();
        }
        catch (IOException e)
        {
            throw new IllegalStateException(e);
        }
    }

    private void boot()
    {
        attributes.clear();
        attributes.put(0x0208, new short[] {0x2d41, 0x0004, 0, 0});
        attributes.put(0x023C, new short[20]);
        attributes.put(0x0248, new short[1]);
        attributes.put(0x481C, words("TC-8060-01"));
        attributes.put(0x4820, new short[] {0x0203, 0x0015, 0x0203, 0x0015});
        for (int name : new int[] {0x0218, 0x021C, 0x4854, 0x4858, 0x4874})
            attributes.put(name, new short[2]);
        for (int name : new int[] {0x4870, 0x4E10, 0x4EC0})
            attributes.put(name, new short[] {1, 0});
        attributes.put(0x4E44, new short[3]);
        attributes.put(0x4E48, new short[3]);
        attributes.put(0x4EB8, new short[2]);
        openedAtMillis = System.currentTimeMillis();
    }

    private static short[] words(String text)
    {
        short[] result = new short[16];
        byte[] bytes = text.getBytes(StandardCharsets.US_ASCII);
        for (int i = 0; i < bytes.length; i++)
            result[i / 2] |= (short) ((bytes[i] & 0xff) << (8 * (i % 2)));
        return result;
    }

    /**
     * 0 opened, 2 when another client holds the camera.
     */
    public synchronized int open(IBinder token, String packageName)
    {
        if (owner != null && owner != token)
            return 2;
        owner = token;
        openedAtMillis = System.currentTimeMillis();
        registers[REG_STATUS / 2] = 0x0006;
        return 0;
    }

    public synchronized void release()
    {
        owner = null;
    }

    public synchronized int getFrameStatus()
    {
        if (owner == null)
            return -1;
        return System.nanoTime() - lastFrameNanos >= FRAME_INTERVAL_NANOS ? 1 : 0;
    }

    /**
     * The next frame of the scene; the last one again when called before it is due.
     */
    public synchronized byte[] readFrame()
    {
        if (owner == null)
            return new byte[0];
        if (getFrameStatus() == 1)
        {
            lastFrameNanos = System.nanoTime();
            // The frame ignores the stored modes. Enabling telemetry, turning radiometry or
            // T-linear off, or switching gain changes nothing here. On the sensor, enabling
            // telemetry adds three telemetry rows, and switching those modes off gives raw counts
            // instead of centikelvin.
            drawScene(++frameIndex / 9.0);
        }
        return frame.clone();
    }

    private void drawScene(double seconds)
    {
        double hotX = 54 + 10 * Math.cos(2 * Math.PI * seconds / 12);
        double hotY = 30 + 10 * Math.sin(2 * Math.PI * seconds / 12);
        double hot = 45 + 12.5 * (1 - Math.cos(2 * Math.PI * seconds / 20));
        int pos = 0;
        for (int y = 0; y < HEIGHT; y++)
        {
            // Every row is a valid packet, sent in order. The sensor also sends discard packets
            // between frames, and those never appear here.
            frame[pos++] = 0;
            frame[pos++] = (byte) y;
            frame[pos++] = 0;
            frame[pos++] = 0;
            for (int x = 0; x < WIDTH; x++)
            {
                double celsius = 20 + 2.0 * (HEIGHT - 1 - y) / (HEIGHT - 1);
                if (Math.hypot(x - 22, y - 30) < 9)
                    celsius = 34;
                if (Math.hypot(x - hotX, y - hotY) < 5)
                    celsius = hot;
                int centikelvin = (int) Math.round((celsius + 273.15) * 100);
                frame[pos++] = (byte) (centikelvin >> 8);
                frame[pos++] = (byte) centikelvin;
            }
        }
    }

    public synchronized byte[] readCalibrationData()
    {
        return calibrationZip.clone();
    }

    public synchronized int writeCalibrationData(byte[] buffer)
    {
        calibrationZip = buffer.clone();
        return 0;
    }

    public String getModelId()
    {
        return MODEL;
    }

    /**
     * 0: any back-facing camera of the phone sees the same scene.
     */
    public int getVisCamId()
    {
        return 0;
    }

    /**
     * length 16-bit words from register on, as little-endian byte pairs; null when not opened.
     */
    public synchronized byte[] i2cRead(int register, int length)
    {
        if (owner == null)
            return null;
        byte[] result = new byte[length * 2];
        for (int i = 0; i < length; i++)
        {
            short word = registers[(register / 2 + i) & 0x7fff];
            result[2 * i] = (byte) word;
            result[2 * i + 1] = (byte) (word >> 8);
        }
        return result;
    }

    /**
     * 0 when written, -1 when not opened.
     */
    public synchronized int i2cWrite(int register, byte[] buffer)
    {
        if (owner == null)
            return -1;
        for (int i = 0; i + 1 < buffer.length; i += 2)
        {
            int address = (register / 2 + i / 2) & 0x7fff;
            registers[address] = (short) ((buffer[i] & 0xff) | (buffer[i + 1] << 8));
            if (address == REG_COMMAND / 2)
                runCommand(registers[address] & 0xffff);
        }
        return 0;
    }

    private void runCommand(int command)
    {
        int name = command & ~3;
        int module = (command >> 8) & 0x0f;
        int length = registers[REG_DATA_LENGTH / 2];
        int data = (length <= 16 ? REG_DATA : REG_BLOCK) / 2;
        short[] known = attributes.get(name);
        int result = 0;
        if (module != 0x01 && module != 0x02 && module != 0x03 && module != 0x08 && module != 0x0e)
            result = -7;
        else if ((command & 3) == 3)
            result = -7;
        else if (command == 0x4842)
            boot();
        else if ((command & 3) == 2)
            result = 0;
        else if (known != null && known.length != length)
            result = -6;
        else if ((command & 3) == 1)
        {
            short[] value = new short[length];
            System.arraycopy(registers, data, value, 0, length);
            attributes.put(name, value);
        }
        else
        {
            if (name == 0x020C)
            {
                int uptime = (int) (System.currentTimeMillis() - openedAtMillis);
                known = new short[] {(short) uptime, (short) (uptime >>> 16)};
            }
            if (known != null)
                System.arraycopy(known, 0, registers, data, length);
            else
                Arrays.fill(registers, data, data + length, (short) 0);
        }
        // Bit 0 always stays clear. The sensor sets it while a command is still busy, but here
        // every command finishes inside the register write, so polling for it ends at once.
        registers[REG_STATUS / 2] = (short) (((result & 0xff) << 8) | 0x0006);
    }
}
