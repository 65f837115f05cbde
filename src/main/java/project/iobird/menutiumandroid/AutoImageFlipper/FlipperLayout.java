/*
 * Runs a self-advancing slide show inside a FrameLayout, built from three stacked children: a
 * ViewPager fed by a SliderAdapter, a title pinned top-start, and a dot indicator pinned
 * bottom-centre. Adding a slide updates the indicator's dot count and restarts the timer. Each
 * flip reported through the AutoFlipListener moves the selected dot and starts the timer again.
 * One shared Runnable, flipTask, is the only timer, and every scheduling call removes it first, so
 * at most one flip is pending; the timer is cancelled on detach and on removeAllSlides and
 * restarts on attach.
 */
package project.iobird.menutiumandroid.AutoImageFlipper;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.util.Pair;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewpager.widget.ViewPager;

import app.drawing.ViewDelegate;
import app.slider.SlideItem;
import app.slider.SliderAdapter;

/**
 * A slide show: a pager over SlideItems that turns to the next slide every transition delay of
 * the indicator's config, a title, and the page indicator (dots drawn through ViewDelegate;
 * a tapped dot opens its slide).
 */
public class FlipperLayout extends FrameLayout implements AutoFlipListener.FlipCallback {
    /**
     * Fallback used when the indicator's configured transition delay is zero or negative.
     */
    private static final long DEFAULT_DELAY_MS = 4000;

    private final ViewPager pager;
    private final SliderAdapter adapter;
    private final TextView titleView;
    private final IndicatorView indicator;
    /**
     * Held in a field so that removeCallbacks cancels exactly the instance that was posted.
     */
    private final Runnable flipTask = this::flipToNextSlide;

    public FlipperLayout(@NonNull Context context) {
        this(context, null);
    }

    public FlipperLayout(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        pager = new ViewPager(context);
        pager.setId(View.generateViewId());
        adapter = new SliderAdapter(context);
        pager.setAdapter(adapter);
        AutoFlipListener flipListener = new AutoFlipListener(pager);
        flipListener.setCallback(this);
        pager.addOnPageChangeListener(flipListener);
        addView(pager, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        titleView = new TextView(context);
        titleView.setTextColor(0xFFFFFFFF);
        titleView.setShadowLayer(4, 0, 0, 0xFF000000);
        titleView.setTextSize(18);
        // 12 dp in pixels, e.g. 24 px on a screen of density 2.0; it is reused as the title's
        // padding and the indicator's bottom margin.
        int pad = (int) (12 * getResources().getDisplayMetrics().density);
        titleView.setPadding(pad, pad, pad, pad);
        addView(titleView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.START));

        // The indicator reads this layout's own XML attributes, so the dots are styled on the
        // FlipperLayout tag.
        indicator = new IndicatorView(context, attrs);
        // A tapped dot reports its index, which jumps the pager to that slide.
        indicator.delegate.setListener(pager::setCurrentItem);
        LayoutParams indicatorParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
        indicatorParams.bottomMargin = pad;
        addView(indicator, indicatorParams);
    }

    public void setPagerLayoutTitle(String title) {
        titleView.setText(title);
    }

    public void addSlide(SlideItem slide) {
        adapter.addItem(slide);
        // The dot count follows the adapter after each add, and requestLayout lets the indicator
        // remeasure for the new number of dots.
        indicator.delegate.getState().setCount(adapter.getCount());
        indicator.requestLayout();
        // Restarts the timer, which only posts once there are two or more slides.
        scheduleFlip();
    }

    /**
     * Empties the slide show, so that a recycled row starts afresh.
     */
    public void removeAllSlides() {
        // The adapter's list is cleared directly, so notifyDataSetChanged is needed for the pager
        // to drop its pages; the dots are then reset to none, with the first one selected.
        adapter.items.clear();
        adapter.notifyDataSetChanged();
        indicator.delegate.getState().setCount(0);
        indicator.delegate.getState().setSelectedPosition(0);
        indicator.requestLayout();
        removeCallbacks(flipTask);
    }

    @Override
    public void onFlipped(int position) {
        // Moves the selected dot to the reported position and redraws it; scheduling again gives
        // each slide the full delay from the moment it shows.
        indicator.delegate.getState().setSelectedPosition(position);
        indicator.invalidate();
        scheduleFlip();
    }

    private void scheduleFlip() {
        // Cancelling first keeps a single pending flip; with zero or one slide nothing is posted,
        // so the show stays still.
        removeCallbacks(flipTask);
        if (adapter.getCount() > 1) {
            long delay = indicator.delegate.getState().getTransitionDelay();
            postDelayed(flipTask, delay > 0 ? delay : DEFAULT_DELAY_MS);
        }
    }

    private void flipToNextSlide() {
        // Wraps past the last slide: with 3 slides, from position 2 the next is (2 + 1) % 3 = 0.
        // This runs once per post, and the next post comes only from onFlipped, addSlide or
        // reattachment.
        if (adapter.getCount() > 1) pager.setCurrentItem((pager.getCurrentItem() + 1) % adapter.getCount(), true);
    }

    @Override
    protected void onDetachedFromWindow() {
        // Stops the pending flip so it doesn't run while the view is off the window.
        removeCallbacks(flipTask);
        super.onDetachedFromWindow();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        scheduleFlip();
    }

    /**
     * The dots: measured, drawn and touched through ViewDelegate.
     */
    static class IndicatorView extends View {
        final ViewDelegate delegate = new ViewDelegate();

        IndicatorView(Context context, @Nullable AttributeSet attrs) {
            super(context);
            delegate.inflateAttributes(context, attrs);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            Pair<Integer, Integer> size = delegate.measure(widthMeasureSpec, heightMeasureSpec);
            setMeasuredDimension(size.first, size.second);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            delegate.draw(canvas);
        }

        @SuppressLint("ClickableViewAccessibility")
        @Override
        public boolean onTouchEvent(MotionEvent event) {
            // Returning true claims the whole gesture, so the delegate also receives the moves and
            // the up that follow the down.
            delegate.dispatchTouch(event);
            return true;
        }
    }
}
