package app.controller;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.MotionEvent;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.smarteist.autoimageslider.IndicatorView.draw.data.Orientation;
import com.smarteist.autoimageslider.IndicatorView.draw.data.RtlMode;

import app.overlay.Overlay;
import slider.indicator.IndicatorConfig;

/**
 * Draws one dot per page from the IndicatorConfig (the selected one in its own colour and
 * radius, or as the overlay gives it), and reports a tapped dot.
 */
public class CanvasRenderer {
    public interface CanvasListener {
        void onIndicatorClicked(int position);
    }

    private final IndicatorConfig config;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private CanvasListener listener;
    private Overlay overlay;

    public CanvasRenderer(@NonNull IndicatorConfig config) {
        this.config = config;
    }

    public void setListener(@Nullable CanvasListener listener) {
        this.listener = listener;
    }

    public void setOverlay(@Nullable Overlay overlay) {
        this.overlay = overlay;
    }

    public void draw(@NonNull Canvas canvas) {
        int selected = config.getSelectedPosition();
        for (int i = 0; i < config.getCount(); i++) {
            boolean isSelected = i == selected;
            paint.setColor(isSelected ? (overlay != null ? overlay.color : config.getSelectedColor()) : config.getUnselectedColor());
            int radius = isSelected ? (overlay != null ? overlay.radius : selectedRadius()) : config.getRadius();
            canvas.drawCircle(centerX(i), centerY(i), radius, paint);
        }
    }

    /**
     * On a tap released over a dot, tells the listener that dot's position.
     */
    public void dispatchTouch(@Nullable MotionEvent event) {
        if (event == null || listener == null || event.getAction() != MotionEvent.ACTION_UP) return;
        int reach = Math.max(config.getRadius(), selectedRadius()) + config.getPadding() / 2;
        for (int i = 0; i < config.getCount(); i++) {
            if (Math.abs(event.getX() - centerX(i)) <= reach && Math.abs(event.getY() - centerY(i)) <= reach) {
                listener.onIndicatorClicked(i);
                return;
            }
        }
    }

    private int selectedRadius() {
        return config.getSelectedRadius() > 0 ? config.getSelectedRadius() : config.getRadius();
    }

    /**
     * Dots follow each other, one largest diameter plus the padding apart; right to left when
     * the RTL mode is on.
     */
    private int offset(int position) {
        int index = config.getRtlMode() == RtlMode.On ? config.getCount() - 1 - position : position;
        int diameter = 2 * Math.max(config.getRadius(), selectedRadius());
        return config.getStrokeWidth() + diameter / 2 + index * (diameter + config.getPadding());
    }

    private int centerX(int position) {
        return config.getOrientation() == Orientation.HORIZONTAL ? offset(position) : config.getStrokeWidth() + Math.max(config.getRadius(), selectedRadius());
    }

    private int centerY(int position) {
        return config.getOrientation() == Orientation.HORIZONTAL ? config.getStrokeWidth() + Math.max(config.getRadius(), selectedRadius()) : offset(position);
    }
}
