/*
 * Wraps the secure element's PIN pad for callers: key loading, key checks, MAC, DES and DUKPT
 * operations, and PIN block entry. Key and crypto calls go to the Ped and Ped_dukpt singletons.
 * They map caller key types 1, 2 and 4 to device types 3, 2 and 1, and either reduce results to
 * booleans or pass codes through. PIN entry calls hand a modified Bundle to the shared SEManager
 * and turn its onInputChanged events into PinInputListener callbacks. Every caller shares two
 * static values: mAlg, set by setKeyAlgorithm and read by calcMAC, calculateDes and loadTEK, and
 * LogOutEnable, which gates printLog.
 */
package com.selderix.sdk.pinpad;

import android.device.SEManager;
import android.os.Build;
import android.os.Bundle;
import android.os.IInputActionListener;
import android.util.Log;

import com.selderix.file.logfile;
import com.selderix.sdk.pinpad.listener.PinInputListener;
import com.selderix.sdk.pinpad.utils.Ped;
import com.selderix.sdk.pinpad.utils.Ped_dukpt;
import com.selderix.sdk.utils.Funs;

/**
 * Instances carry no state of their own; every field is static, so any instance, including one
 * made with new, shares mAlg, LogOutEnable and mSeManager.
 */
public class PinPadProviderImpl {

    /**
     * Stays null until the first getInstance call creates it.
     */
    public static PinPadProviderImpl pinPadProvider;
    /**
     * Used by both PIN entry methods but created only in getInstance. If those methods run before
     * getInstance, the null dereference is thrown inside their try blocks and ends in
     * onError(-99).
     */
    public static SEManager mSeManager;

    private static final String TAG = "PinPadProviderImpl";
    /**
     * Defaults to 'T'. calcMAC computes only under 'T', calculateDes selects alg 1 only under 'M',
     * and loadTEK passes the letter to the device unchanged.
     */
    private static char mAlg = 'T';

    /**
     * False by default, so printLog drops every message, including the hex dumps of input data,
     * until LogOutEnable(true) is called.
     */
    public static boolean LogOutEnable = false;

    /**
     * The instance and the SEManager are checked separately, so a null mSeManager is recreated
     * even when the instance already exists.
     */
    public static PinPadProviderImpl getInstance() {
        if (pinPadProvider == null) {
            pinPadProvider = new PinPadProviderImpl();
        }
        if (mSeManager == null) {
            mSeManager = new SEManager();
        }
        return pinPadProvider;
    }

    /**
     * Logs through logfile directly rather than printLog, so the switch itself is recorded whether
     * logging was on or off.
     */
    public void LogOutEnable(boolean b) {
        logfile.printLog(TAG + "===LogOutEnable: " + b);
        LogOutEnable = b;
    }

    /**
     * Probes a slot by running Selderix_PciDes over an 8-byte block of zeros; a zero return counts
     * as the key existing, and any other code gives false. keyType 0 probes device type 4, the
     * type the main-key loaders write, while 1, 2 and 4 map to 3, 2 and 1 as in loadWorkKey.
     * Example: keyType 1, slot 5 calls Selderix_PciDes(3, 5, 8, zeros, value, 1).
     */
    public boolean isKeyExist(int keyType, int keyIndex) {
        printLog(TAG + "===isKeyExist()->keyType:" + keyType + ", keyId:" + keyIndex);
        byte[] data8x0 = new byte[8];
        byte[] value = new byte[16];
        int ret = -1;
        if (keyType == 0) {
            ret = Ped.getInstance().Selderix_PciDes(4, keyIndex, 8, data8x0, value, 1);
            printLog(TAG + "===isKeyExist -----------mKeyIdx: " + keyIndex + "-ret =>" + ret);
            if (ret == 0) {
                printLog(Funs.bytesToHexString(value));
                return true;
            }
        } else {
            printLog(TAG + "===isKeyExist -----------mKeyIdx: " + keyIndex + " keyType =>" + keyType);
            int mKeyType = -1;
            if (2 == keyType) {
                mKeyType = 2;
            } else if (1 == keyType) {
                mKeyType = 3;
            } else if (4 == keyType) {
                mKeyType = 1;
            } else {
                // An unmapped keyType returns false without touching the device.
                return false;
            }
            ret = Ped.getInstance().Selderix_PciDes(mKeyType, keyIndex, 8, data8x0, value, 1);
            printLog(TAG + "===isKeyExist -----------mKeyIdx: " + keyIndex + "-ret =>" + ret);
            if (ret == 0) {
                printLog(Funs.bytesToHexString(value));
                return true;
            }
        }
        return false;
    }

