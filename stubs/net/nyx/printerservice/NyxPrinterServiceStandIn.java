/*
 * Stand-in for the Nyx printer service (another app, package net.nyx.printerservice, bound by
 * action net.nyx.printerservice.IPrinterService): the binder side of the customer LCD, cash box
 * and scanner transactions. A run or test hands it out through Robolectric's service binding.
 */
package net.nyx.printerservice;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Binder;
import android.os.Parcel;
import android.os.RemoteException;

public class NyxPrinterServiceStandIn extends Binder {

    public static final String DESCRIPTOR = "net.nyx.printerservice.print.IPrinterService";
    public static final int TX_SHOW_LCD_BITMAP = 22;
    public static final int TX_CONFIG_LCD = 23;
    public static final int TX_OPEN_CASH_BOX = 24;
    public static final int TX_TRIGGER_SCAN = 25;
    public static final String SCAN_ACTION = "com.android.NYX_QSC_DATA";
    public static final String SCAN_EXTRA = "qsc";

    /** False for a terminal without the customer LCD: configLcd and showLcdBitmap then answer -1. */
    public volatile boolean hasLcd = true;
    /** Code the reader sees on the next triggered scan; broadcast as the scan result, then cleared. */
    public volatile String scanInput;

    public volatile Bitmap lastImage;
    public volatile int lcdConfig = -1;
    public volatile int cashBoxOpened;
    public volatile int scanTriggered;
    public volatile int lastScanMode = -1;

    private final Context context;

    /** @param context where scan results are broadcast from */
    public NyxPrinterServiceStandIn(Context context) {
        this.context = context;
    }

    @Override
    protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
        int rc;
        switch (code) {
            case TX_SHOW_LCD_BITMAP:
                data.enforceInterface(DESCRIPTOR);
                Bitmap bmp = data.readInt() != 0 ? Bitmap.CREATOR.createFromParcel(data) : null;
                if (hasLcd && bmp != null) {
                    lastImage = bmp;
                    rc = 0;
                } else {
                    rc = -1;
                }
                break;
            case TX_CONFIG_LCD:
                data.enforceInterface(DESCRIPTOR);
                int mode = data.readInt();
                if (hasLcd) {
                    lcdConfig = mode;
                }
                rc = hasLcd ? 0 : -1;
                break;
            case TX_OPEN_CASH_BOX:
                data.enforceInterface(DESCRIPTOR);
                cashBoxOpened++;
                rc = 0;
                break;
            case TX_TRIGGER_SCAN:
                data.enforceInterface(DESCRIPTOR);
                lastScanMode = data.readInt();
                scanTriggered++;
                String scanned = scanInput;
                if (scanned != null && context != null) {
                    scanInput = null;
                    context.sendBroadcast(new Intent(SCAN_ACTION).putExtra(SCAN_EXTRA, scanned));
                }
                rc = 0;
                break;
            default:
                return super.onTransact(code, data, reply, flags);
        }
        reply.writeNoException();
        reply.writeInt(rc);
        return true;
    }
}
