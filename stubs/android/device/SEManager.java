/*
 * Stand-in for the payment terminal's secure element API android.device.SEManager (supplied by
 * the device ROM). Only the members Ped, Ped_dukpt, PinPadProviderImpl and BeeperImpl call.
 *
 * The device has one secure element, so its state is static and shared by every instance.
 * Keys are kept in memory by (type, index): type 4 main keys, 1 track (data), 2 PIN and 3 MAC
 * work keys. A work key (types 1..3) given to downloadKey is its encryption under the main key
 * (4, kekIndex) and is kept decrypted; other types are kept as given. Keys are 8, 16 or 24 bytes
 * (DES, TDES K1K2K1, TDES), worked through javax.crypto. Algorithm 1 (DES/TDES ECB) is the only
 * cipher this element has; any other answers ERR_UNSUPPORTED. A key that is not there answers
 * ERR_NO_KEY (23).
 *
 * PIN entry: getPinBlockEx takes what the person does from the public fields inputAction and
 * inputPin, set before the call, and answers at once. The request Bundle gives "KeyUsage" (key
 * type, 2), "KeyIndex" (key index, or DUKPT key set), "cardNo" (the PAN) and "pinAlgMode"
 * (0 or 1: ISO 9564 format 0 under the work key; 10: the same under DUKPT).
 *
 * DUKPT (ANSI X9.24-1, TDES): a key set holds the IPEK and the KSN last used; each use advances
 * the KSN counter (skipping values with more than ten 1 bits) and derives the transaction key
 * from the IPEK, then its PIN, MAC request or data request variant.
 */
package android.device;

import android.os.Build;
import android.os.Bundle;
import android.os.IInputActionListener;
import android.os.RemoteException;

