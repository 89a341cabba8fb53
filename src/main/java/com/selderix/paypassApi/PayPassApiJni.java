/*
 * Gives Java access to a native PayPass kernel library, which is loaded once when the class
 * initializes. The static native methods set terminal parameters, manage AID and CAPK lists, start
 * and abort the kernel, and pass in online responses and PINs. The static callBack* methods turn
 * byte payloads into Strings and forward them to the JniPayPassListener held in a static field.
 * Because that field is static, one registration serves the whole process and the most recent
 * setPayPassListener call replaces any earlier one. A callback made while no listener is set is
 * dropped.
 */
package com.selderix.paypassApi;

import com.selderix.i9000s.api.emv.CAPK;
import com.selderix.i9000s.api.emv.ContactlessAidData;
import com.selderix.i9000s.api.emv.LOG;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

public class PayPassApiJni {
    static JniCheckCardListener mJniCheckCardListener;
    /**
     * Every callBack* method reads this field and returns silently while it is null.
     */
    static JniPayPassListener mJniPayPassListener;

    static {
        // Catching Error, such as UnsatisfiedLinkError, lets the class finish initializing when
        // the library is missing. In that case each later call to a native method throws
        // UnsatisfiedLinkError instead.
        try {
            System.loadLibrary("PayPassApi");
            LOG.d("emvlog", "load  PayPassApi lib so OK");
        } catch (Error e) {
            e.printStackTrace();
            LOG.e("emvlog", "load  PayPassApi lib so fail=" + e.toString());
        }

    }

    public static native void NativeCheckCard(int mode);

    public static native int NativeSetTermPara(byte[] termPara, int termParaLen);

    public static native int NativeUpdateAIDList(byte[] aidList, int aidListLen);

    public static native int NativeAIDListClear();

    public static native int getAIDList(byte[] aidList);

    public static native void NativeAbortPayPass();

    public static native int NativeGetTagValue(int tag, byte[] value);

    public static native int NativeUpdateAID(byte[] aid, int aidLen);

    public static native int NativeAIDClear();

    public static native ArrayList<ContactlessAidData> getAIDDetail();

    public static native int NativeUpdateCAPK(byte[] capk, int capkLen);

    public static native int NativeCAPKClear();

    public static native int getCAPKList(byte[] capkList);

    public static native ArrayList<CAPK> getCAPKDetail();

    public static native int NativeDeleteCAPK(byte[] capk, int capkLen);

    public static native int NativeInitialKernel();

    public static native void NativeProcessPayPassKernel(int transType, int transNo, long amount, long otherAmount, int transDate, int transTime, int currencyCode, int currencyExp, int mode);

    public static void setCheckCardListener(JniCheckCardListener c) {
        mJniCheckCardListener = c;
    }

    public static void setPayPassListener(JniPayPassListener l) {
        mJniPayPassListener = l;
    }

    /**
     * errorStr must be non-null whenever a listener is set, because the String constructor throws
     * NullPointerException on a null array.
     */
    public static void callBackOnErrorInfor(int type, byte[] errorStr) {
        if (mJniPayPassListener != null) {
            String errorInfo = null;
            try {
                // The bytes are decoded as GBK; if the runtime does not support that charset, the
                // listener receives a null string instead of an exception.
                errorInfo = new String(errorStr, "GBK");
            } catch (UnsupportedEncodingException e) {
                errorInfo = null;
                e.printStackTrace();
            }
            mJniPayPassListener.onErrorInfor(type, errorInfo);
        }
    }

    /**
     * The tips bytes are decoded the same way as error text, so an unsupported charset hands the
     * listener a null tips string.
     */
    public static void callBackRequestTipsConfirm(int type, byte[] tips) {
        if (mJniPayPassListener != null) {
            String tipsStr = null;
            try {
                tipsStr = new String(tips, "GBK");
            } catch (UnsupportedEncodingException e) {
                tipsStr = null;
                e.printStackTrace();
            }
            mJniPayPassListener.requestTipsConfirm(type, tipsStr);
        }
    }

    /**
     * Only the low 8 bits of flag reach the listener, as a signed byte: for example, 0x101 arrives
     * as 1 and 0xFF arrives as -1.
     */
    public static void callBackOnTransResult(int flag) {
        if (mJniPayPassListener != null) {
            mJniPayPassListener.onTransResult((byte) (0xFF & flag));
        }
    }

    public static void callBackOnRequestOnline() {
        if (mJniPayPassListener != null) {
            mJniPayPassListener.onRequestOnline();
        }
    }

    /**
     * pinType and leftTimes pass through unchanged; only the amount is converted from bytes to a
     * GBK string.
     */
    public static void callBackRequestImportPin(int pinType, int leftTimes, byte[] amountBytes) {
        if (mJniPayPassListener != null) {
            String amountStr = null;
            try {
                amountStr = new String(amountBytes, "GBK");
            } catch (UnsupportedEncodingException e) {
                amountStr = null;
                e.printStackTrace();
            }
            mJniPayPassListener.requestImportPin(pinType, leftTimes, amountStr);
        }
    }

    public static native void NativeSetConfigInfor(int emvOption, byte[] configInfor, int configInforLen);

    public static native int NativeClearKernelTransLog(int offset, byte[] outputLog, int outBufMaxLen);

    public static native int GetTLV(int EMVTag, byte[] getVal);

    public static native int NativeImportOnlineResp(int iErrCode, byte[] szARC, int iARCLen, byte[] szIAuthResp, int IAuthLen);

    public static native int NativeImportPin(byte[] szPin, int pinLen);

    public static native int NativeGetEncryptEmvTrack(byte[] Track1, int[] Track1Len, byte[] Track2);

    public static native int NativeGetMstripFlag();

    public static native int NativeDukptEcryptData(int keyid, int keyDataLen, byte[] keyData, int inLen, byte[] InData, int[] OutLen, byte[] OutData);

    public static native int NativeDukptInitial(int groupid, byte[] BDK, int group, byte[] KSN, int ksnLen, byte[] keychk, int keyLen);

    public static native void NativeLogOutEnable(int enable);

    /**
     * Declares no methods, so the object stored by setCheckCardListener receives no calls from
     * this class.
     */
    public interface JniCheckCardListener {
    }

    /**
     * Each method runs synchronously on whatever thread calls the matching callBack* method, so a
     * slow implementation delays that caller.
     */
    public interface JniPayPassListener {
        void onErrorInfor(int type, String errorInfo);

        void requestTipsConfirm(int type, String tips);

        void onTransResult(byte result);

        void onRequestOnline();

        void requestImportPin(int pinType, int leftTimes, String amount);
    }
}
