package com.selderix.i9000s.api.emv;

/**
 * One contactless application (AID) entry as listed by the native EMV kernel
 * (PayPassApiJni.getAIDDetail). The kernel builds the objects; Java code only passes them on.
 */
public class ContactlessAidData {
}
