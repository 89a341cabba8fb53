/*
 * Lays out receipt content line by line on one page of the device PrinterManager and then prints
 * that page. Each add method draws text, barcodes, QR codes or bitmaps at the shared vertical
 * cursor currentYPoint and moves it down by the height it used. The initPage flag makes the first
 * add call set up the page. The expected order is initPrint, then any add calls, then startPrint,
 * which feeds, prints, clears the page and resets the cursor, and finally close. getStatus and
 * startPrint turn the device's negative status codes into the ERROR_* constants kept in mStatus.
 */
package com.selderix.sdk.print;

import android.content.Context;
import android.device.PrinterManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.google.zxing.BarcodeFormat;
import com.selderix.sdk.print.paint.PaintView;
import com.selderix.sdk.print.paint.PrintContentBean;

import java.util.Arrays;
import java.util.List;

/**
 * sdk print provider
 */

public class PrinterProviderImpl {

    /**
     * Page width in dots; the column methods split it into equal regions, addText wraps against
     * it, and bitmap alignment and QR size are bounded by it.
     */
    public static final int MAX_PAGEWIDTH = 384;
    /**
     * The three font sizes are chosen by the type or font argument of the text methods: 0 gives
     * the small size, 2 the big size, and 1 or any other value this normal size.
     */
    public static final int DEF_FONT_SIZE = 24;
    public static final int DEF_FONT_SIZE_BIG = 32;
    public static final int DEF_FONT_SIZE_SMALL = 16;

    /* 打印机无纸或卡纸 */
    public static final int ERROR_PAPERENDED = 0xF0;
    /* 打印和缺纸 */
    public static final int ERROR_PAPERENDING = 0xF4;
    /* 打印机过热 */
    public static final int ERROR_OVERHEAT = 0xF3;
    /* 打印机开合盖 */
    public static final int ERROR_LIFTHEAD = 0xE0;
    /* 打印机缺电 */
    public static final int ERROR_LOWVOL = 0xE1;
    /* 切刀未复位 */
    public static final int ERROR_CUTPOSITIONERR = 0xE2;
    /* 打印机温度低 */
    public static final int ERROR_LOWTEMP = 0xE3;
        /* 纸张卡纸 */
        public static final int ERROR_PAPERJAM = 0xEE;
    /* 打印机工作状态 */
    public static final int ERROR_WORKON = 0xE6;

    public static final int ERROR_BUFOVERFLOW = 0xF5;//打印机缓冲区溢出错误

    public static final int ERROR_NOBM = 0xF6;//打印机黑标丢失错误

    public static final int ERROR_NONE = 0;//无错误

    public static final int ERROR_BUSY = 0xF7;//忙

    public static final int ERROR_BMBLACK = 0xF8;//打印机黑标错误，黑标颜色过深

    public static final int ERROR_HARDERR = 0xF2;//打印机硬件错误

    public static final int ERROR_MOTORERR = 0xFB;//打印机马达堵转错误

    public static final int ERROR_PENOFOUND = 0xFC;//打印头断线

    /**
     * Created lazily by getInstance and then reused, so every caller shares the same page, cursor
     * and status.
     */
    public static PrinterProviderImpl mPrinterProvider = null;
    /**
     * Records whether setupPage has been called for the current page; each add method checks it
     * before drawing.
     */
    private boolean initPage = false;
    private int feedLine = 0;

    private Context mContext;
    private static final int MEG_CMD_STARTPRINT = 1;
    private static final int MEG_CMD_STARTPRINT_CACHE = 2;

    public static PrinterProviderImpl getInstance() {
        if (mPrinterProvider == null) {
            mPrinterProvider = new PrinterProviderImpl();
        }
        return mPrinterProvider;
    }

