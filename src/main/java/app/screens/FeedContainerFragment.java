/*
 * Hosts a two-tab feed of PostsFragment pages, public first and then "me", in a ViewPager linked
 * to a TabLayout; selecting a page refreshes its posts. On view creation it sets the activity's
 * title and back button, removes store_id from the launching intent, and reuses or builds the
 * pager adapter. If the intent carries a discussion or order id, it switches to the second tab,
 * fetches that document from the Firestore "orders" collection and opens its detail screen. A
 * stored "me" flag is read and cleared on every resume and switches to the second tab when set.
 * Destruction resets the shared cart count and hides the activity message.
 */
package app.screens;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.tabs.TabLayout;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;

import app.auth.AppUtils;

import java.util.ArrayList;
import java.util.List;

import project.iobird.menutium.R;
import project.iobird.menutiumandroid.PostsFragment;
import project.iobird.menutiumandroid.controls.BasicActivity;
import project.iobird.menutiumandroid.models.FireStoreOrder;

public class FeedContainerFragment extends Fragment {

    /**
     * Outlives the view, so a fragment returning from the back stack reattaches the same pages;
     * only onDestroy clears it.
     */
    public FeedPagerAdapter adapter;
    public ViewPager viewPager;
    public View rootView;

    public FeedContainerFragment() {
        // Required empty public constructor
    }


    public static FeedContainerFragment newInstance() {

        return new FeedContainerFragment();
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_feed_container, container, false);
        return rootView;
    }

    @Override
    public void onDestroy() {
        // Static field on BasicActivity, so the reset is seen by every user of that class.
        BasicActivity.cartCount = 0;
        adapter = null;
        viewPager = null;
        // requireActivity throws when detached and the cast throws for a non-BasicActivity host;
        // either error is recorded instead of crashing.
        try {
            ((BasicActivity) requireActivity()).hideMessage();
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        try {
            ((BasicActivity) requireActivity()).hideMessage();
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Read and then cleared at once, so one stored true causes a single jump to the second
        // tab.
        boolean me = AppUtils.getBooleanPreference(getContext(), "me");
        AppUtils.setBooleanPreference(getContext(), "me", false);

        // Page index 1 is the "me" tab, as ordered in setupTabs.
        if (me) viewPager.setCurrentItem(1);

    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        setHasOptionsMenu(true);
        if (getActivity() != null) {
            if (getActivity() instanceof BasicActivity) {
                ((BasicActivity) getActivity()).setTitle(R.string.drawer_feed);
                ((BasicActivity) getActivity()).reinitializeLoyalty();
                ((BasicActivity) getActivity()).showBackButton(false);
            }

            // Later readers of the same intent no longer see a store id.
            if (getActivity().getIntent() != null) {
                getActivity().getIntent().removeExtra("store_id");

            }
        }

        viewPager = rootView.findViewById(R.id.menu_viewpager);
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            // Casts the selected page to PostsFragment; setupTabs only adds PostsFragment pages.
            @Override
            public void onPageSelected(int position) {
                ((PostsFragment) adapter.getItem(position)).onPostsRefreshed();
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
        TabLayout tabLayout = rootView.findViewById(R.id.menu_tabs);

        tabLayout.setupWithViewPager(viewPager);
        // A surviving adapter is attached to the new pager; otherwise setupTabs creates pages and
        // sets the adapter itself.
        if (adapter != null) {
            viewPager.setAdapter(adapter);

        } else setupTabs();
        // Page 0 is refreshed directly here; a failure such as a cast error is only recorded.
        try {
            ((PostsFragment) adapter.getItem(0)).onPostsRefreshed();

        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }
        if (getActivity().getIntent().getExtras() != null) {
            String discussionId = getActivity().getIntent().getExtras().getString("discussion_id");
            String orderId = getActivity().getIntent().getExtras().getString("order_id");
            // A discussion id wins when both are set, e.g. discussion "d1" and order "o1" fetch
            // document "d1".
            if (!TextUtils.isEmpty(discussionId) || !TextUtils.isEmpty(orderId)) {
                viewPager.setCurrentItem(1);
                FirebaseFirestore.getInstance().collection("orders").document(!TextUtils.isEmpty(discussionId) ? discussionId : orderId).get().addOnCompleteListener(new OnCompleteListener<DocumentSnapshot>() {
                    @Override
                    public void onComplete(@NonNull Task<DocumentSnapshot> task) {
                        // Runs later on completion; a failed task, missing result or unmappable
                        // document opens nothing.
                        if (task.isSuccessful() && task.getResult() != null) {
                            FireStoreOrder order = task.getResult().toObject(FireStoreOrder.class);
                            if (order != null) {
                                openOrder(order);

                            }
                        }
                    }
                });

            }
        }


    }

    /**
     * Replaces the drawer container with the order's detail screen and adds it to the back stack,
     * so Back returns to the feed. commitAllowingStateLoss lets the commit run even after state is
     * saved, as it can when called from the asynchronous load.
     */
    public final void openOrder(FireStoreOrder order) {
        OrderDetailsFragment orderFragment = OrderDetailsFragment.newInstance(order.getStoreId(), order.getOrderId(), order.getStoreName(), order.getCurrency(),
                order.getOrderNumber());

        if (getActivity() != null)
            getActivity().getSupportFragmentManager().beginTransaction().setCustomAnimations(R.anim.slide_in_appear, R.anim.slide_in_disappear, R.anim.slide_away_appear, R.anim.slide_away_disappear).replace(R.id.drawer_container, orderFragment).addToBackStack(null).commitAllowingStateLoss();
    }

    /**
     * addPage order sets positions: 0 is public and 1 is "me", the index used by onResume and the
     * order-id branch.
     */
    public final void setupTabs() {
        adapter = new FeedPagerAdapter(getChildFragmentManager());
        adapter.addPage(PostsFragment.newInstance("public"), getString(R.string.scope_public));
        adapter.addPage(PostsFragment.newInstance("me"), getString(R.string.scope_me));
        viewPager.setAdapter(adapter);
    }

    /**
     * Holds ready-made fragments and titles in two lists that addPage keeps in step, so a position
     * indexes both.
     */
    public static class FeedPagerAdapter extends FragmentPagerAdapter {


        public final List<Fragment> fragments = new ArrayList<>();
        public final List<String> titles = new ArrayList<>();

        public FeedPagerAdapter(@NonNull FragmentManager fm) {
            super(fm);
        }

        public final void addPage(Fragment fragment, String title) {
            fragments.add(fragment);
            titles.add(title);

        }

        @Override
        public int getCount() {
            return fragments.size();
        }

        @Nullable
        @Override
        public CharSequence getPageTitle(int position) {
            // An index out of range throws, as the lists are read directly.
            return titles.get(position);
        }

        @NonNull
        @Override
        public Fragment getItem(int position) {
            return fragments.get(position);
        }
    }
}
