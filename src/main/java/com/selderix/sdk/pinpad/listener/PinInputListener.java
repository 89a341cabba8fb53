package com.selderix.sdk.pinpad.listener;

/**
 * Receives the result of PinPadProviderImpl.getPinBlockEx and GetDukptPinBlock. onConfirm gets
 * the PIN block (isNoPin true and a null block when the PIN was bypassed); onConfirm_dukpt gets
 * the DUKPT PIN block as hex characters and the KSN it was made with.
 */
public interface PinInputListener {

    void onConfirm(byte[] data, boolean isNoPin);

    void onConfirm_dukpt(byte[] pinBlock, byte[] ksn);

    void onCancel();

    void onTimeOut();

    void onError(int errorCode);
}
