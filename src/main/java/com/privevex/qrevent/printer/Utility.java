/*
 * Printing helpers: turns ticket text into a black-on-white QR code bitmap.
 */
package com.privevex.qrevent.printer;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.util.EnumMap;
import java.util.Map;

public class Utility {
    private static final int SIZE = 300;

    /**
     * Encodes the text as a 300x300 QR code and copies each module into an ARGB bitmap: black
     * where the matrix bit is set, white everywhere else. Text too long for a QR code makes encode
     * throw WriterException.
     */
    public static Bitmap createQRCodeBitmapWithBackground(Context context, String text)
            throws WriterException {
        Map<EncodeHintType, Object> hints = new EnumMap<>(EncodeHintType.class);
        // Sets a quiet zone of 2 modules instead of the default 4, and UTF-8 so non-ASCII text is
        // encoded as UTF-8 bytes.
        hints.put(EncodeHintType.MARGIN, 2);
        hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");
        BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, SIZE, SIZE, hints);
        // The matrix can be larger than SIZE when the code needs more modules, so the bitmap takes
        // its size from the matrix.
        int w = matrix.getWidth(), h = matrix.getHeight();
        int[] pixels = new int[w * h];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                pixels[y * w + x] = matrix.get(x, y) ? Color.BLACK : Color.WHITE;
            }
        }
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        bitmap.setPixels(pixels, 0, w, 0, 0, w, h);
        return bitmap;
    }
}
