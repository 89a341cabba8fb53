/*
 * Wraps single platform calls in static methods that pass their arguments straight through and
 * return the platform result unchanged. The class holds no state and has only a private
 * constructor. Selderix calls registerReceiver only after checking that the device runs Android 13
 * or newer.
 */
package com.soltenex.selderix;

import android.app.NotificationChannel;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.window.OnBackInvokedDispatcher;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Calls to platform APIs newer than the minimum SDK level.
 */
final class ApiCompat {
    private ApiCompat() {}

    static int checkSelfPermission(AppCompatActivity activity, String permission) {
        return activity.checkSelfPermission(permission);
    }

    static void requestPermissions(AppCompatActivity activity, String[] permissions, int requestCode) {
        activity.requestPermissions(permissions, requestCode);
    }

    static NotificationChannel createNotificationChannel(String id, CharSequence name, int importance) {
        return new NotificationChannel(id, name, importance);
    }

    /**
     * The flags argument carries the exported or not-exported choice; Selderix passes
     * RECEIVER_EXPORTED so that broadcasts sent from other apps can reach the receiver.
     */
    static Intent registerReceiver(AppCompatActivity activity, BroadcastReceiver receiver, IntentFilter filter, int flags) {
        return activity.registerReceiver(receiver, filter, flags);
    }

    static OnBackInvokedDispatcher getOnBackInvokedDispatcher(AppCompatActivity activity) {
        return activity.getOnBackInvokedDispatcher();
    }

    static void noOp() {}
}
