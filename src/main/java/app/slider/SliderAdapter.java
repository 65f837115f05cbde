/*
 * Backs a ViewPager with a growing list of SlideItem objects. It builds each page's view only when
 * the pager asks for that position, and it uses that view itself as the page key.
 */
package app.slider;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;

import java.util.ArrayList;

public class SliderAdapter extends PagerAdapter {


    public ArrayList<SlideItem> items = new ArrayList<>();

    public SliderAdapter(Context context) {
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public boolean isViewFromObject(@NonNull View view, @NonNull Object o) {
        // Valid only because instantiateItem returns the added view itself as the key object.
        return view == o;
    }

    @NonNull
    @Override
    public Object instantiateItem(@NonNull ViewGroup container, int position) {
        // A fresh view is inflated and its image load started each time, so a page revisited after
        // destroyItem is rebuilt.
        View result = items.get(position).createView();
        container.addView(result);
        return result;
    }

    @Override
    public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        container.removeView((View) object);
    }

    /**
     * Adds a slide and refreshes the pager.
     *
     * @param item SlideItem to add
     */
    public void addItem(SlideItem item) {
        items.add(item);
        // ViewPager compares getCount with its cached count and fails if the list grew without
        // this call.
        notifyDataSetChanged();
    }
}