    /**
     * Vertical drawing position on the current page, in dots. Each add method draws at this y and
     * then adds the height it consumed.
     */
    int currentYPoint = 0;
    private PrinterManager mPrinter;
    private int mFontsize = DEF_FONT_SIZE;
    private Paint mPaint;
    /**
     * Last known printer state, as one of the ERROR_* constants; startPrint and getStatus update
     * it.
     */
    private int mStatus = ERROR_NONE;
    /**
     * Font family used by the two column methods and by the feed in startPrint; addText takes its
     * font from the bundle instead.
     */
    String fontName = "simsun";//"等线" simsun Monospace

    /**
     * Must be called before any add method, because the add methods do nothing or need mPrinter to
     * be non-null. Opening the printer also resets the cursor to the top of the page.
     */
    public void initPrint() {
        mPrinter = new PrinterManager();
        mPrinter.open();
        currentYPoint = 0;
    }

    public int getStatus() {
        // With an open printer the device is queried; otherwise the cached value is returned.
        if (mPrinter != null) {
            // Device codes map to constants: 0 becomes none, -1 paper ended, -2 overheat, -3 low
            // voltage, -4 busy, -256 motor error, -257 hardware error. Any other code leaves
            // mStatus at its previous value.
            int status = mPrinter.getStatus();
            if (status == 0) {
                mStatus = ERROR_NONE;
            } else if (status == -1) {
                mStatus = ERROR_PAPERENDED;
            } else if (status == -2) {
                mStatus = ERROR_OVERHEAT;
            } else if (status == -3) {
                mStatus = ERROR_LOWVOL;
            } else if (status == -4) {
                mStatus = ERROR_BUSY;
            } else if (status == -256) {
                mStatus = ERROR_MOTORERR;
            } else if (status == -257) {
                mStatus = ERROR_HARDERR;
            }
        }

        return mStatus;
    }

