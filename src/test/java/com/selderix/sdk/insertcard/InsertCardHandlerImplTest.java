/*
 * Exercises the IC card handler against IccManager's static slots array. Each slot holds either
 * null or a card made of an ATR and an APDU responder. fresh empties the slots and clears the
 * singleton, so getInstance builds a new handler per test and power state cannot carry over.
 * exchangeApdu answers only after powerUp, which copies the ATR into the caller's buffer and
 * returns its length; after powerDown, exchangeApdu returns null again.
 */
package com.selderix.sdk.insertcard;

import static org.junit.Assert.*;

import android.device.IccManager;
import java.util.Arrays;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemProperties;

@RunWith(RobolectricTestRunner.class)
public class InsertCardHandlerImplTest {
    static final byte[] ATR = {0x3B, 0x02, 0x14, 0x50}, OK = {(byte) 0x90, 0x00};
    InsertCardHandlerImpl icc;

    /** A card answering SELECT with 6 bytes of data + 9000, anything else with 9000 alone. */
    static IccManager.Card card(byte[] atr) {
        // The responder looks only at the INS byte: 0xA4 (SELECT) gets 8 bytes, and anything else
        // gets a copy of OK, so no caller can change the shared constant.
        return new IccManager.Card(atr, apdu -> apdu[1] == (byte) 0xA4
                ? new byte[] {0x6F, 1, 2, 3, 4, 5, (byte) 0x90, 0} : OK.clone());
    }

    @Before
    public void fresh() {
        Arrays.fill(IccManager.slots, null);
        InsertCardHandlerImpl.insertCardHandler = null;
        icc = InsertCardHandlerImpl.getInstance();
    }

    @Test
    public void userCardPowerUpApduPowerDown() throws Exception {
        assertFalse(icc.isCardIn());
        IccManager.slots[0] = card(ATR);
        assertTrue(icc.isCardIn());
        byte[] select = {0, (byte) 0xA4, 4, 0}, read = {0, (byte) 0xB0, 0, 0};
        assertNull(icc.exchangeApdu((byte) 0, select)); // not powered

        byte[] atr = new byte[32];
        assertEquals(4, icc.powerUp((byte) 0, atr));
        assertArrayEquals(ATR, Arrays.copyOf(atr, 4));
        assertArrayEquals(new byte[] {0x6F, 1, 2, 3, 4, 5, (byte) 0x90, 0}, icc.exchangeApdu((byte) 0, select));
        assertArrayEquals(OK, icc.exchangeApdu((byte) 0, read)); // no bytes left from the longer reply
        // An empty APDU gives null even while the card is powered.
        assertNull(icc.exchangeApdu((byte) 0, new byte[0]));

        assertTrue(icc.powerDown((byte) 0));
        assertNull(icc.exchangeApdu((byte) 0, select));
    }

    @Test
    public void psamPowersUpInSlot1OrUnderDsdsSlot2() throws Exception {
        byte[] atr2 = {0x3B, 0x22};
        IccManager.slots[1] = card(ATR);
        IccManager.slots[2] = card(atr2);
        byte[] select = {0, (byte) 0xA4, 4, 0}, atr = new byte[32];
        // The card in slot 1 is present but not powered, so the exchange gives null.
        assertNull(icc.exchangeApdu((byte) 1, select));
        // Without the dsds property, PSAM number 2 powers the card in IccManager slot 1: the
        // length 4 and the ATR copied out belong to that card, and number 1 can then exchange as
        // well.
        assertEquals(4, icc.powerUp((byte) 2, atr));
        assertTrue(icc.isPSAMCardExists((byte) 1) && icc.isPSAMCardExists((byte) 2));
        assertFalse(icc.isPSAMCardExists((byte) 0));
        assertArrayEquals(ATR, Arrays.copyOf(atr, 4));
        assertArrayEquals(OK, icc.exchangeApdu((byte) 1, new byte[] {0, (byte) 0xB0, 0, 0}));
        assertEquals(8, icc.exchangeApdu((byte) 2, select).length);
        // After powerDown through number 1, exchanges on number 1 return null again.
        assertTrue(icc.powerDown((byte) 1));
        assertNull(icc.exchangeApdu((byte) 1, select));

        // With persist.radio.multisim.config set to dsds, PSAM number 1 reaches IccManager slot 2
        // instead, so powerUp returns atr2's length, 2.
        ShadowSystemProperties.override("persist.radio.multisim.config", "dsds");
        assertEquals(2, icc.powerUp((byte) 1, atr));
        assertArrayEquals(atr2, Arrays.copyOf(atr, 2));
        assertArrayEquals(OK, icc.exchangeApdu((byte) 1, new byte[] {0, (byte) 0xB0, 0, 0}));
        // When slot 2 is empty, powerUp reports -1.
        IccManager.slots[2] = null;
        assertEquals(-1, icc.powerUp((byte) 2, atr));
    }
}