    /**
     * Writes a working key under main key slot mkey. It rejects a null or empty key, a slot
     * outside 0..100, or a negative mkey. The check value is optional: it is only logged here and
     * is passed to the device as given, even when null. Returns true only when pciWriteWorkKey
     * returns 0.
     */
    public boolean loadWorkKey(int keyType, int mkey, int keyId, byte[] wKey, byte[] checkValue) {
        printLog("loadWorkKey() start:");
        printLog("    loadWorkKey()->keyType:" + keyType);
        printLog("    loadWorkKey()->mkId:" + mkey);
        printLog("    loadWorkKey()->wkId:" + keyId);
        if (wKey == null || wKey.length == 0) {
            return false;
        }
        if (keyId < 0 || keyId > 100) {
            return false;
        }
        if (checkValue != null && checkValue.length > 0) {
            logfile.printLogHex("    loadWorkKey()->checkValue:", checkValue, checkValue.length);
        }
        printLog("    loadWorkKey()->key length:" + wKey.length);
        if (keyId < 0) {
            return false;
        }
        // A negative main key index skips the write, reaches the error log below and returns
        // false.
        if (mkey >= 0) {
            //transform keyType
            int mKeyType;
            // Caller key types map to device types by the labels in the logs: 1 (MAC) to 3, 2
            // (PIN) to 2, 4 (TD) to 1. Any other value returns false before the device is called.
            if (1 == keyType) {
                /* 下载MAC KEY */
                printLog("\u4e0b\u8f7d   MAC_KEY---------------------------------------------");
                mKeyType = 3;
            } else if (2 == keyType) {
                /* 下载PIN KEY */
                printLog("下载    PIN_KEYY----------------");
                mKeyType = 2;
            } else if (4 == keyType) {
                /* 下载磁道  加密 */
                printLog("下载   磁道 加密 TD_KEY----------------");
                mKeyType = 1;
            } else {
                return false;
            }
            // The whole wKey array length is sent as the key length, so callers must size the
            // array to exactly the key.
            int ret = Ped.getInstance().pciWriteWorkKey(mKeyType, keyId, wKey.length, wKey, mkey,
                    checkValue, 1);
            return ret == 0;
        } else {
            Log.e(TAG, "loadWorkKey keyId < 0 mkId < 0");
        }
        return false;
    }


    /*
     * Description Download key dukpt type Key
     *
     */
    public int downloadKeyDukpt(int keyIndex, byte[] bdk, int bdklen, byte[] ksn, int ksnLen, byte[] ipek, int ipekLen) {
        // Only the lengths of the BDK and IPEK are logged, while the KSN is logged in hex. The
        // explicit length arguments reach Ped_dukpt unchanged and are not compared with the
        // arrays. A nonzero result code is returned as it is.
        printLog(TAG + "===downloadKeyDukpt，keyIndex：" + keyIndex);
        if (bdk == null) {
            printLog(TAG + "===downloadKeyDukpt，Bdk：NULL");
        } else {
            printLog(TAG + "===downloadKeyDukpt，Bdk length：" + bdk.length);
        }
        if (ksn == null) {
            printLog(TAG + "===downloadKeyDukpt，Ksn：NULL");
        } else {
            printLog(TAG + "===downloadKeyDukpt，Ksn：" + Funs.bytesToHexString(ksn));
        }
        if (ipek == null) {
            printLog(TAG + "===downloadKeyDukpt，bsIpek：NULL");
        } else {
            printLog(TAG + "===downloadKeyDukpt，bsIpek length：" + ipek.length);
        }
        int result = Ped_dukpt.getInstance().downloadKeyDukpt(keyIndex, bdk, bdklen, ksn, ksnLen, ipek, ipekLen);
        if (result != 0) {
            return result; // Download key failed
        }
        return 0; // Download key success
    }