    /**
     * type 0-small,1-normal,2-big
     * description :add a line test ,it has three region ,left ,center and right
     *
     */
    public void addTextLeft_Center_Right(String left, String center, String right, int type) {
        if (mPrinter != null && !initPage) {
            mPrinter.setupPage(MAX_PAGEWIDTH, -1);
            initPage = true;
        }
        //////////////////////////////
        int fontSize = DEF_FONT_SIZE;
        switch (type) {
            case 0:
                fontSize = DEF_FONT_SIZE_SMALL;
                break;
            case 1:
            default:
                fontSize = DEF_FONT_SIZE;
                break;
            case 2:
                fontSize = DEF_FONT_SIZE_BIG;
                break;

        }

        int heightLeft = 0, heightCenter = 0, heightRight = 0;
        int maxh = 0;

        // Three equal columns of 128 dots each. The left text starts at x=0, and the center and
        // right text wrap against this width.
        int regionWidth = MAX_PAGEWIDTH / 3;
        /////////////////////////////////
        StringBuffer sb = new StringBuffer();
        StringBuffer measured = new StringBuffer();
        if (!TextUtils.isEmpty(left)) {
            int padding = 5;
            // The left column is drawn in one call with the page doing its own wrapping. The
            // returned value is treated as the height used, and 5 dots of padding are added so it
            // can be compared with the other columns' height.
            heightLeft = mPrinter.drawTextEx(left, 0, currentYPoint, regionWidth, -1, fontName, fontSize, 0, 0, 0);
            heightLeft += padding;
            ////////////////////////////////////
        }
        //////////////////////////////////////////////
        sb.setLength(0);
        measured.setLength(0);
        heightCenter = currentYPoint;
        int centerCount = 1;
        if (!TextUtils.isEmpty(center)) {
            int paddingLeft = 2;
            for (int index = 0; index < center.length(); index++) {
                sb.append(center.charAt(index));
                // Spaces are measured as "=" so that they count with a visible width, and the text
                // is lowercased before measuring. The buffer sb keeps the real characters that are
                // actually printed.
                boolean isSpace = Character.isSpaceChar(center.charAt(index));
                if (isSpace) {
                    measured.append("=");
                } else {
                    measured.append(center.charAt(index));
                }

                Paint paint = getPaint(fontSize, false, false);
                float width = paint.measureText(measured.toString().toLowerCase());
                // Once the pending chunk, including the character that just pushed it over,
                // reaches the column width, the chunk is printed as a full line and both buffers
                // restart. Each wrap adds one to centerCount, which later sets the row height.
                if (width >= regionWidth) {
                    int indent = paddingLeft + regionWidth;
                    int h = mPrinter.drawTextEx(sb.toString(), indent, heightCenter, regionWidth, -1, fontName, fontSize, 0, 0, 1);

                    heightCenter += h;
                    sb.setLength(0);
                    measured.setLength(0);

                    centerCount++;
                } else {
                    if (index == center.length() - 1) {
                        if (TextUtils.isEmpty(measured.toString())) {
                            return;
                        }
                        int left_margin = 0;
                        // The last chunk of the center text is centered on the whole page, not on
                        // its column. For a chunk 60 dots wide this gives x = (384 - 60) / 2 =
                        // 162.
                        left_margin = (int) (MAX_PAGEWIDTH - width) / 2;
                        int h = mPrinter.drawTextEx(sb.toString(), left_margin, heightCenter, regionWidth, -1, fontName, fontSize, 0, 0, 1);

                        heightCenter += h;
                    }
                }
            }
        }
        /////////////////////////////////////////
        sb.setLength(0);
        measured.setLength(0);
        heightRight = currentYPoint;
        int rightCount = 1;
        if (!TextUtils.isEmpty(right)) {
            int paddingLeft = 2 * regionWidth;
            for (int index = 0; index < right.length(); index++) {
                sb.append(right.charAt(index));

                boolean isSpace = Character.isSpaceChar(right.charAt(index));
                if (isSpace) {
                    measured.append("=");
                } else {
                    measured.append(right.charAt(index));
                }

                Paint paint = getPaint(fontSize, false, false);
                float width = paint.measureText(measured.toString().toLowerCase());
                if (width >= regionWidth) {
                    heightRight += mPrinter.drawTextEx(sb.toString(), paddingLeft + 4, heightRight, regionWidth, -1, fontName, fontSize, 0, 0, 1);

                    sb.setLength(0);
                    measured.setLength(0);

                    rightCount++;
                } else {
                    if (index == right.length() - 1) {
                        if (TextUtils.isEmpty(measured.toString())) {
                            return;
                        }
                        // The last chunk of the right text is right-aligned, with its end placed 5
                        // dots before the page edge. For a chunk 60 dots wide this gives x = 128 *
                        // 3 - 60 - 5 = 319.
                        heightRight += mPrinter.drawTextEx(sb.toString(), (int) (regionWidth * 3 - width) - 5, heightRight, regionWidth, -1, fontName, fontSize, 0, 0, 1);
                    }
                }
            }
        }
        int padding = 5;
        int maxCount = (centerCount > rightCount ? centerCount : rightCount);
        // The row height comes from the larger wrapped line count of the center and right columns,
        // not from their drawn heights. At the normal font with 2 center lines this is 24 * 2 + 5
        // = 53. The left column's padded height is used only when it is taller than that.
        maxh = fontSize * maxCount + padding;
        if (heightLeft > maxh) {
            currentYPoint += heightLeft;
        } else {
            currentYPoint += maxh;
        }
    }

