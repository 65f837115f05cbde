/*
 * Shows a full-screen dialog with a two-page ViewPager of loyalty help, where tapping either page
 * closes the dialog. onCreateView inflates the dialog layout and gives its root to the inner
 * adapter. The adapter finds both pages by id inside that layout instead of inflating them.
 * onResume then stretches the dialog window, which exists by that point, to fill the screen.
 */
package app.screens;

import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import project.iobird.menutium.R;

public class LoyaltyHelpDialog extends DialogFragment {
    public ViewPager viewPager;
    public LoyaltyHelpPagerAdapter pagerAdapter;

    public static LoyaltyHelpDialog newInstance() {
        return new LoyaltyHelpDialog();
    }

    public LoyaltyHelpDialog() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_loyalty_help_dialog, container, false);

        viewPager = view.findViewById(R.id.view_pager_loyalty_help);
        // Because the adapter searches this root view, both page ids must exist in
        // fragment_loyalty_help_dialog.
        pagerAdapter = new LoyaltyHelpPagerAdapter(view);
        viewPager.setAdapter(pagerAdapter);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Both dimensions are set to MATCH_PARENT, so the dialog covers the whole screen rather
        // than wrapping its content.
        WindowManager.LayoutParams params = getDialog().getWindow().getAttributes();
        params.width = WindowManager.LayoutParams.MATCH_PARENT;
        params.height = WindowManager.LayoutParams.MATCH_PARENT;
        params.gravity = Gravity.CENTER;
        getDialog().getWindow().setAttributes(params);
    }

    public class LoyaltyHelpPagerAdapter extends PagerAdapter {
        public View rootView;

        public LoyaltyHelpPagerAdapter(View rootView) {
            this.rootView = rootView;
        }

        @Override
        public int getCount() {
            // This count must stay in step with the cases in instantiateItem, which only assigns
            // an id for positions 0 and 1.
            return 2;
        }

        @Override
        public boolean isViewFromObject(@NonNull View view, @NonNull Object o) {
            // Each page view is its own key object, so a page matches only itself by reference.
            return view == o;
        }

        @NonNull
        @Override
        public Object instantiateItem(@NonNull ViewGroup container, int position) {
            int pageResId = 0;
            switch (position) {
                case 0:
                    pageResId = R.id.image_help_loyalty_page_1;
                    break;
                case 1:
                    pageResId = R.id.image_help_loyalty_page_2;
                    break;
            }

            // The page is taken from the already inflated dialog layout and returned as its own
            // key.
            LinearLayout item = rootView.findViewById(pageResId);
            item.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // This calls the enclosing dialog's dismiss, so tapping a page closes the
                    // whole dialog.
                    dismiss();
                }
            });
            return item;
        }
    }
}
