package com.selderix.sdk.pinpad.utils;

import com.selderix.file.logfile;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * DES and TDES in ECB mode without padding, done in software. The data length must be a multiple
 * of 8; on any failure null is returned.
 */
public class _3DES {

    /** DES encryption of data under the 8-byte key. */
    public static byte[] des_Ecrypt(byte[] key, byte[] data) {
        return crypt("DES", key, 8, data, Cipher.ENCRYPT_MODE);
    }

    /** DES decryption of data under the 8-byte key. */
    public static byte[] des_Decrypt(byte[] key, byte[] data) {
        return crypt("DES", key, 8, data, Cipher.DECRYPT_MODE);
    }

    /** TDES encryption of data under the double-length key16 (K1K2K1). */
    public static byte[] ThreeDes_crypt16(byte[] data, byte[] key16) {
        return crypt("DESede", key16, 24, data, Cipher.ENCRYPT_MODE);
    }

    /** TDES decryption of data under the double-length key16 (K1K2K1). */
    public static byte[] ThreeDes_Decrypt16(byte[] data, byte[] key16) {
        return crypt("DESede", key16, 24, data, Cipher.DECRYPT_MODE);
    }

    // The key is repeated to keyLen bytes, so a 16-byte key becomes K1K2K1.
    private static byte[] crypt(String alg, byte[] key, int keyLen, byte[] data, int mode) {
        try {
            byte[] k = new byte[keyLen];
            for (int i = 0; i < keyLen; i++) {
                k[i] = key[i % key.length];
            }
            Cipher cipher = Cipher.getInstance(alg + "/ECB/NoPadding");
            cipher.init(mode, new SecretKeySpec(k, alg));
            return cipher.doFinal(data);
        } catch (Exception e) {
            logfile.printLog("_3DES " + alg + " failed: " + e.getMessage());
            return null;
        }
    }
}
