package com.selderix.sdk.pinpad.utils;

import android.device.SEManager;

import com.selderix.file.logfile;
import com.selderix.sdk.utils.Funs;

import java.util.Arrays;

/**
 * DUKPT keys (ANSI X9.24-1, TDES) and the RSA key that carries them, both held in the secure
 * element. keyType 0 is TDES DUKPT, the only scheme the element has. Each use advances the key
 * set's KSN; the KSN used is returned beside each result. Argument errors return -1, other
 * failures the secure element's code.
 */
public class Ped_dukpt {
    private static final String TAG = "SELDERIX_PosPed_dukpt";
    private static final int KSN_LEN = 10;
    private static final int KEY_LEN = 16;
    private static Ped_dukpt pedDukpt = null;
    private static SEManager mSeManager;

    public static Ped_dukpt getInstance() {
        if (pedDukpt == null) {
            pedDukpt = new Ped_dukpt();
        }
        return pedDukpt;
    }

    private Ped_dukpt() {
        mSeManager = new SEManager();
        mSeManager.open();
    }

    /** Loads key set keyIndex from the BDK when one is given, otherwise from the IPEK, with the KSN. */
    public int downloadKeyDukpt(int keyIndex, byte[] bdk, int bdklen, byte[] ksn, int ksnLen, byte[] ipek, int ipekLen) {
        if (keyIndex < 0 || ksn == null || ksnLen != KSN_LEN || ksn.length < KSN_LEN) {
            logfile.printLog(TAG + "===downloadKeyDukpt param error, keyIndex: " + keyIndex + ", ksnLen: " + ksnLen);
            return -1;
        }
        boolean isBdk = bdk != null && bdklen > 0;
        byte[] key = isBdk ? bdk : ipek;
        int keyLen = isBdk ? bdklen : ipekLen;
        if (key == null || keyLen != KEY_LEN || key.length < KEY_LEN) {
            logfile.printLog(TAG + "===downloadKeyDukpt key error, isBdk: " + isBdk + ", keyLen: " + keyLen);
            return -1;
        }
        int ret = mSeManager.downloadDukptKey(keyIndex, Arrays.copyOf(key, KEY_LEN), isBdk, Arrays.copyOf(ksn, KSN_LEN));
        logfile.printLog(TAG + "===downloadDukptKey: " + ret);
        return ret;
    }

    /** ANSI X9.19 MAC under the MAC request key of key set 0: dataOut gets the MAC, dataOut2 the KSN. */
    public int calculateMACOfDUKPTExtend(int keyType, byte[] input, int inLen, byte[] dataOut, int[] dataOutLen, byte[] dataOut2, int[] dataOutLen2) {
        return dukpt("calculateMACOfDUKPTExtend", keyType, 0, SEManager.DUKPT_MAC, 0, null, input, inLen,
                dataOut, dataOutLen, dataOut2, dataOutLen2);
    }

    /** Encrypts rawData (zero-padded to 8) under the PIN key of key set keyIndex, ECB. */
    public int encryptWithPEK(int keyType, int keyIndex, byte[] rawData, int rawDataLen, byte[] dataOut, int[] dataOutLen, byte[] dataOut2, int[] dataOutLen2) {
        return dukpt("encryptWithPEK", keyType, keyIndex, SEManager.DUKPT_PIN, 0, null, rawData, rawDataLen,
                dataOut, dataOutLen, dataOut2, dataOutLen2);
    }

    /** Encrypts bsSrc (zero-padded to 8) under the data key of key set keyIndex: mod 0 ECB, 1 CBC from the 8-byte IV. */
    public int DukptEncryptDataIV(int keyType, int keyIndex, int mod, byte[] arrbsIV, int ivLen, byte[] bsSrc, int iLen, byte[] dataOut, int[] datalen, byte[] dataOut2, int[] dataOutLen2) {
        if (mod == 1 && (arrbsIV == null || ivLen != 8 || arrbsIV.length < 8)) {
            logfile.printLog(TAG + "===DukptEncryptDataIV IV error, ivLen: " + ivLen);
            return -1;
        }
        return dukpt("DukptEncryptDataIV", keyType, keyIndex, SEManager.DUKPT_DATA, mod, arrbsIV, bsSrc, iLen,
                dataOut, datalen, dataOut2, dataOutLen2);
    }

