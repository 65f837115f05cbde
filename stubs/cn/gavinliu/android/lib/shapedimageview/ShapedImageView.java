// Stand-in for the ShapedImageView library (not served by the registry; own code): an ImageView
// clipped to a circle or a rounded rectangle, with a stroke, from the attributes that
// app.resources.ShapedImageStyles indexes.
package cn.gavinliu.android.lib.shapedimageview;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

import app.resources.ShapedImageStyles;

/**
 * Clips the image to a circle or a rounded rectangle, inset by half the stroke width so the stroke
 * stays inside the view, then draws that outline over the image when the stroke width is above
 * zero.
 */
public class ShapedImageView extends AppCompatImageView {
    public static final int SHAPE_MODE_ROUND_RECT = 1;
    public static final int SHAPE_MODE_CIRCLE = 2;

    private int shapeMode = SHAPE_MODE_CIRCLE;
    private float radius;
    private final Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path path = new Path();

    public ShapedImageView(Context context) { this(context, null); }

    public ShapedImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        strokePaint.setStyle(Paint.Style.STROKE);
        if (attrs != null) {
            TypedArray a = context.obtainStyledAttributes(attrs, ShapedImageStyles.ShapedImageView);
            shapeMode = a.getInt(ShapedImageStyles.ShapedImageView_shape_mode, SHAPE_MODE_CIRCLE);
            radius = a.getDimension(ShapedImageStyles.ShapedImageView_round_radius, 0);
            strokePaint.setColor(a.getColor(ShapedImageStyles.ShapedImageView_stroke_color, 0));
            strokePaint.setStrokeWidth(a.getDimension(ShapedImageStyles.ShapedImageView_stroke_width, 0));
            a.recycle();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float inset = strokePaint.getStrokeWidth() / 2;
        RectF bounds = new RectF(inset, inset, getWidth() - inset, getHeight() - inset);
        path.reset();
        if (shapeMode == SHAPE_MODE_ROUND_RECT) path.addRoundRect(bounds, radius, radius, Path.Direction.CW);
        else path.addCircle(getWidth() / 2f, getHeight() / 2f, Math.min(bounds.width(), bounds.height()) / 2, Path.Direction.CW);
        canvas.save();
        canvas.clipPath(path);
        super.onDraw(canvas);
        canvas.restore();
        if (strokePaint.getStrokeWidth() > 0) canvas.drawPath(path, strokePaint);
    }
}
