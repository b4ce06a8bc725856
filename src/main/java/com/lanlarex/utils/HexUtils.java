/*
 * Turns bytes into lower-case hex, two digits per byte; masking after the shift handles negative
 * bytes, so -1 gives ff.
 */
package com.lanlarex.utils;

public class HexUtils
{
    private static final char[] HEX_CHARS = "0123456789abcdef".toCharArray();

    public static String bytesToHex(byte[] bytes)
    {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes)
        {
            sb.append(HEX_CHARS[(b >> 4) & 0x0f]).append(HEX_CHARS[b & 0x0f]);
        }
        return sb.toString();
    }
}
