package com.selderix.sdk.utils;

/** Byte and hex helpers shared by the SDK. */
public class Funs {
    private static final byte[] HEX = "0123456789ABCDEF".getBytes();

    /** Upper-case hex of the bytes; "" for null. */
    public static String bytesToHexString(byte[] src) {
        if (src == null) {
            return "";
        }
        byte[] out = new byte[src.length * 2];
        BcdToAsc(out, src, out.length);
        return new String(out);
    }

    /** Writes outLen hex ASCII characters into out, two for each byte of in. */
    public static void BcdToAsc(byte[] out, byte[] in, int outLen) {
        for (int i = 0; i < outLen; i++) {
            int b = in[i / 2] & 0xFF;
            out[i] = HEX[i % 2 == 0 ? b >> 4 : b & 0x0F];
        }
    }

    /** As BcdToAsc, then a 0 byte after the last character where out has room for it. */
    public static void BcdToAsc0(byte[] out, byte[] in, int outLen) {
        BcdToAsc(out, in, outLen);
        if (outLen < out.length) {
            out[outLen] = 0;
        }
    }

    /** 0 when the first len bytes of a and b are equal, 1 otherwise. */
    public static int comparabytes(byte[] a, byte[] b, int len) {
        for (int i = 0; i < len; i++) {
            if (a[i] != b[i]) {
                return 1;
            }
        }
        return 0;
    }
}
