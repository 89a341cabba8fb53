/*
 * Tests the PIN pad provider against SEManager's static state: the main-key and DUKPT key stores,
 * the keypad action and typed PIN that PIN entry will get, and a flag that makes the service fail.
 * setUp empties both stores, resets input to confirm with no PIN and selects key algorithm 'T' on
 * the singleton, so each test starts without keys. The tests load MK/SK and DUKPT keys, then
 * compare DES, MAC, PIN block and KSN results with fixed hex vectors. pin builds the Bundle for
 * one PIN request and returns its Rec, whose got field holds the one outcome as a string.
 */
package com.selderix.sdk.pinpad;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.device.SEManager;
import android.os.Bundle;

import com.selderix.sdk.pinpad.listener.PinInputListener;
import com.selderix.sdk.pinpad.utils.Ped;
import com.selderix.sdk.utils.Funs;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.spec.RSAPublicKeySpec;
import java.util.Arrays;

import javax.crypto.Cipher;

/**
 * PIN pad: MK/SK keys, PIN entry, DUKPT. Vectors: public DES, X9.9/X9.19 and ANSI X9.24-1
 * samples; the MK/SK PIN block, mode-0 MAC and DUKPT MAC/data values were worked out apart from
 * this code (Python cryptography) from the same keys.
 */
@RunWith(RobolectricTestRunner.class)
public class PinPadProviderImplTest {
    // TDES test key (also the X9.24 BDK), its check value, and its encryption under itself.
    static final String K = "0123456789ABCDEFFEDCBA9876543210", KCV = "08D7B4FB", EKK = "1A4D672DCA6CB3351FD1B02B237AF9AE";
    /**
     * Under X9.24 the low 21 bits of a KSN are its transaction counter. Here it starts at zero, so
     * the first DUKPT operation reports ...E00001.
     */
    static final String KSN = "FFFF9876543210E00000", IPEK = "6AC292FAA1315B4D858AB3A3D7D5933A";
    /**
     * 24 bytes make exactly three 8-byte blocks, so MAC and CBC cases need no padding.
     */
    static final byte[] TEXT = "Now is the time for all ".getBytes();
    static final byte[] CLEAR_PIN_BLOCK = h("041274EDCBA9876F"); // PIN 1234, PAN 4012345678909, ISO 0

    PinPadProviderImpl pp;

