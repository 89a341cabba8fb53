/*
 * Stand-in for the payment terminal's contact IC card / PSAM reader API android.device.IccManager
 * (supplied by the device ROM). Only the members InsertCardHandlerImpl calls.
 *
 * Cards are put in the public slots (0 user card, 1 and 2 PSAM) before use. A card has its ATR and
 * a responder that answers each command APDU with response data followed by SW1 SW2.
 */
package android.device;

import java.util.function.Function;

public class IccManager {

    /** A card in a slot. */
    public static class Card {
        public byte[] atr;
        /** Answers a command APDU with data + SW1 SW2. */
        public Function<byte[], byte[]> responder;

        public Card(byte[] atr, Function<byte[], byte[]> responder) {
            this.atr = atr;
            this.responder = responder;
        }
    }

    /** The cards present, by slot; null for an empty slot. */
    public static final Card[] slots = new Card[3];

    private int slot = 0;
    private boolean opened;
    private Card active;

    /** Selects and powers the reader of slot; 0 on success, -1 for a slot this device lacks. */
    public int open(byte slot, byte cardType, byte volt) {
        if (slot < 0 || slot >= slots.length) {
            return -1;
        }
        this.slot = slot;
        opened = true;
        active = null;
        return 0;
    }

    /** 0 when a card is in the selected slot, -1 otherwise. */
    public int detect() {
        return slots[slot] != null ? 0 : -1;
    }

    /** Resets the card: copies its ATR into atr and returns its length, negative on failure. */
    public int activate(byte[] atr) {
        Card card = slots[slot];
        if (!opened || card == null || card.atr == null) {
            active = null;
            return -1;
        }
        if (atr == null || atr.length < card.atr.length) {
            return -2;
        }
        System.arraycopy(card.atr, 0, atr, 0, card.atr.length);
        active = card;
        return card.atr.length;
    }

    /**
     * Sends apdu[0..len) to the powered card. Puts the whole answer (data + SW1 SW2) into rsp,
     * the status word into sw, and returns the answer's length; negative on failure.
     */
    public int apduTransmit(byte[] apdu, int len, byte[] rsp, byte[] sw) {
        Card card = active;
        if (card == null || slots[slot] != card || card.responder == null) {
            return -1;
        }
        byte[] cmd = new byte[len];
        System.arraycopy(apdu, 0, cmd, 0, len);
        byte[] answer = card.responder.apply(cmd);
        if (answer == null || answer.length < 2 || answer.length > rsp.length) {
            return -2;
        }
        System.arraycopy(answer, 0, rsp, 0, answer.length);
        sw[0] = answer[answer.length - 2];
        sw[1] = answer[answer.length - 1];
        return answer.length;
    }

    /** Powers the card down. */
    public int deactivate() {
        boolean was = active != null;
        active = null;
        return was ? 0 : -1;
    }

    public int close() {
        active = null;
        opened = false;
        return 0;
    }
}