    /**
     * type 0-small,1-normal,2-big
     * @param left  left content
     * @param right right content
     * @param type font size
     */
    public void addTextLeft_Right(String left, String right, int type) {
        if (mPrinter != null && !initPage) {
            mPrinter.setupPage(MAX_PAGEWIDTH, -1);
            initPage = true;
        }
        //////////////////////////////
        int fontSize;
        switch (type) {
            case 1:
            default:
                fontSize = DEF_FONT_SIZE;
                break;
            case 0:
                fontSize = DEF_FONT_SIZE_SMALL;
                break;
            case 2:
                fontSize = DEF_FONT_SIZE_BIG;
                break;

        }

        int heightLeft = 0, heightRight = 0;
        int maxh = 0;

        // Two columns of 192 dots each. The left text is drawn in one call, and the right text is
        // wrapped by measuring it in the same way as addTextLeft_Center_Right.
        int regionWidth = MAX_PAGEWIDTH / 2;
        /////////////////////////////////
        StringBuffer sb = new StringBuffer();
        StringBuffer measured = new StringBuffer();
        if (!TextUtils.isEmpty(left)) {
            int padding = 5;
            heightLeft = mPrinter.drawTextEx(left, 0, currentYPoint, regionWidth, -1, fontName, fontSize, 0, 0, 0);
            heightLeft += padding;

        }
        /////////////////////////////////////////
        sb.setLength(0);
        measured.setLength(0);
        heightRight = currentYPoint;
        int count = 1;
        if (!TextUtils.isEmpty(right)) {
            int paddingLeft = 2;
            for (int index = 0; index < right.length(); index++) {
                sb.append(right.charAt(index));

                boolean isSpace = Character.isSpaceChar(right.charAt(index));
                if (isSpace) {
                    measured.append("=");
                } else {
                    measured.append(right.charAt(index));
                }

                Paint paint = getPaint(fontSize, false, false);
                float width = paint.measureText(measured.toString().toLowerCase());
                if (width >= regionWidth) {
                    int indent = paddingLeft + regionWidth;
                    heightRight += mPrinter.drawTextEx(sb.toString(), indent, heightRight, regionWidth, -1, fontName, fontSize, 0, 0, 1);
                    sb.setLength(0);
                    measured.setLength(0);

                    count++;
                } else {
                    if (index == right.length() - 1) {
                        if (TextUtils.isEmpty(measured.toString())) {
                            return;
                        }
                        // The final chunk is right-aligned against the page edge with a 5-dot
                        // margin. For a chunk 80 dots wide this gives x = 192 * 2 - 80 - 5 = 299.
                        heightRight += mPrinter.drawTextEx(sb.toString(), (int) (regionWidth * 2 - width) - 5, heightRight, regionWidth, -1, fontName, fontSize, 0, 0, 1);
                    }
                }
            }
        }
        int padding = 5;
        int lineCount = (1 > count ? 1 : count);
        // One font height for each wrapped right-hand line plus 5 dots of padding. For example,
        // the small font with 3 lines gives 16 * 3 + 5 = 53.
        maxh = fontSize * lineCount + padding;
        if (heightLeft > maxh) {
            currentYPoint += heightLeft;
        } else {
            currentYPoint += maxh;
        }
    }