    private int dukpt(String name, int keyType, int keyIndex, int usage, int mode, byte[] iv, byte[] in, int inLen,
                      byte[] dataOut, int[] dataOutLen, byte[] ksnOut, int[] ksnOutLen) {
        logfile.printLog(TAG + "===" + name + ", keyType: " + keyType + ", keyIndex: " + keyIndex + ", mode: " + mode);
        if (keyIndex < 0 || in == null || inLen <= 0 || inLen > in.length || dataOut == null || dataOutLen == null
                || dataOutLen.length < 1 || ksnOut == null || ksnOut.length < KSN_LEN || ksnOutLen == null
                || ksnOutLen.length < 1) {
            logfile.printLog(TAG + "===" + name + " param error");
            return -1;
        }
        byte[] ksn = new byte[KSN_LEN];
        int ret = mSeManager.dukptCrypt(keyType, keyIndex, usage, mode, iv, in, inLen, dataOut, dataOutLen, ksn);
        logfile.printLog(TAG + "===" + name + " dukptCrypt: " + ret);
        if (ret != 0) {
            return ret;
        }
        System.arraycopy(ksn, 0, ksnOut, 0, KSN_LEN);
        ksnOutLen[0] = KSN_LEN;
        logfile.printLogHex(TAG + "===" + name + " out: ", dataOut, dataOutLen[0]);
        logfile.printLog(TAG + "===" + name + " ksn: " + Funs.bytesToHexString(ksn));
        return 0;
    }

    /** The current (last used) KSN of key set keySetNum, 10 bytes. */
    public int DukptGetKsn(int keySetNum, byte[] ksn) {
        if (keySetNum < 0 || ksn == null || ksn.length < KSN_LEN) {
            logfile.printLog(TAG + "===DukptGetKsn param error, keySetNum: " + keySetNum);
            return -1;
        }
        int ret = mSeManager.getDukptKsn(keySetNum, ksn);
        logfile.printLog(TAG + "===DukptGetKsn: " + ret + ", ksn: " + Funs.bytesToHexString(ksn));
        return ret;
    }

    /**
     * The secure element's RSA public key: rsaPublicKeyModel gets the modulus followed by the
     * exponent, the arrays their lengths.
     */
    public boolean getRSAPublicKeyModel(byte[] rsaPublicKeyModel, int[] rsaPublicKeyModelLen, int[] rsaPublicKeyExpLen) {
        if (rsaPublicKeyModel == null || rsaPublicKeyModelLen == null || rsaPublicKeyModelLen.length < 1
                || rsaPublicKeyExpLen == null || rsaPublicKeyExpLen.length < 1) {
            logfile.printLog(TAG + "===getRSAPublicKeyModel param error");
            return false;
        }
        int ret = mSeManager.getRsaPublicKey(rsaPublicKeyModel, rsaPublicKeyModelLen, rsaPublicKeyExpLen);
        logfile.printLog(TAG + "===getRsaPublicKey: " + ret);
        return ret == 0;
    }

    /** Loads key set keySet from a blob: IPEK(16) || KSN(10) encrypted (PKCS#1 v1.5) under the RSA public key. */
    public int loadDukptBlob(int keySet, byte[] blob, int len) {
        if (keySet < 0 || blob == null || len <= 0 || len > blob.length) {
            logfile.printLog(TAG + "===loadDukptBlob param error, keySet: " + keySet + ", len: " + len);
            return -1;
        }
        int ret = mSeManager.loadDukptBlob(keySet, blob, len);
        logfile.printLog(TAG + "===loadDukptBlob: " + ret);
        return ret;
    }
}
