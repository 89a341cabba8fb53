/*
 * Exercises the RF card handler singleton under Robolectric against a fake PiccManager, whose
 * static card field stands for whatever card is in the reader field. Before each test, fresh
 * clears the static instance so getInstance builds a new handler with no search or authentication
 * state left over. tap places a card and starts a search, and the listener feeds one blocking
 * queue with the card type on a pass or the negated error code on a failure. Mifare Classic access
 * needs a found card, then authentication per sector before block reads, and halt ends that
 * access.
 */
package com.selderix.sdk.rfcard;

import static org.junit.Assert.*;

import android.device.PiccManager;
import android.os.Handler;
import com.selderix.sdk.rfcard.listener.RFSearchListener;
import com.selderix.sdk.rfcard.utils.RFCardType;
import java.util.Arrays;
import java.lang.reflect.Field;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RFCardHandlerImplTest {
    /**
     * KEY is refilled with 0xFF in fresh before every test, because the first test overwrites its
     * first byte.
     */
    static final byte[] UID = {0x11, 0x22, 0x33, 0x44}, KEY = new byte[6];
    /**
     * Results arrive in order in this queue: a positive card type on a pass, minus the error code
     * on a failure.
     */
    final BlockingQueue<Integer> passed = new LinkedBlockingQueue<>();
    final RFSearchListener listener = new RFSearchListener() {
        public void onCardPass(int type) { passed.add(type); }
        public void onFail(int code, String m) { passed.add(-code); }
    };
    RFCardHandlerImpl rf;

    @Before
    public void fresh() {
        PiccManager.card = null;
        RFCardHandlerImpl.reRfCardHandler = null;
        rf = RFCardHandlerImpl.getInstance();
        Arrays.fill(KEY, (byte) 0xFF);
    }

    @After
    public void stop() throws Exception { rf.stopSearch(); }

    /**
     * Places the card, starts a search, and waits up to five seconds for the listener; it returns
     * null if nothing arrives in time.
     */
    Integer tap(PiccManager.Card card) throws Exception {
        PiccManager.card = card;
        rf.searchCard(listener);
        return passed.poll(5, TimeUnit.SECONDS);
    }

    @Test
    public void mifareClassicBlocksAndValues() throws Exception {
        assertEquals(-1, rf.authSector(1, 1, KEY)); // no card found yet
        // SAK 0x08 with ATQA bytes 0x04 and 0x00 must classify as S50, and the handler then
        // reports the card as present.
        assertEquals(Integer.valueOf(RFCardType.S50), tap(new PiccManager.Card(UID, 0x08, 0x04, 0x00, 64)));
        assertTrue(rf.isExist());
        byte[] answer = new byte[8];
        // Activation returns the UID length, 4, and copies the UID into the start of the answer
        // buffer; asking for a type other than the one found gives -1.
        assertEquals(4, rf.activate("S50", answer));
        assertArrayEquals(UID, Arrays.copyOf(answer, 4));
        assertEquals(-1, rf.activate("DESFIRE", answer));

        assertEquals(0, rf.authSector(1, 1, KEY));
        // Mifare value block layout: value 100 little-endian, its bitwise inverse, the value
        // again, then address 4, its inverse, 4, its inverse. Adding 50 and then taking away 30
        // leaves 120 in the first byte.
        byte[] value = {100, 0, 0, 0, -101, -1, -1, -1, 100, 0, 0, 0, 4, -5, 4, -5};
        assertEquals(0, rf.writeBlock(4, value));
        assertEquals(0, rf.increaseValue(4, 50));
        assertEquals(0, rf.decreaseValue(4, 30));
        byte[] read = new byte[16];
        assertEquals(0, rf.readBlock(4, read));
        assertEquals(120, read[0]);
        // Block 8 lies in sector 2 at four blocks per sector, so the sector 1 authentication does
        // not open it.
        assertEquals(-1, rf.readBlock(8, read)); // sector 2 not authenticated
        // authBlock(9, ...) authenticates the sector that holds block 9, which is sector 2, and so
        // block 8 becomes readable.
        assertEquals(0, rf.authBlock(9, 2, KEY));
        assertEquals(0, rf.readBlock(8, read));
        KEY[0] = 0;
        // With the changed key byte, authentication fails with a negative code.
        assertTrue(rf.authBlock(4, 1, KEY) < 0);

        // After halt, reads fail and isExist reports false.
        rf.halt();
        assertEquals(-1, rf.readBlock(8, read));
        assertFalse(rf.isExist());
    }

    @Test
    public void cpuCardApduAndReset() throws Exception {
        // A type B card with SAK 0x20 and no blocks; its responder answers SELECT (INS 0xA4) with
        // data and 9000, and any other command with 6D00.
        PiccManager.Card card = new PiccManager.Card(UID, 0x20, 0x04, 0x00, 0);
        card.type = 'B';
        card.ats = new byte[] {0x05, 0x78, (byte) 0x80, 0x70, 0x02};
        card.responder = apdu -> apdu[1] == (byte) 0xA4 ? new byte[] {0x6F, 0x01, (byte) 0x90, 0x00} : new byte[] {0x6D, 0x00};
        assertEquals(Integer.valueOf(RFCardType.CPU), tap(card));
        byte[] answer = new byte[16];
        // For a CPU card, activate returns the ATS length, 5.
        assertEquals(5, rf.activate("CPU", answer));
        assertArrayEquals(new byte[] {0x6F, 0x01, (byte) 0x90, 0x00}, rf.exchangeApdu(new byte[] {0, (byte) 0xA4, 4, 0}));
        assertArrayEquals(new byte[] {0x6D, 0x00}, rf.exchangeApdu(new byte[] {0, 0x10, 0, 0}));
        // An empty APDU gives null rather than a response.
        assertNull(rf.exchangeApdu(new byte[0]));
        assertArrayEquals(card.ats, rf.cardReset());
        PiccManager.card = null;                    // card gone: the reader's error, no exception
        assertEquals(-1, rf.activate("CPU", answer));
        assertArrayEquals(new byte[0], rf.cardReset());

        // getCardType takes SAK, two ATQA bytes and the type letter: 0x28 gives PRO, 0x18 gives
        // S70, 0x20 gives CPU, and 0x04 gives UNKNOWN.
        assertEquals(RFCardType.PRO, RFCardType.getCardType(0x28, 4, 0, 'A'));
        assertEquals(RFCardType.S70, RFCardType.getCardType(0x18, 2, 0, 'A'));
        assertEquals(RFCardType.CPU, RFCardType.getCardType(0x20, 4, 0, 'A'));
        assertEquals(RFCardType.UNKNOWN, RFCardType.getCardType(0x04, 4, 0, 'A'));
    }

    @Test
    public void stopSearchEndsPolling() throws Exception {
        // Stopping right after starting means a card placed afterwards never reaches the listener
        // within 200 ms.
        rf.searchCard(listener);
        rf.stopSearch();
        PiccManager.card = new PiccManager.Card(UID, 0x08, 0x04, 0x00, 64);
        assertNull(passed.poll(200, TimeUnit.MILLISECONDS));
    }

    @Test
    public void searchHandledAfterThePollerEndedStillReportsTheCard() throws Exception {
        rf.searchCard(listener);                    // polls an empty field
        // Reflection reaches the private work handler; the posted task blocks on the latch, so the
        // second searchCard queues behind it.
        Field f = RFCardHandlerImpl.class.getDeclaredField("mWorkHandler");
        f.setAccessible(true);
        CountDownLatch hold = new CountDownLatch(1);
        ((Handler) f.get(rf)).post(() -> { try { hold.await(); } catch (InterruptedException e) { } });
        rf.searchCard(listener);                    // waits behind the hold
        PiccManager.card = new PiccManager.Card(UID, 0x08, 0x04, 0x00, 64);
        Thread.sleep(300);                          // the poller finds the card and ends
        hold.countDown();
        // The second search runs only after the first poller has found the card and ended, and it
        // must still report the card.
        assertEquals(Integer.valueOf(RFCardType.S50), passed.poll(5, TimeUnit.SECONDS));
    }
}
