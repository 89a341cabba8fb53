/*
 * Stand-in for com.mypos.smartsdk.MyPOSPayment of the myPOS Smart SDK (not served by any
 * registry): the payment request, made through its builder.
 */
package com.mypos.smartsdk;

public class MyPOSPayment {

    private final double productAmount;
    private final Currency currency;
    private final String foreignTransactionId;
    private final int printMerchantReceipt;
    private final int printCustomerReceipt;

    private MyPOSPayment(Builder b) {
        productAmount = b.productAmount;
        currency = b.currency;
        foreignTransactionId = b.foreignTransactionId;
        printMerchantReceipt = b.printMerchantReceipt;
        printCustomerReceipt = b.printCustomerReceipt;
    }

    public static Builder builder() {
        return new Builder();
    }

    public double getProductAmount() {
        return productAmount;
    }

    public Currency getCurrency() {
        return currency;
    }

    public String getForeignTransactionId() {
        return foreignTransactionId;
    }

    public int getPrintMerchantReceipt() {
        return printMerchantReceipt;
    }

    public int getPrintCustomerReceipt() {
        return printCustomerReceipt;
    }

    public static class Builder {
        private double productAmount;
        private Currency currency;
        private String foreignTransactionId;
        private int printMerchantReceipt;
        private int printCustomerReceipt;

        public Builder productAmount(double amount) {
            productAmount = amount;
            return this;
        }

        public Builder currency(Currency value) {
            currency = value;
            return this;
        }

        public Builder foreignTransactionId(String id) {
            foreignTransactionId = id;
            return this;
        }

        /** 1 print, 2 do not print */
        public Builder printMerchantReceipt(int mode) {
            printMerchantReceipt = mode;
            return this;
        }

        /** 1 print, 2 do not print */
        public Builder printCustomerReceipt(int mode) {
            printCustomerReceipt = mode;
            return this;
        }

        public MyPOSPayment build() {
            return new MyPOSPayment(this);
        }
    }
}
