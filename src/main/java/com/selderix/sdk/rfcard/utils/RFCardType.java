package com.selderix.sdk.rfcard.utils;

/**
 * Tells the contactless card kind from the reader's ISO/IEC 14443 answers. The kinds are those
 * RFCardHandlerImpl.activate accepts as driver names.
 */
public class RFCardType {

	public static final int UNKNOWN = 0;
	/** MIFARE Classic 1K */
	public static final int S50 = 1;
	/** MIFARE Classic 4K */
	public static final int S70 = 2;
	/** ISO 14443-4 (ISO-DEP) card */
	public static final int CPU = 3;
	/** ISO 14443-4 card that also emulates MIFARE Classic (SAK 0x28 / 0x38) */
	public static final int PRO = 4;

	/**
	 * @param sak   the SAK from anticollision/select
	 * @param atqa0 first ATQA byte (not needed to tell these kinds apart)
	 * @param atqa1 second ATQA byte (not needed to tell these kinds apart)
	 * @param type  the card type byte from the request: 'A' or 'B'
	 */
	public static int getCardType(int sak, int atqa0, int atqa1, int type) {
		if (type == 'B') {
			return CPU; // type B cards answer at ISO 14443-4 level only
		}
		sak &= 0xFF;
		if ((sak & 0x04) != 0) {
			return UNKNOWN; // cascade bit: UID not complete, no final SAK
		}
		if ((sak & 0x20) != 0) {
			return (sak & 0x18) != 0 ? PRO : CPU;
		}
		switch (sak) {
		case 0x08:
		case 0x88:
			return S50;
		case 0x18:
			return S70;
		default:
			return UNKNOWN;
		}
	}
}
