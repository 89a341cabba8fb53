/*
 * Puts one IccManager in front of the user contact card (slot 0) and another in front of the PSAM
 * (slots 1 and 2), with a lazily created shared instance. A slot must be powered up before
 * exchangeApdu will use it. powerUp sets that reader's flag only when activate returns a positive
 * length, exchangeApdu returns null while the flag is clear, and powerDown clears it. Both readers
 * write into the same reusable response buffers, and each call copies out only the bytes it
 * received. Presence checks treat a detect() result of 0 as a card being present.
 */
package com.selderix.sdk.insertcard;

import android.device.IccManager;
import android.os.RemoteException;
import android.util.Log;

import com.selderix.file.logfile;
import com.selderix.sdk.insertcard.utils.SystemProperties;
import com.selderix.sdk.utils.Funs;

public class InsertCardHandlerImpl {
    private static final String TAG = "SELDERIX_printLog" + InsertCardHandlerImpl.class.getSimpleName();
    public static InsertCardHandlerImpl insertCardHandler = null;
    private static IccManager mICReader = null;
    private static IccManager mPSAMReader = null;
    /**
     * Receives the user card's ATR during powerUp before it is copied into the caller's array.
     */
    byte[] atrBcd = new byte[128];
    /**
     * dataout and sw are shared by both readers and overwritten on every exchange, so any response
     * longer than 256 bytes cannot fit.
     */
    byte[] dataout = new byte[256];
    byte[] sw = new byte[2];
    /**
     * Set to 1 by a PSAM activate that returns a positive length and reset to 0 by powerDown;
     * exchangeApdu for slots 1 and 2 refuses to send while it is 0.
     */
    private int IS_PSAM_POWER_UP = 0;
    /**
     * Plays the same role for slot 0, but powerUp sets it only when the caller also passed a
     * non-null atr array.
     */
    private int IS_USER_POWER_UP = 0;


    public static InsertCardHandlerImpl getInstance() {

        if (insertCardHandler == null) {
            insertCardHandler = new InsertCardHandlerImpl();
        }
        if (mICReader == null) {
            mICReader = new IccManager();
        }
        if (mPSAMReader == null) {
            mPSAMReader = new IccManager();
        }
        return insertCardHandler;
    }


    /**
     * Returns null for an empty APDU, for a slot other than 0, 1 or 2, or for an unpowered slot.
     * Otherwise it returns a copy of the first responseLen bytes of dataout: a result of 2 gives a
     * two-byte array, while 1 or a negative result gives null.
     */
    public byte[] exchangeApdu(byte cardSlot, byte[] apdu) throws RemoteException {
        if (apdu == null || apdu.length == 0) {
            Log.e(TAG, "exchangeApdu error apdu ");
            return null;
        }
        logfile.printLog(TAG+"===cardSlot："+(int)cardSlot+"，apdu="+ Funs.bytesToHexString(apdu));
        if (cardSlot == 0) {
            if(mICReader != null) {
                byte[] response = null;
                if (IS_USER_POWER_UP == 0) {
                    return null;
                }
                int responseLen = mICReader.apduTransmit(apdu, apdu.length, dataout, sw);

                Log.d(TAG, "exchangeApdu response ret "+responseLen+ " sw "+ Funs.bytesToHexString(sw));
                if (responseLen >= 2) {
                    Log.d(TAG, "exchangeApdu response " + Funs.bytesToHexString(dataout));
                    response = new byte[responseLen];
                    System.arraycopy(dataout, 0, response, 0, responseLen);
                }
                return response;
            }
        }else{
            if (cardSlot == 1 || cardSlot == 2) {
                if(mPSAMReader != null){
                    if (IS_PSAM_POWER_UP == 0) {
                        return null;
                    }
                    byte[] response = null;
                    int responseLen = mPSAMReader.apduTransmit(apdu, apdu.length, dataout, sw);
                    if (responseLen >= 2) {
                        Log.d(TAG, "exchangeApdu response " + Funs.bytesToHexString(dataout));
                        response = new byte[responseLen];
                        System.arraycopy(dataout, 0, response, 0, responseLen);
                    }
                    return response;
                }
            }
        }
        return null;
    }


