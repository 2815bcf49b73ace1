/*
 * Draws a badge: a filled circle in the top-right corner of the bounds with the count string
 * centred in it, and nothing at all while that string is exactly "0". setCount stores a new string
 * and invalidates the drawable, so the host redraws through draw. Both paints take their colours
 * from resources once, in the constructor; only the text size changes on each draw, following the
 * bounds.
 */
package com.lornevex.notification;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;

import androidx.core.content.ContextCompat;

import com.lornevex.rtianalytics.R;

/**
 * The unread-count badge of the bell icon: the count in a filled circle at the top right of its
 * bounds; nothing for "0".
 */
public class CountDrawable extends Drawable {
    private Paint badgePaint;
    private Paint textPaint;
    private Rect textRect = new Rect();
    String count = "0";

    public CountDrawable(Context context) {
        badgePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        badgePaint.setColor(ContextCompat.getColor(context, R.color.notif_badge));
        badgePaint.setStyle(Paint.Style.FILL);

        textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setColor(ContextCompat.getColor(context, R.color.notif_badge_text));
        textPaint.setTypeface(Typeface.DEFAULT_BOLD);
        textPaint.setTextAlign(Paint.Align.CENTER);
    }

    @Override
    public void draw(Canvas canvas) {
        // Only the exact string "0" hides the badge; an empty string or "00" still draws the
        // circle.
        if (count.equals("0"))
            return;

        Rect bounds = getBounds();
        // The radius is a quarter of the shorter side, so the circle spans half of it: bounds of
        // 48 by 48 at the origin give radius 12 and centre (36, 12).
        float radius = Math.min(bounds.width(), bounds.height()) / 4f;
        float centerX = bounds.right - radius;
        float centerY = bounds.top + radius;
        canvas.drawCircle(centerX, centerY, radius, badgePaint);

        textPaint.setTextSize(radius * 1.4f);
        textPaint.getTextBounds(count, 0, count.length(), textRect);
        // Align.CENTER centres the text on centerX; shifting the baseline down by half the
        // measured text height puts the glyphs about the circle's centre. With radius 12 the text
        // size is 16.8.
        canvas.drawText(count, centerX, centerY + textRect.height() / 2f, textPaint);
    }

    public void setCount(String count) {
        this.count = count;
        invalidateSelf();
    }

    @Override
    public void setAlpha(int alpha) {
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
    }

    @Override
    public int getOpacity() {
        return PixelFormat.UNKNOWN;
    }
}
