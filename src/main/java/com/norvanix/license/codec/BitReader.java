package com.norvanix.license.codec;

/**
 * Reads values bit by bit, most significant bit first, as {@link BitWriter} writes them.
 */
public class BitReader {
    private final byte[] buffer;
    //index of the next bit to read
    private int position;

    /**
     * @param buffer bytes to read
     */
    public BitReader(byte[] buffer) {
        this.buffer = buffer;
    }

    /**
     * Reads an unsigned value.
     * @param count number of bits to read
     * @return the value of the bits read, the first one most significant
     */
    public int readBits(int count) {
        int value = 0;
        for (int i = 0; i < count; i++, position++) {
            value = value << 1 | buffer[position >> 3] >> (7 - (position & 7)) & 1;
        }
        return value;
    }
}