    /**
     * Takes two hex characters per byte; an odd trailing character is dropped by the halved
     * length, and a non-hex pair throws NumberFormatException.
     */
    static byte[] h(String s) {
        byte[] b = new byte[s.length() / 2];
        for (int i = 0; i < b.length; i++) {
            b[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
        }
        return b;
    }

    static String x(byte[] b) {
        return Funs.bytesToHexString(b);
    }

    /** Records what the SDK reports to its PinInputListener. */
    static class Rec implements PinInputListener {
        /**
         * Only the latest callback is kept, so each Rec serves a single PIN request.
         */
        String got;

        public void onConfirm(byte[] data, boolean isNoPin) {
            // A null PIN block prints as "null", which is what the no-PIN case gives.
            got = "confirm " + (data == null ? null : new String(data)) + " " + isNoPin;
        }

        public void onConfirm_dukpt(byte[] pinBlock, byte[] ksn) {
            // The PIN block bytes are turned straight into a String, so they must already be hex
            // text, as the expected values show.
            got = "dukpt " + new String(pinBlock) + " " + x(ksn);
        }

        public void onCancel() {
            got = "cancel";
        }

        public void onTimeOut() {
            got = "timeout";
        }

        public void onError(int errorCode) {
            got = "error " + errorCode;
        }
    }

    @Before
    public void setUp() {
        // Static stores outlive a test inside the same JVM, so they are cleared before each one.
        SEManager.keys.clear();
        SEManager.dukptKeys.clear();
        SEManager.inputAction = SEManager.INPUT_CONFIRM;
        SEManager.inputPin = "";
        SEManager.serviceDown = false;
        pp = PinPadProviderImpl.getInstance();
        // 'T' is the algorithm under which DES, MAC and loadTEK work; switching to 'M' later makes
        // them refuse.
        pp.setKeyAlgorithm('T');
    }

    /** Main keys with check values, work keys under them, DES and MAC with known results. */
    @Test
    public void mainAndWorkKeys() {
        // A main key loads only if the check value matches: index 1 with KCV loads, and index 2
        // with its last digit one off is refused.
        assertTrue(pp.loadMainKey(1, h(K), h(KCV)));
        assertFalse(pp.loadMainKey(2, h(K), h("08D7B4FC")));
        byte[] ek = h(EKK);
        assertTrue(pp.loadEncryptMainKey(1, 3, ek, h(KCV)));
        assertTrue(pp.loadEncryptMainKey(1, 7, ek, h(KCV))); // the caller's key is left as given
        // A null check value skips the check and the key loads.
        assertTrue(pp.loadEncryptMainKey(1, 8, h(EKK), null));
        assertFalse(pp.loadEncryptMainKey(1, 4, h(EKK), h("11111111")));
        assertTrue(pp.loadTEK(5, h(K), h(KCV)));
        assertTrue(pp.isKeyExist(0, 1) && pp.isKeyExist(0, 3) && pp.isKeyExist(0, 5));
        assertFalse(pp.isKeyExist(0, 9));

        // PIN, MAC (TDES under MK 3, single DES under MK 1) and track keys, each with its KCV.
        assertTrue(pp.loadWorkKey(2, 1, 1, h(EKK), h(KCV)));
        assertFalse(pp.loadWorkKey(2, 1, 2, h(EKK), h("00000000")));
        assertTrue(pp.loadWorkKey(1, 3, 3, h(EKK), h(KCV)));
        // An 8-byte work key is single DES and carries its own check value, which differs from the
        // TDES one.
        assertTrue(pp.loadWorkKey(1, 1, 2, h("1A4D672DCA6CB335"), h("D5D44FF7")));
        assertTrue(pp.loadWorkKey(4, 1, 4, h(EKK), h(KCV)));
        assertTrue(pp.isKeyExist(2, 1) && pp.isKeyExist(1, 3) && pp.isKeyExist(4, 4));
        // Refused loads leave nothing behind: type 2 index 2 failed its KCV, and no type 4 key
        // went to index 1.
        assertFalse(pp.isKeyExist(2, 2) || pp.isKeyExist(4, 1));
        // Ped's other work key loaders: without a check value, and giving the KCV of a TDES key.
        assertEquals(0, Ped.getInstance().pciWriteWorkKey_EX(2, 5, 16, h(EKK), 1, null));
        byte[] kcv = new byte[4];
        // Decrypting EKK under main key 1 gives K again, because EKK is K encrypted under itself,
        // so the KCV written back equals KCV. isKeyExist then finds this key as type 4, index 6.
        assertEquals(0, Ped.PciWriteWorkKey(1, 6, 16, h(EKK), 1, kcv));
        assertEquals(KCV, x(kcv));
        assertTrue(pp.isKeyExist(2, 5) && pp.isKeyExist(4, 6));

        byte[] out = new byte[8];
        // Mode 0 encrypts under the type 4 key at index 4. A zero block encrypts to a value whose
        // first four bytes are KCV, since a check value is that value's start; mode 1 then
        // decrypts it back to zeros.
        assertEquals(0, pp.calculateDes(0, 4, 4, new byte[8], out));
        assertEquals("08D7B4FB629D0885", x(out));
        assertEquals(0, pp.calculateDes(1, 4, 4, h("08D7B4FB629D0885"), out));
        assertEquals("0000000000000000", x(out));
        // One block under the single-DES MAC key at type 1, index 2; calcMAC mode 2 below must
        // give the same result.
        assertEquals(0, pp.calculateDes(0, 1, 2, h("4E6F772069732074"), out));
        assertEquals("3FA40E8A984D4815", x(out));
        // With the log flag off, the data is not logged.
        assertFalse(ShadowLog.getLogs().stream().anyMatch(l -> l.msg.contains("4E6F772069732074")));

        // Mode 1: CBC MAC (X9.9 with the single DES key); mode 0: blocks XORed, then one DES;
        // mode 17: ANSI X9.19.
        assertEquals("70A30640CC76DD8B", x(pp.calcMAC(2, TEXT, 1)));
        assertEquals("E6148E0AB822B8B5", x(pp.calcMAC(2, TEXT, 0)));
        assertEquals("A1C72E74EA3FA9B6", x(pp.calcMAC(3, TEXT, 17)));
        assertEquals("3FA40E8A984D4815", x(pp.calcMAC(2, h("4E6F772069732074"), 2))); // mode 2: one DES block

        // Under 'M', calcMAC returns null, calculateDes returns ERR_UNSUPPORTED and loadTEK
        // refuses, even though keys are already loaded.
        pp.setKeyAlgorithm('M');
        assertNull(pp.calcMAC(2, TEXT, 1));
        assertEquals(SEManager.ERR_UNSUPPORTED, pp.calculateDes(0, 4, 4, new byte[8], out));
        assertFalse(pp.loadTEK(6, h(K), h(KCV)));
    }

    /** Each method's argument checks, and keys that are not there. */
    @Test
    public void keyArgumentChecks() {
        // A null key, index 101 and index -1 are all refused, and nothing is stored.
        assertFalse(pp.loadMainKey(1, null, null) || pp.loadMainKey(101, h(K), null) || pp.loadMainKey(-1, h(K), null));
        assertFalse(pp.loadEncryptMainKey(1, 3, new byte[0], null) || pp.loadEncryptMainKey(1, 101, h(EKK), null));
        // loadTEK refuses index 0 as well as a null key.
        assertFalse(pp.loadTEK(1, null, null) || pp.loadTEK(0, h(K), null));
        assertTrue(pp.loadMainKey(1, h(K), null));
        // Refused here: null data, work index 101, main index -1, key type 3, and main index 7,
        // which holds no main key in this test.
        assertFalse(pp.loadWorkKey(2, 1, 1, null, null) || pp.loadWorkKey(2, 1, 101, h(EKK), null)
                || pp.loadWorkKey(2, -1, 1, h(EKK), null) || pp.loadWorkKey(3, 1, 1, h(EKK), null)
                || pp.loadWorkKey(2, 7, 1, h(EKK), null));
        assertFalse(pp.isKeyExist(3, 1));
        byte[] out = new byte[8];
        // calculateDes rejects mode 2, null input and key type 3 with -1 before it looks for a
        // key; only a valid request for an absent key reaches ERR_NO_KEY.
        assertEquals(-1, pp.calculateDes(2, 2, 1, out, out));
        assertEquals(-1, pp.calculateDes(0, 2, 1, null, out));
        assertEquals(-1, pp.calculateDes(0, 3, 1, out, out));
        assertEquals(SEManager.ERR_NO_KEY, pp.calculateDes(0, 2, 1, out, out));
        // A null input, a negative index and the empty index 3 all make calcMAC return null.
        assertNull(pp.calcMAC(3, null, 1));
        assertNull(pp.calcMAC(-1, TEXT, 1));
        assertNull(pp.calcMAC(3, TEXT, 1));
    }

    /**
     * Sets what the keypad will give, then requests a PIN block under KeyIndex for the PAN. The
     * caller reads got at once, so the listener must already have been called when the request
     * returns.
     */
    Rec pin(boolean dukpt, int keyIndex, String pan, int action, String typed) {
        SEManager.inputAction = action;
        SEManager.inputPin = typed;
        Bundle b = new Bundle();
        b.putInt("KeyIndex", keyIndex);
        b.putString("cardNo", pan);
        Rec r = new Rec();
        if (dukpt) {
            pp.GetDukptPinBlock(b, r);
        } else {
            pp.getPinBlockEx(b, r);
        }
        return r;
    }

    /** MK/SK and DUKPT PIN entry: block, no PIN, cancel, timeout, errors, request throwing. */
    @Test
    public void pinEntry() {
        String pan = "4012345678909";
        pp.loadMainKey(1, h(K), h(KCV));
        pp.loadWorkKey(2, 1, 1, h(EKK), h(KCV));
        // Loads the DUKPT key at index 1 from BDK K and KSN, with the counter at zero.
        pp.downloadKeyDukpt(1, h(K), 16, h(KSN), 10, null, 0);
        int ok = SEManager.INPUT_CONFIRM;
        // The MK/SK case gives the encrypted PIN block as hex text, with isNoPin false.
        assertEquals("confirm C03D21CDBCB0C58B false", pin(false, 1, pan, ok, "1234").got);
        for (boolean dukpt : new boolean[]{false, true}) {
            // An empty PIN confirms with null data and isNoPin true.
            assertEquals("confirm null true", pin(dukpt, 1, pan, ok, "").got);
            assertEquals("cancel", pin(dukpt, 1, pan, SEManager.INPUT_CANCEL, "1234").got);
            assertEquals("timeout", pin(dukpt, 1, pan, SEManager.INPUT_TIMEOUT, "1234").got);
            // Key index 2 has no PIN key and gives error 23.
            assertEquals("error 23", pin(dukpt, 2, pan, ok, "1234").got);
            // A five-digit PAN gives error -2.
            assertEquals("error -2", pin(dukpt, 1, "40123", ok, "1234").got);
            // serviceDown makes the request throw, and the provider reports that as error -99.
            SEManager.serviceDown = true;
            assertEquals("error -99", pin(dukpt, 1, pan, ok, "1234").got);
            SEManager.serviceDown = false;
        }
        // Cancel, timeout, errors and the throw used no DUKPT key: the first PIN is at E00001.
        assertEquals("dukpt 1B9C1845EB993A7A FFFF9876543210E00001", pin(true, 1, pan, ok, "1234").got);
    }

    /** Key set from the BDK, KSN advancing with each PIN block, then encryptWithPEK. */
    @Test
    public void dukptPinKeys() throws Exception {
        byte[] ksn = new byte[10];
        // downloadKeyDukpt takes index, BDK, BDK length, KSN, KSN length, then IPEK and its
        // length; DukptGetKsn copies the current KSN into a 10-byte buffer.
        assertEquals(0, pp.downloadKeyDukpt(1, h(K), 16, h(KSN), 10, null, 0));
        assertEquals(0, pp.DukptGetKsn(1, ksn));
        assertEquals(KSN, x(ksn));
        String pan = "4012345678909";
        // Each entry is the expected counter digit, then the PIN block. Every PIN request uses the
        // next counter, so the reported KSN ends in 1, 2, then 3.
        for (String s : new String[]{"1 1B9C1845EB993A7A", "2 10A01C8D02C69107", "3 18DC07B94797B466"}) {
            assertEquals("dukpt " + s.substring(2) + " FFFF9876543210E0000" + s.charAt(0),
                    pin(true, 1, pan, SEManager.INPUT_CONFIRM, "1234").got);
        }
        assertEquals(0, pp.DukptGetKsn(1, ksn));
        assertEquals("FFFF9876543210E00003", x(ksn));
        byte[] out = new byte[8], ksnOut = new byte[10];
        int[] outLen = new int[1], ksnLen = new int[1];
        // Mode 0 encrypts a given clear block with the next PIN key; after three PIN entries that
        // is counter 4, with 8 output bytes and a 10-byte KSN.
        assertEquals(0, pp.encryptWithPEK(0, 1, CLEAR_PIN_BLOCK, 8, out, outLen, ksnOut, ksnLen));
        assertEquals("0BC79509D5645DF7 FFFF9876543210E00004", x(out) + " " + x(ksnOut));
        assertEquals(8, outLen[0]);
        assertEquals(10, ksnLen[0]);
    }

    /** IPEK load, DUKPT MAC and data encryption, RSA-wrapped key blob. */
    @Test
    public void dukptMacDataAndBlob() throws Exception {
        // Here the IPEK is loaded directly at index 0 without a BDK.
        assertEquals(0, pp.downloadKeyDukpt(0, null, 0, h(KSN), 10, h(IPEK), 16));
        byte[] mac = new byte[8], data = new byte[24], ksn = new byte[10];
        int[] len = new int[1], ksnLen = new int[1];
        // The MAC uses one counter step and reports E00001.
        assertEquals(0, pp.calculateMACOfDUKPTExtend(0, TEXT, TEXT.length, mac, len, ksn, ksnLen));
        assertEquals("FA778A1A07BCFDAD FFFF9876543210E00001", x(mac) + " " + x(ksn));
        // Both data encryptions each take a counter step, so after the second, which uses an
        // 8-byte IV, the KSN is at E00003.
        assertEquals(0, pp.DukptEncryptDataIV(0, 0, 0, null, 0, TEXT, 24, data, len, ksn, ksnLen));
        assertEquals("C5D886E96E52701E2383A4538A49C04D2539C47B9801E9E8", x(data));
        assertEquals(0, pp.DukptEncryptDataIV(0, 0, 1, h("0102030405060708"), 8, TEXT, 24, data, len, ksn, ksnLen));
        assertEquals("E74FB95AC4B4A43E8CC0F16601CEE9CC87D699CD71EC50D4 FFFF9876543210E00003", x(data) + " " + x(ksn));
        assertEquals(24, len[0]);

        // The buffer receives the modulus followed by the exponent, with their lengths in modLen
        // and expLen; the test rebuilds the public key from these two slices.
        byte[] model = new byte[600];
        int[] modLen = new int[1], expLen = new int[1];
        assertTrue(pp.getRSAPublicKeyModel(model, modLen, expLen));
        Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        rsa.init(Cipher.ENCRYPT_MODE, KeyFactory.getInstance("RSA").generatePublic(new RSAPublicKeySpec(
                new BigInteger(1, Arrays.copyOf(model, modLen[0])),
                new BigInteger(1, Arrays.copyOfRange(model, modLen[0], modLen[0] + expLen[0])))));
        // The blob is the IPEK followed by the KSN, 26 bytes, encrypted with PKCS#1 v1.5 under the
        // pad's public key.
        byte[] blob = rsa.doFinal(h(IPEK + KSN));
        assertEquals(0, pp.loadDukptBlob(2, blob, blob.length));
        byte[] out = new byte[8];
        assertEquals(0, pp.encryptWithPEK(0, 2, CLEAR_PIN_BLOCK, 8, out, len, ksn, ksnLen));
        // The result matches the first DUKPT PIN block from the BDK tests, since IPEK is the
        // initial key derived from K and this KSN.
        assertEquals("1B9C1845EB993A7A FFFF9876543210E00001", x(out) + " " + x(ksn));
    }

    /** Argument checks and errors passed on (or, for the MAC, collapsed to -1). */
    @Test
    public void dukptArgumentChecks() throws Exception {
        byte[] out = new byte[8], ksn = new byte[10];
        int[] len = new int[1];
        // downloadKeyDukpt refuses index -1, a KSN length other than 10, and an 8-byte IPEK.
        assertEquals(-1, pp.downloadKeyDukpt(-1, h(K), 16, h(KSN), 10, null, 0));
        assertEquals(-1, pp.downloadKeyDukpt(1, h(K), 16, h(KSN), 8, null, 0));
        assertEquals(-1, pp.downloadKeyDukpt(1, null, 0, h(KSN), 10, h(K), 8));
        // No DUKPT key exists yet, so reading the KSN gives ERR_NO_KEY; a 4-byte buffer gives -1.
        assertEquals(SEManager.ERR_NO_KEY, pp.DukptGetKsn(1, ksn));
        assertEquals(-1, pp.DukptGetKsn(1, new byte[4]));
        assertEquals(SEManager.ERR_NO_KEY, pp.encryptWithPEK(0, 1, CLEAR_PIN_BLOCK, 8, out, len, ksn, len));
        assertEquals(-1, pp.calculateMACOfDUKPTExtend(0, TEXT, 24, out, len, ksn, len));
        pp.downloadKeyDukpt(1, h(K), 16, h(KSN), 10, null, 0);
        // encryptWithPEK supports only mode 0, and mode 1 gives ERR_UNSUPPORTED.
        assertEquals(SEManager.ERR_UNSUPPORTED, pp.encryptWithPEK(1, 1, CLEAR_PIN_BLOCK, 8, out, len, ksn, len));
        assertEquals(-1, pp.encryptWithPEK(0, 1, null, 8, out, len, ksn, len));
        assertEquals(-1, pp.DukptEncryptDataIV(0, 1, 1, null, 0, TEXT, 24, new byte[24], len, ksn, len));
        assertFalse(pp.getRSAPublicKeyModel(new byte[600], null, len));
        assertFalse(pp.getRSAPublicKeyModel(new byte[10], len, len));
        assertEquals(-1, pp.loadDukptBlob(2, null, 0));
        // A 256-byte blob that does not unwrap is rejected with ERR_PARAM.
        assertEquals(SEManager.ERR_PARAM, pp.loadDukptBlob(2, new byte[256], 256));
        // None of the failed calls moved the key at index 1, so its KSN is still the loaded one.
        assertEquals(0, pp.DukptGetKsn(1, ksn));
        assertEquals(KSN, x(ksn));
    }
}
