/*
 * Stand-in for com.mypos.smartsdk.Currency of the myPOS Smart SDK (not served by any registry):
 * the currencies a payment can be asked in, by ISO 4217 code.
 */
package com.mypos.smartsdk;

public enum Currency {
    EUR, BGN, GBP, USD, CHF, CZK, DKK, HUF, ISK, NOK, PLN, RON, SEK
}
