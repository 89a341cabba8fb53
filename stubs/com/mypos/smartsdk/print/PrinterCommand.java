/*
 * Stand-in for com.mypos.smartsdk.print.PrinterCommand of the myPOS Smart SDK (not served by any
 * registry): one line of a print job, sent to the print service as JSON (Gson). An image travels
 * as base64 PNG text.
 */
package com.mypos.smartsdk.print;

import android.graphics.Bitmap;
import android.util.Base64;

import java.io.ByteArrayOutputStream;

public class PrinterCommand {

    public enum CommandType { TEXT, HEADER, FOOTER, LOGO, IMAGE }

    public enum Alignment { ALIGN_LEFT, ALIGN_CENTER, ALIGN_RIGHT }

    private final CommandType type;
    private String text;
    private String image;
    private Alignment alignment;
    private Integer fontSize;
    private boolean doubleHeight;

    public PrinterCommand(CommandType type) {
        this.type = type;
    }

    public PrinterCommand(CommandType type, String text) {
        this.type = type;
        this.text = text;
    }

    public PrinterCommand(CommandType type, Bitmap bitmap) {
        this.type = type;
        if (bitmap != null) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            image = Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
        }
    }

    public void setAlignment(Alignment alignment) {
        this.alignment = alignment;
    }

    public void setFontSize(int fontSize) {
        this.fontSize = fontSize;
    }

    public void setDoubleHeight(boolean doubleHeight) {
        this.doubleHeight = doubleHeight;
    }
}