import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.SecureRandom;
import java.security.interfaces.RSAPublicKey;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class SEManager {
    public static final int OK = 0;
    public static final int ERR_NO_KEY = 23;
    public static final int ERR_PARAM = -2;
    public static final int ERR_UNSUPPORTED = -3;
    public static final int ERR_KCV = -4;
    public static final int ERR_KSN_EXHAUSTED = -5;

    /** DUKPT key usages for dukptCrypt. */
    public static final int DUKPT_PIN = 0, DUKPT_MAC = 1, DUKPT_DATA = 2;

    public static final int INPUT_CONFIRM = 0, INPUT_CANCEL = 1, INPUT_TIMEOUT = 2;
    /** What the person does at the next PIN prompt: INPUT_CONFIRM, INPUT_CANCEL or INPUT_TIMEOUT. */
    public static volatile int inputAction = INPUT_CONFIRM;
    /** The PIN the person types before confirming; "" confirms without a PIN. */
    public static volatile String inputPin = "";
    /** When true, PIN requests fail as if the secure element service were gone (RemoteException). */
    public static volatile boolean serviceDown;

    /** The last beeper setting: number of beeps, volume, duration in ms. */
    public static volatile int beeperCount, beeperVolume, beeperTime;

    /** Keys by slot(type, index). */
    public static final Map<Integer, byte[]> keys = new ConcurrentHashMap<>();
    /** DUKPT key sets by index: {IPEK, KSN last used}. */
    public static final Map<Integer, byte[][]> dukptKeys = new ConcurrentHashMap<>();
    private static KeyPair rsaKey;

    public int open() {
        return OK;
    }

    public void close() {
    }

    public int setBeeper(int count, int volume, int time) {
        beeperCount = count;
        beeperVolume = volume;
        beeperTime = time;
        return OK;
    }

    public int generateRandomData(byte[] rand, byte[] status) {
        if (rand == null) {
            return ERR_PARAM;
        }
        new SecureRandom().nextBytes(rand);
        return OK;
    }

    public int deleteKey(int type, int index, byte[] keyOut, byte[] status) {
        return keys.remove(slot(type, index)) != null ? OK : ERR_NO_KEY;
    }

    public int downloadKey(int type, int index, int kekIndex, byte[] key, int keyLen, byte[] keyOut, byte[] status) {
        if (!keyLength(key, keyLen)) {
            return ERR_PARAM;
        }
        byte[] value = Arrays.copyOf(key, keyLen);
        if (type >= 1 && type <= 3) {
            byte[] kek = keys.get(slot(4, kekIndex));
            if (kek == null) {
                return ERR_NO_KEY;
            }
            value = tdes(kek, false, null, value);
        }
        keys.put(slot(type, index), value);
        return OK;
    }

    /** Loads key (encrypted under (kekType, kekIndex)); checkMode 10 first checks its KCV. */
    public int downloadKeyEx(int type, int index, int kekType, int kekIndex, int alg, byte[] key, int keyLen,
                             int checkMode, byte[] kcv, int kcvLen, byte[] keyOut, byte[] status) {
        if (alg != 1) {
            return ERR_UNSUPPORTED;
        }
        if (!keyLength(key, keyLen)) {
            return ERR_PARAM;
        }
        byte[] kek = keys.get(slot(kekType, kekIndex));
        if (kek == null) {
            return ERR_NO_KEY;
        }
        byte[] value = tdes(kek, false, null, Arrays.copyOf(key, keyLen));
        if (checkMode == 10) {
            if (kcv == null || kcvLen <= 0 || kcvLen > 8 || kcvLen > kcv.length) {
                return ERR_PARAM;
            }
            byte[] check = tdes(value, true, null, new byte[8]);
            if (!Arrays.equals(Arrays.copyOf(check, kcvLen), Arrays.copyOf(kcv, kcvLen))) {
                return ERR_KCV;
            }
        }
        keys.put(slot(type, index), value);
        return OK;
    }

    public int encryptData(int type, int index, int alg, byte[] iv, int ivLen, int mode, byte[] in, int inLen,
                           byte[] out, byte[] status) {
        return crypt(true, type, index, alg, mode, in, inLen, out, status);
    }

    public int decryptData(int type, int index, int alg, byte[] iv, int ivLen, int mode, byte[] in, int inLen,
                           byte[] out, byte[] status) {
        return crypt(false, type, index, alg, mode, in, inLen, out, status);
    }

    /** ECB over whole blocks; status[0] gets the output length. */
    private static int crypt(boolean encrypt, int type, int index, int alg, int mode, byte[] in, int inLen,
                             byte[] out, byte[] status) {
        if (alg != 1 || mode != 0) {
            return ERR_UNSUPPORTED;
        }
        if (in == null || out == null || inLen <= 0 || inLen % 8 != 0 || inLen > in.length || inLen > out.length) {
            return ERR_PARAM;
        }
        byte[] key = keys.get(slot(type, index));
        if (key == null) {
            return ERR_NO_KEY;
        }
        System.arraycopy(tdes(key, encrypt, null, Arrays.copyOf(in, inLen)), 0, out, 0, inLen);
        if (status != null && status.length > 0) {
            status[0] = (byte) inLen;
        }
        return OK;
    }

    /** MAC under MAC key (3, keyIndex): mode 0 CBC under the whole key, mode 1 ANSI X9.19. */
    public int pciGetMac(byte keyIndex, int len, byte[] in, byte[] out, byte mode) {
        return macInto(3, keyIndex & 0xFF, mode == 0 ? 1 : mode == 1 ? 2 : -1, null, in, len, out);
    }

    /** macMode 1: CBC under the whole key; 2: ANSI X9.19. outLen[0] gets 8. */
    public int calculateMAC(int type, int index, int reserved, int macMode, byte[] in, int len, byte[] out,
                            byte[] outLen) {
        int ret = macInto(type, index, macMode, null, in, len, out);
        if (ret == OK && outLen != null && outLen.length > 0) {
            outLen[0] = 8;
        }
        return ret;
    }

    /** As calculateMAC over all of in, chaining from iv when ivLen is 8. */
    public int calculateMAC2(int type, int index, int reserved, int macMode, int dataHeadMode, byte[] iv, int ivLen,
                             byte[] in, byte[] out) {
        if (ivLen != 0 && (ivLen != 8 || iv == null || iv.length < 8)) {
            return ERR_PARAM;
        }
        return macInto(type, index, macMode, ivLen == 8 ? iv : null, in, in == null ? 0 : in.length, out);
    }

    private static int macInto(int type, int index, int macMode, byte[] iv, byte[] in, int len, byte[] out) {
        if (macMode != 1 && macMode != 2) {
            return ERR_UNSUPPORTED;
        }
        if (in == null || out == null || out.length < 8 || len <= 0 || len > in.length) {
            return ERR_PARAM;
        }
        byte[] key = keys.get(slot(type, index));
        if (key == null) {
            return ERR_NO_KEY;
        }
        System.arraycopy(mac(key, macMode, iv, in, len), 0, out, 0, 8);
        return OK;
    }

    public void getPinBlockEx(Bundle param, IInputActionListener listener) throws RemoteException {
        if (serviceDown) {
            throw new RemoteException("secure element service gone");
        }
        int alg = param.getInt("pinAlgMode", 0);
        boolean dukpt = alg == 10;
        // The ROM below Android 8 reports by event only: 0 done (retCode = PIN length), 1 cancel,
        // -1 timeout, others an error.
        boolean oldRom = !dukpt && Build.VERSION.SDK_INT < 26;
        int index = param.getInt("KeyIndex", 0);
        String pan = param.getString("cardNo");
        byte[] key = dukpt ? null : keys.get(slot(param.getInt("KeyUsage", 2), index));
        Bundle out = new Bundle();
        int ret = OK;
        if (alg != 0 && alg != 1 && !dukpt) {
            ret = ERR_UNSUPPORTED;
        } else if (pan == null || !pan.matches("\\d{8,19}")) {
            ret = ERR_PARAM;
        } else if (dukpt ? !dukptKeys.containsKey(index) : key == null) {
            ret = ERR_NO_KEY;
        }
        String pin = inputPin == null ? "" : inputPin;
        if (ret != OK) {
            listener.onInputChanged(ret, ret, out);
        } else if (inputAction == INPUT_CANCEL) {
            listener.onInputChanged(oldRom ? 1 : 16, oldRom ? 0 : 16, out);
        } else if (inputAction == INPUT_TIMEOUT) {
            listener.onInputChanged(oldRom ? -1 : 17, oldRom ? 0 : 17, out);
        } else if (pin.isEmpty()) {
            listener.onInputChanged(0, 0, out);
        } else if (!pin.matches("\\d{4,12}")) {
            listener.onInputChanged(ERR_PARAM, ERR_PARAM, out);
        } else if (dukpt) {
            byte[] ksn = new byte[10];
            byte[] txKey = nextDukptKey(index, ksn);
            if (txKey == null) {
                listener.onInputChanged(ERR_KSN_EXHAUSTED, ERR_KSN_EXHAUSTED, out);
                return;
            }
            out.putByteArray("pinBlock", tdes(variant(txKey, 7), true, null, pinField(pin, pan)));
            out.putByteArray("ksn", ksn);
            listener.onInputChanged(32, 0, out);
        } else {
            out.putByteArray("pinBlock", tdes(key, true, null, pinField(pin, pan)));
            listener.onInputChanged(oldRom ? 0 : 1, oldRom ? pin.length() : 0, out);
        }
    }

    /** ISO 9564 format 0: PIN field XOR the 12 rightmost PAN digits before the check digit. */
    private static byte[] pinField(String pin, String pan) {
        String pinField = ("0" + Integer.toHexString(pin.length()) + pin + "FFFFFFFFFFFFFF").substring(0, 16);
        String panDigits = "000000000000" + pan.substring(0, pan.length() - 1);
        String panField = "0000" + panDigits.substring(panDigits.length() - 12);
        byte[] block = new byte[8];
        for (int i = 0; i < 8; i++) {
            block[i] = (byte) (Integer.parseInt(pinField.substring(2 * i, 2 * i + 2), 16)
                    ^ Integer.parseInt(panField.substring(2 * i, 2 * i + 2), 16));
        }
        return block;
    }

    /** Loads a DUKPT key set from the BDK (isBdk) or the IPEK, with its 10-byte KSN. */
    public int downloadDukptKey(int keySet, byte[] key, boolean isBdk, byte[] ksn) {
        if (keySet < 0 || key == null || key.length != 16 || ksn == null || ksn.length != 10) {
            return ERR_PARAM;
        }
        byte[] ipek = key.clone();
        if (isBdk) {
            byte[] reg = Arrays.copyOf(ksn, 8);
            reg[7] &= (byte) 0xE0;
            ipek = concat(tdes(key, true, null, reg), tdes(xorC0(key), true, null, reg));
        }
        dukptKeys.put(keySet, new byte[][]{ipek, ksn.clone()});
        return OK;
    }

    public int getDukptKsn(int keySet, byte[] ksn) {
        byte[][] set = dukptKeys.get(keySet);
        if (set == null) {
            return ERR_NO_KEY;
        }
        if (ksn == null || ksn.length < 10) {
            return ERR_PARAM;
        }
        System.arraycopy(set[1], 0, ksn, 0, 10);
        return OK;
    }

    /**
     * One DUKPT use of key set keySet (scheme 0, TDES): DUKPT_PIN encrypts (ECB), DUKPT_DATA
     * encrypts (mode 0 ECB, 1 CBC from iv) the input zero-padded to whole blocks; DUKPT_MAC gives
     * its ANSI X9.19 MAC. outLen[0] gets the output length, ksnOut the KSN used.
     */
    public int dukptCrypt(int scheme, int keySet, int usage, int mode, byte[] iv, byte[] in, int inLen,
                          byte[] out, int[] outLen, byte[] ksnOut) {
        if (scheme != 0 || usage < DUKPT_PIN || usage > DUKPT_DATA || mode < 0 || mode > 1
                || (mode == 1 && usage != DUKPT_DATA)) {
            return ERR_UNSUPPORTED;
        }
        int padded = (inLen + 7) / 8 * 8;
        if (in == null || inLen <= 0 || inLen > in.length || out == null || ksnOut == null || ksnOut.length < 10
                || out.length < (usage == DUKPT_MAC ? 8 : padded) || (mode == 1 && (iv == null || iv.length < 8))) {
            return ERR_PARAM;
        }
        if (!dukptKeys.containsKey(keySet)) {
            return ERR_NO_KEY;
        }
        byte[] txKey = nextDukptKey(keySet, ksnOut);
        if (txKey == null) {
            return ERR_KSN_EXHAUSTED;
        }
        byte[] result;
        if (usage == DUKPT_MAC) {
            result = mac(variant(txKey, 6), 2, null, in, inLen);
        } else if (usage == DUKPT_PIN) {
            result = tdes(variant(txKey, 7), true, null, Arrays.copyOf(in, padded));
        } else {
            byte[] dataVariant = variant(txKey, 5);
            byte[] dataKey = tdes(dataVariant, true, null, dataVariant);
            result = tdes(dataKey, true, mode == 1 ? Arrays.copyOf(iv, 8) : null, Arrays.copyOf(in, padded));
        }
        System.arraycopy(result, 0, out, 0, result.length);
        if (outLen != null && outLen.length > 0) {
            outLen[0] = result.length;
        }
        return OK;
    }

    /** The element's RSA public key: modulus then exponent into out, their lengths into the arrays. */
    public int getRsaPublicKey(byte[] out, int[] modulusLen, int[] exponentLen) {
        RSAPublicKey pub = (RSAPublicKey) rsaKey().getPublic();
        byte[] modulus = unsigned(pub.getModulus());
        byte[] exponent = unsigned(pub.getPublicExponent());
        if (out == null || out.length < modulus.length + exponent.length || modulusLen == null
                || modulusLen.length < 1 || exponentLen == null || exponentLen.length < 1) {
            return ERR_PARAM;
        }
        System.arraycopy(modulus, 0, out, 0, modulus.length);
        System.arraycopy(exponent, 0, out, modulus.length, exponent.length);
        modulusLen[0] = modulus.length;
        exponentLen[0] = exponent.length;
        return OK;
    }

    /** Loads a DUKPT key set from RSA/PKCS#1 v1.5 encryption, under getRsaPublicKey, of IPEK(16) || KSN(10). */
    public int loadDukptBlob(int keySet, byte[] blob, int len) {
        if (blob == null || len <= 0 || len > blob.length) {
            return ERR_PARAM;
        }
        byte[] plain;
        try {
            Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            rsa.init(Cipher.DECRYPT_MODE, rsaKey().getPrivate());
            plain = rsa.doFinal(blob, 0, len);
        } catch (GeneralSecurityException e) {
            return ERR_PARAM;
        }
        if (plain.length != 26) {
            return ERR_PARAM;
        }
        return downloadDukptKey(keySet, Arrays.copyOf(plain, 16), false, Arrays.copyOfRange(plain, 16, 26));
    }

    private static synchronized KeyPair rsaKey() {
        if (rsaKey == null) {
            try {
                KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
                generator.initialize(2048);
                rsaKey = generator.generateKeyPair();
            } catch (GeneralSecurityException e) {
                throw new IllegalStateException(e);
            }
        }
        return rsaKey;
    }

    /** Advances the key set's KSN counter, copies the new KSN to ksnOut, returns its key; null when exhausted. */
    private static synchronized byte[] nextDukptKey(int keySet, byte[] ksnOut) {
        byte[][] set = dukptKeys.get(keySet);
        byte[] ksn = set[1];
        int counter = ((ksn[7] & 0x1F) << 16) | ((ksn[8] & 0xFF) << 8) | (ksn[9] & 0xFF);
        do {
            counter++;
        } while (Integer.bitCount(counter) > 10);
        if (counter >= 1 << 21) {
            return null;
        }
        ksn[7] = (byte) ((ksn[7] & 0xE0) | (counter >> 16));
        ksn[8] = (byte) (counter >> 8);
        ksn[9] = (byte) counter;
        System.arraycopy(ksn, 0, ksnOut, 0, 10);
        // Non-reversible key generation for each 1 bit of the counter, from the highest.
        byte[] key = set[0].clone();
        byte[] reg = Arrays.copyOfRange(ksn, 2, 10);
        reg[5] &= (byte) 0xE0;
        reg[6] = 0;
        reg[7] = 0;
        for (int bit = 1 << 20; bit != 0; bit >>>= 1) {
            if ((counter & bit) != 0) {
                reg[5] |= (byte) (bit >> 16);
                reg[6] |= (byte) (bit >> 8);
                reg[7] |= (byte) bit;
                key = concat(keyHalf(xorC0(key), reg), keyHalf(key, reg));
            }
        }
        return key;
    }

    /** DES-encrypt (reg XOR right half) under the left half, XOR right half. */
    private static byte[] keyHalf(byte[] key, byte[] reg) {
        byte[] r = new byte[8];
        for (int i = 0; i < 8; i++) {
            r[i] = (byte) (reg[i] ^ key[8 + i]);
        }
        r = tdes(Arrays.copyOf(key, 8), true, null, r);
        for (int i = 0; i < 8; i++) {
            r[i] ^= key[8 + i];
        }
        return r;
    }

    private static byte[] xorC0(byte[] key) {
        byte[] k = key.clone();
        for (int i = 0; i < 4; i++) {
            k[i] ^= (byte) 0xC0;
            k[8 + i] ^= (byte) 0xC0;
        }
        return k;
    }

    /** X9.24 variant: byte pos of each half XOR FF (7 PIN, 6 MAC request, 5 data request). */
    private static byte[] variant(byte[] key, int pos) {
        byte[] k = key.clone();
        k[pos] ^= (byte) 0xFF;
        k[8 + pos] ^= (byte) 0xFF;
        return k;
    }

    /** CBC MAC of data zero-padded: mode 1 under the whole key; mode 2 ANSI X9.19 (DES left half, last D right, E left). */
    private static byte[] mac(byte[] key, int mode, byte[] iv, byte[] data, int len) {
        byte[] left = Arrays.copyOf(key, 8);
        byte[] chain = tdes(mode == 1 ? key : left, true, iv == null ? new byte[8] : Arrays.copyOf(iv, 8),
                Arrays.copyOf(data, (len + 7) / 8 * 8));
        byte[] last = Arrays.copyOfRange(chain, chain.length - 8, chain.length);
        if (mode == 2 && key.length > 8) {
            last = tdes(left, true, null, tdes(Arrays.copyOfRange(key, 8, 16), false, null, last));
        }
        return last;
    }

    /** DES (8-byte key) or TDES (16: K1K2K1, 24), ECB or CBC from iv, no padding. */
    private static byte[] tdes(byte[] key, boolean encrypt, byte[] iv, byte[] data) {
        byte[] k = new byte[24];
        for (int i = 0; i < 24; i++) {
            k[i] = key[i % key.length];
        }
        try {
            Cipher cipher = Cipher.getInstance(iv == null ? "DESede/ECB/NoPadding" : "DESede/CBC/NoPadding");
            int op = encrypt ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE;
            if (iv == null) {
                cipher.init(op, new SecretKeySpec(k, "DESede"));
            } else {
                cipher.init(op, new SecretKeySpec(k, "DESede"), new IvParameterSpec(iv));
            }
            return cipher.doFinal(data);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private static boolean keyLength(byte[] key, int keyLen) {
        return key != null && (keyLen == 8 || keyLen == 16 || keyLen == 24) && keyLen <= key.length;
    }

    private static int slot(int type, int index) {
        return (type << 16) | (index & 0xFFFF);
    }

    private static byte[] concat(byte[] a, byte[] b) {
        byte[] r = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, r, a.length, b.length);
        return r;
    }

    private static byte[] unsigned(BigInteger value) {
        byte[] b = value.toByteArray();
        return b[0] == 0 && b.length > 1 ? Arrays.copyOfRange(b, 1, b.length) : b;
    }
}