    /* MAC算法 */
    public int calculateMACOfDUKPTExtend(int keyType, byte[] input, int inLen, byte[] dataOut, int[] dataOutLen, byte[] dataOut2, int[] dataOutLen2) {
        // Unlike encryptWithPEK, this collapses any nonzero result from Ped_dukpt to -1, so the
        // caller never sees the device code. The raw input is logged in full as hex when logging
        // is on.
        printLog(TAG + "===calculateMACOfDUKPTExtend");
        if (input == null) {
            printLog(TAG + "===calculateMACOfDUKPTExtend，rawData：NULL");
        } else {
            printLog(TAG + "===calculateMACOfDUKPTExtend，rawData：" + Funs.bytesToHexString(input));
        }
        int result = Ped_dukpt.getInstance().calculateMACOfDUKPTExtend(keyType, input, inLen, dataOut, dataOutLen, dataOut2, dataOutLen2);
        if (result != 0) {
            return -1;
        }
        return 0;
    }


    /**
     * Returns Ped_dukpt's code unchanged, zero or not. Only the input length is logged, never its
     * bytes.
     */
    public int encryptWithPEK(int keyType, int keyIndex, byte[] rawData, int rawDataLen, byte[] dataOut, int[] dataOutLen, byte[] dataOut2, int[] dataOutLen2) {
        printLog(TAG + "===encryptWithPEK");
        printLog(TAG + "===keyType:" + keyType + ", keyIndex:" + keyIndex);
        if (rawData == null) {
            printLog(TAG + "===encryptWithPEK，rawData：NULL");
        } else {
            printLog(TAG + "===encryptWithPEK，rawData length：" + rawData.length);
        }

        int result = Ped_dukpt.getInstance().encryptWithPEK(keyType, keyIndex, rawData, rawDataLen, dataOut, dataOutLen, dataOut2, dataOutLen2);
        if (result != 0) {
            return result;
        }
        return 0;
    }

    /**
     * Straight delegation: the KSN is written into the caller's array by Ped_dukpt, and any
     * exception from it propagates.
     */
    public int DukptGetKsn(int keySetNum, byte[] ksn) throws Exception {
        printLog(TAG + "===DukptGetKsn, keySetNum: " + keySetNum);
        return Ped_dukpt.getInstance().DukptGetKsn(keySetNum, ksn);
    }

    /**
     * Returns Ped_dukpt's code as it is. Unlike encryptWithPEK, the source data is logged in hex.
     */
    public int DukptEncryptDataIV(int keyType, int keyIndex, int mod, byte[] arrbsIV, int ivLen, byte[] bsSrc, int iLen, byte[] dataOut, int[] datalen, byte[] dataOut2, int[] dataOutLen2) {
        printLog(TAG + "===DukptEncryptDataIV");
        printLog(TAG + "===keyType:" + keyType + ", keyIndex:" + keyIndex);
        if (bsSrc == null) {
            printLog(TAG + "===DukptEncryptDataIV，dataIn：NULL");
        } else {
            printLog(TAG + "===DukptEncryptDataIV，dataIn：" + Funs.bytesToHexString(bsSrc));
        }
        return Ped_dukpt.getInstance().DukptEncryptDataIV(keyType, keyIndex, mod, arrbsIV, ivLen, bsSrc, iLen, dataOut, datalen, dataOut2, dataOutLen2);
    }

