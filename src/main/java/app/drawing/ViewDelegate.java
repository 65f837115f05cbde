/*
 * Forwards a view's drawing, touch, overlay, attribute parsing and measuring to a renderer, an
 * attribute inflater and a size calculator. One IndicatorConfig is created first and passed to the
 * renderer and inflater constructors, and measuring reads the same object. Attributes inflated
 * into it can therefore feed later drawing and measuring.
 */
package app.drawing;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.util.Pair;
import android.view.MotionEvent;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.controller.AttributeInflater;
import app.controller.CanvasRenderer;
import app.controller.SizeCalculator;
import slider.indicator.IndicatorConfig;
import app.overlay.Overlay;

public class ViewDelegate {
    public IndicatorConfig state = new IndicatorConfig();
    public CanvasRenderer renderer = new CanvasRenderer(state);
    public SizeCalculator measurer = new SizeCalculator();
    public AttributeInflater inflater = new AttributeInflater(state);

    public void draw(@NonNull Canvas canvas) {
        renderer.draw(canvas);
    }

    public void setListener(@Nullable CanvasRenderer.CanvasListener listener) {
        renderer.setListener(listener);
    }

    public void dispatchTouch(@Nullable MotionEvent event) {
        renderer.dispatchTouch(event);
    }

    public void setOverlay(@Nullable Overlay overlay) {
        renderer.setOverlay(overlay);
    }

    /**
     * Recreates the config only when the field is null. The renderer and inflater keep whatever
     * config they were constructed with.
     */
    @NonNull
    public IndicatorConfig getState() {
        if (state == null) {
            state = new IndicatorConfig();
        }
        return state;
    }

    public void inflateAttributes(@NonNull Context context, @Nullable AttributeSet attributeSet) {
        inflater.inflateAttributes(context, attributeSet);
    }

    /**
     * Passes the state field itself, not getState(), and returns the measurer's width and height
     * pair unchanged.
     */
    public Pair<Integer, Integer> measure(int widthMeasureSpec, int heightMeasureSpec) {
        return measurer.measure(state, widthMeasureSpec, heightMeasureSpec);
    }
}
