/*
 * Writes a bitmap to a file as JPEG at the given quality, raising an IOException when compress
 * reports failure, and recycles a bitmap only when it is not null and not already recycled.
 */
package com.zalrevio.core.util;

import android.graphics.Bitmap;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * 图片工具
 */
public class MBitmapUtils {

    /**
     * 以 JPEG 格式按 quality 质量保存图片
     */
    public static void bitmapSaveToFile(Bitmap bitmap, String path, int quality) throws IOException {
        FileOutputStream out = new FileOutputStream(path);
        try {
            if (!bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out)) {
                throw new IOException("compress failed: " + path);
            }
        } finally {
            // Runs even when compress fails or throws, so the stream is closed on every path.
            out.close();
        }
    }

    public static void recycle(Bitmap bitmap) {
        if (bitmap != null && !bitmap.isRecycled()) {
            bitmap.recycle();
        }
    }
}
