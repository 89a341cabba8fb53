package com.selderix.i9000s.api.emv;

/**
 * One certification authority public key as listed by the native EMV kernel
 * (PayPassApiJni.getCAPKDetail). The kernel builds the objects; Java code only passes them on.
 */
public class CAPK {
}
