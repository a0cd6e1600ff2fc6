/*
 * Checks BLEMessage's framing in both directions. A payload is cut into chunks of at most 19
 * bytes, each prefixed by a header byte: the 0x80 bit marks the first chunk, the 0x40 bit the
 * last, and the low bits give the length. A receiving message fed those chunks rebuilds the
 * payload from the bytes each chunk actually carries.
 */
package com.seltato.smartapp.bleplugin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

public class BLEMessageTest {

    /**
     * Fills the array with 1, 2, … count, so a slice taken from the wrong offset fails the array
     * comparison; values past 127 wrap when cast to byte.
     */
    private static byte[] bytes(int count) {
        byte[] data = new byte[count];
        for (int i = 0; i < count; i++) {
            data[i] = (byte) (i + 1);
        }
        return data;
    }

    @Test
    public void splitsIntoFlaggedChunksOfNineteenBytes() {
        // 45 bytes split as 19 + 19 + 7, giving headers 0x80|19 = 0x93, plain 19 = 0x13, then
        // 0x40|7 = 0x47.
        byte[] data = bytes(45);
        BLEMessage message = new BLEMessage(data);
        byte[] first = message.getNextChunk();
        byte[] middle = message.getNextChunk();
        byte[] last = message.getNextChunk();
        assertEquals((byte) 0x93, first[0]);
        assertArrayEquals(Arrays.copyOfRange(data, 0, 19), Arrays.copyOfRange(first, 1, 20));
        assertEquals((byte) 0x13, middle[0]);
        assertArrayEquals(Arrays.copyOfRange(data, 19, 38), Arrays.copyOfRange(middle, 1, 20));
        assertEquals((byte) 0x47, last[0]);
        assertArrayEquals(Arrays.copyOfRange(data, 38, 45), Arrays.copyOfRange(last, 1, 8));
        assertNull(message.getNextChunk());

        // Five bytes fit in one chunk, which is therefore both first and last: 0x80|0x40|5 = 0xC5.
        BLEMessage single = new BLEMessage(bytes(5));
        assertEquals((byte) 0xC5, single.getNextChunk()[0]);
        assertNull(single.getNextChunk());
    }

    @Test
    public void reassemblesChunksAndTrustsOnlyWhatAChunkCarries() {
        BLEMessage sent = new BLEMessage(bytes(45));
        BLEMessage received = new BLEMessage(null);
        byte[] chunk;
        while ((chunk = sent.getNextChunk()) != null) {
            received.addChunk(chunk);
            // isEndChunk follows the 0x40 bit of the chunk just added, so it is false for the
            // first two chunks and true only after the third.
            assertEquals((chunk[0] & 0x40) != 0, received.isEndChunk());
        }
        assertArrayEquals(bytes(45), received.getData());

        // A first chunk starts the message over; a header claiming 19 bytes on 3 copies 3.
        received.addChunk(new byte[] {(byte) 0x93, 7, 8, 9});
        assertFalse(received.isEndChunk());
        assertArrayEquals(new byte[] {7, 8, 9}, received.getData());
        // 0x42 is a last chunk of length 2, so 10 and 11 are appended to the message that the 0x93
        // chunk restarted.
        received.addChunk(new byte[] {(byte) 0x42, 10, 11});
        assertTrue(received.isEndChunk());
        assertArrayEquals(new byte[] {7, 8, 9, 10, 11}, received.getData());
        // Each byte is printed as two uppercase hex digits followed by a space, trailing space
        // included.
        assertEquals("07 08 09 0A 0B ", received.getDataHex());
    }
}
