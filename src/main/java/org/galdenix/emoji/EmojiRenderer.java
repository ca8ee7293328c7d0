/*
 * Draws a text string, such as a composed emoji sequence, onto a transparent ARGB bitmap sized
 * from the measured text, then writes it as a PNG to the given path. Bad arguments and I/O errors
 * return false instead of throwing, and the bitmap is recycled on every exit once it exists.
 */
package org.galdenix.emoji;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Rend une séquence emoji (potentiellement composée : ZWJ, skin tones, etc.)
 * en image PNG via Paint.measureText + Canvas.drawText.
 */
public final class EmojiRenderer {

    private EmojiRenderer() {}

    /**
     * Rend {@code emoji} en PNG dans {@code path}.
     * @return true si le fichier a été écrit.
     */
    public static boolean render(String emoji, String path, int sizePx) {
        // A null or empty string or a null path is rejected before anything is allocated.
        if (emoji == null || emoji.length() == 0 || path == null) return false;
        Bitmap bmp = null;
        try {
            Paint p = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.SUBPIXEL_TEXT_FLAG);
            p.setTypeface(Typeface.DEFAULT);
            // Text size never drops below 32 px, so a request for 20 still renders at 32 and the
            // image comes out larger than asked.
            p.setTextSize(Math.max(32, sizePx));
            Rect bounds = new Rect();
            p.getTextBounds(emoji, 0, emoji.length(), bounds);
            int pad = 8;
            // Width comes from the advance width and height from the tight glyph bounds, each with
            // 8 px on both sides; an advance of 57.3 gives 58 + 16 = 74 px.
            int w = Math.max(1, (int) Math.ceil(p.measureText(emoji)) + pad * 2);
            int h = Math.max(1, bounds.height() + pad * 2);
            bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            Canvas c = new Canvas(bmp);
            // Bounds are relative to the baseline with top negative, so subtracting top and left
            // puts the glyph's top-left corner exactly at the padding.
            c.drawText(emoji, pad - bounds.left, pad - bounds.top, p);
            File out = new File(path);
            File parent = out.getParentFile();
            // Missing parent folders are created; if that fails the method returns false.
            if (parent != null && !parent.exists() && !parent.mkdirs()) return false;
            FileOutputStream fos = new FileOutputStream(out);
            try {
                return bmp.compress(Bitmap.CompressFormat.PNG, 100, fos);
            } finally {
                fos.close();
            }
        } catch (Exception e) {
            return false;
        } finally {
            // This runs after the compress result is computed, so the bitmap is freed on success
            // as well.
            if (bmp != null) bmp.recycle();
        }
    }
}
