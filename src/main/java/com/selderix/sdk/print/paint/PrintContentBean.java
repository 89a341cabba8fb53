package com.selderix.sdk.print.paint;

/**
 * One entry of a page laid out by PrinterProviderImpl.drawPrintBitmap: text, or a QR code when
 * printType is 1.
 */
public class PrintContentBean {

    private final int printType;
    private final String content;
    private final int fontSize;
    private final int align;
    private final int offset;
    private final int height;

    /**
     * @param printType 1 QR code, anything else text
     * @param align     0 left, 1 centre, 2 right; 3 left and 4 right stay on the same line as
     *                  the next entry
     * @param offset    x position of a left-aligned QR code
     * @param height    side of a QR code
     */
    public PrintContentBean(int printType, String content, int fontSize, int align, int offset, int height) {
        this.printType = printType;
        this.content = content;
        this.fontSize = fontSize;
        this.align = align;
        this.offset = offset;
        this.height = height;
    }

    public int getPrintType() {
        return printType;
    }

    public String getContent() {
        return content;
    }

    public int getFontSize() {
        return fontSize;
    }

    public int getAlign() {
        return align;
    }

    public int getOffset() {
        return offset;
    }

    public int getHeight() {
        return height;
    }
}