    /**
     * Gets the RSA public key model and its lengths.
     *
     * @throws Exception
     */
    public boolean getRSAPublicKeyModel(byte[] rsaPublicKeyModel, int[] rsaPublicKeyModelLen, int[] rsaPublicKeyExpLen)
            throws Exception {
        // Logs only the buffer length before delegating; the boolean and any exception come
        // straight from Ped_dukpt.
        printLog(TAG + "===getRSAPublicKeyModel");
        if (rsaPublicKeyModel == null) {
            printLog(TAG + ": publickey is null");
        } else {
            printLog(TAG + ", publickey: " + rsaPublicKeyModel.length);
        }
        return Ped_dukpt.getInstance().getRSAPublicKeyModel(rsaPublicKeyModel, rsaPublicKeyModelLen, rsaPublicKeyExpLen);
    }

    /**
     * Loads a DUKPT key blob into the given key slot.
     *
     * @throws Exception
     */
    public int loadDukptBlob(int keySet, byte[] blob, int len) throws Exception {
        // The len argument is logged next to blob.length but is not checked against it before
        // Ped_dukpt receives both.
        printLog(TAG + "===loadDukptBlob, keySlot: " + keySet + ", blobLen: " + len);
        if (blob == null) {
            printLog(TAG + ": blob is null");
        } else {
            printLog(TAG + ", blob length: " + blob.length);
        }
        return Ped_dukpt.getInstance().loadDukptBlob(keySet, blob, len);
    }

    /**
     * Static so the anonymous PIN listeners can log through the same switch as instance methods.
     */
    public static void printLog(String str) {
        if (LogOutEnable) {
            logfile.printLog(str);
        }
    }

    /**
     * Returns an 8-byte MAC or null. Null data, a negative keyId, a nonzero device result or any
     * algorithm other than 'T' all give null, the last without calling the device. It uses device
     * key type 3, the type loadWorkKey writes for caller keyType 1. macMode is cast to a byte, so
     * only its low 8 bits reach the device: 256 arrives as 0.
     */
    public byte[] calcMAC(int keyId, byte[] data, int macMode) {
        printLog("    calcMAC() start ->keyId:" + keyId + ", mode=" + macMode);
        if (data == null) {
            printLog(TAG + "===getMac data == null");
            return null;
        }
        if (keyId < 0) {
            printLog(TAG + "===getMac keyId < 0");
            return null;
        }
        printLog(TAG + "===calcMAC keyId: " + keyId + " Value:" + Funs.bytesToHexString(data));
        byte[] macOut = new byte[8];
        if (mAlg == 'T') {
            if (0 == Ped.getInstance().calcMac(3, keyId, data.length, data, macOut, (byte) macMode)) {
                printLog(TAG + "===calcMAC()->MacOut: " + Funs.bytesToHexString(macOut));
                logfile.printLogHex("    calcMAC()->MacOut：", macOut, 8);
                return macOut;
            }
        }
        return null;
    }

    /**
     * Mode 1 reaches calcDes as 0 and mode 0 as 1, so the device flag is the inverse of the
     * caller's; any other mode returns -1. Key types map 1→3, 2→2, 4→1 as in loadWorkKey, and alg
     * is 1 only when mAlg is 'M'. Example: under the default 'T', calculateDes(1, 2, 7, data, out)
     * calls calcDes(2, 7, data.length, data, out, 0, 0). keyIndex and the size of dataOut are not
     * checked here.
     */
    public int calculateDes(int encryOrDecry, int keyType, int keyIndex, byte[] rawdata, byte[] dataOut) {
        printLog("calculateDes() start: mode=" + encryOrDecry + ", keyType=" + keyType + ", keyId=" + keyIndex);
        if (encryOrDecry != 1 && encryOrDecry != 0) {
            return -1; // para is wrong
        }
        if ((rawdata == null) || rawdata.equals(""))
            return -1;
        int Type = 0;
        if (1 == keyType) {
            Type = 3;
        } else if (2 == keyType) {
            Type = 2;
        } else if (4 == keyType) {
            Type = 1;
        } else {
            return -1;
        }
        printLog("calculateDes() ->data:" + Funs.bytesToHexString(rawdata));
        byte alg = 0;
        if (mAlg == 'M') {
            alg = 1;
        }
        int ret = Ped.getInstance().calcDes(Type, keyIndex, rawdata.length, rawdata, dataOut, encryOrDecry == 1 ? 0 : 1, alg);
        printLog(TAG + "===calcDes: " + ret);
        return ret;
    }