    /**
     * Only the user-card reader is checked; a nonzero detect() result, or a missing reader, means
     * no card.
     */
    public boolean isCardIn() throws RemoteException {
        logfile.printLog(TAG+"===isCardIn");
        if(mICReader != null) {
            int detect = mICReader.detect();
            logfile.printLog(TAG+"===detect："+detect);
            if (detect == 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Slots 1 and 2 query the PSAM reader; other slot values return false.
     */
    public boolean isPSAMCardExists(byte cardSlot) throws RemoteException {
        logfile.printLog(TAG+"===isPSAMCardExists cardSlot："+(int)cardSlot);
        if (mPSAMReader != null && (1 == cardSlot || 2 == cardSlot)) {
            int detect = mPSAMReader.detect();
            return detect == 0;
        }
        return false;
    }

    /**
     * The deactivate result is only logged, the return value reflects close() alone, and the power
     * flag is cleared whatever either call returns. Any slot other than 0, 1 or 2 returns false.
     */
    public boolean powerDown(byte cardSlot) throws RemoteException {
        logfile.printLog(TAG+"===powerDown："+"cardSlot="+cardSlot);
        if(cardSlot == 0) {
            if(mICReader != null) {

                int deactivate = mICReader.deactivate();
                logfile.printLog(TAG+"===deactivate："+deactivate);
                int close = mICReader.close();
                logfile.printLog(TAG+"===close："+close);
                IS_USER_POWER_UP = 0;
                return close == 0;
            }
        }else if (cardSlot == 1 || cardSlot == 2) {

            if (mPSAMReader != null) {
                int deactivate = mPSAMReader.deactivate();
                logfile.printLog(TAG+"===deactivate："+deactivate);
                int close = mPSAMReader.close();
                logfile.printLog(TAG+"===close："+close);
                IS_PSAM_POWER_UP = 0;
                return close == 0;
            }
        }
        return false;
    }

    /**
     * For slot 0, a nonzero open() result is returned unchanged; otherwise activate's result, the
     * ATR length when positive, is returned. Any slot other than 0, 1 or 2 returns -1.
     */
    public int powerUp(byte cardSlot, byte[] atr) throws RemoteException {
        logfile.printLog(TAG+"===powerUp："+(int)cardSlot);
        if(cardSlot == 0) {
            int ret = mICReader.open( cardSlot,(byte) 1,(byte) 3);
            logfile.printLog(TAG+"powerUp===open："+ret);
            if(ret != 0){
                return ret;
            }
            ret = mICReader.activate(atrBcd);
            logfile.printLog("powerUp===activate："+ret);
            if (ret > 0) {
                if (atr != null) {
                    // Copies ret bytes, so atr must hold at least that many or arraycopy throws
                    // IndexOutOfBoundsException.
                    System.arraycopy(atrBcd, 0, atr, 0, ret);
                    logfile.printLog("powerUp===atr："+ Funs.bytesToHexString(atr));
                    IS_USER_POWER_UP = 1;
                }
            }
            return ret;
        } else if (1 == cardSlot
                || 2 == cardSlot) {
            String SIMConfig = getSIMConfig();
            logfile.printLog(TAG+"===SIM卡配置："+SIMConfig);
            // From here the caller's slot number is ignored. Any configuration other than DSDS,
            // including an empty property, selects slot 1.
            if ("DSDS".equals(SIMConfig))
                cardSlot = 2;// 双卡双待时PSAM卡用第2卡座
            else
                cardSlot = 1;
            // The open and detect results are only logged; activate's result is returned, and a
            // positive one (the ATR length) marks the PSAM as powered.
            logfile.printLog(TAG+"===open: "+mPSAMReader.open( cardSlot,(byte) 1,(byte) 1));
            logfile.printLog(TAG+"===detect: "+mPSAMReader.detect());
            // Unlike slot 0, the PSAM ATR is written straight into the caller's array, with no
            // intermediate buffer.
            int ret = mPSAMReader.activate(atr);
            logfile.printLog(TAG+"===activate: "+ret);
            if (ret > 0) {
                IS_PSAM_POWER_UP = 1;
            }
            return ret;
        } else {
            Log.e(TAG, "powerUp error mode " + cardSlot);
        }
        return -1;
    }

    /**
     * The property defaults to an empty string and is upper-cased, so a lowercase value of dsds
     * still matches the DSDS check in powerUp.
     */
    public String getSIMConfig() {
        String simConfig = SystemProperties.getSystemProperty(
                "persist.radio.multisim.config", "").toUpperCase();
        Log.e(TAG, "getSIMConfig: "+ simConfig);
        return simConfig;
    }

}
