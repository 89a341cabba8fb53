/*
 * Stand-in for com.mypos.smartsdk.MyPOSAPI of the myPOS Smart SDK (not served by any registry).
 * It only hands requests on: the payment goes to the payment app as an activity for result (it
 * never approves anything itself) and print jobs go out as a broadcast.
 */
package com.mypos.smartsdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

public final class MyPOSAPI {

    public static final String ACTION_PAYMENT = "com.mypos.action.PAYMENT";
    public static final String EXTRA_AMOUNT = "product_amount";
    public static final String EXTRA_CURRENCY = "currency";
    public static final String EXTRA_FOREIGN_TRANSACTION_ID = "foreign_transaction_id";
    public static final String EXTRA_PRINT_MERCHANT_RECEIPT = "print_merchant_receipt";
    public static final String EXTRA_PRINT_CUSTOMER_RECEIPT = "print_customer_receipt";

    private MyPOSAPI() {
    }

    /** Opens the payment app; its answer comes back to the activity's onActivityResult with requestCode. */
    public static void openPaymentActivity(Activity activity, MyPOSPayment payment, int requestCode) {
        Intent intent = new Intent(ACTION_PAYMENT);
        intent.putExtra(EXTRA_AMOUNT, payment.getProductAmount());
        intent.putExtra(EXTRA_CURRENCY, payment.getCurrency().name());
        intent.putExtra(EXTRA_FOREIGN_TRANSACTION_ID, payment.getForeignTransactionId());
        intent.putExtra(EXTRA_PRINT_MERCHANT_RECEIPT, payment.getPrintMerchantReceipt());
        intent.putExtra(EXTRA_PRINT_CUSTOMER_RECEIPT, payment.getPrintCustomerReceipt());
        activity.startActivityForResult(intent, requestCode);
    }

    public static void sendExplicitBroadcast(Context context, Intent intent) {
        context.sendBroadcast(intent);
    }
}
