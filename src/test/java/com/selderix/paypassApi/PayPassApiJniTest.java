/*
 * Checks that the static callbacks the native kernel would invoke decode their GBK byte arrays
 * into strings and hand each event to the single registered listener. It also checks that nothing
 * arrives once the listener is cleared. kernelCallsBack fires the five callbacks in a fixed order,
 * and the expected list follows that order.
 */
package com.selderix.paypassApi;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** No libPayPassApi.so here: the class loads and the kernel's callbacks reach the listener. */
@RunWith(RobolectricTestRunner.class)
public class PayPassApiJniTest {
    final List<String> heard = new ArrayList<>();

    void kernelCallsBack() throws Exception {
        PayPassApiJni.callBackOnErrorInfor(2, "卡片错误".getBytes("GBK"));
        PayPassApiJni.callBackRequestTipsConfirm(1, "请确认".getBytes("GBK"));
        // The int is narrowed to a byte: 0x1FE keeps only its low byte 0xFE, which is -2 when
        // signed, hence "result -2".
        PayPassApiJni.callBackOnTransResult(0x1FE);
        PayPassApiJni.callBackOnRequestOnline();
        PayPassApiJni.callBackRequestImportPin(1, 3, "12.50".getBytes("GBK"));
    }

    @Test
    public void callbacksReachTheListenerDecoded() throws Exception {
        PayPassApiJni.setPayPassListener(new PayPassApiJni.JniPayPassListener() {
            public void onErrorInfor(int type, String s) { heard.add("error " + type + " " + s); }
            public void requestTipsConfirm(int type, String s) { heard.add("tips " + type + " " + s); }
            public void onTransResult(byte r) { heard.add("result " + r); }
            public void onRequestOnline() { heard.add("online"); }
            public void requestImportPin(int t, int left, String amount) { heard.add("pin " + t + " " + left + " " + amount); }
        });
        kernelCallsBack();
        assertEquals(List.of("error 2 卡片错误", "tips 1 请确认", "result -2", "online", "pin 1 3 12.50"), heard);

        // With the listener set to null, the same five calls must neither throw nor record
        // anything, so the list stays at five entries.
        PayPassApiJni.setPayPassListener(null);
        kernelCallsBack();
        assertEquals(5, heard.size());
    }
}
