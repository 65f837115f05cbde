/*
 * Robolectric tests, with native graphics so that drawn pixels can be read back. They cover a
 * slide show view (its dot indicator's size, colours and taps, and its timed automatic flips), a
 * bitmap pool matched by size and config that drops entries by recency, and a response body that
 * decodes text by its declared charset.
 */
package app;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.nio.charset.StandardCharsets;
import java.time.Duration;

import app.bitmap.AttributeStrategy;
import app.slider.SlideItem;
import net.jalvovia.body.ResponseBody;
import okhttp3.MediaType;
import project.iobird.menutiumandroid.AutoImageFlipper.FlipperLayout;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

/** The library-like parts of the first commit, where the app joins them. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LibraryPartsTest {

    /**
     * Adds count titled slides, then measures the flipper at exactly 720 by 400 pixels and lays it
     * out, so its children carry measured sizes before a test reads them.
     */
    private static FlipperLayout flipperWithSlides(int count) {
        FlipperLayout flipper = new FlipperLayout(RuntimeEnvironment.getApplication());
        for (int i = 0; i < count; i++) flipper.addSlide(new SlideItem(RuntimeEnvironment.getApplication()).withTitle("Slide " + i));
        flipper.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY));
        flipper.layout(0, 0, 720, 400);
        return flipper;
    }

    /** The dots view: FlipperLayout's last child. */
    private static View dots(FlipperLayout flipper) {
        return flipper.getChildAt(flipper.getChildCount() - 1);
    }

    @Test
    public void slideShowIndicatorMeasuresDrawsAndTakesTaps() {
        FlipperLayout flipper = flipperWithSlides(3);
        View dots = dots(flipper);
        float density = RuntimeEnvironment.getApplication().getResources().getDisplayMetrics().density;
        // The dots are sized in dp, a diameter of 8 and a gap of 6, each rounded to pixels. At
        // density 2 these are 16 and 12, so three dots measure 3 × 16 + 2 × 12 = 72 wide and 16
        // high.
        int diameter = Math.round(8 * density), gap = Math.round(6 * density);
        assertEquals(3 * diameter + 2 * gap, dots.getMeasuredWidth());
        assertEquals(diameter, dots.getMeasuredHeight());

        Bitmap bitmap = Bitmap.createBitmap(dots.getMeasuredWidth(), dots.getMeasuredHeight(), Bitmap.Config.ARGB_8888);
        dots.draw(new Canvas(bitmap));
        int y = diameter / 2;
        // The first dot, for the current page 0, is opaque white at its center.
        assertEquals(Color.WHITE, bitmap.getPixel(diameter / 2, y));
        // The next dot's center lies one diameter plus one gap further on, at 36 pixels for
        // density 2, and is drawn with alpha 140.
        assertEquals(140, Color.alpha(bitmap.getPixel(diameter + gap + diameter / 2, y)));

        long now = SystemClock.uptimeMillis();
        // This is the third dot's center, 2 × (16 + 12) + 8 = 64 at density 2; a down and an up at
        // the same point and time make a tap.
        int x = 2 * (diameter + gap) + diameter / 2;
        dots.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        dots.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, y, 0));
        // The pager is the flipper's first child, and the tap moved it to page 2.
        assertEquals(2, ((ViewPager) flipper.getChildAt(0)).getCurrentItem());
    }

    @Test
    public void slideShowFlipsOnItsOwnAndComesBackToTheFirst() {
        FlipperLayout flipper = flipperWithSlides(2);
        // The flipper becomes an activity's content, so it is attached to a window before the
        // clock is advanced.
        android.app.Activity host = org.robolectric.Robolectric.buildActivity(android.app.Activity.class).setup().get();
        host.setContentView(flipper);
        // Advancing the main looper 4100 ms brings one automatic flip; the second advance wraps
        // from the last of the two slides back to page 0.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4100));
        assertEquals(1, ((ViewPager) flipper.getChildAt(0)).getCurrentItem());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4100));
        assertEquals(0, ((ViewPager) flipper.getChildAt(0)).getCurrentItem());

        // After the slides are removed, the pager's adapter reports no pages.
        flipper.removeAllSlides();
        assertEquals(0, ((ViewPager) flipper.getChildAt(0)).getAdapter().getCount());
    }

    @Test
    public void attributeStrategyReturnsMatchingBitmapsAndDropsTheLeastRecentlyUsed() {
        AttributeStrategy pool = new AttributeStrategy();
        Bitmap small = Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888);
        Bitmap large = Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888);
        pool.put(small);
        pool.put(large);
        // The same size with a different config finds nothing.
        assertNull(pool.get(10, 10, Bitmap.Config.RGB_565));
        assertSame(small, pool.get(10, 10, Bitmap.Config.ARGB_8888));
        // From here small is put, and then large is got and put, so large holds the most recent
        // use when removeLast picks its entry.
        pool.put(small);
        pool.get(20, 20, Bitmap.Config.ARGB_8888);
        pool.put(large);
        // small was used less recently than large.
        assertSame(small, pool.removeLast());
    }

    @Test
    public void responseBodyGivesTheTextBackInItsCharset() throws Exception {
        // The accented letters give different bytes in UTF-16 and UTF-8, so a wrong decoding would
        // not return this text.
        String text = "Crêpe à l'érable";
        ResponseBody utf16 = ResponseBody.createFromBytes(MediaType.parse("text/plain; charset=utf-16"), text.getBytes(StandardCharsets.UTF_16));
        assertEquals(text, utf16.string());
        // With no media type the UTF-8 bytes still decode correctly, so UTF-8 is what the body
        // falls back to.
        ResponseBody plain = ResponseBody.createFromBytes(null, text.getBytes(StandardCharsets.UTF_8));
        assertEquals(text, plain.string());
    }
}
