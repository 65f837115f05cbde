/*
 * Tracks which page a ViewPager shows and passes each newly selected position to a FlipCallback.
 * onPageSelected stores the position and notifies the callback, so setCallback must run before any
 * page is selected. Scroll-state changes only re-sync currentPage at the first or last page.
 */
package project.iobird.menutiumandroid.AutoImageFlipper;

import androidx.viewpager.widget.ViewPager;

public class AutoFlipListener
        implements ViewPager.OnPageChangeListener{

    public FlipCallback listener;
    public ViewPager viewPager;
    public int currentPage;

    public AutoFlipListener(ViewPager viewPager){
        this.viewPager = viewPager;
    }

    public interface FlipCallback{
        void onFlipped(int position);
    }

    public void setCallback(FlipCallback callback){
        listener = callback;
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        // Any exception, such as a pager with no adapter, leaves currentPage unchanged.
        try {
            int pageNumber = viewPager.getCurrentItem();
            if (pageNumber == (viewPager.getAdapter().getCount() - 1) /* Last Page */ || pageNumber == 0 /* First Page */) {
                currentPage = pageNumber;
            }
        } catch (Exception ex) {}
    }

    @Override
    public void onPageSelected(int position) {
        currentPage = position;
        listener.onFlipped(currentPage);
    }
}
