/*
 * Stand-in for the payment terminal's contactless (ISO/IEC 14443) reader API
 * android.device.PiccManager (supplied by the device ROM). Only the members RFCardHandlerImpl calls.
 *
 * The card in the field is the public field card, set before (or while) the reader polls. A card
 * has its type ('A' or 'B'), ATQA, SAK and UID; an ISO-DEP card (SAK bit 0x20, or type B) has its
 * ATS and a responder answering each command APDU with data + SW1 SW2; a MIFARE Classic card has
 * its block memory (16-byte blocks, sector trailers holding key A, access bits, key B), on which
 * authentication, read, write, increment and decrement work. Access bits are not evaluated: every
 * block behaves as in the transport configuration (either key may read, write and change values;
 * key A is never readable). Key type 1 is key A, 2 is key B.
 */
package android.device;

import java.util.Arrays;
import java.util.function.Function;

public class PiccManager {

    public static class Card {
        public char type = 'A';
        public byte[] atqa;
        public byte sak;
        public byte[] uid;
        /** The answer to select (ISO-DEP cards). */
        public byte[] ats;
        /** Answers a command APDU with data + SW1 SW2 (ISO-DEP cards). */
        public Function<byte[], byte[]> responder;
        /** MIFARE Classic memory, one 16-byte array per block; null for other cards. */
        public byte[][] blocks;

        /**
         * A type A card. With blockCount 64 (1K) or 256 (4K) it gets a blank MIFARE Classic memory:
         * block 0 holds the UID (with BCC for a 4-byte UID), SAK and ATQA; sector trailers hold
         * keys FFFFFFFFFFFF and access bits FF0780 69; data blocks are zero.
         */
        public Card(byte[] uid, int sak, int atqa0, int atqa1, int blockCount) {
            this.uid = uid;
            this.sak = (byte) sak;
            this.atqa = new byte[] {(byte) atqa0, (byte) atqa1};
            if (blockCount > 0) {
                blocks = new byte[blockCount][16];
                for (int b = 0; b < blockCount; b++) {
                    if (trailerOf(b) == b) {
                        Arrays.fill(blocks[b], (byte) 0xFF);
                        blocks[b][7] = 0x07;
                        blocks[b][8] = (byte) 0x80;
                        blocks[b][9] = 0x69;
                    }
                }
                int n = Math.min(uid.length, 12);
                System.arraycopy(uid, 0, blocks[0], 0, n);
                if (n == 4) {
                    blocks[0][n++] = (byte) (uid[0] ^ uid[1] ^ uid[2] ^ uid[3]);
                }
                if (n + 3 <= 16) {
                    blocks[0][n] = (byte) sak;
                    blocks[0][n + 1] = (byte) atqa0;
                    blocks[0][n + 2] = (byte) atqa1;
                }
            }
        }
    }

    /** The card in the reader's field; null when none. */
    public static volatile Card card;

    private boolean opened;
    private Card selected;
    private boolean isoDepActive;
    private int authTrailer = -1;

    /** The sector trailer of a block: 4-block sectors below block 128, 16-block sectors above. */
    static int trailerOf(int block) {
        return block < 128 ? (block | 3) : (block | 15);
    }

    public synchronized int open() {
        opened = true;
        return 0;
    }

    public synchronized int close() {
        deactivate((byte) 0);
        opened = false;
        return 0;
    }

