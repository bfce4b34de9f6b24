/*
 * Encodes text as a QR code of the requested size in black and white. Bad input, or any exception
 * from encoding or bitmap creation, is logged where it is thrown and returns null.
 */
package com.ixtalor.core.zxing;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.ixtalor.core.util.LogHelper;
import com.ixtalor.core.util.TextHelper;

import java.util.HashMap;
import java.util.Map;

public class QRCodeHelper {

    /**
     * 生成二维码图片, 失败时返回null
     *
     * @param margin 白边宽度
     */
    public static Bitmap createQRCodeBitmap(String content, int width, int height, String margin) {
        // Empty content or a size that is not positive returns null before ZXing is called.
        if (TextHelper.isEmpty(content) || width <= 0 || height <= 0) {
            return null;
        }
        try {
            Map<EncodeHintType, Object> hints = new HashMap<>();
            // Sets the character set to UTF-8, so non-ASCII text such as Chinese is encoded as
            // UTF-8 bytes.
            hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");
            if (TextHelper.isNotEmpty(margin)) {
                // ZXing parses the margin hint from its text, so a non-numeric value throws, is
                // caught below and yields null. An empty margin leaves ZXing's default quiet zone.
                hints.put(EncodeHintType.MARGIN, margin);
            }
            // QRCodeWriter returns a matrix at least as large as requested, so every (x, y) read
            // below is in range.
            BitMatrix matrix = new QRCodeWriter().encode(content, BarcodeFormat.QR_CODE, width, height, hints);
            int[] pixels = new int[width * height];
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    // Row-major order: for width 200, the pixel at x 5, y 2 sits at index 2 × 200
                    // + 5 = 405.
                    pixels[y * width + x] = matrix.get(x, y) ? Color.BLACK : Color.WHITE;
                }
            }
            Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            // The stride equals the width because the array holds exactly one row per width
            // pixels.
            bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
            return bitmap;
        } catch (Exception e) {
            LogHelper.e("二维码生成异常：" + e.getMessage());
            return null;
        }
    }
}