    /**
     * Starts a PIN entry for master/session keys and returns once the request is handed to
     * SEManager. The outcome arrives later through onInputChanged. Only an exception thrown while
     * starting reaches onError(-99) at the end. The caller's Bundle is modified in place.
     */
    public void getPinBlockEx(Bundle param, final PinInputListener listener) {
        Ped.getBundleStringLogOut(TAG + "===getPinBlockEx: ", param);
        if (listener == null) {
            printLog(TAG + ": error listener is null");
            return;
        }

        try {
            // The Android version decides both the pinAlgMode sent and which event table the
            // callback uses, so the two must change together.
            final boolean bIsAndroidOreo = Build.VERSION.SDK_INT >= 26;
            printLog("android版本号是否大于8：" + bIsAndroidOreo);
            Ped.getBundleStringLogOut(TAG + "===MESSAGE_GETPINBLOCKEX", param);
            // KeyUsage 2 overwrites any caller value. pinAlgMode is 1 before API 26 and is
            // replaced by 0 from API 26 on.
            param.putInt("KeyUsage", 2);//PED_PINKEY
            param.putInt("pinAlgMode", 1);
            if (bIsAndroidOreo) {
                param.putInt("pinAlgMode", 0);
            }

            param.getBoolean("onlinePin", true);

            Ped.getBundleStringLogOut(TAG + "===getPinBlockEx MK/SK, param", param);

            mSeManager.getPinBlockEx(param, new IInputActionListener.Stub() {

                @Override
                public void onInputChanged(int event, int retCode, Bundle param) {
                    printLog(TAG + "：getPinBlockEx===onInputChanged：type=" + event + "，result=" + retCode);

                    if (listener == null) {
                        printLog(TAG + "===PinInputListener is null");
                        return;
                    }

                    // Event table before API 26: event 0 confirms, with retCode 0 meaning nothing
                    // was entered. Event 1 cancels, -1 times out, 2 is ignored, and any other
                    // event is passed to onError as the code.
                    if (!bIsAndroidOreo) {//android 版本号小于8

                        if (event == 0) {//premise event=0

                            if (retCode == 0) {//input empty
                                listener.onConfirm(null, true);
                                return;
                            }

                            byte[] pinblock = param.getByteArray("pinBlock");
                            listener.onConfirm(pinblock, false);
                            return;
                        } else if (1 == event) {
                            listener.onCancel();
                            return;
                        } else if (-1 == event) {
                            listener.onTimeOut();
                            return;
                        } else if (2 == event) {
                            return;
                        } else {
                            listener.onError(event);
                            return;
                        }

                    }

                    //android 版本大于8 的逻辑处理
                    if (0 == retCode) {// SUCCESS = 0;

                        // From API 26, retCode 0 with event 0 means empty input and event 1
                        // carries the PIN block; any other event becomes the error code.
                        if (0 == event) {
                            listener.onConfirm(null, true); // empty return value
                            return;
                        }

                        if (1 == event) {
                            // The PIN block is expanded into a buffer twice its length before
                            // delivery: an 8-byte block gives a 16-byte array and a length
                            // argument of 16 to BcdToAsc.
                            byte[] pinBlock = param.getByteArray("pinBlock");
                            int mlen = pinBlock.length;
                            byte[] mData = new byte[2 * mlen];
                            Funs.BcdToAsc(mData, pinBlock, mlen * 2);
                            listener.onConfirm(mData, false); // return pinblock
                            return;
                        }

                        listener.onError(event); // other error
                        return;
                    }
                    // retCode ≠0
                    if (6 == retCode) { // success return pinblock
                        // retCode 6 delivers the raw block without the expansion done on the
                        // retCode 0 path. After this, events 16 and 17 mean cancel and timeout,
                        // and anything else reports retCode, not event.
                        byte[] pinblock = param.getByteArray("pinBlock");
                        listener.onConfirm(pinblock, false); // return pinblock
                        return;
                    }
                    if (16 == event) {
                        listener.onCancel(); // cancel
                        return;
                    }
                    if (17 == event) {
                        listener.onTimeOut(); // time out
                        return;
                    }
                    listener.onError(retCode); // other error

                }
            });
            // Returning here leaves the onError(-99) below for the exception path only.
            return;
        } catch (Exception e) {
            e.printStackTrace();
            printLog(TAG + "===MESSAGE_GETPINBLOCKEX: " + e.getMessage());
        }

        listener.onError(-99); // Exception error
    }

