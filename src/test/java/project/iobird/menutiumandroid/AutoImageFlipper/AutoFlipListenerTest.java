/*
 * Checks that AutoFlipListener, once registered on a ViewPager, passes each selected page to its
 * callback and keeps the latest one in its currentPage field.
 */
package project.iobird.menutiumandroid.AutoImageFlipper;

import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import org.robolectric.RuntimeEnvironment;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class AutoFlipListenerTest {

    @Test
    public void relaysEachSelectedPageToTheCallback() {
        ViewPager pager = new ViewPager(RuntimeEnvironment.getApplication());
        // Three plain pages; each page view is also its own key, and isViewFromObject matches keys
        // by identity.
        pager.setAdapter(new PagerAdapter() {
            @Override public int getCount() { return 3; }
            @Override public boolean isViewFromObject(@NonNull View view, @NonNull Object object) { return view == object; }
            @NonNull @Override public Object instantiateItem(@NonNull ViewGroup container, int position) {
                View page = new View(container.getContext());
                container.addView(page);
                return page;
            }
        });
        AutoFlipListener listener = new AutoFlipListener(pager);
        List<Integer> flipped = new ArrayList<>();
        listener.setCallback(flipped::add);
        pager.addOnPageChangeListener(listener);

        // Jumps without animation, so each change selects its page at once.
        pager.setCurrentItem(2, false);
        pager.setCurrentItem(1, false);

        assertEquals(List.of(2, 1), flipped);
        // currentPage follows the last selected page.
        assertEquals(1, listener.currentPage);

        // A drag that starts on the last page keeps that page as the current one.
        pager.setCurrentItem(2, false);
        // Called directly with the dragging state rather than through a real touch drag.
        listener.onPageScrollStateChanged(ViewPager.SCROLL_STATE_DRAGGING);
        assertEquals(2, listener.currentPage);
    }
}
