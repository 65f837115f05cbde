// Stand-in for the SimpleRatingBar library (not served by the registry; own code): five stars,
// drawn as dots, filled up to the rating.
package com.willy.ratingbar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

public class BaseRatingBar extends View {
    private static final int STARS = 5;
    private float rating;
    private final Paint filled = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint empty = new Paint(Paint.ANTI_ALIAS_FLAG);

    public BaseRatingBar(Context context) { this(context, null); }

    public BaseRatingBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        filled.setColor(Color.rgb(255, 179, 0));
        empty.setColor(Color.rgb(200, 200, 200));
    }

    public void setRating(float rating) {
        this.rating = Math.max(0, Math.min(STARS, rating));
        invalidate();
    }

    public float getRating() {
        return rating;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int size = (int) (16 * getResources().getDisplayMetrics().density);
        setMeasuredDimension(resolveSize(size * STARS, widthMeasureSpec), resolveSize(size, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float cell = getWidth() / (float) STARS;
        float r = Math.min(cell, getHeight()) / 2.5f;
        for (int i = 0; i < STARS; i++) {
            // Rounding fills whole dots only, so a rating of 2.4 shows two; the library draws
            // partial stars and lets the star count vary.
            canvas.drawCircle(cell * i + cell / 2, getHeight() / 2f, r, i < Math.round(rating) ? filled : empty);
        }
    }
}
