/*
 * Wraps one shared Android SEManager handle in helpers that write master and work keys into
 * numbered slots, check key check values, run block encryption and decryption, and compute 8-byte
 * MACs. The handle lives in a static field that Maxq1850init opens, and getInstance reaches it
 * through the private constructor; most static helpers use the field directly, so one of those two
 * must run first. The key writers delete a slot before downloading into it. Many then encrypt zero
 * bytes and compare a prefix of the result with a caller check value, returning -1024 on a
 * mismatch. The MAC routines XOR or chain 8-byte blocks and send each block cipher call through
 * the DES helpers or SEManager.
 */
package com.selderix.sdk.pinpad.utils;

import android.device.SEManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import com.selderix.file.logfile;
import com.selderix.sdk.utils.Funs;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class Ped {
    /**
     * Scratch slot 19, where Selderix_PciWriteWorkKey loads and checks a key before writing it to
     * its real slot; the key is left there afterwards.
     */
    public static final int _PED_TESTKEY_ID = 19;
    /**
     * Singleton created on first getInstance call.
     */
    private static Ped pinPad = null;
    /**
     * One handle shared by every method; Maxq1850init replaces it and close releases it.
     */
    private static SEManager mMaxqManager;

    private static int SFFlag = 1;
    private static final String TAG = "SELDERIX_PosPed";
    private static int PinpadId = 0;
    private static final int BLOCK_OFFSET = 1024;
    /**
     * Per-slot stride used by getKeyAddrOffset; 15 slots of 19 bytes make up the 285 bytes given
     * to each key type.
     */
    private static final int BLOCK_KEY_BUFFER_LENGHT = 19;

    /**
     * Builds the instance on first use, and that construction opens the SEManager; later calls
     * return the same object.
     */
    public static Ped getInstance() {
        if (pinPad == null) {
            pinPad = new Ped();
        }
        return pinPad;
    }

    private Ped() {
        Maxq1850init();
    }

    /**
     * Replaces the shared handle on every call, so calling it again drops the previous one;
     * returns true only when open() reports 0.
     */
    public static boolean Maxq1850init() {
        mMaxqManager = new SEManager();
        return mMaxqManager.open() == 0;
    }

    /**
     * Folds inbuf into 16 bytes, converts them with Funs.BcdToAsc into 32 bytes, then runs two
     * chained encryptions with key type 0, slot 3 and algorithm code 3 under a zero IV. The first
     * 16 converted bytes are encrypted, that result is XORed with the last 16 and encrypted again,
     * and the first 16 converted bytes of the final cipher go to outbuf. Returns 0, or -1 when
     * either SEManager call returns a negative code.
     */
    public static int tidSNEncrypt1(int inlen, byte[] inbuf, byte[] outbuf) {
        int i, j;
        int iRet = 0;
        int inlenLoop = 0;
        byte[] outdata = new byte[16];

        byte[] inbufTmp = new byte[32];
        byte[] outbufTmp = new byte[32];
        byte[] reslen = new byte[2];
        byte[] ivData0 = new byte[16];
        // Rounds up to whole 16-byte blocks; inlen 20 gives 2 blocks, inlen 32 gives 2, and inlen
        // 0 gives 0, which skips the fold and leaves all zeros.
        if (inlen % 16 != 0) {
            inlenLoop = inlen / 16 + 1;
        } else {
            inlenLoop = inlen / 16;
        }
        // Newly allocated, so bytes past inlen are zero; for inlen 20 the buffer is 32 bytes long
        // and bytes 20..31 are zero padding.
        byte[] IncryptBuf1 = new byte[16 * inlenLoop];

        System.arraycopy(inbuf, 0, IncryptBuf1, 0, inlen);
        Arrays.fill(inbufTmp, (byte) 0);

        //异或做16字节
        for (j = 0; j < inlenLoop; j++) {
            for (i = 0; i < 16; i++) {
                inbufTmp[i] = (byte) (inbufTmp[i] ^ IncryptBuf1[j * 16 + i]);
            }
        }
        // outbufTmp keeps both 16-byte halves: the first is encrypted next and the second is XORed
        // in after that step.
        Funs.BcdToAsc(outbufTmp, inbufTmp, 32);

        Arrays.fill(inbufTmp, (byte) 0);

        System.arraycopy(outbufTmp, 0, inbufTmp, 0, 16);

        Arrays.fill(ivData0, (byte) 0);

        logfile.printLogHex("tidSNEncrypt1，encryptData1 输入 :", inbufTmp, 16);
        // Opens a handle lazily when none exists; the open result is not checked here.
        if (mMaxqManager == null) {
            mMaxqManager = new SEManager();
            mMaxqManager.open();
        }
        iRet = mMaxqManager.encryptData(0, 0, 3, ivData0, 16, 0, inbufTmp, 16, outdata, reslen);

        logfile.printLog("tidSNEncrypt1，encryptData===iRet=" + iRet);

        // Only negative codes stop the method; a positive code goes on to the XOR step.
        if (iRet < 0) {
            return -1;
        }
        //异或
        logfile.printLogHex("tidSNEncrypt1，encryptData1 输出 :", outdata, 16);
        Arrays.fill(inbufTmp, (byte) 0);
        System.arraycopy(outdata, 0, inbufTmp, 0, 16);
        // Chains the two halves: cipher of the first half XOR the second half becomes the second
        // input.
        for (i = 0; i < 16; i++) inbufTmp[i] ^= outbufTmp[i + 16];


        Arrays.fill(outdata, (byte) 0);
        // Same key, algorithm and zero IV as the first call; outdata was cleared so stale bytes do
        // not carry over.
        iRet = mMaxqManager.encryptData(0, 0, 3, ivData0, 16, 0, inbufTmp, 16, outdata, reslen);
        if (iRet < 0) {
            logfile.printLog("tidSNEncrypt1，mMaxqManager.encryptData2 失败 iRet =" + iRet);
            return -1;
        }
        Arrays.fill(inbufTmp, (byte) 0);
        System.arraycopy(outdata, 0, inbufTmp, 0, 16);

        Arrays.fill(outbufTmp, (byte) 0);
        // Only the first 16 converted bytes reach outbuf, which must hold at least 16.
        Funs.BcdToAsc(outbufTmp, inbufTmp, 32);
        //输出
        System.arraycopy(outbufTmp, 0, outbuf, 0, 16);
        return 0;
    }

    /**
     * Clears slot nKeyNo+2 in key types 1 to 7, ignoring each delete result, then downloads the
     * key into that slot with mode 0 and returns the download code.
     */
    public static int Selderix_PCIWriteMKey(int nKeyTpye, int nKeyNo, int nKeyLen, byte[] pKeyIn) {
        byte[] keyOut = new byte[16];
        byte[] keyStatus = new byte[1];
        int nTempKeyNo = nKeyNo + 2;// 下载的密钥从第三个位置开始存放
        // The byte cast wraps values above 127 to negatives, for example 200 becomes -56, before
        // the value goes to downloadKey; nKeyNo 1 stores into slot 3.
        int nKeytype = (byte) nKeyTpye;

        // Delete Master Key
        for (int i = 1; i <= 7; i++)
            mMaxqManager.deleteKey(i, nTempKeyNo, keyOut, keyStatus);
        Log.e("Ped", "loadKey---");
        // Download Master Key
        return mMaxqManager.downloadKey(nKeytype, nTempKeyNo, 0, pKeyIn, nKeyLen, keyOut, keyStatus);
    }
    /**
     * Runs one block operation with key type 4 and an 8-byte zero IV. The type argument goes into
     * SEManager's second position, where other callers pass the slot, and keyno goes into the
     * third, where they pass the algorithm code; callers here pass 100 or 101 for type and 1 for
     * keyno.
     */
    public static int Selderix_PCITekDE(int type, int keyno, int inlength, byte[] indata, byte[] outdata, int flag) {
        byte[] keyStatus = new byte[1];
        byte[] iv = new byte[8];
        int result = -1;
        // flag 1 encrypts; any other value decrypts.
        if (flag == 1) {
            result = mMaxqManager.encryptData(4, type, keyno, iv, 8, 0, indata, inlength, outdata, keyStatus);
        } else {
            result = mMaxqManager.decryptData(4, type, keyno, iv, 8, 0, indata,
                    inlength, outdata, keyStatus);
        }

        return result;
    }
    /**
     * Writes a key into slot nKeyNo of type nKeytype, optionally decrypting it first with the
     * key-encryption key nKEKeyNo. A non-empty pKeyCheck is checked twice: in software before the
     * write when isEncKey is set, and on the device after the write by encrypting 8 zero bytes
     * with algorithm code 1.
     */
    public static int Selderix_PCIWriteMKey(int nKeytype, int nKeyNo, int nKEKeyNo, int nKeyLen, byte[] pKeyIn, byte[] pKeyCheck, boolean isEncKey) {
        byte[] keyOut = new byte[16];
        byte[] keyStatus = new byte[1];
        byte[] data8x0 = new byte[8];

        int nkeyType = (byte) nKeytype;

        if (isEncKey) {
            // Decryption is done in place, so the clone keeps the caller's array unchanged.
            pKeyIn = pKeyIn.clone();
            // encrypt 0 and algor 0 in calcDes mean decrypt with algorithm code 1, using key type
            // 4 at slot nKEKeyNo.
            int ret = calcDes(4, nKEKeyNo, pKeyIn.length, pKeyIn, pKeyIn, 0, 0);
            if (ret != 0) {
                return ret;
            }
            // Software check value: 8 zero bytes under the decrypted key, computed before anything
            // is written so a wrong key is rejected without touching the slot.
            byte[] tgtKeychkval = _3DES.ThreeDes_crypt16(data8x0, pKeyIn);
            logfile.printLog("Selderix_PCIWriteMKey—isEncKey=true, 加密8个0：" + Funs.bytesToHexString(tgtKeychkval));
            if (pKeyCheck != null && pKeyCheck.length > 0 && Funs.comparabytes(pKeyCheck, tgtKeychkval, pKeyCheck.length) != 0) {
                return -1024;
            }
        }

        // The delete result is only logged; the download goes ahead even if the delete fails.
        logfile.printLog("SELDERIX_PosPed===deleteKey---" + mMaxqManager.deleteKey(nkeyType, nKeyNo, keyOut, keyStatus));

        // Download Master Key
        int ret = mMaxqManager.downloadKey(nkeyType, nKeyNo, 0, pKeyIn, nKeyLen, keyOut, keyStatus);
        logfile.printLog("SELDERIX_PosPed===downloadKey---" + ret);

        // Device-side check: only the first pKeyCheck.length bytes are compared, so a 3- or 4-byte
        // check value is accepted.
        if (pKeyCheck != null && pKeyCheck.length > 0) {
            byte[] iv = new byte[8];
            byte[] encOut = new byte[32];
            ret = mMaxqManager.encryptData(nkeyType, nKeyNo, 1, iv, 8, 0, data8x0, 8, encOut, keyStatus);
            logfile.printLog("SELDERIX_PosPed===encryptData---" + ret);

            if (Funs.comparabytes(pKeyCheck, encOut, pKeyCheck.length) != 0) {
                return -1024;
            }
        }
        // When a check value is given, the encryptData code replaces the download code, so a
        // failed download is not reported on that path.
        return ret;
    }

    /**
     * Rejects slots at or below 0 with -1, writes the key, then verifies it according to nType.
     * 'M' encrypts 16 zero bytes with algorithm code 3 and a 16-byte zero IV; 'T' encrypts 8 zero
     * bytes with algorithm code 1 and an 8-byte zero IV. A missing or empty check value skips
     * verification.
     */
    public static int Selderix_PCIWriteMKey(int nKeytype, int nKeyNo, int nKeyLen, byte[] pKeyIn, byte[] pKeyCheck, char nType) {
        byte[] keyOut = new byte[16];
        byte[] keyStatus = new byte[1];

        logfile.printLog("Selderix_PCIWriteMKeyEx start --");

        if (nKeyNo <= 0) {
            logfile.printLog("ERR:Selderix_PCIWriteMKeyEx ->key_no:" + nKeyNo);
            return -1;
        }
        // Delete Master Key
        mMaxqManager.deleteKey(nKeytype, nKeyNo, keyOut, keyStatus);
        // Download Master Key
        logfile.printLog("mMaxqManager.downloadKey key_no=" + nKeyNo);
        // If this download fails, its code is returned straight away and nType is never examined.
        int iRet = mMaxqManager.downloadKey(nKeytype, nKeyNo, 0, pKeyIn, nKeyLen, keyOut, keyStatus);

        logfile.printLog("Selderix_PCIWriteMKey_downloadKey：" + iRet);

        if (iRet == 0) {
            if (nType == 'M') {
                if (pKeyCheck == null || pKeyCheck.length <= 0) {
                    return iRet;
                }
                byte[] key = new byte[16];
                byte[] data = new byte[16];
                byte[] outdata = new byte[32];

                // If the check value matches, the encryptData code becomes the result, so a
                // nonzero encrypt code still reaches the caller.
                iRet = mMaxqManager.encryptData(nKeytype, nKeyNo, 3, key, 16, 0, data, 16, outdata, keyStatus);
                logfile.printLogHex("Selderix_PCIWriteMKeyEx M value= ", outdata, 16);
                if (Funs.comparabytes(pKeyCheck, outdata, pKeyCheck.length) != 0)
                    return -1024;
            } else if (nType == 'T') {
                if (pKeyCheck == null || pKeyCheck.length <= 0) {
                    return iRet;
                }

                byte[] key = new byte[8];
                byte[] data = new byte[8];
                byte[] outdata = new byte[32];

                iRet = mMaxqManager.encryptData(nKeytype, nKeyNo, 1, key, 8, 0, data, 8, outdata, keyStatus);
                logfile.printLogHex("Selderix_PCIWriteMKeyEx T value= ", outdata, 8);
                if (Funs.comparabytes(pKeyCheck, outdata, pKeyCheck.length) != 0)
                    return -1024;
            } else {
                // Any nType other than 'M' or 'T' returns -1 after the key has already been
                // written, so the slot keeps the new key.
                return -1;
            }
        }

        return iRet;
    }

    /**
     * Writes a 16-byte master key whose first 16 bytes in pKeyIn are ciphertext. With isTek, a
     * nonzero check value is first stored as a type-17 record tied to key type 4 slot 100, the
     * ciphertext is decrypted with slot 100, and the plaintext is written to nKeytype/nKeyNo.
     * Without isTek, a type-17 record is built from the ciphertext encrypted under slot 100 or a
     * temporary slot 101, and keyData is then written to nKeytype/nKeyNo.
     */
    public static int Selderix_PCIWriteMKeyEx(int nKeytype, int nKeyNo, int nKeyLen, byte[] pKeyIn, byte[] pKeyCheck, char nType, boolean isTek) {
        byte[] keyOut = new byte[16];
        byte[] keyStatus = new byte[1];

        logfile.printLog("Selderix_PCIWriteMKeyEx start --");

        // pKeyIn must hold at least 16 bytes, or the copy throws.
        byte[] keyData = new byte[16];
        System.arraycopy(pKeyIn, 0, keyData, 0, 16);       //密文

        byte[] keyCheck = pKeyCheck;
        // A block of 25 bytes or more carries its own check value: bytes 0..15 are the key, byte
        // 16 is skipped and bytes 17..24 are the check value, which replaces pKeyCheck.
        if (nKeyLen >= 25) {
            keyCheck = new byte[8];
            System.arraycopy(pKeyIn, 17, keyCheck, 0, 8);       //keycheckValue
        }

        int iRet;
        if (isTek) {            //密文为TEK加密下来，需要使用TEK对密文解密
            byte[] data8x0 = new byte[8];
            // A check value of 8 zero bytes counts as absent, so no type-17 record is written.
            if (keyCheck != null && keyCheck.length > 0 && Funs.comparabytes(keyCheck, data8x0, 8) != 0) {
                logfile.printLog("Selderix_PCIWriteMKeyEx===checkVaule：" + Funs.bytesToHexString(keyCheck));
                mMaxqManager.deleteKey(17, nKeyNo, keyOut, keyStatus);     //先写入校验，再写明文，放一个密文
                // Both records use 4 and 100 as the third and fourth arguments, plus 10 and the
                // check value; a nonzero code stops the write before decryption.
                iRet = mMaxqManager.downloadKeyEx(17, nKeyNo, 4, 100
                        , 1, keyData, 16, 10, keyCheck, keyCheck.length, keyOut, keyStatus);
                logfile.printLog("先校验checkValue===downloadKeyEx：" + iRet);
                if (iRet != 0) {
                    logfile.printLog("Selderix_PCIWriteMKeyEx_downloadKeyEx：" + iRet);
                    return iRet;
                }
            }

            //解密密文得到主密钥明文
            byte[] keyPlain = new byte[16];
            // flag 0 means decrypt; the plaintext in keyPlain is what gets stored in the target
            // slot.
            iRet = Selderix_PCITekDE(100, 1, keyData.length, keyData, keyPlain, 0);
            logfile.printLog("TEK解密密文===Selderix_PCITekDE：" + iRet);
            if (iRet != 0)
                return iRet;

            //TEK解密得到明文后写入主密钥明文实际区
            logfile.printLog("deleteKey：" + mMaxqManager.deleteKey(nKeytype, nKeyNo, keyOut, keyStatus));
            // The delete above is only logged; this download code is the result of the isTek path.
            iRet = mMaxqManager.downloadKey(nKeytype, nKeyNo, 0x00, keyPlain, 16, keyOut, keyStatus);   //写入主密钥明文
            logfile.printLog("写入主密钥明文===downloadKey：" + iRet);
            return iRet;
        } else {
            byte[] data8x0 = new byte[8];
            if (keyCheck != null && keyCheck.length > 0 && Funs.comparabytes(keyCheck, data8x0, 8) != 0) {   //校验值不为全0
                //设置TEK密钥
                byte[] keyPlain = new byte[16];

                // flag 1 encrypts keyData under slot 100; the result in keyPlain is ciphertext
                // even though the buffer name says otherwise.
                int ret = Selderix_PCITekDE(100, 1, keyData.length, keyData, keyPlain, 1);
                logfile.printLog("Selderix_PCIWriteMKeyEx==先用TEK加密成密文：" + ret);
                // A return of 23 sends the write through the temporary slot 101; any other code,
                // success included, takes the slot-100 path below.
                if (ret == 23) {
                    // Temporarily stores keyData itself as key type 4 slot 101, so it can encrypt
                    // itself in the next call.
                    mMaxqManager.deleteKey(4, 101, keyOut, keyStatus);       //保存TEK对应的密钥的明文
                    iRet = mMaxqManager.downloadKey(4, 101, 0x00, keyData, 16, keyOut, keyStatus);
                    logfile.printLog("Selderix_PCIWriteMKeyEx==写入一个主密钥明文本身作为TEK==downloadKey：" + iRet);
                    if (iRet != 0) {
                        return iRet;
                    }
                    //用模拟的TEK重新加密密钥明文
                    iRet = Selderix_PCITekDE(101, 1, keyData.length, keyData, keyPlain, 1);
                    logfile.printLog("Selderix_PCIWriteMKeyEx==明文加密成密文==Selderix_PCITekDE：" + iRet);
                    if (iRet != 0) {
                        return iRet;
                    }
                    //重新写一遍MAK密文
                    mMaxqManager.deleteKey(17, nKeyNo, keyOut, keyStatus);
                    // Must run while slot 101 still holds the key, because the record names 4 and
                    // 101 as the third and fourth arguments.
                    iRet = mMaxqManager.downloadKeyEx(17, nKeyNo, 4, 101
                            , 1, keyPlain, 16, 10, keyCheck, keyCheck.length, keyOut, keyStatus);
                    logfile.printLog("先写入定制类型_MASTKEY_ENC==7中校验checkValue===downloadKeyEx：" + iRet);
                    if (iRet != 0) {
                        return iRet;
                    }
                    //删除TEK
                    iRet = mMaxqManager.deleteKey(4, 101, keyOut, keyStatus);
                    logfile.printLog("先校验checkValue===deleteKey：" + iRet);
                    if (iRet != 0) {
                        logfile.printLog("Selderix_PCIWriteMKeyEx===downloadKeyEx：" + iRet);
                        return iRet;
                    }
                } else {
                    logfile.printLog("Selderix_PCIWriteMKeyEx==明文加密成密文==Selderix_PCITekDE：" + ret);
                    // Uses keyPlain from the slot-100 encryption whatever code that call returned.
                    mMaxqManager.deleteKey(17, nKeyNo, keyOut, keyStatus);     //先写入校验，再写明文，放一个密文
                    iRet = mMaxqManager.downloadKeyEx(17, nKeyNo, 4, 100
                            , 1, keyPlain, 16, 10, keyCheck, keyCheck.length, keyOut, keyStatus);
                    logfile.printLog("先校验checkValue===downloadKeyEx：" + iRet);
                    if (iRet != 0) {
                        logfile.printLog("Selderix_PCIWriteMKeyEx_downloadKeyEx：" + iRet);
                        return iRet;
                    }
                }
            } else {
                // With no usable check value, the whole pKeyIn is written at its own length, and
                // that download result is not kept.
                logfile.printLog("deleteKey：" + mMaxqManager.deleteKey(nKeytype, nKeyNo, keyOut, keyStatus));
                mMaxqManager.downloadKey(nKeytype, nKeyNo, 0x00, pKeyIn, pKeyIn.length, keyOut, keyStatus);
            }

            //写入主密钥
            logfile.printLog("deleteKey：" + mMaxqManager.deleteKey(nKeytype, nKeyNo, keyOut, keyStatus));
            // Every non-TEK branch ends here: the slot is cleared again and rewritten with the
            // 16-byte keyData, replacing whatever the branch wrote.
            iRet = mMaxqManager.downloadKey(nKeytype, nKeyNo, 0x00, keyData, 16, keyOut, keyStatus);   //写入主密钥明文
            logfile.printLog("写入主密钥明文===downloadKey：" + iRet);
        }

        return iRet;
    }

    /**
     * Deletes slot nKeyNo of key type 4 only.
     */
    public static int deleteMkey(int nKeyNo) {
        byte[] keyOut = new byte[16];
        byte[] keyStatus = new byte[1];
        return mMaxqManager.deleteKey(4, nKeyNo, keyOut, keyStatus);
    }

    /**
     * Releases the shared handle; static helpers that use mMaxqManager need Maxq1850init again
     * before they can work.
     */
    public static void close() {
        mMaxqManager.close();
    }

    /**
     * Sweeps slots 1 to 19 in key types 1 to 7, which is 133 deletes. Only the code of the last
     * one, type 7 slot 19, is returned, so earlier failures go unreported.
     */
    public static int cleankey() {
        int ret = -1;
        byte[] keyOut = new byte[16];
        byte[] keyStatus = new byte[1];

        for (int i = 1; i < 20; i++) {// clean up all keys
            for (int j = 1; j <= 7; j++) {
                ret = mMaxqManager.deleteKey(j, i, keyOut, keyStatus);
            }
        }
        return ret;
    }

    /**
     * Fills rand from the secure element and returns its code; the status byte is dropped.
     */
    public int getRandom(byte[] rand) {
        byte[] status = new byte[1];
        return mMaxqManager.generateRandomData(rand, status);
    }

    /**
     * Runs one 8-byte-IV operation with algorithm code 1; bMode 1 encrypts and anything else
     * decrypts.
     */
    public static int Selderix_PciDes(int nKeytype, int nKeyNo, int nKeysrcLen, byte[] pKeySrc, byte[] pKeyDest, int bMode) {
        byte[] keyStatus = new byte[1];
        byte[] iv = new byte[8]; //初始向量
        int ret;

        // The byte cast wraps key types above 127 into negatives before the call.
        nKeytype = (byte) nKeytype;

        if (bMode == 1) {
            ret = mMaxqManager.encryptData(nKeytype, nKeyNo, 1, iv, 8, 0, pKeySrc,
                    nKeysrcLen, pKeyDest, keyStatus);
        } else {
            ret = mMaxqManager.decryptData(nKeytype, nKeyNo, 1, iv, 8, 0, pKeySrc,
                    nKeysrcLen, pKeyDest, keyStatus);
        }
        // Logs the status byte SEManager filled; only the return code goes back to the caller.
        Log.d("PinPadImpl", "ped.Selderix_PciDes(): reslen " + keyStatus[0]);
        return ret;
    }

    /**
     * Runs one operation with algorithm code 3 and a 16-byte zero IV; bMode 1 encrypts and
     * anything else decrypts.
     */
    public static int Selderix_PciSm4(int nKeytype, int nKeyNo, int nKeysrcLen, byte[] pKeySrc, byte[] pKeyDest, int bMode) {
        byte[] keyStatus = new byte[1];
        byte[] iv = new byte[16]; //初始向量
        int ret;

        if (bMode == 1) {
            // Calls always go to key type 4, slot 3; the nKeytype argument is never read and
            // nKeyNo is overwritten on both branches.
            nKeyNo = 3;
            logfile.printLog(" mMaxqManager.encryptData key_no=" + nKeyNo);
            ret = mMaxqManager.encryptData(4, nKeyNo, 3, iv, 16, 0, pKeySrc,
                    nKeysrcLen, pKeyDest, keyStatus);
        } else {
            logfile.printLog("inlen=" + nKeysrcLen);
            nKeyNo = 3;
            logfile.printLog(" mMaxqManager.decryptData key_no=" + nKeyNo);
            ret = mMaxqManager.decryptData(4, nKeyNo, 3, iv, 16, 0, pKeySrc,
                    nKeysrcLen, pKeyDest, keyStatus);
        }
        Log.d("PinPadImpl", "ped.Selderix_PciSm4(): reslen " + keyStatus[0]);
        return ret;
    }

    /**
     * Like the six-argument version, but the caller chooses the algorithm code and the key type is
     * passed without a byte cast.
     */
    public static int Selderix_PciDes(int nKeytype, int nKeyNo, int nKeysrcLen, byte[] pKeySrc, byte[] pKeyDest, int bMode, int nAlgorithm) {
        byte[] keyStatus = new byte[1];
        byte[] iv = new byte[8]; //初始向量
        int ret;

        if (bMode == 1) {
            ret = mMaxqManager.encryptData(nKeytype, nKeyNo, nAlgorithm, iv, 8, 0, pKeySrc,
                    nKeysrcLen, pKeyDest, keyStatus);
        } else {
            ret = mMaxqManager.decryptData(nKeytype, nKeyNo, nAlgorithm, iv, 8, 0, pKeySrc,
                    nKeysrcLen, pKeyDest, keyStatus);
        }
        Log.d("PinPadImpl", "ped.Selderix_PciDes(): reslen " + keyStatus[0]);
        return ret;
    }

    /**
     * Writes the bitwise complement of the first nValidSize bytes, for example 0x0F becomes 0xF0.
     * Each index is read before it is written, so strIn and strOut may be the same array.
     */
    public static void Selderix_NOT(byte[] strIn, int nValidSize, byte[] strOut) {
        int i;
        for (i = 0; i < nValidSize; i++) {
            strOut[i] = (byte) ~strIn[i];
        }
    }

    /**
     * Loads pKeyIn into scratch slot 19 as key type 3 and encrypts 8 zero bytes with algorithm
     * code 1. When iKCVFlag is 1, the first 4 bytes must match pKcv. The key is then downloaded
     * into nKeytype/nKeyNo, and the method ends with a type-4 decryption whose output is thrown
     * away. Returns -1 if the scratch load fails, -2 if the check encryption fails and -1024 on a
     * check mismatch.
     */
    public static int Selderix_PciWriteWorkKey(
            int nKeytype, int nKeyNo, int nKEKeyNo, byte[] pKeyIn, int cipherKeyAlg, byte[] pKcv, int iKCVFlag) {
        int i;
        int ret = -10;
        byte[] keyStatus = new byte[1];
        byte[] iv = new byte[8];
        byte[] outdata = new byte[16];
        byte[] trackcy = new byte[33];
        byte[] data = new byte[33];
        for (i = 1; i <= 7; i++) {
            ret = mMaxqManager.deleteKey(i, _PED_TESTKEY_ID, outdata, keyStatus);
        }
        Log.e("Selderix_PciWriteWorkKey", "deleteKey:" + ret);
        // cipherKeyAlg and nKEKeyNo sit in the third and fifth positions, where the master-key
        // writers pass 0 and the key length.
        ret = mMaxqManager.downloadKey(3, _PED_TESTKEY_ID,
                cipherKeyAlg, pKeyIn, nKEKeyNo, outdata, keyStatus);
        Log.e("Selderix_PciWriteWorkKey", "loadKey:" + ret);
        if (ret != 0) {
            return -1;
        }
        //---------------- DES 验证KCV ----------------
        Arrays.fill(trackcy, (byte) 0);
        Arrays.fill(data, (byte) 0);

        ret = mMaxqManager.encryptData(3, _PED_TESTKEY_ID, 1, iv,
                8, 0, trackcy, 8, data, keyStatus);
        if (ret != 0) {
            return -2;
        }

        // Only 4 bytes are compared, so pKcv needs at least 4 bytes when iKCVFlag is 1.
        if (iKCVFlag == 1 && Funs.comparabytes(pKcv, data, 4) != 0) {
            return -1024;
        }
        //--------------- DES 验证结束-------------------

        //--------------- 写密文任务密钥-------------------
        for (i = 1; i <= 7; i++) {
            // Deletes only in the matching type, and only when nKeytype is between 1 and 7; other
            // types download without a prior delete.
            if (i == nKeytype) {
                mMaxqManager.deleteKey(i, nKeyNo, outdata, keyStatus);
            }
        }

        ret = mMaxqManager.downloadKey((byte) nKeytype, nKeyNo, cipherKeyAlg, pKeyIn,
                nKEKeyNo, outdata, keyStatus);
        if (ret != 0) {
            return ret;
        }
        // The method result is the code of this decryption: key type 4, slot cipherKeyAlg, length
        // nKEKeyNo, mode decrypt.
        return Selderix_PciDes(4, cipherKeyAlg, nKEKeyNo, pKeyIn, new byte[16], 0);
    }

    /**
     * Clears slot nKeyNo in all 7 key types, downloads the block, then encrypts 8 zero bytes with
     * the new key. On success it writes the first 4 bytes of that cipher into pKcv, which serves
     * as an output here.
     */
    public static int PciWriteWorkKey(int nKeyType, int nKeyNo, int nKeylen, byte[] pKeyBlock, int cipherKeyAlg, byte[] pKcv) {


        byte[] keyStatus = new byte[1];
        byte[] outdata = new byte[16];
        for (int i = 1; i <= 7; i++) {
            mMaxqManager.deleteKey(i, nKeyNo, outdata, keyStatus);
        }

        int ret = mMaxqManager.downloadKey(nKeyType, nKeyNo, cipherKeyAlg, pKeyBlock, nKeylen, outdata, keyStatus);
        if (ret != 0) {
            return ret;
        }


        // --------------000000000验证--------------------------
        byte[] indata = new byte[8];

        byte[] keyRData = new byte[16];

        // Passes through the six-argument DES helper, so nKeyType is byte-cast and algorithm code
        // 1 is used.
        ret = Selderix_PciDes(nKeyType, nKeyNo, 8, indata, keyRData, 1);
        if (ret == 0) {
            // pKcv must hold at least 4 bytes; on failure it is left untouched and the error code
            // is returned.
            System.arraycopy(keyRData, 0, pKcv, 0, 4);
        }
        return ret;
    }

    // iMode: 0x00, 0x01, 0x11, 0x10; 其他返回 -2
    public int GetMac(byte iKeyIndex, int nMessLen, byte[] pInBuf, byte[] pMacOut, byte iMode) {
        int i = 0, k = 0, nBlock = 0;
        byte[] pszKey = new byte[8 + 1];

        byte[] pszWorkBuf = new byte[17];
        // The 8 extra bytes stay zero and act as padding; with nMessLen 13 there are 2 blocks,
        // indices 0..15 are read and bytes 13..15 are zero.
        byte[] pszInData = new byte[8 + nMessLen];

        byte[] pChar = new byte[17];

        System.arraycopy(pInBuf, 0, pszInData, 0, nMessLen);
        if (nMessLen % 8 == 0)
            nBlock = nMessLen / 8;
        else
            nBlock = (nMessLen / 8) + 1;

        // X9.9计算
        if (iMode == 0) {
            // Mode 0x00 XORs every block into one 8-byte value and encrypts it once.
            System.err.println("GetMac():0x00");
            Arrays.fill(pszWorkBuf, (byte) 0x00);
            for (i = 0; i < nBlock; i++) {
                for (k = 0; k < 8; k++) {
                    pszWorkBuf[k] ^= pszInData[i * 8 + k];
                }
                pszWorkBuf[8] = 0;
            }

            // pChar is larger than 8 bytes, and only its first 8 are copied to pMacOut.
            int iRet = Selderix_PciDes(3, iKeyIndex, 8, pszWorkBuf,
                    pChar, 1);
            if (iRet != 0)
                return iRet;
            System.arraycopy(pChar, 0, pMacOut, 0, 8);
            return 0;
        } else if (iMode == 1) // ECB 计算
        {
            System.err.println("GetMac():0x01");
            byte[] szKey1 = new byte[8];
            byte[] szKey2 = new byte[8];

            Arrays.fill(szKey1, (byte) 0x00);
            Arrays.fill(szKey2, (byte) 0x00);

            for (i = 0; i < nBlock; i++) {
                // Mode 0x01 chains blocks: each block is XORed with the previous cipher, starting
                // from zero, then encrypted, so with 2 blocks the MAC is E(E(B1) XOR B2).
                System.arraycopy(szKey2, 0, szKey1, 0, 8);
                for (k = 0; k < 8; k++) {
                    szKey1[k] ^= pszInData[i * 8 + k];
                }
                int iRet = Selderix_PciDes(3, iKeyIndex, 8, szKey1,
                        szKey2, 1);
                if (iRet != 0)
                    return iRet;
            }
            System.arraycopy(szKey2, 0, pMacOut, 0, 8);
            return 0;
        } else if (iMode == 17) // 银商计算
        {
            System.err.println("GetMac():0x11");
            byte[] szKey1 = new byte[8];
            byte[] szKey2 = new byte[8];

            Arrays.fill(szKey1, (byte) 0x00);
            Arrays.fill(szKey2, (byte) 0x00);

            for (i = 0; i < nBlock; i++) {
                System.arraycopy(szKey2, 0, szKey1, 0, 8);
                for (k = 0; k < 8; k++) {
                    szKey1[k] ^= pszInData[i * 8 + k];
                }
                // Chains all blocks under slot 4, then decrypts with slot 5 and encrypts again
                // with slot 4; iKeyIndex is not used in this mode.
                int iRet = Selderix_PciDes(3, 4, 8, szKey1,
                        szKey2, 1);
                if (iRet != 0)
                    return iRet;
            }

            Arrays.fill(szKey1, (byte) 0x00);
            int iRet = Selderix_PciDes(3, 5, 8, szKey2, szKey1, 0);
            if (iRet != 0)
                return iRet;

            Arrays.fill(szKey2, (byte) 0x00);
            iRet = Selderix_PciDes(3, 4, 8, szKey1, szKey2, 1);
            if (iRet != 0)
                return iRet;

            System.arraycopy(szKey2, 0, pMacOut, 0, 8);
            return 0;
        } else if (iMode == 16) // 中行计算
        {
            System.err.println("GetMac():0x10");
            Arrays.fill(pszWorkBuf, (byte) 0x00);
            byte[] pZMKKVBuf = new byte[8];
            // pZMKKVBuf starts at zero from allocation, so the loop yields the XOR of every block.
            for (i = 0; i < nBlock; i++) {

                for (k = 0; k < 8; k++) {
                    pZMKKVBuf[k] ^= pszInData[i * 8 + k];
                }
            }
            // Converts the 8 XORed bytes into 16 bytes of pChar; the first 8 are encrypted and the
            // second 8 are XORed into that cipher.
            Funs.BcdToAsc(pChar, pZMKKVBuf, 16);
            pChar[8 + 8] = 0;
            System.arraycopy(pChar, 0, pZMKKVBuf, 0, 8);
            int iRet = Selderix_PciDes(3, iKeyIndex, 8, pZMKKVBuf,
                    pszKey, 1);
            if (iRet != 0)
                return iRet;

            Arrays.fill(pZMKKVBuf, (byte) 0x00);
            for (k = 0; k < 8; k++) {
                pZMKKVBuf[k] = pszKey[k];
                pZMKKVBuf[k] ^= pChar[k + 8];
            }
            Arrays.fill(pszKey, (byte) 0x00);
            iRet = Selderix_PciDes(3, iKeyIndex, 8, pZMKKVBuf,
                    pszKey, 1);
            if (iRet != 0)
                return iRet;

            Arrays.fill(pZMKKVBuf, (byte) 0x00);
            System.arraycopy(pszKey, 0, pZMKKVBuf, 0, 8);
            Arrays.fill(pChar, (byte) 0x00);
            // The second cipher is converted the same way, and its first 8 converted bytes form
            // the MAC.
            Funs.BcdToAsc(pChar, pZMKKVBuf, 16);
            System.arraycopy(pChar, 0, pMacOut, 0, 8);
            return 0;
        }
        return -2;
    }

    /**
     * Deletes the slot only in nKeyType, then calls downloadKeyEx with 4 as the third argument,
     * cipherKeyAlg as the fourth and the whole key buffer.
     */
    public int pciWriteWorkKey_EX(int nKeyType, int nKeyNo, int nKeylen, byte[] pKeyBlock, int cipherKeyAlg, byte[] pKcv) {

        byte[] keyOut = new byte[16];
        byte[] keyStatus = new byte[1];
        logfile.printLog("Selderix_PCIWriteMKeyEx start --");

        byte[] keyData = pKeyBlock;
        byte[] keyCheck = pKcv;
        // Only a block of exactly 25 bytes is split: bytes 0..15 are the key, byte 16 is skipped
        // and bytes 17..24 are the check value; any other length passes pKeyBlock and pKcv
        // unchanged.
        if (nKeylen == 25) {
            keyData = new byte[16];
            keyCheck = new byte[8];
            System.arraycopy(pKeyBlock, 0, keyData, 0, 16);       //密文
            System.arraycopy(pKeyBlock, 17, keyCheck, 0, 8);       //keycheckValue
        }
        logfile.printLog("deleteKey：" + mMaxqManager.deleteKey(nKeyType, nKeyNo, keyOut, keyStatus));

        int iRet;
        byte[] data8x0 = new byte[8];
        // A nonzero check value is passed with 10 in the eighth position; a null, empty or
        // all-zero one is passed with 0, and a null check value is given length 0.
        if (keyCheck != null && keyCheck.length > 0 && Funs.comparabytes(keyCheck, data8x0, 8) != 0) {   //校验值不为全0
            iRet = mMaxqManager.downloadKeyEx(nKeyType, nKeyNo, 4, cipherKeyAlg, 1,
                    keyData, keyData.length, 10, keyCheck, keyCheck.length, keyOut, keyStatus);
        } else {
            iRet = mMaxqManager.downloadKeyEx(nKeyType, nKeyNo, 4, cipherKeyAlg, 1,
                    keyData, keyData.length, 0, keyCheck, keyCheck == null ? 0 : keyCheck.length, keyOut, keyStatus);
        }
        logfile.printLog("downloadKeyEx：" + iRet);
        return iRet;
    }

    /**
     * Decrypts pKeyBlock in software-visible form with key type 4 slot cipherKeyAlg, checks an
     * optional KCV, then downloads the still-encrypted pKeyBlock. cipherKeyAlg and nKEKeyNo fill
     * downloadKey's third and fifth positions.
     */
    public int pciWriteWorkKey(int nKeyType, int nKeyNo, int nKEKeyNo, byte[] pKeyBlock, int cipherKeyAlg, byte[] pKcv, int iKCVFlag) {
        logfile.printLog("写工作密钥：DES");

        byte[] keyStatus = new byte[1];
        byte[] outdata = new byte[16];
        nKeyType = (byte) nKeyType;

        byte[] out16 = new byte[pKeyBlock.length];
        // out16 receives the plaintext, with the same length as pKeyBlock; it is used only for the
        // check value and never written to the device.
        int ret = calcDes(4, cipherKeyAlg, pKeyBlock.length, pKeyBlock, out16, 0, 0);
        if (ret != 0) {
            return ret;
        }

        if (pKcv != null && pKcv.length > 0) {
            //--- 验证KCV (加密8个0)----------------
            byte[] data8x0 = new byte[8];
            // An 8-byte key uses single DES and any other length uses the 16-byte triple-DES
            // helper. The two helpers take key and data in opposite orders, as des() below also
            // shows.
            byte[] tgtKcv = out16.length == 8 ? _3DES.des_Ecrypt(out16, data8x0) : _3DES.ThreeDes_crypt16(data8x0, out16);
            logfile.printLogHex("checkvalue（加密0）：", tgtKcv, tgtKcv.length);
            // The check value is computed whenever pKcv is non-empty, but it is compared only when
            // iKCVFlag is 1; a mismatch returns -1.
            if (iKCVFlag == 1) {
                int iRet = Funs.comparabytes(pKcv, tgtKcv, pKcv.length);
                logfile.printLog("校验iRet：" + iRet);
                if (iRet != 0) {
                    return -1;
                }
            }
        }

        logfile.printLog("deleteKey: " + mMaxqManager.deleteKey(nKeyType, nKeyNo, outdata, keyStatus));
        int iRet = mMaxqManager.downloadKey(nKeyType, nKeyNo, cipherKeyAlg, pKeyBlock, nKEKeyNo, outdata, keyStatus);
        logfile.printLog("Selderix_PciWriteWorKey->se.loadKey():" + iRet);
        return iRet;
    }

    /**
     * Maps algor 1 to SEManager algorithm code 3 and any other algor to code 1; encrypt 1 encrypts
     * and any other value decrypts. The IV is always 8 zero bytes.
     */
    public static int calcDes(int keyType, int keyIdx, int len, byte[] pInData,
                              byte[] pOutData, int encrypt, int algor) {
        byte[] keyStatus = new byte[1];
        byte[] iv = new byte[8]; //初始向量
        if (algor == 1) {
            if (encrypt == 1)
                return mMaxqManager.encryptData(keyType, keyIdx, 3, iv, 8, 0, pInData, len, pOutData, keyStatus);
            else
                return mMaxqManager.decryptData(keyType, keyIdx, 3, iv, 8, 0, pInData, len, pOutData, keyStatus);
        } else {
            if (encrypt == 1)
                return mMaxqManager.encryptData(keyType, keyIdx, 1, iv, 8, 0, pInData, len, pOutData, keyStatus);
            else
                return mMaxqManager.decryptData(keyType, keyIdx, 1, iv, 8, 0, pInData, len, pOutData, keyStatus);
        }
    }
    // klen 为 8 时单DES，否则3DES
    public byte[] des(int encrypt, byte[] key, int klen, byte[] bytes) {
        // Software cipher with no device call. An 8-byte key uses single DES and any other length
        // uses 16-byte triple DES. Here encrypt 0 selects the helpers named Ecrypt/crypt and 1 the
        // Decrypt ones, the reverse of calcDes's flag. Any other encrypt value returns null.
        int algorithm = klen == 8 ? 0 : 1;
        if (algorithm == 0) {
            if (encrypt == 0) {
                return _3DES.des_Ecrypt(key, bytes);
            } else if (encrypt == 1) {
                return _3DES.des_Decrypt(key, bytes);
            }
        } else if (algorithm == 1) {
            if (encrypt == 0) {
                // A key length other than 16, such as 24, uses only its first 8 bytes, repeated to
                // make a 16-byte key.
                if (klen != 16) {
                    byte[] key16 = new byte[16];
                    System.arraycopy(key, 0, key16, 0, 8);
                    System.arraycopy(key, 0, key16, 8, 8);
                    return _3DES.ThreeDes_crypt16(bytes, key16);
                } else {
                    return _3DES.ThreeDes_crypt16(bytes, key);
                }
            } else if (encrypt == 1) {
                if (klen != 16) {
                    byte[] key16 = new byte[16];
                    System.arraycopy(key, 0, key16, 0, 8);
                    System.arraycopy(key, 0, key16, 8, 8);
                    return _3DES.ThreeDes_Decrypt16(bytes, key16);
                } else {
                    return _3DES.ThreeDes_Decrypt16(bytes, key);
                }
            }
        } else {
            Log.d(TAG, "DES cipherKey no load :" + algorithm);
        }

        return null;
    }

    /**
     * Returns iBaseAdrr + iKeyTpye*285 + iKeyNum*19, with iKeyNum capped at 15; for base 0, type 2
     * and key 20 that is 570 + 285 = 855.
     */
    private static int getKeyAddrOffset(int iBaseAdrr, int iKeyTpye, int iKeyNum) {

        logfile.printLog("iBaseAdrr=" + iBaseAdrr);
        logfile.printLog("iKeyTpye=" + iKeyTpye);
        logfile.printLog("iKeyNum=" + iKeyNum);
        if (iKeyNum > 15)
            iKeyNum = 15;
        // 每种密钥类型占 285 字节
        iBaseAdrr = iBaseAdrr + iKeyTpye * 285
                + iKeyNum * BLOCK_KEY_BUFFER_LENGHT;
        return iBaseAdrr;
    }
    /**
     * Always uses algorithm code 3 with an 8-byte zero IV; encrypt 1 encrypts and anything else
     * decrypts.
     */
    public static int calcDoSM4(int keyType, int keyIdx, int len, byte[] pInData,
                                byte[] pOutData, int encrypt) {
        byte[] keyStatus = new byte[1];
        byte[] iv = new byte[8]; //初始向量
        // The IV length passed is 8 here, while the four-argument SM4 wrapper above passes 16.
        if (encrypt == 1)
            return mMaxqManager.encryptData(keyType, keyIdx, 3, iv, 8, 0, pInData, len, pOutData, keyStatus);
        else
            return mMaxqManager.decryptData(keyType, keyIdx, 3, iv, 8, 0, pInData, len, pOutData, keyStatus);
    }
    /**
     * Uses the same block rules as GetMac but sends every cipher call to the caller's keyType and
     * keyIdx through calcDes with algorithm code 1. algor 2 encrypts the whole input in one call,
     * and unknown values return -2.
     */
    public static int calcMac(int keyType, int keyIdx, int len, byte[] pInData, byte[] pOutData, int algor) {
        int i = 0, k = 0, nBlock = 0, iRet = -10;
        byte[] pszKey = new byte[8 + 1];

        byte[] pszWorkBuf = new byte[17];
        // Extra zeroed tail pads the last partial block, so len 13 reads 16 bytes, with bytes
        // 13..15 being zero.
        byte[] pszInData = new byte[8 + len];

        byte[] pChar = new byte[17];

        System.arraycopy(pInData, 0, pszInData, 0, len);
        if (len % 8 == 0)
            nBlock = len / 8;
        else
            nBlock = (len / 8) + 1;

        // MODE_X9_9计算
        if (algor == 0) {
            // algor 0 XORs all blocks into one 8-byte value and encrypts it once.
            Arrays.fill(pszWorkBuf, (byte) 0x00);
            for (i = 0; i < nBlock; i++) {
                for (k = 0; k < 8; k++) {
                    pszWorkBuf[k] ^= pszInData[i * 8 + k];
                }
                pszWorkBuf[8] = 0;
            }

            iRet = calcDes(keyType, keyIdx, 8, pszWorkBuf, pChar, 1, 0);
            if (iRet != 0){
                return iRet;
            }

            System.arraycopy(pChar, 0, pOutData, 0, 8);
            return 0;
        } else if (algor == 1) // ECB 计算
        {
            // On API level 26 and above, modes 1 and 17 go to SEManager.pciGetMac with mode byte 0
            // or 1. That call takes only keyIdx, so keyType is not used there.
            byte[] szKey1 = new byte[8];
            byte[] szKey2 = new byte[8];

            //银联算法
            if (Build.VERSION.SDK_INT >= 26) {
                //说明系统版本是8.0以上
                iRet = mMaxqManager.pciGetMac((byte) keyIdx, len, pInData, pOutData, (byte) 0);
            }else {
                // Below API 26, mode 1 chains blocks in software: each block is XORed with the
                // previous cipher and encrypted.
                Arrays.fill(szKey1, (byte) 0x00);
                Arrays.fill(szKey2, (byte) 0x00);
                iRet = 0;
                for (i = 0; i < nBlock; i++) {
                    System.arraycopy(szKey2, 0, szKey1, 0, 8);
                    for (k = 0; k < 8; k++) {
                        szKey1[k] ^= pszInData[i * 8 + k];
                    }
                    logfile.printLog("XOR："+Funs.bytesToHexString(szKey1));
                    iRet = calcDes(keyType, keyIdx, 8, szKey1, szKey2, 1,0);
                    logfile.printLog("DES："+Funs.bytesToHexString(szKey2));
                    if (iRet != 0) {
                        return iRet;
                    }
                }
                System.arraycopy(szKey2, 0, pOutData, 0, 8);
            }
            logfile.printLog("calculateMAC："+iRet);
            logfile.printLog("calculateMAC result data："+Funs.bytesToHexString(pOutData));
            if (iRet != 0) {
                return iRet;
            }
            logfile.printLog("calcMac：iRet=" + iRet + "，MacOut：" + Funs.bytesToHexString(pOutData));
            return 0;
        } else if (algor == 17) {// 银商计算
            //银商算法
            if (Build.VERSION.SDK_INT >= 26) {
                //说明系统版本是8.0以上
                iRet = mMaxqManager.pciGetMac((byte) keyIdx, len, pInData, pOutData, (byte) 1);
            }else {
                // Below API 26, mode 17 goes to SEManager.calculateMAC with 1 and 2 in the third
                // and fourth positions and a 2-byte length buffer that is discarded.
                iRet = mMaxqManager.calculateMAC(keyType, keyIdx, 1, 2, pInData, len, pOutData, new byte[2]);
            }
            logfile.printLog("calculateMAC："+iRet);
            logfile.printLog("calculateMAC result data："+Funs.bytesToHexString(pOutData));
            if (iRet != 0) {
                return iRet;
            }
            logfile.printLog("calcMac：iRet=" + iRet + "，MacOut：" + Funs.bytesToHexString(pOutData));
            return 0;
        } else if (algor == 16) // 中行计算
        {
            Arrays.fill(pszWorkBuf, (byte) 0x00);
            byte[] pZMKKVBuf = new byte[8];
            for (i = 0; i < nBlock; i++) {
                for (k = 0; k < 8; k++) {
                    pZMKKVBuf[k] ^= pszInData[i * 8 + k];
                }
            }
            logfile.printLog("calcMac XOR 1: "+Funs.bytesToHexString(pZMKKVBuf));
            // Converts the 8 XORed bytes into 16 bytes of pChar; the first half is encrypted and
            // the second half is XORed into that cipher before the second encryption.
            Funs.BcdToAsc(pChar, pZMKKVBuf, 16);
            logfile.printLog("calcMac BcdToAsc: "+Funs.bytesToHexString(pChar));
            pChar[8 + 8] = 0;
            System.arraycopy(pChar, 0, pZMKKVBuf, 0, 8);

            iRet = calcDes(keyType, keyIdx, 8, pZMKKVBuf, pszKey, 1,0);
            if (iRet != 0) {
                return iRet;
            }
            logfile.printLog("calcMac BcdToAsc DES 1: "+Funs.bytesToHexString(pszKey));
            Arrays.fill(pZMKKVBuf, (byte) 0x00);
            for (k = 0; k < 8; k++) {
                pZMKKVBuf[k] = pszKey[k];
                pZMKKVBuf[k] ^= pChar[k + 8];
            }
            logfile.printLog("calcMac XOR 2: "+Funs.bytesToHexString(pZMKKVBuf));

            Arrays.fill(pszKey, (byte) 0x00);
            iRet = calcDes(keyType, keyIdx, 8, pZMKKVBuf, pszKey, 1,0);
            logfile.printLog("calcMac BcdToAsc DES 2: "+Funs.bytesToHexString(pszKey));
            if (iRet != 0) {
                return iRet;
            }

            Arrays.fill(pZMKKVBuf, (byte) 0x00);
            System.arraycopy(pszKey, 0, pZMKKVBuf, 0, 8);
            Arrays.fill(pChar, (byte) 0x00);
            // Differs from GetMac's mode 0x10 only here: the final conversion uses Funs.BcdToAsc0
            // instead of Funs.BcdToAsc.
            Funs.BcdToAsc0(pChar, pZMKKVBuf, 16);	// 中行补0
            Log.d( "calcMac", "BcdToAsc des result Macbuf" + Funs.bytesToHexString(pChar));
            System.arraycopy(pChar, 0, pOutData, 0, 8);
            return 0;
        }else if (algor == 2){
            // The output is len bytes long, not 8, so pOutData must hold the whole input.
            return calcDes(keyType, keyIdx, len, pInData, pOutData, 1, 0);
        }
        return -2;
    }

    /**
     * Finds calculateMAC2 on SEManager by reflection at run time, so this compiles and runs even
     * where SEManager has no such method. Each call uses a fresh SEManager made with newInstance
     * rather than the shared handle. Returns -1, and prints the stack trace, if lookup or
     * invocation throws.
     */
    public static int calculateMAC(int bKeyType, int ucKeyID, int ucRsrvd, int ucMacMode, int ucDataHeadMode, byte[] paucIVCV, int ucIVLen, byte[] paucDataIn, byte[] paucDataOut) {
        int ret = -1;
        try {
            Class seManager = Class.forName("android.device.SEManager");
            Method calculateMAC = seManager.getMethod("calculateMAC2", int.class, int.class, int.class, int.class, int.class, byte[].class, int.class, byte[].class, byte[].class);
            ret = (int) calculateMAC.invoke(seManager.newInstance(), bKeyType, ucKeyID, ucRsrvd, ucMacMode, ucDataHeadMode, paucIVCV, ucIVLen, paucDataIn, paucDataOut);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ret;
    }

    public static void getBundleStringLogOut(String tag, Bundle extras) {
        // A null bundle logs nothing.
        if (null != extras) {
            try {
                Set<String> keys = extras.keySet();
                // A HashMap is used only to print the entries, so they may appear in any order.
                Map<String, Object> map = new HashMap<>();
                Iterator<String> keysIterator = keys.iterator();
                while (keysIterator.hasNext()) {
                    String key = keysIterator.next();
                    map.put(key, extras.get(key));
                }
                // Any exception while reading the bundle is logged by message instead of being
                // thrown.
                logfile.printLog(tag + "：" + map.toString());
            } catch (Exception e) {
                logfile.printLog(tag + "：" + e.getMessage());
            }
        }
    }

    public static int setPadId(int padId) {
        return 0;
    }
}
