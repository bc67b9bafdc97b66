package com.by.happypig.utils;

/**
 * Hex text to bytes and back, for the robot's commands and replies.
 */
public class CHexConver {

    private static final char[] HEX_LOWER = "0123456789abcdef".toCharArray();
    private static final char[] HEX_UPPER = "0123456789ABCDEF".toCharArray();

    /**
     * "0a01" or "0A01" to {0x0a, 0x01}: one byte for each pair of hex digits.
     */
    public static byte[] hexStr2Bytes(String src) {
        int n = src.length() / 2;
        byte[] ret = new byte[n];
        for (int i = 0; i < n; i++) {
            ret[i] = (byte) Integer.parseInt(src.substring(i * 2, i * 2 + 2), 16);
        }
        return ret;
    }

    /**
     * Same as {@link #hexStr2Bytes(String)}: "1203" to {0x12, 0x03}.
     */
    public static byte[] hexToByteArray(String inHex) {
        return hexStr2Bytes(inHex);
    }

    /**
     * Lower case, two digits a byte, no separator: {0x04, 0xbb} to "04bb". Null gives "".
     */
    public static String bytesToHex(byte[] bytes) {
        if (bytes == null) {
            return "";
        }
        return toHex(bytes, bytes.length, HEX_LOWER);
    }

    /**
     * Upper case, two digits a byte, no separator, of the first iLen bytes: {0x07, 0xbb} to "07BB".
     */
    public static String byte2HexStr(byte[] b, int iLen) {
        return toHex(b, iLen, HEX_UPPER);
    }

    private static String toHex(byte[] b, int len, char[] digits) {
        StringBuilder sb = new StringBuilder(len * 2);
        for (int i = 0; i < len; i++) {
            sb.append(digits[(b[i] >> 4) & 0x0F]).append(digits[b[i] & 0x0F]);
        }
        return sb.toString();
    }
}
