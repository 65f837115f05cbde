/*
 * Reads one TypedArray from the IndicatorView styleable and writes count, radii, padding, colours,
 * orientation and RTL mode onto the shared config, then recycles the array.
 */
package app.controller;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.AttributeSet;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.smarteist.autoimageslider.IndicatorView.draw.data.Orientation;
import com.smarteist.autoimageslider.IndicatorView.draw.data.RtlMode;

import project.iobird.menutium.R;
import slider.indicator.IndicatorConfig;

/**
 * Reads the indicator's layout attributes into its IndicatorConfig, with defaults for the rest.
 */
public class AttributeInflater {
    private final IndicatorConfig config;

    public AttributeInflater(@NonNull IndicatorConfig config) {
        this.config = config;
    }

    public void inflateAttributes(@NonNull Context context, @Nullable AttributeSet attributeSet) {
        // Density converts the dp defaults into pixels. At density 2, the default radius is 8 px
        // and the default padding is 12 px.
        float density = context.getResources().getDisplayMetrics().density;
        TypedArray a = context.obtainStyledAttributes(attributeSet, R.styleable.IndicatorView);
        config.setCount(a.getInt(R.styleable.IndicatorView_indicator_count, 0));
        config.setRadius(a.getDimensionPixelSize(R.styleable.IndicatorView_indicator_radius, (int) (4 * density)));
        // The selected radius defaults to the radius set just above, so this line must come after
        // it.
        config.setSelectedRadius(a.getDimensionPixelSize(R.styleable.IndicatorView_indicator_selected_radius, config.getRadius()));
        config.setPadding(a.getDimensionPixelSize(R.styleable.IndicatorView_indicator_padding, (int) (6 * density)));
        config.setSelectedColor(a.getColor(R.styleable.IndicatorView_indicator_selected_color, Color.WHITE));
        // The default unselected colour is white at alpha 140 of 255.
        config.setUnselectedColor(a.getColor(R.styleable.IndicatorView_indicator_unselected_color, Color.argb(140, 255, 255, 255)));
        // An attribute value of 1 means vertical; any other value means horizontal.
        config.setOrientation(a.getInt(R.styleable.IndicatorView_indicator_orientation, 0) == 1 ? Orientation.VERTICAL : Orientation.HORIZONTAL);
        // Only 0 turns RTL on; the default 1 and any other value mean off.
        config.setRtlMode(a.getInt(R.styleable.IndicatorView_indicator_rtl_mode, 1) == 0 ? RtlMode.On : RtlMode.Off);
        // The array must not be read after this call.
        a.recycle();
    }
}
