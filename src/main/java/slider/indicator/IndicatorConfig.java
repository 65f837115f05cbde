/*
 * Holds the settings and state of a slider page indicator: colors, sizes, spacing, animation type
 * and timing, orientation, RTL mode, item count and positions. Setters store values without checks
 * or clamping. The getters for animation type, orientation and RTL mode replace a null field with
 * a default and write it back, so they never return null. All fields are public, so reading a
 * field directly skips those defaults and can still give null.
 */
package slider.indicator;

import androidx.annotation.NonNull;

import com.smarteist.autoimageslider.IndicatorView.animation.type.AnimationType;
import com.smarteist.autoimageslider.IndicatorView.draw.data.Orientation;
import com.smarteist.autoimageslider.IndicatorView.draw.data.RtlMode;

public class IndicatorConfig {

    public int unselectedColor;
    public int selectedColor;
    public int radius;
    public RtlMode rtlMode;
    public Orientation orientation;
    /**
     * Defaults to 0.0f and is not clamped by its setter.
     */
    public float scaleFactor;
    public int spacing;
    public int animationDuration ;
    public int strokeWidth;
    public AnimationType animationType;
    public int selectedRadius;
    public int selectedSize;
    public int selectedPosition;
    /**
     * Starts at -1, while the other int position fields start at 0; setSelectedIndex overwrites it
     * without checks.
     */
    public int selectedIndex = -1;
    public int currentPosition;
    public int slideProgress;
    /**
     * Nothing ties count to the position fields, so positions may be set beyond count.
     */
    public int count;
    /**
     * A long, unlike animationDuration and animationPeriod, which are ints; this class does not
     * fix its unit.
     */
    public long transitionDelay;
    public int padding;
    /**
     * Defaults to 3; setMaxVisibleCount accepts any int, including zero or negative values.
     */
    public int maxVisibleCount = 3;
    public int animationPeriod;
    public boolean interactiveAnimation;
    public boolean fadeEnabled;
    public boolean autoVisibility;

    public void setTransitionDelay(long transitionDelay) {

        this.transitionDelay = transitionDelay;
    }

    @NonNull
    public AnimationType getAnimationType() {
        // The default is written back into the field, so later direct reads see NONE; after
        // setAnimationType(null), the next call restores NONE.
        if (animationType == null) {
            animationType = AnimationType.NONE;
        }

        return animationType;
    }

    public int getAnimationPeriod() {
        return animationPeriod;
    }

    public void setAnimationPeriod(int animationPeriod) {
        this.animationPeriod = animationPeriod;
    }

    public void setAnimationType(AnimationType animationType) {
        this.animationType = animationType;
    }

    public void setInteractiveAnimation(boolean interactiveAnimation) {
        this.interactiveAnimation = interactiveAnimation;
    }

    public void setMaxVisibleCount(int maxVisibleCount) {
        this.maxVisibleCount = maxVisibleCount;
    }

    public void setFadeEnabled(boolean fadeEnabled) {
        this.fadeEnabled = fadeEnabled;
    }

    public int getMaxVisibleCount() {
        return maxVisibleCount;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public int getCount() {
        return count;
    }

    public void setAutoVisibility(boolean autoVisibility) {
        this.autoVisibility = autoVisibility;
    }

    public void setSelectedPosition(int selectedPosition) {
        this.selectedPosition = selectedPosition;
    }

    public int getSelectedPosition() {
        return selectedPosition;
    }

    public void setOrientation(Orientation orientation) {
        this.orientation = orientation;
    }

    public void setStrokeWidth(int strokeWidth) {
        this.strokeWidth = strokeWidth;
    }

    public void setCurrentPosition(int currentPosition) {
        this.currentPosition = currentPosition;
    }

    public void setUnselectedColor(int unselectedColor) {
        this.unselectedColor = unselectedColor;
    }

    public void setSelectedColor(int selectedColor) {
        this.selectedColor = selectedColor;
    }

    public void setRadius(int radius) {
        this.radius = radius;
    }

    public void setRtlMode(RtlMode rtlMode) {
        this.rtlMode = rtlMode;
    }

    public void setScaleFactor(float scaleFactor) {
        this.scaleFactor = scaleFactor;
    }

    public void setSpacing(int spacing) {
        this.spacing = spacing;
    }

    public void setSelectedRadius(int selectedRadius) {
        this.selectedRadius = selectedRadius;
    }

    public void setSelectedSize(int selectedSize) {
        this.selectedSize = selectedSize;
    }

    public void setSlideProgress(int slideProgress) {
        this.slideProgress = slideProgress;
    }

    public void setAnimationDuration(int animationDuration) {
        this.animationDuration = animationDuration;
    }

    public void setSelectedIndex(int selectedIndex) {
        this.selectedIndex = selectedIndex;
    }

    public void setPadding(int padding) {
        this.padding = padding;
    }

    public long getTransitionDelay() {

        return transitionDelay;
    }

    @NonNull
    public Orientation getOrientation() {
        if (orientation == null) {
            // As with the animation type, the HORIZONTAL default is stored in the field, not just
            // returned.
            orientation = Orientation.HORIZONTAL;
        }

        return orientation;
    }

    public int getStrokeWidth() {
        return strokeWidth;
    }

    public int getCurrentPosition() {
        return currentPosition;
    }

    public int getUnselectedColor() {
        return unselectedColor;
    }

    public int getSelectedColor() {
        return selectedColor;
    }

    public int getRadius() {
        return radius;
    }

    @NonNull
    public RtlMode getRtlMode() {
        if (rtlMode == null) {
            // Off is stored as the default the first time a null rtlMode is read.
            rtlMode = RtlMode.Off;
        }

        return rtlMode;
    }

    public float getScaleFactor() {
        return scaleFactor;
    }

    public int getSpacing() {
        return spacing;
    }

    public int getSelectedRadius() {
        return selectedRadius;
    }

    public int getSelectedSize() {
        return selectedSize;
    }

    public int getSlideProgress() {
        return slideProgress;
    }

    public int getAnimationDuration() {
        return animationDuration;
    }

    public int getSelectedIndex() {
        return selectedIndex;
    }

    public int getPadding() {
        return padding;
    }

    /**
     * Returns false until setInteractiveAnimation is called, as a boolean field defaults to false.
     */
    public boolean getInteractiveAnimation() {
        return interactiveAnimation;
    }

    public boolean getFadeEnabled() {
        return fadeEnabled;
    }

    public boolean getAutoVisibility() {
        return autoVisibility;
    }
}
