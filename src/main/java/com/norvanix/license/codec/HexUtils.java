package com.norvanix.license.codec;

/**
 * Converts bytes to hex text and back.
 */
public class HexUtils {

    /**
     * @param bytes bytes to convert
     * @return upper-case hex text, two digits a byte
     */
    public static String toHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(String.format("%02X", b & 0xFF));
        }
        return sb.toString();
    }

    /**
     * @param hex hex text, two digits a byte
     * @return the bytes it holds
     */
    public static byte[] fromHex(String hex) {
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }
}
