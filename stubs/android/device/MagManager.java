/*
 * Stand-in for the payment terminal's magnetic stripe reader API android.device.MagManager
 * (supplied by the device ROM). Only the members MagCardReaderImpl calls.
 *
 * A swipe is taken from the public field swipe, set before (or while) the reader is polled:
 * the raw strip buffer the device hands out, three tracks each as
 * [status byte][length byte][track characters], status 0 meaning the track was read:
 *   byte 0: track 1 status, byte 1: track 1 length L1, bytes 2..: track 1,
 *   byte 2+L1: track 2 status, byte 3+L1: track 2 length L2, bytes 4+L1..: track 2,
 *   byte 4+L1+L2: track 3 status, byte 5+L1+L2: track 3 length L3, bytes 6+L1+L2..: track 3.
 * A track that was not read has length 0.
 */
package android.device;

public class MagManager {

    /** The strip of the card being swiped; consumed by getAllStripInfo. */
    public static volatile byte[] swipe;

    private boolean opened;

    public int open() {
        opened = true;
        return 0;
    }

    public int close() {
        opened = false;
        return 0;
    }

    /** 0 when a swiped card's data waits to be read, -1 otherwise (after a short wait). */
    public int checkCard() {
        if (opened && swipe != null) {
            return 0;
        }
        try {
            Thread.sleep(5);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        return -1;
    }

    /** Copies the swiped strip into info and returns its length; -1 when nothing was swiped. */
    public int getAllStripInfo(byte[] info) {
        byte[] strip = swipe;
        if (!opened || strip == null || info == null) {
            return -1;
        }
        swipe = null;
        int len = Math.min(strip.length, info.length);
        System.arraycopy(strip, 0, info, 0, len);
        return len;
    }
}