    /** Field probe: fills the card type byte and ATQA and returns the ATQA length; -1 with no card. */
    public int request(byte[] cardType, byte[] atq) {
        synchronized (this) {
            Card c = card;
            if (opened && c != null) {
                cardType[0] = (byte) c.type;
                int n = c.atqa == null ? 0 : Math.min(c.atqa.length, atq.length);
                if (n > 0) System.arraycopy(c.atqa, 0, atq, 0, n);
                return n > 0 ? n : 1;
            }
        }
        try {
            Thread.sleep(5); // the RF timeout of a probe with no card
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        return -1;
    }

    /** Anticollision and select: copies the UID into sn, the SAK into sak[0]; returns the UID length. */
    public synchronized int antisel(byte[] sn, byte[] sak) {
        Card c = card;
        if (!opened || c == null || c.uid == null) {
            return -1;
        }
        System.arraycopy(c.uid, 0, sn, 0, c.uid.length);
        sak[0] = c.sak;
        select(c);
        return c.uid.length;
    }

    /**
     * Selects and activates the card: an ISO-DEP card's ATS, otherwise its UID, is copied into
     * atr; returns that length, -1 with no card.
     */
    public synchronized int activateEx(byte[] atr) {
        Card c = card;
        if (!opened || c == null || c.uid == null) {
            return -1;
        }
        select(c);
        boolean isoDep = c.type == 'B' || (c.sak & 0x20) != 0;
        byte[] answer = isoDep ? c.ats : c.uid;
        if (answer == null || answer.length > atr.length) {
            return -1;
        }
        System.arraycopy(answer, 0, atr, 0, answer.length);
        isoDepActive = isoDep;
        return answer.length;
    }

    /** Sends apdu[0..len): response data into out, the status word into sw; returns the data length. */
    public synchronized int apduTransmit(byte[] apdu, int len, byte[] out, byte[] sw) {
        Card c = inField();
        if (c == null || !isoDepActive || c.responder == null) {
            return -1;
        }
        byte[] answer = c.responder.apply(Arrays.copyOf(apdu, len));
        if (answer == null || answer.length < 2 || answer.length - 2 > out.length) {
            return -2;
        }
        System.arraycopy(answer, 0, out, 0, answer.length - 2);
        sw[0] = answer[answer.length - 2];
        sw[1] = answer[answer.length - 1];
        return answer.length - 2;
    }

    public synchronized int deactivate(byte mode) {
        selected = null;
        isoDepActive = false;
        authTrailer = -1;
        return 0;
    }

    /** MIFARE authentication of the sector holding blockNo; 0 when the key matches. */
    public synchronized int m1_keyAuth(int keyType, int blockNo, int keyLen, byte[] key, int uidLen, byte[] uid) {
        authTrailer = -1;
        Card c = inField();
        if (c == null || c.blocks == null || blockNo < 0 || blockNo >= c.blocks.length) {
            return -1;
        }
        if (uidLen != c.uid.length || !Arrays.equals(Arrays.copyOf(uid, uidLen), c.uid)
                || keyLen < 6 || (keyType != 1 && keyType != 2)) {
            return -2;
        }
        byte[] trailer = c.blocks[trailerOf(blockNo)];
        int at = keyType == 1 ? 0 : 10;
        if (!Arrays.equals(Arrays.copyOfRange(trailer, at, at + 6), Arrays.copyOf(key, 6))) {
            return -2;
        }
        authTrailer = trailerOf(blockNo);
        return 0;
    }

    /** Reads a 16-byte block of the authenticated sector; returns 16. Key A reads as zeros. */
    public synchronized int m1_readBlock(int blkNo, byte[] out) {
        byte[] block = authenticated(blkNo);
        if (block == null || out.length < 16) {
            return -1;
        }
        System.arraycopy(block, 0, out, 0, 16);
        if (blkNo == authTrailer) {
            Arrays.fill(out, 0, 6, (byte) 0);
        }
        return 16;
    }

    /** Writes a 16-byte block of the authenticated sector; block 0 is read-only. */
    public synchronized int m1_writeBlock(int blkNo, int len, byte[] data) {
        byte[] block = authenticated(blkNo);
        if (block == null || blkNo == 0 || len != 16 || data.length < 16) {
            return -1;
        }
        System.arraycopy(data, 0, block, 0, 16);
        return 0;
    }

    public synchronized int m1_increment(int blkNo, int value) {
        return changeValue(blkNo, value);
    }

    public synchronized int m1_decrement(int blkNo, int value) {
        return changeValue(blkNo, -value);
    }

    /** Adds delta to a value block (value, ~value, value, addr, ~addr, addr, ~addr; little-endian). */
    private int changeValue(int blkNo, int delta) {
        byte[] b = authenticated(blkNo);
        if (b == null || blkNo == 0 || blkNo == authTrailer) {
            return -1;
        }
        for (int i = 0; i < 4; i++) {
            if (b[i] != (byte) ~b[i + 4] || b[i] != b[i + 8]) {
                return -3;
            }
        }
        if (b[12] != (byte) ~b[13] || b[12] != b[14] || b[12] != (byte) ~b[15]) {
            return -3;
        }
        int v = (b[0] & 0xFF) | (b[1] & 0xFF) << 8 | (b[2] & 0xFF) << 16 | (b[3] & 0xFF) << 24;
        v += delta;
        for (int i = 0; i < 4; i++) {
            b[i] = b[i + 8] = (byte) (v >> (8 * i));
            b[i + 4] = (byte) ~b[i];
        }
        return 0;
    }

    private void select(Card c) {
        selected = c;
        isoDepActive = false;
        authTrailer = -1;
    }

    /** The selected card while it is still in the field. */
    private Card inField() {
        Card c = card;
        return (opened && c != null && c == selected) ? c : null;
    }

    /** The block when its sector is authenticated. */
    private byte[] authenticated(int blkNo) {
        Card c = inField();
        if (c == null || c.blocks == null || blkNo < 0 || blkNo >= c.blocks.length
                || authTrailer < 0 || trailerOf(blkNo) != authTrailer) {
            return null;
        }
        return c.blocks[blkNo];
    }
}
