/*
 * Adds a divider to a RecyclerView. getItemOffsets reserves thickness pixels after every item:
 * below it in a vertical list, to its right otherwise. onDraw paints a rectangle into that gap for
 * each attached child except the last. The margin is given in dp, converted to pixels once, and
 * shortens the line at both ends inside the parent's padding.
 */
package com.lornevex.notification;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.View;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.lornevex.rtianalytics.R;

/**
 * A thin line between the rows of a RecyclerView, inset by margin (dp) at both ends.
 */
public class MyDivider extends RecyclerView.ItemDecoration {
    private Paint paint;
    private int orientation;
    private int margin;
    private int thickness;

    public MyDivider(Context context, int orientation, int margin) {
        float density = context.getResources().getDisplayMetrics().density;
        this.orientation = orientation;
        // A margin of 16 dp at density 2.0 becomes 32 px.
        this.margin = Math.round(margin * density);
        // The line is one dp rounded to pixels, never less than 1 px: density 2.75 gives 3 px and
        // density 1.0 gives 1 px.
        this.thickness = Math.max(1, Math.round(density));
        paint = new Paint();
        paint.setColor(ContextCompat.getColor(context, R.color.notif_divider));
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        // Any orientation other than VERTICAL is treated as horizontal. Space is reserved after
        // the last item too, even though onDraw draws nothing there.
        if (orientation == LinearLayoutManager.VERTICAL)
            outRect.set(0, 0, 0, thickness);
        else
            outRect.set(0, 0, thickness, 0);
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        // No line after the last row.
        for (int i = 0; i < parent.getChildCount() - 1; i++) {
            View child = parent.getChildAt(i);
            if (orientation == LinearLayoutManager.VERTICAL) {
                // Adding the translation keeps the line attached to its row while the row is
                // animated.
                int top = child.getBottom() + Math.round(child.getTranslationY());
                c.drawRect(parent.getPaddingLeft() + margin, top,
                        parent.getWidth() - parent.getPaddingRight() - margin, top + thickness, paint);
            } else {
                int left = child.getRight() + Math.round(child.getTranslationX());
                c.drawRect(left, parent.getPaddingTop() + margin,
                        left + thickness, parent.getHeight() - parent.getPaddingBottom() - margin, paint);
            }
        }
    }
}
