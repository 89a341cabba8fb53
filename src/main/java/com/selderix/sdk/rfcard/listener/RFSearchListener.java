package com.selderix.sdk.rfcard.listener;

/**
 * Receives the result of RFCardHandlerImpl.searchCard. onCardPass gets one of RFCardType's
 * constants.
 */
public interface RFSearchListener {

	void onCardPass(int cardType);

	void onFail(int code, String message);
}
