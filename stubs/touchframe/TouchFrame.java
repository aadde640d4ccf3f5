package touchframe;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Parcelable;

import com.ixbero.hydrone.screencalibrate.service.FrameCodec;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Stand-in for the USB infrared touch frame, the device this app services; not its firmware. It
 * answers the frames the app writes on endpoint 1 with frames read from endpoint 0, as
 * shared/NOTES.md lists, building each reply with the app's FrameCodec from its own state: a
 * 324-byte parameter block, 160 bytes of board info, port names and signal levels. A caller puts
 * a finger down and lifts it, and reads back what the frame was sent.
 */
public class TouchFrame {
    /** The frame plugged in now; ShadowFrameConnection talks to it. */
    static volatile TouchFrame plugged;

    /** Board info: [32..35] hardware version, [40] panels, [44]/[48] X/Y boards, [52]/[56] X/Y pairs, [60..]/[80..] pairs per board. */
    public final byte[] boardInfo = new byte[160];
    /** [0] touch disabled, [14] UART port, [17] pair filter, [20]/[21] X/Y boards, pairs per board, [318..323] AGC levels. */
    public final byte[] parameters = new byte[324];
    public final List<String> portNames = new ArrayList<>(Arrays.asList("UART0", "UART1", "UART2"));
    /** Signal level of each X and Y pair, and the ambient reading the longer sections end with. */
    public final int[] xLevels;
    public final int[] yLevels;
    public volatile int ambient = 100;

    /** Payloads of the 0xc6 calibration packets, in the order they came. */
    public final List<byte[]> calibrationPackets = Collections.synchronizedList(new ArrayList<>());
    /** Each parameter block written with command 41. */
    public final List<byte[]> parameterWrites = Collections.synchronizedList(new ArrayList<>());
    /** The firmware sent with 0xb4, and the 128 bytes sent back with 0xca. */
    public final ByteArrayOutputStream firmware = new ByteArrayOutputStream();
    public volatile byte[] verifyBlock;

    private final String maker;
    private final BlockingQueue<byte[]> replies = new LinkedBlockingQueue<>();
    private final ByteArrayOutputStream chunks = new ByteArrayOutputStream();
    private long firmwareSum;
    private int section;
    private volatile int fingerX = -1;
    private volatile int fingerY;
    private volatile boolean lifted;

    /** A frame made by maker, one of CalibrationState.TOUCH_DEVICE_NAMES, with these pairs on each X and Y board. */
    public TouchFrame(String maker, int[] xPairsPerBoard, int[] yPairsPerBoard) {
        this.maker = maker;
        int xPairs = 0;
        int yPairs = 0;
        for (int i = 0; i < xPairsPerBoard.length; i++) {
            xPairs += xPairsPerBoard[i];
            boardInfo[60 + i] = (byte) xPairsPerBoard[i];
            parameters[i < 15 ? 22 + i : 202 + i - 15] = (byte) xPairsPerBoard[i];
        }
        for (int i = 0; i < yPairsPerBoard.length; i++) {
            yPairs += yPairsPerBoard[i];
            boardInfo[80 + i] = (byte) yPairsPerBoard[i];
            parameters[37 + i] = (byte) yPairsPerBoard[i];
        }
        putLittleEndian(boardInfo, 32, 0x01020304);
        boardInfo[40] = 1;
        boardInfo[44] = parameters[20] = (byte) xPairsPerBoard.length;
        boardInfo[48] = parameters[21] = (byte) yPairsPerBoard.length;
        putLittleEndian(boardInfo, 52, xPairs);
        putLittleEndian(boardInfo, 56, yPairs);
        parameters[1] = 1;
        parameters[14] = 1;
        Arrays.fill(parameters, 318, 324, (byte) 5);
        xLevels = new int[xPairs];
        yLevels = new int[yPairs];
        Arrays.fill(xLevels, 200);
        Arrays.fill(yLevels, 200);
    }

    /** The "middle size" frame: three X boards of 16 pairs, two Y boards of 14. */
    public TouchFrame() {
        this("Touchscreen middle size", new int[]{16, 16, 16}, new int[]{14, 14});
    }

    /** Plugs the frame into the host's USB port, interface 0 with endpoint 0 in and 1 out, with permission granted. */
    public UsbDevice plugIn(Context context) {
        UsbEndpoint in = new UsbEndpoint(UsbConstants.USB_DIR_IN | 1, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0);
        UsbEndpoint out = new UsbEndpoint(UsbConstants.USB_DIR_OUT | 2, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0);
        UsbInterface usbInterface = new UsbInterface(0, 0, "touch", UsbConstants.USB_CLASS_HID, 0, 0);
        usbInterface.setEndpoints(new Parcelable[]{in, out});
        UsbConfiguration configuration = new UsbConfiguration(1, "touch", 0, 50);
        configuration.setInterfaces(new Parcelable[]{usbInterface});
        UsbDevice device = new UsbDevice.Builder("/dev/bus/usb/001/002", 0x1FF7, 0x0001, 0, 0, 0, maker,
                "touch frame", "1.0", new UsbConfiguration[]{configuration}, "0001",
                false, false, false, false, false).build(new IUsbSerialReader.Stub() {
                    @Override
                    public String getSerial(String packageName) {
                        return "0001";
                    }
                });
        shadowOf((UsbManager) context.getSystemService(Context.USB_SERVICE)).addOrUpdateUsbDevice(device, true);
        plugged = this;
        return device;
    }

    public static void unplug() {
        plugged = null;
    }

