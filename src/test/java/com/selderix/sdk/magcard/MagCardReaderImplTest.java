/*
 * Drives the magnetic card reader by placing raw strip bytes in MagManager's static swipe field
 * and calling searchCard. Its listener puts each outcome on the got queue: a Bundle on success,
 * "code:message" on error and "timeout" on timeout. swipe waits up to 5 s for the first outcome,
 * so a broken read fails with null rather than hanging. Because reader is a shared singleton,
 * clear and stop reset the strip and end any running search around each test.
 */
package com.selderix.sdk.magcard;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.device.MagManager;
import android.os.Bundle;
import android.os.Looper;
import com.selderix.sdk.magcard.listener.MagCardListener;
import java.io.ByteArrayOutputStream;
import java.time.Duration;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MagCardReaderImplTest {
    final BlockingQueue<Object> got = new LinkedBlockingQueue<>();
    final MagCardListener listener = new MagCardListener() {
        public void onSuccess(Bundle b) { got.add(b); }
        public void onError(int code, String m) { got.add(code + ":" + m); }
        public void onTimeout() { got.add("timeout"); }
    };
    MagCardReaderImpl reader = MagCardReaderImpl.getInstance();

    /** A strip as the device hands it out: per track [status 0][length][chars]. */
    static byte[] strip(String... tracks) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (String t : tracks) {
            out.write(0);
            out.write(t.length());
            out.writeBytes(t.getBytes());
        }
        return out.toByteArray();
    }

    Object swipe(byte[] strip) throws Exception {
        MagManager.swipe = strip;
        reader.searchCard(30, listener);
        return got.poll(5, TimeUnit.SECONDS);
    }

    @Before
    public void clear() { MagManager.swipe = null; }

    @After
    public void stop() throws Exception { reader.stopSearch(); }

    @Test
    public void swipeGivesTracksAndTrack2Fields() throws Exception {
        // Track 2 splits at '=': the 16 digits before it are the PAN, and after it 2512 is the
        // expiry and 101 the service code.
        Bundle b = (Bundle) swipe(strip("B4000123456789010^TEST/CARD^2512101", "4000123456789010=25121015", "0123"));
        assertEquals("B4000123456789010^TEST/CARD^2512101", b.getString("TRACK1"));
        assertEquals("4000123456789010=25121015", b.getString("TRACK2"));
        assertEquals("4000123456789010", b.getString("PAN"));
        assertEquals("2512", b.getString("EXPIRED_DATE"));
        assertEquals("101", b.getString("SERVICE_CODE"));
        assertEquals("0123", b.getString("TRACK3"));
        // No second callback arrives, so one swipe yields exactly one result.
        assertNull(got.poll(100, TimeUnit.MILLISECONDS));
    }

    @Test
    public void emptyTrack2OrBadLengthFails() throws Exception {
        // An empty track 2 fails with code 90 and an empty message.
        assertEquals("90:", swipe(strip("B4000123456789010^TEST/CARD^2512101", "", "")));
        byte[] bad = strip("B40001", "4000=2512", "");
        bad[1] = (byte) 0xC8; // a length above 127 reads negative
        assertEquals("90:", swipe(bad));
    }

    @Test
    public void noSwipeTimesOutAndStopSearchEndsTheRead() throws Exception {
        // The timeout fires only once the main looper's clock moves forward by the 1 s asked for.
        reader.searchCard(1, listener);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("timeout", got.poll(5, TimeUnit.SECONDS));

        // After stopSearch, a strip placed later is never read: no callback arrives, and the swipe
        // field is still set because nothing took it.
        reader.searchCard(0, listener);
        reader.stopSearch();
        MagManager.swipe = strip("", "4000=2512", "");
        assertNull(got.poll(200, TimeUnit.MILLISECONDS));
        assertNotNull(MagManager.swipe);
    }
}
