/*
 * Stand-in for the Ciontek POS service (another app on the terminal, component
 * com.ciontek.ciontekposservice/.CiontekPosService) as the printer side of its binder answers it.
 * A run or test hands it out through Robolectric's service binding.
 */
package com.ciontek.ciontekposservice;

import android.graphics.Bitmap;

import java.util.ArrayList;
import java.util.List;

public class CiontekPosServiceStandIn extends ICiontekPosService.Stub {

    /** What Lib_PrnInit answers (0 = ready). */
    public volatile int initResult = 0;
    /** Printer status Lib_PrnCheckStatus answers and Lib_PrnStart fails with: 0 ok, -1 no paper, -2 overheated. */
    public volatile int status = 0;
    public volatile int gray = -1;
    public volatile int initCount;
    /** Bitmaps of the job being built since the last Lib_PrnInit. */
    public final List<Bitmap> pending = new ArrayList<>();
    /** Every bitmap that went out on paper, in order (copies of what was received). */
    public final List<Bitmap> printed = new ArrayList<>();

    @Override
    public synchronized int Lib_PrnInit() {
        initCount++;
        if (initResult == 0) {
            pending.clear();
        }
        return initResult;
    }

    @Override
    public synchronized int Lib_PrnSetGray(int level) {
        gray = level;
        return 0;
    }

    @Override
    public synchronized int Lib_PrnBmp(Bitmap bitmap) {
        if (bitmap == null) {
            return -1;
        }
        /* a remote service gets its own copy; the caller may recycle its bitmap */
        pending.add(bitmap.copy(Bitmap.Config.ARGB_8888, false));
        return 0;
    }

    @Override
    public synchronized int Lib_PrnStart() {
        if (status != 0) {
            return status;
        }
        printed.addAll(pending);
        pending.clear();
        return 0;
    }

    @Override
    public int Lib_PrnCheckStatus() {
        return status;
    }
}