    /**
     align;0 - left,1 - center ,2 - right
     font:0-small,1-normal,2-big
     src str
     */
    public void addText(Bundle bundle, String content) {
        if (content == null) {
            return;
        }
        if (mPrinter != null) {
            if (!initPage) {
                mPrinter.setupPage(MAX_PAGEWIDTH, -1);
                initPage = true;
            }
            int font = 1;//default normal
            int align = 0;//default left
            String fontType = "simsun";
            // A fresh page gets a 5-dot top margin before its first text.
            if (currentYPoint == 0) {
                currentYPoint += 5;
            }

            //bundle data setting
            if (bundle != null) {
                // Missing keys keep the defaults: normal font, left alignment and simsun.
                font = bundle.getInt("font", 1);
                align = bundle.getInt("align", 0);
                fontType = bundle.getString("fontName", "simsun");
            }

            ////////////////////////////
            int fontSize = DEF_FONT_SIZE;
            switch (font) {
                case 0:
                    fontSize = DEF_FONT_SIZE_SMALL;
                    break;
                case 1:
                default:
                    fontSize = DEF_FONT_SIZE;
                    break;
                case 2:
                    fontSize = DEF_FONT_SIZE_BIG;
                    break;
            }
            ////////////////////////////
            int regionWidth = MAX_PAGEWIDTH;
            if (font == 0 || font == 1) {
                regionWidth = MAX_PAGEWIDTH;
            } else if (font == 2) {
                // The big font wraps 15 dots before the page edge, at 369 dots, which leaves room
                // at the right margin.
                regionWidth = MAX_PAGEWIDTH - 15;
            }
            //////////////////////////////
            StringBuffer sb = new StringBuffer();
            StringBuffer measured = new StringBuffer();


            int xPoint = 0;
            // Left-aligned text is drawn in one call at full page width and relies on the page to
            // wrap it. Any other align value goes through the manual wrap loop below.
            if (align == 0) {//left
                xPoint = 0;
                currentYPoint += mPrinter.drawTextEx(content, xPoint, currentYPoint, MAX_PAGEWIDTH, -1, fontType, fontSize, 0, 0, 0);
            } else {
                for (int index = 0; index < content.length(); index++) {
                    sb.append(content.charAt(index));
                    boolean isSpace = Character.isSpaceChar(content.charAt(index));
                    if (isSpace) {
                        measured.append("=");
                    } else {
                        measured.append(content.charAt(index));
                    }

                    Paint paint = getPaint(fontSize, false, false);
                    float width = paint.measureText(measured.toString().toLowerCase());
                    // Full lines produced by the wrap loop are always drawn at x=0, whatever the
                    // alignment. Only the last, shorter chunk is centered or right-aligned, and
                    // each drawn line is followed by 5 dots of spacing.
                    if (width >= regionWidth) {//if a full line
                        currentYPoint += mPrinter.drawTextEx(sb.toString(), 0, currentYPoint, regionWidth, -1, fontType, fontSize, 0, 0, 1);
                        currentYPoint += 5;
                        sb.setLength(0);
                        measured.setLength(0);
                    } else {
                        if (index == content.length() - 1) {//if end
                            if (TextUtils.isEmpty(measured.toString())) {
                                return;
                            }
                            int left_margin = 0;
                            if (1 == align) {
                                // Example for the normal font: a final chunk 100 dots wide is
                                // placed at x = (384 - 100) / 2 = 142 when centered, or at 284
                                // when right-aligned. An align value other than 0, 1 or 2 leaves
                                // it at x = 0.
                                left_margin = (int) (regionWidth - width) / 2;
                            } else if (2 == align) {
                                left_margin = (int) (regionWidth - width);
                            }
                            currentYPoint += mPrinter.drawTextEx(sb.toString(), left_margin, currentYPoint, regionWidth, -1, fontType, fontSize, 0, 0, 1);
                            currentYPoint += 5;
                        }
                    }
                }
            }
        }
    }

    /**
     * @param lines blank line number
     */
    public void feedLine(int lines) {
        // Each blank line is a single left-aligned space drawn by addText, so the gap per line is
        // whatever height the page reports for a space.
        for (int i = 0; i < lines; i++) {
            addText(null, " ");
        }

    }

    /**
     * @param xPoint x Position
     * @param data   src bit
     */
    public int appendImage(int xPoint, Bitmap data) {
        // Draws at the given x and at the cursor's y. The cursor moves down by the bitmap height
        // only when drawBitmap returns 0. The result is -1 when there is no printer or no bitmap.
        if (mPrinter != null && data != null) {
            if (!initPage) {
                mPrinter.setupPage(-1, -1);
                initPage = true;
            }
            int height = data.getHeight();
            int ret = mPrinter.drawBitmap(data, xPoint, currentYPoint);
            if (ret == 0) {
                currentYPoint += height;
            }
            return ret;
        }
        return -1;
    }

    /**
     * The align argument is passed through unchanged as the x position. The bitmap is recycled
     * afterwards, so callers must not use it again.
     */
    public void addBitmap(Bitmap bitmap, int align) {
        appendImage(align, bitmap);
        bitmap.recycle();
    }

