package com.norvanix.license.codec;

/**
 * Writes values bit by bit, most significant bit first, into a zero-filled byte buffer.
 * Bits past the buffer's end are dropped.
 */
public class BitWriter {
    private final byte[] buffer;
    //index of the next bit to write
    private int position;

    /**
     * @param buffer zero-filled buffer to write into
     */
    public BitWriter(byte[] buffer) {
        this.buffer = buffer;
    }

    /**
     * Writes the lowest bits of a value, most significant first.
     * @param value value to write
     * @param count number of its lowest bits to write
     */
    public void writeBits(int value, int count) {
        for (int i = count - 1; i >= 0; i--, position++) {
            if (position < buffer.length * 8 && (value >> i & 1) != 0) {
                buffer[position >> 3] |= 0x80 >>> (position & 7);
            }
        }
    }

    /**
     * @return the buffer written into
     */
    public byte[] getBytes() {
        return buffer;
    }
}
