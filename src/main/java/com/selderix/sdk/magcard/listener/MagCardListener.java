package com.selderix.sdk.magcard.listener;

import android.os.Bundle;

/**
 * Receives the result of MagCardReaderImpl.searchCard. onSuccess gets the tracks (TRACK1, TRACK2,
 * TRACK3) and, when track 2 has a separator, PAN, EXPIRED_DATE and SERVICE_CODE.
 */
public interface MagCardListener {

	void onSuccess(Bundle bundle);

	void onError(int code, String message);

	void onTimeout();
}