    /**
     * DUKPT form of getPinBlockEx. It forces the same KeyUsage 2 but sets pinAlgMode 10 with no
     * version check, and one event table serves every Android version. Exceptions are reported
     * with onError(-99) inside the catch.
     */
    public void GetDukptPinBlock(Bundle param, final PinInputListener listener) {
        printLog(TAG + "===GetDukptPinBlock");
        Ped.getBundleStringLogOut(TAG + "===GetDukptPinBlock: ", param);

        if (listener == null) {
            printLog(TAG + ": error listener is null");
            return;
        }

        try {
            param.putInt("KeyUsage", 2);
            param.putInt("pinAlgMode", 10);
            Ped.getBundleStringLogOut(TAG + "===getPinBlockEx DUKPT, param", param);
            mSeManager.getPinBlockEx(param, new IInputActionListener.Stub() {

                @Override
                public void onInputChanged(int event, int retCode, Bundle param) {
                    printLog(TAG + "：getPinBlockEx dukpt===onInputChanged：type=" + event + "，result=" + retCode);
                    if (null == listener) {
                        printLog(TAG + "===PinInputListener is null");
                        return;
                    }
                    if (0 == retCode) { // SUCCESS = 0;
                        if (0 == event) {
                            listener.onConfirm(null, true); // empty return
                            // value
                            return;
                        }

                        // event 32: DUKPT PIN block and KSN are returned
                        if (32 == event) {
                            // A missing or empty block yields onConfirm_dukpt(null, null).
                            // Otherwise the block is doubled in length as in getPinBlockEx, while
                            // the KSN from the Bundle is passed unchanged and may be null if
                            // absent.
                            byte[] pinBlock = param.getByteArray("pinBlock");
                            if ((null == pinBlock) || (pinBlock.length <= 0)) {
                                listener.onConfirm_dukpt(null, null);
                                return;
                            }

                            int mlen = pinBlock.length;
                            byte[] mData = new byte[2 * mlen];
                            byte[] ksn = param.getByteArray("ksn");
                            printLog(TAG + "===getksn: " + Funs.bytesToHexString(ksn));
                            Funs.BcdToAsc(mData, pinBlock, mlen * 2);
                            listener.onConfirm_dukpt(mData, ksn); // return result
                            return;
                        }

                        listener.onError(event); // other error
                        return;
                    }
                    // retCode ≠0
                    if (6 == retCode) { // success return pinblock
                        // retCode 6 answers through plain onConfirm without a KSN, so listeners of
                        // this method must handle both confirm callbacks.
                        byte[] pinblock = param.getByteArray("pinBlock");
                        listener.onConfirm(pinblock, false); // return pinblock
                        return;
                    }
                    if (16 == event) {
                        listener.onCancel(); // cancel
                        return;
                    }
                    if (17 == event) {
                        listener.onTimeOut(); // time out
                        return;
                    }
                    listener.onError(retCode); // other error
                }

            });
        } catch (Exception e) {
            e.printStackTrace();
            printLog(TAG + "===MESSAGE_ENTERPIN_BUKPT: " + e.getMessage());
            listener.onError(-99); // exception error
        }
    }

    /**
     * Stores the letter in static mAlg without validation, so it governs every later calcMAC,
     * calculateDes and loadTEK call from any caller.
     */
    public void setKeyAlgorithm(char algorithm) {
        printLog("setKeyAlgorithm() start:");
        printLog("    setKeyAlgorithm() ->algorithm:" + algorithm);
        mAlg = algorithm;
    }

