/*
 * Checks device rules that need no Android: the StreamCipher keystream, name matching that picks a
 * device id, and vendor and product filtering.
 */
package com.ixbero.hydrone.screencalibrate;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import app.crypto.StreamCipher;
import app.device.DeviceFilter;
import app.touch.calibrate.CalibrationState;

import org.junit.Test;

public class DeviceRulesTest {
    /**
     * Encrypts a 12-byte block made of the 4-byte seed and eight zeros, so the xor leaves the bare
     * keystream in out. encrypt must report 8, the number of bytes after the seed.
     */
    private static byte[] keystream(int key, byte... seed) {
        byte[] in = new byte[12];
        System.arraycopy(seed, 0, in, 0, 4);
        byte[] out = new byte[8];
        StreamCipher cipher = new StreamCipher();
        cipher.init();
        assertEquals(8, cipher.encrypt(key, in, out, in.length));
        return out;
    }

    @Test
    public void cipherXorsTheBytesAfterTheSeedWithAKeystreamOfKeyAndSeed() {
        assertArrayEquals(new byte[]{0x04, 0x03, 0x02, 0x01, 0x33, (byte) 0xd2, (byte) 0x93, 0x74},
                keystream(0x1234, (byte) 1, (byte) 2, (byte) 3, (byte) 4));
        // a zero seed stands for 0x56341141
        assertArrayEquals(keystream(0x1234, (byte) 0x56, (byte) 0x34, (byte) 0x11, (byte) 0x41), keystream(0x1234, new byte[4]));
        // Keys 0x1234 and 0x1235 differ by one and must still give different keystreams.
        assertFalse(java.util.Arrays.equals(keystream(0x1234, new byte[4]), keystream(0x1235, new byte[4])));

        StreamCipher cipher = new StreamCipher();
        cipher.init();
        // A block holding only the seed has nothing after it, so encrypt produces 0 bytes.
        assertEquals(0, cipher.encrypt(1, new byte[4], new byte[4], 4));
    }

    @Test
    public void knownMakerNameSetsItsModelAndClearsCalibrating() {
        CalibrationState.calibrating = true;
        assertTrue(DeviceFilter.matchKnownDevice("Touchscreen middle size"));
        assertEquals(2, CalibrationState.getDeviceId());
        // A match clears the calibrating flag as well as setting the id.
        assertFalse(CalibrationState.calibrating);
        assertTrue(DeviceFilter.matchKnownDevice("Touch DEV2F"));
        assertEquals(47, CalibrationState.getDeviceId());

        assertFalse(DeviceFilter.matchKnownDevice("Some mouse"));
        // A name that matches nothing returns false and keeps the previous id, 47.
        assertEquals(47, CalibrationState.getDeviceId());
    }

    @Test
    public void vendorIdAcceptsItsProductOrAnyWhenMappedToZero() {
        assertTrue(DeviceFilter.isCompatible(0x0483, 0xBA18));
        assertFalse(DeviceFilter.isCompatible(0x0483, 0xBA19));
        // Vendor 0x1FF7 accepts any product, here 0x1234, while 0x0483 accepts only 0xBA18.
        assertTrue(DeviceFilter.isCompatible(0x1FF7, 0x1234));
        // An unknown vendor is rejected even with product 0.
        assertFalse(DeviceFilter.isCompatible(0x9999, 0));
    }
}