    public void addBarCode(Bundle bundle, String content) {
        if (mPrinter != null && content != null) {
            if (!initPage) {
                mPrinter.setupPage(-1, -1);
                initPage = true;
            }

            // The bundle is read directly here, so callers must pass one. The width and height
            // default to 300 by 100 dots.
            int width = bundle.getInt("width", 300);
            int height = bundle.getInt("height", 100);
            Bitmap bitmap = EncodingHandler.creatBarcode(mContext, content, 1, 100, false, 1, BarcodeFormat.CODE_128);
            // Trims 3 columns on the left, scales the result to width + 8, and then trims 4 more
            // columns. With the default width of 300 the barcode is scaled to 308 and ends up 304
            // dots wide.
            bitmap = Bitmap.createBitmap(bitmap, 3, 0, bitmap.getWidth() - 3, bitmap.getHeight(), null, false);
            bitmap = Bitmap.createScaledBitmap(bitmap, width + 8, height, true);

            bitmap = Bitmap.createBitmap(bitmap, 4, 0, bitmap.getWidth() - 4, bitmap.getHeight(), null, false);
            int align = bundle.getInt("align");
            // After the barcode image is placed, its content is printed under it in the small
            // font, centered.
            appendBitmap(bitmap, align);

            Bundle b = new Bundle();
            b.putInt("font", 0);
            b.putInt("align", 1);
            b.putBoolean("newLine", true);
            addText(b, content);
        }

    }

    public int appendBitmap(Bitmap bitmap, int align) {
        // Ten dots of space are added above the image before any check, so the cursor moves even
        // when nothing is drawn.
        currentYPoint += 10;
        if (mPrinter != null && bitmap != null) {
            int w = bitmap.getWidth();
            int h = bitmap.getHeight();
            int xPoint = 0;
            int ret = -1;
            if (align == 0) {
                ret = mPrinter.drawBitmap(bitmap, 0, currentYPoint);
            } else if (align == 2) {//right
                xPoint = (w < MAX_PAGEWIDTH) ? (MAX_PAGEWIDTH - w) : 0;
                ret = mPrinter.drawBitmap(bitmap, xPoint, currentYPoint);
            } else if (align == 1) {//center
                // Narrow images are centered or right-aligned in the 384-dot page. For example, a
                // 304-dot barcode gets x = 40 when centered or 80 when right-aligned. Images as
                // wide as the page or wider start at 0. An align value other than 0, 1 or 2 draws
                // nothing, and the method returns -1.
                xPoint = (w < MAX_PAGEWIDTH) ? ((MAX_PAGEWIDTH - w) / 2) : 0;
                ret = mPrinter.drawBitmap(bitmap, xPoint, currentYPoint);
            }

            if (ret == 0) {
                currentYPoint += h;
                currentYPoint += 10;
            }
            Log.d("koolPOS", " appendBitmap curHeigth= " + currentYPoint + "==xPoint= " + xPoint);
            return ret;
        }
        return -1;
    }

    public void addImage(Bundle bundle, byte[] content) {
        if (content == null) {
            return;
        }
        int align = 0;
        int width = 300;
        int height = 100;
        int offset = 0;
        if (bundle != null) {
            align = bundle.getInt("align", 0);
            width = bundle.getInt("width", 300);
            height = bundle.getInt("height", 100);
            // Only the offset reaches the drawing call; it becomes the x position given to
            // appendImage. If the key is missing, getInt returns 0.
            offset = bundle.getInt("offset");
        }

        // Payloads that BitmapFactory cannot decode return null and are skipped without any error.
        // A decoded bitmap is recycled right after it is drawn.
        if (content != null && content.length > 0) {
            Bitmap bitmap = BitmapFactory.decodeByteArray(content, 0, content.length);
            if (bitmap != null) {
                appendImage(offset, bitmap);
                bitmap.recycle();
                bitmap = null;
            }
        }
    }

