package com.soltenex.mypos;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Intent;
import gr.rm.smartcashier.PayAppTestBase;
import java.util.UUID;
import org.apache.cordova.PluginResult;
import org.junit.Test;

public class myPOSTest extends PayAppTestBase {
    @Test
    public void makePaymentOpensMyposPaymentAndReplyExtrasComeBack() throws Exception {
        Rec r = exec("myPOS", "makePayment", "[{amount:12.5,currency:'EUR',printReceipt:true}]");
        Intent sent = launched();
        assertEquals("com.mypos.action.PAYMENT", sent.getAction());
        assertEquals(12.5, sent.getDoubleExtra("product_amount", 0), 0);
        assertEquals("EUR", sent.getStringExtra("currency"));
        assertEquals(1, sent.getIntExtra("print_merchant_receipt", 0));
        assertEquals(1, sent.getIntExtra("print_customer_receipt", 0));
        UUID.fromString(sent.getStringExtra("foreign_transaction_id"));
        reply(sent, Activity.RESULT_OK, new Intent().putExtra("status", 0).putExtra("stan", "000123"));
        assertEquals(PluginResult.Status.OK.ordinal(), r.await().getStatus());
        assertEquals("000123", json(r).getString("stan"));
        assertEquals(0, json(r).getInt("status"));
    }

    @Test
    public void failedCancelledAndBadArguments() throws Exception {
        Rec r = exec("myPOS", "makePayment", "[{amount:3,currency:'BGN',printReceipt:false}]");
        Intent sent = launched();
        assertEquals(2, sent.getIntExtra("print_merchant_receipt", 0));
        assertEquals(2, sent.getIntExtra("print_customer_receipt", 0));
        reply(sent, Activity.RESULT_OK, new Intent());
        assertEquals("Transaction failed", r.await().getStrMessage());
        r = exec("myPOS", "makePayment", "[{amount:3,currency:'EUR',printReceipt:false}]");
        reply(launched(), Activity.RESULT_CANCELED, null);
        assertEquals("Transaction cancelled", r.await().getStrMessage());
        assertEquals(PluginResult.Status.ERROR.ordinal(), r.await().getStatus());
        r = exec("myPOS", "makePayment", "[{amount:3}]");
        assertEquals("Error parsing payment information.", r.await().getStrMessage());
    }
}