    /**
     * Returns true only when Selderix_PCIWriteMKey returns 0. encryKeyIdx is not range-checked
     * here, and a null checkData is passed on after being logged.
     */
    public boolean loadEncryptMainKey(int encryKeyIdx, int keyIndex, byte[] mKey, byte[] checkData) {
        printLog("    loadEncryptMainKey() start ->keyId:" + keyIndex);
        if (mKey == null || mKey.length <= 0) {
            printLog(TAG + "===KEY IS NULL");
            return false;
        }
        // The slot must be in 0..100. The key is written as type 4, encrypted under encryKeyIdx,
        // with the isEncKey flag set to true.
        if (keyIndex < 0 || keyIndex > 100) {
            printLog(TAG + "===keyId IS WRONG");
            return false;
        }
        printLog("    loadEncryptMainKey() ->key length:" + mKey.length);
        if (checkData == null) {
            printLog("checkValue is null");
        } else {
            printLog("    loadEncryptMainKey() ->checkValue:" + Funs.bytesToHexString(checkData));
        }
        boolean isEncKey = true;
        int result = Ped.getInstance().Selderix_PCIWriteMKey(4, keyIndex, encryKeyIdx, mKey.length, mKey,
                checkData, isEncKey);
        printLog("Selderix_PCIWriteMKey: " + result);
        if (result == 0) {
            return true; // Key is setted
        }
        return false;
    }

    /**
     * Logs under the name loadPlainMainKey and logs the check value before validating the key. It
     * returns true only when the write returns 0, and logs a failure message before returning
     * false.
     */
    public boolean loadMainKey(int keyId, byte[] mainKey, byte[] key_check_value) {
        printLog("loadPlainMainKey() start:");
        printLog("    loadPlainMainKey() ->keyId:" + keyId);
        if (key_check_value != null) {
            printLog("    loadPlainMainKey() ->checkValue:" + Funs.bytesToHexString(key_check_value));
        } else {
            printLog("checkValue==null");
        }
        if (mainKey == null || mainKey.length <= 0) {
            return false;
        }
        printLog("loadPlainMainKey() ->key length:" + mainKey.length);
        if (keyId < 0 || keyId > 100) {
            return false;
        }
        // A plain main key is written with the isEncKey flag false and encryKeyIdx 0. Otherwise it
        // uses the same type and 0..100 range as loadEncryptMainKey.
        boolean isEncKey = false;
        int result = Ped.getInstance().Selderix_PCIWriteMKey(4, keyId, 0, // encryKeyId is an
                // invalid parameter
                mainKey.length, mainKey, key_check_value, isEncKey);
        printLog("Selderix_PCIWriteMKey: " + result);
        if (result == 0) {
            return true; // Key is setted
        } else {
            printLog("下载明文主秘钥失败");
            return false; // Key set fail
        }
    }

    /**
     * Writes to device type 4, like the main-key loaders, and returns true only when the write
     * returns 0. A null or empty TEKData returns false before any device call.
     */
    public boolean loadTEK(int dstKeyId, byte[] TEKData, byte[] checkData) {
        printLog(TAG + "===loadTEK() start: keyId=" + dstKeyId);
        if (checkData != null) {
            printLog(TAG + "===loadTEK() ->checkValue:" + Funs.bytesToHexString(checkData));
        } else {
            printLog("checkValue==null");
        }
        if (TEKData == null || TEKData.length == 0) {
            return false;
        }
        printLog(TAG + "===loadTEK() ->key length:" + TEKData.length);
        // dstKeyId has no range check here. This overload takes the current algorithm instead of
        // an encrypting key index and isEncKey flag.
        int result = Ped.getInstance().Selderix_PCIWriteMKey(4, dstKeyId, TEKData.length, TEKData,
                checkData, mAlg);
        printLog("Selderix_PCIWriteMKey: " + result);
        if (result == 0) {
            return true; // Key is setted
        }
        return false;
    }
}