    /** A finger held at raw coordinates 0..4095. */
    public void touch(int x, int y) {
        fingerY = y;
        fingerX = x;
    }

    public void lift() {
        fingerX = -1;
        lifted = true;
    }

    /** Endpoint 0: the next reply within the timeout, else -1. */
    int read(byte[] buffer, int offset, int length, int timeoutMs) {
        try {
            byte[] reply = replies.poll(timeoutMs, TimeUnit.MILLISECONDS);
            if (reply == null) {
                return -1;
            }
            int n = Math.min(length, reply.length);
            System.arraycopy(reply, 0, buffer, offset, n);
            return n;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return -1;
        }
    }

    /** Endpoint 1: one frame, or an empty write, which asks for the next signal section. */
    synchronized void write(byte[] frame) {
        if (frame.length == 0) {
            sendSection();
            return;
        }
        int length = frame[2] & 0x7f;
        if (frame.length < 64 || frame[0] != 0x05 || length > 60 || checksum(frame, length) != frame[3 + length]) {
            return;
        }
        boolean more = (frame[2] & 0x80) != 0;
        byte[] payload = Arrays.copyOfRange(frame, 3, 3 + length);
        switch (frame[1] & 0xff) {
            case 0xc7:
                if (fingerX >= 0) {
                    reply(0xc7, new byte[]{7, (byte) fingerX, (byte) (fingerX >> 8), (byte) fingerY, (byte) (fingerY >> 8)}, false);
                } else if (lifted) {
                    lifted = false;
                    reply(0xc7, new byte[]{4}, false);
                }
                break;
            case 0xc6:
                calibrationPackets.add(payload);
                // the ack the app waits for: byte [2] is 0x83
                reply(0xc6, new byte[]{(byte) calibrationPackets.size(), (byte) length, 0}, true);
                break;
            case 0x28:
                section = 0;
                sendChunked(0x28, boardInfo);
                break;
            case 0x2a:
                section = 0;
                sendChunked(0x2a, parameters);
                break;
            case 41:
                chunks.write(payload, 0, length);
                if (!more) {
                    byte[] block = chunks.toByteArray();
                    chunks.reset();
                    System.arraycopy(block, 0, parameters, 0, Math.min(block.length, parameters.length));
                    parameterWrites.add(block);
                    reply(41, new byte[]{(byte) block.length, (byte) (block.length >> 8)}, false);
                }
                break;
            case 0x36:
                if ((payload[0] & 0xff) == 0xff) {
                    reply(0x36, new byte[]{(byte) portNames.size()}, false);
                } else if ((payload[0] & 0xff) < portNames.size()) {
                    reply(0x36, portNames.get(payload[0] & 0xff).getBytes(StandardCharsets.US_ASCII), false);
                }
                break;
            case 0xb4:
                if (length == 0) {
                    // ready for firmware: a signature, then the hardware version and pair counts
                    byte[] ready = {0x2f, 0x77, 0x25, 0x11, (byte) 0xfa, 0, 0, 0, 0, boardInfo[52], boardInfo[56]};
                    System.arraycopy(boardInfo, 32, ready, 5, 4);
                    reply(0x2a, ready, true);
                    break;
                }
                firmware.write(payload, 0, length);
                for (byte b : payload) {
                    firmwareSum += b & 0xff;
                }
                if (!more) {
                    byte[] received = new byte[8];
                    putLittleEndian(received, 0, firmware.size());
                    putLittleEndian(received, 4, (int) firmwareSum);
                    reply(0xb4, received, false);
                }
                break;
            case 0xc9:
                sendChunked(0xc9, Arrays.copyOf(boardInfo, 128));
                break;
            case 0xca:
                chunks.write(payload, 0, length);
                if (!more) {
                    verifyBlock = chunks.toByteArray();
                    chunks.reset();
                    // FrameCodec reads no code above 201, so the verify block is acked under 0xc9
                    reply(0xc9, new byte[]{(byte) verifyBlock.length}, false);
                }
                break;
            case 0xb5:
                reply(0xb5, new byte[0], false);
                break;
            default:
                break;
        }
    }

    /** Sections X1 X2 X3 Y1 Y2 Y3: the levels of each axis, X1 X3 Y1 Y3 followed by 8 ambient readings. */
    private void sendSection() {
        int[] levels = section < 3 ? xLevels : yLevels;
        int extra = section % 3 == 1 ? 0 : 8;
        byte[] data = new byte[levels.length + extra];
        for (int i = 0; i < data.length; i++) {
            data[i] = (byte) (i < levels.length ? levels[i] : ambient);
        }
        section = (section + 1) % 6;
        sendChunked(0x2c, data);
    }

    private void sendChunked(int code, byte[] data) {
        for (int offset = 0; offset < data.length; offset += 60) {
            int end = Math.min(offset + 60, data.length);
            reply(code, Arrays.copyOfRange(data, offset, end), end < data.length);
        }
    }

    private void reply(int code, byte[] payload, boolean more) {
        replies.add(FrameCodec.encodeMaskedFrame(code, payload, more));
    }

    private static byte checksum(byte[] frame, int length) {
        int count = 0;
        for (int i = 1; i < length + 2; i += 2) {
            count ^= frame[i] + frame[i + 1];
        }
        return (byte) count;
    }

    private static void putLittleEndian(byte[] to, int at, int value) {
        for (int i = 0; i < 4; i++) {
            to[at + i] = (byte) (value >> (8 * i));
        }
    }
}
