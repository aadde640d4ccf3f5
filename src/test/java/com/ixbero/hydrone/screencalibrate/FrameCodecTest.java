/*
 * Checks the 64-byte frames of FrameCodec: the header, code, length byte with its continuation
 * bit, payload and checksum layout, round trips through the decoders, and the inputs that decode
 * to null.
 */
package com.ixbero.hydrone.screencalibrate;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.ixbero.hydrone.screencalibrate.service.FrameCodec;

import java.util.Arrays;

import org.junit.Test;

public class FrameCodecTest {
    @Test
    public void frameIsHeaderCodeLengthPayloadAndPairwiseChecksum() {
        byte[] frame = FrameCodec.encodeMaskedFrame(0x28, new byte[]{1, 2, 3}, true);

        assertEquals(64, frame.length);
        // checksum: (0x28 + (byte) 0x83) ^ (1 + 2), the odd last payload byte left out
        byte[] expected = {0x05, 0x28, (byte) 0x83, 1, 2, 3, (byte) 0xa8};
        assertArrayEquals(expected, Arrays.copyOf(frame, 7));
        assertArrayEquals(frame, FrameCodec.encodeFrame(0x28, new byte[]{1, 2, 3}, true));
    }

    @Test
    public void decodeGivesPayloadAndContinuationFlag() {
        byte[] flag = new byte[1];
        // Sixty payload bytes fill the frame: three header bytes, 60 payload bytes, then one
        // checksum byte.
        byte[] sixty = new byte[60];
        Arrays.fill(sixty, (byte) 7);

        assertArrayEquals(sixty, FrameCodec.decodeFrameWithFlag(FrameCodec.encodeMaskedFrame(0x2a, sixty, true), flag));
        assertEquals(1, flag[0]);
        assertArrayEquals(new byte[]{4}, FrameCodec.decodeFrame(FrameCodec.encodeMaskedFrame(0xc7, new byte[]{4}, false), flag));
        assertEquals(0, flag[0]);
        assertArrayEquals(new byte[0], FrameCodec.decodePayload(FrameCodec.encodeMaskedFrame(0xb5, new byte[0], false)));
    }

    @Test
    public void decodeRejectsBadChecksumUnknownCodeAndWrongSize() {
        byte[] corrupt = FrameCodec.encodeMaskedFrame(0x2a, new byte[]{1, 2, 3, 4}, false);
        // Byte 4 is the second payload byte, and flipping one of its bits breaks the checksum.
        corrupt[4] ^= 0x10;
        byte[] flag = new byte[1];

        assertNull(FrameCodec.decodePayload(corrupt));
        assertNull(FrameCodec.decodeFrameWithFlag(FrameCodec.encodeMaskedFrame(0xca, new byte[]{1}, false), flag));
        // An array one byte short of 64 is rejected.
        assertNull(FrameCodec.decodeFrame(new byte[63], flag));
    }
}
