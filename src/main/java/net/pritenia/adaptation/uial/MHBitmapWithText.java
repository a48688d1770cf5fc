/*
 * Draws a book icon as a Drawable: the bitmap scaled into the bounds, or a rectangle of the colour
 * when there is no bitmap, then the text in black at the bottom left. A colour of
 * Integer.MAX_VALUE means none and becomes light grey. Without a bitmap the icon reports 48 by 48
 * pixels.
 */
package net.pritenia.adaptation.uial;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

/** A book's icon: its bitmap (or its colour) with its name written over it. */
public class MHBitmapWithText extends Drawable {
    private final Bitmap iBitmap;
    private final String iText;
    private final int iColor;
    private final Paint iPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public MHBitmapWithText(Bitmap aBitmap, String aText, int aColor) {
        iBitmap = aBitmap;
        iText = aText;
        iColor = aColor == Integer.MAX_VALUE ? Color.LTGRAY : aColor;
    }

    @Override
    public void draw(Canvas aCanvas) {
        Rect r = getBounds();
        iPaint.setColor(iColor);
        if (iBitmap != null)
            aCanvas.drawBitmap(iBitmap, null, r, iPaint);
        else
            aCanvas.drawRect(r, iPaint);
        iPaint.setColor(Color.BLACK);
        // The text is a quarter of the bounds' height; a 40 px tall icon gets 10 px text whose
        // baseline sits 4 px above the bottom.
        iPaint.setTextSize(r.height() / 4f);
        if (iText != null)
            aCanvas.drawText(iText, r.left + 2, r.bottom - 4, iPaint);
    }

    @Override
    public int getIntrinsicWidth() {
        return iBitmap != null ? iBitmap.getWidth() : 48;
    }

    @Override
    public int getIntrinsicHeight() {
        return iBitmap != null ? iBitmap.getHeight() : 48;
    }

    @Override
    public void setAlpha(int aAlpha) {
        iPaint.setAlpha(aAlpha);
    }

    @Override
    public void setColorFilter(ColorFilter aFilter) {
        iPaint.setColorFilter(aFilter);
    }

    @Override
    public int getOpacity() {
        // Translucent because the bitmap and text need not cover every pixel.
        return PixelFormat.TRANSLUCENT;
    }
}