    /**
     * @param bundle    offset (x Position) and expectedHeight
     * @param msgString content
     */
    public void addQrCode(Bundle bundle, String msgString) {
        int offset = 0;
        int height = 150;
        if (bundle != null) {
            offset = bundle.getInt("offset");
            // Offsets above 55 are pulled 55 dots left, so 80 becomes 25, while offsets of 55 or
            // less are used unchanged.
            if (offset > 55) {
                offset -= 55;
            }
            // The requested height is enlarged by 100 and then capped at the page width. For
            // example, an expectedHeight of 200 gives 300, and 300 gives 400, which is capped to
            // 384. Without a bundle the height is 150.
            height = bundle.getInt("expectedHeight") + 100;
        }
        if (height > MAX_PAGEWIDTH) {
            height = MAX_PAGEWIDTH;
        }
        try {
            if ((msgString == null) || (msgString.length() == 0)) {
                return;
            }

            Bitmap bitmap = getQRCodeBitmap(msgString, offset, height);
            if (bitmap != null) {
                appendImage(offset, bitmap);
                bitmap.recycle();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void setGray(int grayLevel) {
        // values above 8 are capped to 8, others are halved
        if (grayLevel > 8) {
            // For example, 12 becomes 8 and 6 becomes 3. This needs initPrint to have run first,
            // because mPrinter is used without a check.
            grayLevel = 8;
        } else {
            grayLevel = grayLevel / 2;
        }
        mPrinter.setGrayLevel(grayLevel);
    }


    public int startPrint() {

        if (mPrinter != null && currentYPoint >= 0) {
            // The busy mark is set before anything is drawn and stays until this method stores a
            // final status below.
            mStatus = ERROR_BUSY;
            // With no feed count set, three newlines are drawn so that the printed content clears
            // the tear edge. Otherwise a string of feedLine newline characters is drawn.
            if (feedLine == 0) {
                currentYPoint += mPrinter.drawTextEx("\n", 0, currentYPoint, MAX_PAGEWIDTH, -1, fontName, DEF_FONT_SIZE, 0, 0, 0);
                currentYPoint += mPrinter.drawTextEx("\n", 0, currentYPoint, MAX_PAGEWIDTH, -1, fontName, DEF_FONT_SIZE, 0, 0, 0);
                currentYPoint += mPrinter.drawTextEx("\n", 0, currentYPoint, MAX_PAGEWIDTH, -1, fontName, DEF_FONT_SIZE, 0, 0, 0);
            } else {
                byte[] buffer = new byte[feedLine];
                Arrays.fill(buffer, (byte) '\n');
                String feed = new String(buffer);
                currentYPoint += mPrinter.drawTextEx(feed, 0, currentYPoint, MAX_PAGEWIDTH, -1, fontName, DEF_FONT_SIZE, 0, 0, 0);
            }

            int status = 0;
            Log.e("PrintManager", "" + mPrinter.getStatus());
            // The return value of printPage is kept but is used only when the later device status
            // reads 0.
            int printPage = mPrinter.printPage(0);

            feedLine = 0;
            // The page is set up again right after printing and initPage stays true, so the next
            // add call draws onto the new page, from its top, without calling setupPage().
            if (feedLine == 0) {
                initPage = true;
                mPrinter.setupPage(-1, -1);
                currentYPoint = 0;
            }
            // The page is cleared after printing, so content added before startPrint belongs only
            // to that print job.
            mPrinter.clearPage();
            mPrinter.prn_clearPage();
            status = mPrinter.getStatus();
            // wait while the printer reports busy
            while (true) {
                if (status == -4) {
                    status = mPrinter.getStatus();
                } else {
                    break;
                }
            }

            // A non-zero device status takes priority, using the same mapping as getStatus. A code
            // not in that mapping leaves mStatus at ERROR_BUSY. When the device reports 0, the
            // result of printPage decides the status instead.
            if (status != 0) {
                if (status == -1) {
                    mStatus = ERROR_PAPERENDED;
                } else if (status == -2) {
                    mStatus = ERROR_OVERHEAT;
                } else if (status == -3) {
                    mStatus = ERROR_LOWVOL;
                } else if (status == -4) {
                    mStatus = ERROR_BUSY;
                } else if (status == -256) {
                    mStatus = ERROR_MOTORERR;
                } else if (status == -257) {
                    mStatus = ERROR_HARDERR;
                }
            } else {
                mStatus = ERROR_NONE;
                if (printPage == -1) {
                    mStatus = ERROR_PAPERENDED;
                } else if (printPage == -2) {
                    mStatus = ERROR_OVERHEAT;
                } else if (printPage == -3) {
                    mStatus = ERROR_LOWVOL;
                } else if (printPage == -4) {
                    mStatus = ERROR_BUSY;
                } else if (printPage == -256) {
                    mStatus = ERROR_MOTORERR;
                } else if (printPage == -257) {
                    mStatus = ERROR_HARDERR;
                }
            }

            // Returns the raw device code, not the ERROR_* constant; callers needing the mapped
            // value read getStatus. Without an open printer the result is ERROR_BUSY.
            return status;
        }
        return ERROR_BUSY;
    }

    /**
     * Releases the device and clears initPage, so the next session sets up its page again. The
     * cursor is not reset here; initPrint resets it.
     */
    public int close() {
        if (mPrinter != null) {
            mPrinter.clearPage();
            mPrinter.close();
            mPrinter = null;
            mStatus = ERROR_NONE;
        }

        initPage = false;
        return 0;
    }

    /**
     * Returns the pixel bounds of the whole string at the given text size. The Paint used here is
     * separate from the one the text methods use for measuring.
     */
    public Rect getTextSize(String str, int textSize) {
        Paint paint = new Paint();
        paint.setTextSize(textSize);
        Rect rect = new Rect();
        paint.getTextBounds(str, 0, str.length(), rect);
        return rect;
    }

    /**
     * Builds a new anti-aliased black Paint on each call. The text methods use it only to measure
     * width when deciding where to wrap, never to draw.
     */
    private Paint getPaint(int fontSize, boolean isFakeBold, boolean isfontBlueColor) {
        Paint p = new Paint();
        p.reset();
        p.setFlags(Paint.ANTI_ALIAS_FLAG);
        p.setColor(Color.BLACK);
        p.setTextSize(fontSize);
        if (isFakeBold) {// bold
            p.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
        }
        return p;
    }

    /**
     * Renders a list of beans into an offscreen bitmap through paintView instead of drawing onto
     * the printer page. The method returns null for a null or empty list, and null beans are
     * skipped.
     */
    public Bitmap drawPrintBitmap(List<PrintContentBean> printContentBeanList, PaintView paintView, int width) {
        Bitmap bitmap = null;

        if (printContentBeanList == null || printContentBeanList.size() == 0) {
            return bitmap;
        }

        // The view must be initialized to the target width before any drawing. Drawing then starts
        // 20 pixels from the top.
        paintView.init(width);
        int space_height = 20;
        for (int index = 0; index < printContentBeanList.size(); index++) {
            PrintContentBean bean = printContentBeanList.get(index);
            if (bean == null) {
                continue;
            }

            String content = bean.getContent();
            int fontSize = bean.getFontSize();
            int alignStyle = bean.getAlign();
            // print type 1 is a QR code
            if (bean.getPrintType() == 1) {
                paintView.drawBitmap(getQRCodeBitmap(content, bean.getOffset(), bean.getHeight()), bean.getOffset(), space_height, alignStyle);
                // A QR bean moves the position down by its own declared height, not by the height
                // of the generated image.
                space_height += bean.getHeight();
                continue;
            } else {
                // align 3 and 4 do not advance the vertical position
                if (alignStyle == 3 || alignStyle == 4) {
                    paintView.drawText(content, space_height, fontSize, alignStyle);
                } else {
                    float height = paintView.drawText(content, space_height, fontSize, alignStyle);
                    space_height += height;
                }
            }
        }
        bitmap = paintView.getBitmap();

        return bitmap;
    }

    /**
     * Builds a square QR image whose side is the height, capped at 384. The offset does not affect
     * the image. The method returns null for an empty message or when encoding throws.
     */
    public Bitmap getQRCodeBitmap(String msgString, int offset, int height) {
        Bitmap bitmap = null;
        if (height > MAX_PAGEWIDTH) {
            height = MAX_PAGEWIDTH;
        }
        try {
            if ((msgString == null) || (msgString.length() == 0)) {
                return bitmap;
            }

            bitmap = EncodingHandler.createQRImage(msgString, height, height);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return bitmap;
    }

}
