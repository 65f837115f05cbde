/*
 * Computes the dots' length along the orientation and their thickness across it. Both are passed
 * through View.resolveSize with the matching spec and returned as (width, height).
 */
package app.controller;

import android.util.Pair;
import android.view.View;

import com.smarteist.autoimageslider.IndicatorView.draw.data.Orientation;

import slider.indicator.IndicatorConfig;

/**
 * The size the dots need: count diameters with the padding between them, one diameter across.
 */
public class SizeCalculator {

    public Pair<Integer, Integer> measure(IndicatorConfig config, int widthMeasureSpec, int heightMeasureSpec) {
        int diameter = 2 * Math.max(config.getRadius(), config.getSelectedRadius());
        int count = config.getCount();
        // Example: 3 dots, radius 4, selected radius 6, padding 6 and stroke 1 give diameter 12,
        // along 36 + 12 + 2 = 50, and across 14.
        int along = count == 0 ? 0 : count * diameter + (count - 1) * config.getPadding() + 2 * config.getStrokeWidth();
        int across = count == 0 ? 0 : diameter + 2 * config.getStrokeWidth();
        boolean horizontal = config.getOrientation() == Orientation.HORIZONTAL;
        int width = View.resolveSize(horizontal ? along : across, widthMeasureSpec);
        int height = View.resolveSize(horizontal ? across : along, heightMeasureSpec);
        return new Pair<>(width, height);
    }
}
