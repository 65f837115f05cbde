/*
 * Shows Firestore orders as social feed posts in a RecyclerView, with three special rows: a
 * profile header for an order whose id is "user_profile", a limit notice for the id
 * "reached_limit", and an empty-state placeholder when the loaded list is empty. getItemViewType
 * maps each position to a row type, onCreateViewHolder inflates the matching layout, and
 * onBindViewHolder fills it and asks the load-more listener for the next page as the user nears
 * the end. The list methods change the shared orders list and then issue the matching notify call,
 * so callers change the list through them. The holders' click handlers read the order bound at
 * click time and then replace the drawer container with another screen, write a heart reaction or
 * privacy change to Firestore, or open a post action menu.
 */
package app.adapter;

import app.screens.StoreMenuFragment;
import app.screens.OrderDetailsFragment;
import app.screens.ReactionUsersFragment;
import app.screens.RestaurantListFragment;
import app.screens.ReviewFragment;
import app.screens.SingleOrderFragment;
import app.screens.StoreFieldsFragment;
import app.screens.UserProfileFragment;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import cn.gavinliu.android.lib.shapedimageview.ShapedImageView;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.firestore.FirebaseFirestore;

import de.hdodenhof.circleimageview.CircleImageView;

import app.auth.AppUtils;
import app.auth.DebouncedClickListener;
import app.auth.DecayingCosineInterpolator;

import app.data.Reaction;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Callable;

import project.iobird.menutium.R;
import project.iobird.menutiumandroid.DrawerActivity;
import project.iobird.menutiumandroid.MyApplication;
import project.iobird.menutiumandroid.OtherUserProfileFragment;
import project.iobird.menutiumandroid.controls.BasicActivity;
import project.iobird.menutiumandroid.controls.Constants;
import project.iobird.menutiumandroid.models.FireStoreOrder;
import project.iobird.menutiumandroid.models.OrderItem;
import project.iobird.menutiumandroid.models.Permissions;
import project.iobird.menutiumandroid.models.Restaurant;
import project.iobird.menutiumandroid.models.StoreList;
import project.iobird.menutiumandroid.models.UserProfile;

import org.apache.commons.lang3.time.DateUtils;
import app.imaging.GlideApp;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;

/**
 * The holder classes are inner classes, so their listeners reach this adapter's context, user id,
 * drawables, progress bar and list through the private getters below.
 */
public class PostsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Never null after construction, because a null argument falls back to the application
     * context. Many click handlers cast it to BasicActivity, DrawerActivity or AppCompatActivity,
     * so those paths expect the adapter to be built with such an activity.
     */
    public final Context context;
    /**
     * Height in pixels given to each meal thumbnail: one sixth of the screen width, so a 1080 px
     * wide screen gives 180 px.
     */
    public final int mealImageSize;
    /**
     * Both heart drawables are loaded once in the constructor and shared by every bound row
     * instead of being resolved on each bind.
     */
    public final Drawable unlikedDrawable;
    public final Drawable likedDrawable;
    /**
     * Firebase uid read once in the constructor. It is null when no user is signed in, which makes
     * the like button return at once and hides the see-order button on every post.
     */
    public final String userId;
    /**
     * Null and empty mean different things here: a null list yields zero rows, while an empty list
     * yields one placeholder row (see getItemCount).
     */
    @Nullable
    public List<FireStoreOrder> orders;
    /**
     * Called from onBindViewHolder each time a row near the end of the list is bound, so it can
     * fire several times for the same page and has to tolerate repeated calls while a load is
     * running.
     */
    public OnLoadMoreListener loadMoreListener;
    /**
     * Taken from a BasicActivity host. Any other context gets a fresh ProgressBar that is attached
     * to no layout, so the visibility changes made by the post menu then show nothing.
     */
    public ProgressBar progressBar;

    /**
     * When present, prependOrders stops its refresh spinner once the new orders have been
     * inserted.
     */
    @Nullable
    public final SwipeRefreshLayout swipeRefreshLayout;


    public PostsAdapter(@Nullable List<FireStoreOrder> orders, Context context, @Nullable SwipeRefreshLayout swipeRefreshLayout) {
        this.context = context != null? context: MyApplication.getAppContext();
        this.orders = orders;
        mealImageSize = Constants.getScreenSize(context).widthPixels / 6;
        likedDrawable = ResourcesCompat.getDrawable(this.context.getResources(), R.drawable.post_liked, null);
        unlikedDrawable = ResourcesCompat.getDrawable(this.context.getResources(), R.drawable.post_unliked, null);
        userId = FirebaseAuth.getInstance().getUid();
        this.swipeRefreshLayout = swipeRefreshLayout;
        // instanceof is false both for the application context and for a null argument, so those
        // cases take the else branch and get a detached ProgressBar.
        if (context instanceof BasicActivity) {
            this.progressBar = ((BasicActivity) context).progressBar;
        }
        else{
            this.progressBar = new ProgressBar(this.context);
        }
    }

    /**
     * These private getters exist for the inner holders' listeners and return the fields as
     * stored.
     */
    private Context getContext() {
        return context;
    }

    private List<FireStoreOrder> getOrders() {
        return orders;
    }

    private String getUserId() {
        return userId;
    }

    private Drawable getUnlikedDrawable() {
        return unlikedDrawable;
    }

    private Drawable getLikedDrawable() {
        return likedDrawable;
    }

    private ProgressBar getProgressBar() {
        return progressBar;
    }

    /**
     * Row count: a null list gives 0, an empty list gives 1 so the empty placeholder can be shown,
     * and otherwise there is one row per order. For example, after clearOrders the adapter still
     * reports 1 row.
     */
    @Override
    public int getItemCount() {
        if (orders != null) {
            if (orders.isEmpty()) {
                return 1;
            } else {
                return orders.size();
            }
        } else return 0;
    }

    /**
     * Picks the row type from the order id: "user_profile" gives -1 (profile header),
     * "reached_limit" gives 2 (limit notice), and any other id, including null, gives 1 (post).
     * When the list is empty, the single row reported by getItemCount gets type 0, the
     * placeholder.
     */
    @Override
    public int getItemViewType(int position) {
        if(orders != null && !orders.isEmpty()) {
            if (orders.get(position).getOrderId() != null && orders.get(position).getOrderId().equals("user_profile")) {
                return -1;
            }
            else if (orders.get(position).getOrderId() != null && orders.get(position).getOrderId().equals("reached_limit"))
                return 2;

            else
                return 1;
        }
        else return 0;
    }

    /**
     * Adds only orders not already in the list, as judged by FireStoreOrder.equals, so a page
     * delivered twice does not duplicate rows. position is the old size and itemCount counts only
     * the orders that were new: with 10 rows and 5 incoming orders of which 2 are duplicates, rows
     * 10 to 12 are announced as inserted. The orders list must already exist, because this method
     * does not create it as the other add methods do.
     */
    public void appendOrders(final List<FireStoreOrder> data) {
        int itemCount = 0;
        if(data != null) {
            int position = orders.size();

            for (FireStoreOrder d : data) {

                if (!orders.contains(d)) {
                    itemCount++;
                    orders.add(d);
                }
            }

            // With an old size of 0 the placeholder row was on screen and is being replaced rather
            // than added to, so a full refresh is used instead of a range insert.
            if (position == 0)
                notifyDataSetChanged();
            else
                notifyItemRangeInserted(position, itemCount);
        }
    }

    /**
     * Inserts at the head and creates the list first if none exists yet.
     */
    public void addOrderToTop(FireStoreOrder order) {
        if (orders == null) orders = new ArrayList<>();
        orders.add(0, order);
        notifyItemInserted(0);
    }

    /**
     * Appends at the tail, creating the list first if needed, and announces the insert at the new
     * last index.
     */
    public void addOrder(FireStoreOrder order) {
        if (orders == null) orders = new ArrayList<>();
        orders.add(order);
        notifyItemInserted(orders.size() - 1);
    }

    /**
     * Empties the list but keeps it non-null, so getItemCount then reports the single placeholder
     * row. Any exception from clearing or notifying is swallowed.
     */
    public void clearOrders() {
        try {
            if (orders != null) {
                orders.clear();
                notifyDataSetChanged();
            }
        }
        catch (Exception e) {
        }
    }
    /**
     * Puts the whole batch at the head in its given order, then ends the pull-to-refresh spinner.
     * When AppUtils.isListFilled rejects the batch, only row 0 is refreshed and the spinner is
     * left as it was.
     */
    public void prependOrders(final List<FireStoreOrder> data) {
        if (orders == null) {
            orders = new ArrayList<>();
        }
        if (AppUtils.isListFilled(data)) {
            try{
                orders.addAll(0, data);

                if (data.isEmpty())
                    notifyItemChanged(0);
                else
                    notifyDataSetChanged();
                if(swipeRefreshLayout != null){
                    swipeRefreshLayout.setRefreshing(false);
                }
            } catch (Exception e){
                // If the insert or notify throws, a full refresh is still issued and the spinner
                // still stops, so the screen does not stay in the refreshing state.
                notifyDataSetChanged();
                if(swipeRefreshLayout != null){
                    swipeRefreshLayout.setRefreshing(false);
                }
            }
        } else {
            notifyItemChanged(0);
        }
    }

    /**
     * Removes the row only when the order at index carries the same order id as the given one,
     * which guards against an index that went stale after the list shifted. An out-of-range index
     * or a null id throws inside the try, is sent to Crashlytics, and leaves the list unchanged.
     */
    public void removeOrder(int index, FireStoreOrder order){
        try{
            if(AppUtils.isListFilled(orders) && orders.get(index) != null && orders.get(index).getOrderId().equals(order.getOrderId())) {
                orders.remove(index);
                notifyItemRemoved(index);
            }
        } catch (Exception e){
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    /**
     * Binds by holder class rather than by view type, so each branch below fills one kind of row.
     */
    @Override
    public void onBindViewHolder( @NonNull RecyclerView.ViewHolder holder, int position) {
        // Paging trigger, skipped for the profile header row. It fires when fewer than nine rows
        // remain after the one being bound: with 20 orders, binding position 12 gives 21 > 20 and
        // fires, while position 11 gives 20 and does not. Every bind inside that window fires
        // again.
        if (loadMoreListener != null) {
            if (orders.size() > 0 && !orders.get(position).getOrderId().equals("user_profile")) {
                // If we are loading more orders
                if (position + 9 > orders.size() || ((orders.size() - 1) == position)) {
                    loadMoreListener.onLoadMore();
                }

            }
        }
        if (holder instanceof ProfileHeaderViewHolder) {
            final ProfileHeaderViewHolder h = (ProfileHeaderViewHolder) holder;
            h.order = orders != null? orders.get(position) : null;
            ViewGroup.LayoutParams p = h.avatar.getLayoutParams();
            // The header avatar is made square at a third of the screen width on every bind, for
            // example 360 px on a 1080 px wide screen.
            int iconSize = Constants.getScreenSize(context).widthPixels / 3;
            p.width = iconSize;
            p.height = iconSize;
            h.avatar.setLayoutParams(p);
            if (h.order != null) {
                GlideApp.with(context).asBitmap().load(h.order.getUserPhoto())
                        .apply(Constants.getGlideRequestOptions(Constants.GlideQuality.HIGH)
                                .centerCrop()
                                .placeholder(R.drawable.profile_photo_placeholder)
                                .error(R.drawable.profile_photo_placeholder))
                        .into(h.avatar);
                String name = h.order.getUserName();
                // An empty or null name shows the unnamed string, so a recycled header does not
                // keep an older name.
                if (!TextUtils.isEmpty(name))
                    h.nameText.setText(h.order.getUserName());
                else
                    h.nameText.setText(R.string.unnamed);
            }
        } else if (holder instanceof PostViewHolder) {
            PostViewHolder h = (PostViewHolder) holder;
            h.order = orders.get(position);
            // Meals come from the values of the order's items map, so which two appear depends on
            // that map's iteration order. At least one item is expected, because the first meal is
            // read without a size check.
            List<OrderItem> items = new ArrayList<>(h.order.getItems().values());

            GlideApp.with(context).load(h.order.getUserPhoto())
                    .apply(Constants.getGlideRequestOptions(Constants.GlideQuality.HIGH)
                            .centerCrop()
                            .placeholder(R.drawable.profile_photo_placeholder)
                            .error(R.drawable.profile_photo_placeholder))
                    .into(h.authorAvatar);

            // The thumbnail height is reset to mealImageSize on each bind, while the width comes
            // from the layout.
            ViewGroup.LayoutParams p = h.meal1Photo.getLayoutParams();
            p.height = mealImageSize;
            h.meal1Photo.setLayoutParams(p);
            // A missing main image passes a null URL. Glide then shows the loading_img error
            // drawable, because no fallback is set. The 1000 ms cross-fade applies when a real
            // image arrives.
            GlideApp.with(context).load(items.get(0).getMainImage() != null? items.get(0).getMainImage().getUrl(): null)
                    .apply(Constants.getGlideRequestOptions(Constants.GlideQuality.LOW)
                            .centerCrop()
                            .placeholder(R.drawable.loading_img)
                            .error(R.drawable.loading_img))
                    .transition(DrawableTransitionOptions.withCrossFade(1000))
                    .into(h.meal1Photo);
            h.meal1Name.setText(items.get(0).getName());
            h.meal1Quantity.setText(context.getString(R.string.items_quantity, items.get(0).getQuantity()));
            // Rows are recycled, so each view toggled here is set in both branches. The second
            // meal and the separator show only for two or more items, and the see-all link shows
            // only for three or more.
            if (items.size() > 1) {
                h.mealsSeparator.setVisibility(View.VISIBLE);
                h.mealTwoLayout.setVisibility(View.VISIBLE);

                p = h.meal2Photo.getLayoutParams();
                p.height = mealImageSize;
                h.meal2Photo.setLayoutParams(p);
                GlideApp.with(context).load(items.get(1).getMainImage() != null? items.get(1).getMainImage().getUrl(): null)
                        .apply(Constants.getGlideRequestOptions(Constants.GlideQuality.LOW)
                                .centerCrop()
                                .placeholder(R.drawable.loading_img)
                                .error(R.drawable.loading_img))
                        .transition(DrawableTransitionOptions.withCrossFade(1000))
                        .into(h.meal2Photo);
                h.meal2Name.setText(items.get(1).getName());
                h.meal2Quantity.setText(context.getString(R.string.items_quantity, items.get(1).getQuantity()));
                if (items.size() > 2) {
                    // The see-all text gets the total item count, so an order of five items shows
                    // 5, not the three that are hidden.
                    h.seeAllMeals.setText(context.getString(R.string.see_all_items, items.size()));
                    h.seeAllMeals.setVisibility(View.VISIBLE);
                }
                else {
                    h.seeAllMeals.setVisibility(View.GONE);
                }
            } else {
                h.mealsSeparator.setVisibility(View.GONE);
                h.mealTwoLayout.setVisibility(View.GONE);
                h.seeAllMeals.setVisibility(View.GONE);
            }

            // An empty author name is replaced by blank text, so the recycled view does not show
            // the previous post's author.
            String name = h.order.getUserName();
            if (!TextUtils.isEmpty(name))
                h.authorName.setText(h.order.getUserName());
            else
                h.authorName.setText("  ");

            // The heart is filled only when the current uid is in the order's hearts list. A null
            // list or a signed-out user shows the empty heart.
            if (h.order.getHeartsIds() != null && h.order.getHeartsIds().contains(userId)) {
                h.likeButton.setImageDrawable(likedDrawable);
            } else {
                h.likeButton.setImageDrawable(unlikedDrawable);
            }

            // Ratings 1 through 5 each pick their own emoji. A null rating or any value outside
            // that range, such as 0, shows the neutral post_emoji.
            if (h.order.getOrderRating() != null && h.order.getOrderRating() >= 1 && h.order.getOrderRating() <= 5) {
                switch (h.order.getOrderRating()) {
                    case 1:
                        h.ratingButton.setImageDrawable(ResourcesCompat.getDrawable(context.getResources(), R.drawable.post_emoji_1, null));
                        break;
                    case 2:
                        h.ratingButton.setImageDrawable(ResourcesCompat.getDrawable(context.getResources(), R.drawable.post_emoji_2, null));
                        break;
                    case 3:
                        h.ratingButton.setImageDrawable(ResourcesCompat.getDrawable(context.getResources(), R.drawable.post_emoji_3, null));
                        break;
                    case 4:
                        h.ratingButton.setImageDrawable(ResourcesCompat.getDrawable(context.getResources(), R.drawable.post_emoji_4, null));
                        break;
                    case 5:
                        h.ratingButton.setImageDrawable(ResourcesCompat.getDrawable(context.getResources(), R.drawable.post_emoji_5, null));
                        break;
                }
            }
            else {
                h.ratingButton.setImageDrawable(ResourcesCompat.getDrawable(context.getResources(), R.drawable.post_emoji, null));
            }

            // Local time minus BasicActivity.timeDifferenceFromServer, so post ages are measured
            // on the server's clock rather than the device's.
            Date now = new Date(System.currentTimeMillis() - BasicActivity.timeDifferenceFromServer);
            Date createdAt = h.order.getCreatedAt();
            // Same calendar day: under a minute reads just now, under an hour shows whole minutes,
            // and anything longer shows whole hours, both rounded down. A difference of 150000 ms
            // gives 2 minutes and 7500000 ms gives 2 hours. A creation time slightly in the future
            // gives a negative difference and also reads just now.
            if (DateUtils.isSameDay(now, createdAt)) {
                long diff = now.getTime() - createdAt.getTime();
                if (diff < 60000L) {
                    h.createdDate.setText(context.getString(R.string.just_now));
                } else if (diff < 3600000L) {
                    int minuteCount = (int) (diff / 60000L);
                    h.createdDate
                            .setText(context.getResources().getQuantityString(R.plurals.minutes, minuteCount, minuteCount));
                } else if (diff < 86400000L) {
                    int hourCount = (int) (diff / 3600000L);
                    h.createdDate
                            .setText(context.getResources().getQuantityString(R.plurals.hours, hourCount, hourCount));
                }
            } else if (DateUtils.isSameDay(DateUtils.addDays(createdAt, 1), now)) {
                // Yesterday is detected by adding one day to createdAt and checking that it lands
                // on today's calendar date. The time is then shown in the short format of a locale
                // built from the device language and the app's country id.
                DateFormat timeFormat = SimpleDateFormat.getTimeInstance(SimpleDateFormat.SHORT, new Locale(Locale.getDefault().getLanguage(), Constants.country.getId()));
                String timeAgo = timeFormat.format(createdAt);
                h.createdDate.setText(context
                        .getString(R.string.date_header_yesterday, timeAgo));
            } else {
                // Anything older gets a medium-style date in the same language and country locale.
                DateFormat dateFormat = SimpleDateFormat.getDateInstance(SimpleDateFormat.MEDIUM, new Locale(Locale.getDefault().getLanguage(), Constants.country.getId()));
                String dateString = dateFormat.format(createdAt);
                h.createdDate.setText(dateString);
            }

            // Only the order's author gets the see-order button, and a null author uid hides it.
            if (h.order.getUserUid() != null && h.order.getUserUid().equals(userId)) {
                h.seeOrderButton.setVisibility(View.VISIBLE);
            }
            else {
                h.seeOrderButton.setVisibility(View.GONE);
            }
            // A private order takes the menu_login icon even if it is also marked public, because
            // the private check comes first.
            if (h.order.isPrivate()) {
                h.visibilityIcon.setImageDrawable(ResourcesCompat.getDrawable(context.getResources(), R.drawable.menu_login, null));
            } else if (h.order.isPublic()) {
                h.visibilityIcon.setImageDrawable(ResourcesCompat.getDrawable(context.getResources(), R.drawable.globe, null));
            }

            // Counts are rendered by AppUtils.setInteractionsCount, the same helper the like
            // toggle calls after it changes the count.
            AppUtils.setInteractionsCount(h.likesCount, h.order.getHeartsCount());
            AppUtils.setInteractionsCount(h.commentsCount, h.order.getCommentsCount());
        } else if (holder instanceof EmptyViewHolder) {
            EmptyViewHolder h = (EmptyViewHolder) holder;
            // A null list hides the placeholder. An empty list shows the no-activity text, the
            // no_feed image and the first-order call to action.
            if (orders == null){
                h.itemView.setVisibility(View.INVISIBLE);
            } else {
                //Set empty placeholder
                h.itemView.setVisibility(View.VISIBLE);
                h.actionButton.setText(R.string.lets_submit_your_first_order);
                h.statusText.setText(R.string.no_activity_found);
                h.image.setImageDrawable(ResourcesCompat.getDrawable(context.getResources(), R.drawable.no_feed, null));
            }

        } else if (holder instanceof ReachedLimitViewHolder) {
            ReachedLimitViewHolder h = (ReachedLimitViewHolder) holder;
            // Nothing is bound when AppUtils.isListFilled rejects the list.
            if(!AppUtils.isListFilled(orders)){
                return;
            }
            h.order = orders.get(position);
            // The description depends on the order type: "public", "profile" and "me" each have
            // their own string, and any other type leaves whatever text the view already held.
            if (h.order.getOrderId().equals("reached_limit")) {
                switch (h.order.getOrderType()) {
                    case "public":
                        h.descriptionText.setText(R.string.posts_public_limit_desc);
                        break;
                    case "profile":
                        h.descriptionText.setText(R.string.posts_profile_limit_desc);
                        break;
                    case "me":
                        h.descriptionText.setText(R.string.posts_me_limit_desc);
                        break;
                }
            }
        }
    }

    @Override
    @NonNull
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull final ViewGroup parent, int viewType) {
        // The types match getItemViewType: 0 is the placeholder, 1 a post, 2 the limit notice and
        // -1 the profile header. Any other value also gets a profile header.
        if (viewType == 0){
            return new EmptyViewHolder(LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.adapter_empty_placeholder, parent, false));
        } else if (viewType == 1) {
            final View v;

            v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.adapter_post_item, parent, false);
            return new PostViewHolder(v);
        } else if (viewType == 2) {
            final View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.adapter_posts_reached_limit, parent, false);
            return new ReachedLimitViewHolder(v);
        } else if (viewType == -1) {
            final View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.profile_header_layout, parent, false);
            return new ProfileHeaderViewHolder(v);
        }
        else {
            final View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.profile_header_layout, parent, false);
            return new ProfileHeaderViewHolder(v);
        }
    }

    public void setLoadMoreListener(OnLoadMoreListener listener) {
        this.loadMoreListener = listener;
    }

    /**
     * Overwrites one row in place and rebinds it. An index outside the list throws inside the try
     * and is only reported to Crashlytics.
     */
    public void replaceOrder(int index, FireStoreOrder order) {
        try{
            orders.set(index, order);
            notifyItemChanged(index);

        } catch (Exception e){
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    /**
     * Implemented by the owning screen to fetch the next page. See the trigger in
     * onBindViewHolder.
     */
    public interface OnLoadMoreListener {
        void onLoadMore();
    }

    public class PostViewHolder extends RecyclerView.ViewHolder {
        /**
         * Set on every bind. Each listener below reads it at click time, so a click acts on the
         * order currently shown, not on the one present when the holder was created.
         */
        public FireStoreOrder order;
        public CircleImageView authorAvatar;
        public TextView authorName;
        public TextView createdDate;
        public ImageView visibilityIcon;
        public TextView seeAllMeals;
        public TextView likesCount;
        public TextView commentsCount;
        public ImageView likeButton;
        public ImageView commentButton;
        public ImageView ratingButton;
        public ImageView meal1Photo;
        public ImageView meal2Photo;
        public TextView meal1Name;
        public TextView meal2Name;
        public TextView meal1Quantity;
        public TextView meal2Quantity;
        public TextView settingsButton;
        public LinearLayout mealTwoLayout;
        public TextView seeOrderButton;
        public View mealsSeparator;
        public Animation likeAnimation;

        public PostViewHolder(View itemView) {
            super(itemView);

            authorAvatar = itemView.findViewById(R.id.post_author_photo);
            authorName = itemView.findViewById(R.id.text_post_author_name);
            createdDate = itemView.findViewById(R.id.post_creation_date);
            visibilityIcon = itemView.findViewById(R.id.post_visibility);
            seeAllMeals = itemView.findViewById(R.id.post_see_all_meals);
            likesCount = itemView.findViewById(R.id.text_likes_count);
            commentsCount = itemView.findViewById(R.id.text_comments_count);
            likeButton = itemView.findViewById(R.id.btn_like);
            commentButton = itemView.findViewById(R.id.btn_comment);
            ratingButton = itemView.findViewById(R.id.btn_rating);
            meal1Photo = itemView.findViewById(R.id.post_meal_1_photo);
            meal2Photo = itemView.findViewById(R.id.post_meal_2_photo);
            meal1Name = itemView.findViewById(R.id.post_meal_1_text);
            meal2Name = itemView.findViewById(R.id.post_meal_2_text);
            meal1Quantity = itemView.findViewById(R.id.post_meal_1_quantity);
            meal2Quantity = itemView.findViewById(R.id.post_meal_2_quantity);
            settingsButton = itemView.findViewById(R.id.post_settings_btn);
            mealTwoLayout = itemView.findViewById(R.id.layout_meal_2);
            mealsSeparator = itemView.findViewById(R.id.meals_separator);
            seeOrderButton = itemView.findViewById(R.id.post_see_order);
            // One bounce animation per holder, reused for every like and unlike on that row.
            likeAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.bounce);

            try {
                authorName.setOnClickListener(new DebouncedClickListener() {
                    @Override
                    public void onSingleClick() {
                        // Profile navigation runs only when the first row is not a profile header,
                        // so tapping an author while already viewing a profile list does nothing.
                        // The viewer's own posts open UserProfileFragment, and anyone else's open
                        // OtherUserProfileFragment with entrance "me". The host is cast to
                        // DrawerActivity and the new screen is pushed onto the back stack.
                        if (getOrders().size() > 0 && (getOrders().get(0).getOrderId() != null && !getOrders().get(0).getOrderId().equals("user_profile"))) {
                            if (getContext() == null) return;
                            Fragment friendProfileFrag;
                            if (order.getUserUid().equals(getUserId())) {
                                friendProfileFrag =  new UserProfileFragment();
                            } else {
                                String entrance = "me";
                                friendProfileFrag =  OtherUserProfileFragment.newInstance(entrance, order.getUserUid());
                            }
                            ((DrawerActivity) getContext()).getSupportFragmentManager().beginTransaction()
                                    .setCustomAnimations(R.anim.slide_in_appear, R.anim.slide_in_disappear, R.anim.slide_away_appear, R.anim.slide_away_disappear)
                                    .replace(R.id.drawer_container, friendProfileFrag).addToBackStack(null).commit();
                        }
                    }
                });

                authorAvatar.setOnClickListener(new DebouncedClickListener() {
                    @Override
                    public void onSingleClick() {
                        // The avatar forwards its click to the name, so both run the same checks
                        // and navigation.
                        authorName.performClick();
                    }
                });
                settingsButton.setOnClickListener((v)-> {
                    showPostMenu(v);
                });
            } catch (Exception e) {
                e.printStackTrace();
                FirebaseCrashlytics.getInstance().recordException(e);
            }

            likeButton.setOnClickListener(new DebouncedClickListener() {
                @Override
                public void onSingleClick() {
                    // The like toggle updates the UI optimistically. The icon, the local hearts
                    // list and the count change before Firestore answers, and the completion
                    // listener undoes them only on failure. Without a user there is no reaction
                    // to key.
                    if (getUserId() == null) return;
                    // Unlike path. The animation is reset first because it may still be running
                    // from the previous tap.
                    if (order.getHeartsIds() != null && order.getHeartsIds().contains(getUserId())) {
                        likeButton.setImageDrawable(getUnlikedDrawable());
                        DecayingCosineInterpolator cosineInterpolator = new DecayingCosineInterpolator(0.2, 20);
                        likeAnimation.reset();
                        likeAnimation.setInterpolator(cosineInterpolator);
                        likeButton.startAnimation(likeAnimation);

                        // The local hearts list and count change before the delete request is
                        // sent.
                        order.getHeartsIds().remove(getUserId());
                        order.setHeartsCount(order.getHeartsCount() - 1);
                        AppUtils.setInteractionsCount(likesCount, order.getHeartsCount());
                        // Each user's heart is stored at orders/{orderId}/Reactions/{uid}, so
                        // deleting that one document removes exactly this user's reaction.
                        FirebaseFirestore.getInstance().collection("orders").document(order.getOrderId())
                                .collection("Reactions").document(getUserId()).delete().addOnCompleteListener(new OnCompleteListener<Void>() {
                            @Override
                            public void onComplete(@NonNull Task<Void> task) {
                                // On failure the uid is put back and the count raised, but only if
                                // the uid is absent, so the same user is never counted twice.
                                if (!task.isSuccessful()) {
                                    if (order.getHeartsIds() == null) order.setHeartsIds(new ArrayList<>());
                                    if (!order.getHeartsIds().contains(getUserId())) {
                                        order.getHeartsIds().add(getUserId());
                                        order.setHeartsCount(order.getHeartsCount() + 1);
                                        AppUtils.setInteractionsCount(likesCount, order.getHeartsCount());
                                    }
                                }
                            }
                        });
                    } else {
                        // Liking needs a cached profile with a name, because that profile is
                        // copied into the Reaction. Otherwise the user is asked to edit the
                        // profile and nothing changes.
                        UserProfile currentUserProfile = BasicActivity.currentUserProfile;
                        if (currentUserProfile == null || TextUtils.isEmpty(currentUserProfile.getName())) {
                            if(getContext() != null)
                                ( (BasicActivity) getContext()).displayMessage(R.string.please_edit_profile, R.color.yellow_message, 2000);
                            return;
                        }
                        likeButton.setImageDrawable(getLikedDrawable());
                        DecayingCosineInterpolator cosineInterpolator = new DecayingCosineInterpolator(0.2, 20);
                        likeAnimation.setInterpolator(cosineInterpolator);
                        likeButton.startAnimation(likeAnimation);
                        // The hearts list is created on the first like of an order that has none.
                        if (order.getHeartsIds() == null) order.setHeartsIds(new ArrayList<>());
                        order.getHeartsIds().add(getUserId());
                        order.setHeartsCount(order.getHeartsCount() + 1);
                        AppUtils.setInteractionsCount(likesCount, order.getHeartsCount());
                        // set() on the uid-keyed document creates or overwrites it, so one user
                        // has at most one heart document per order.
                        Reaction reaction = new Reaction(Reaction.TYPE_HEART, BasicActivity.currentUserProfile, order);
                        FirebaseFirestore.getInstance().collection("orders").document(order.getOrderId())
                                .collection("Reactions").document(getUserId()).set(reaction).addOnCompleteListener(new OnCompleteListener<Void>() {
                            @Override
                            public void onComplete(@NonNull Task<Void> task) {
                                // Mirrors the unlike rollback: on failure the uid is removed and
                                // the count lowered, but only if the uid is still listed.
                                if (!task.isSuccessful()) {
                                    if (order.getHeartsIds() == null) order.setHeartsIds(new ArrayList<>());
                                    if (order.getHeartsIds().contains(getUserId())) {
                                        order.getHeartsIds().remove(getUserId());
                                        order.setHeartsCount(order.getHeartsCount() - 1);
                                        AppUtils.setInteractionsCount(likesCount, order.getHeartsCount());
                                    }
                                }
                            }
                        });
                    }
                }
            });

            commentButton.setOnClickListener(new DebouncedClickListener() {
                @Override
                public void onSingleClick() {
                    try {
                        // Opens the full post for this order. On any failure the error goes to
                        // Crashlytics and a message is attempted. A failure of that message, such
                        // as a host that is not a BasicActivity, is ignored.
                        SingleOrderFragment singleOrderFragment = SingleOrderFragment.newInstance(order);
                        if (getContext() != null)
                            ((BasicActivity) getContext()).getSupportFragmentManager().beginTransaction()
                                .setCustomAnimations(R.anim.slide_in_appear, R.anim.slide_in_disappear, R.anim.slide_away_appear, R.anim.slide_away_disappear)
                                    .replace(R.id.drawer_container, singleOrderFragment).addToBackStack(null).commit();
                    } catch (Exception e) {
                        FirebaseCrashlytics.getInstance().recordException(e);
                        try{
                            ((BasicActivity) getContext()).displayMessage(R.string.unable_to_load_order, R.color.red_message, 6000);
                        } catch (Exception ignored){}
                    }
                }
            });

            ratingButton.setOnClickListener(new DebouncedClickListener() {
                @Override
                public void onSingleClick() {
                    try {
                        // Non-authors cannot rate. They get a notice only when the order has no
                        // rating at all, and otherwise the tap does nothing.
                        if (TextUtils.isEmpty(order.getUserUid()) || !order.getUserUid().equals(getUserId())) {
                            if(order.getOrderRating() == null && (getContext() != null && getContext() instanceof BasicActivity)){
                                ((BasicActivity) getContext()).displayMessage(R.string.no_rating_for_post, R.color.yellow_message, 2000);
                            }
                            return;
                        }
                        // Authors may review a delivery order only once its status is "delivered",
                        // and any other order only once it is "validated". For example, a delivery
                        // order that is still "validated" shows the wait-for-delivery notice.
                        if (order.getOrderType().equals("delivery")) {
                            if(order.getStatus().equals("delivered")) {
                                ReviewFragment reviewFragment = ReviewFragment.newInstance(order, Constants.ReviewType.ORDER_REVIEW, null);
                                if (getContext() != null)
                                    ((BasicActivity) getContext()).getSupportFragmentManager().beginTransaction()
                                            .setCustomAnimations(R.anim.slide_in_appear, R.anim.slide_in_disappear, R.anim.slide_away_appear, R.anim.slide_away_disappear)
                                            .replace(R.id.drawer_container, reviewFragment).addToBackStack(null).commit();
                                }
                                else if(getContext() != null && getContext() instanceof BasicActivity){
                                    ((BasicActivity) getContext()).displayMessage(R.string.order_should_be_delivered_before_rating, R.color.yellow_message, 2000);
                                }
                        } else if (order.getStatus().equals("validated")) {
                            ReviewFragment reviewFragment = ReviewFragment.newInstance(order, Constants.ReviewType.ORDER_REVIEW, null);
                            if (getContext() != null)
                                ((BasicActivity) getContext()).getSupportFragmentManager().beginTransaction()
                                        .setCustomAnimations(R.anim.slide_in_appear, R.anim.slide_in_disappear, R.anim.slide_away_appear, R.anim.slide_away_disappear)
                                        .replace(R.id.drawer_container, reviewFragment).addToBackStack(null).commit();
                        } else if (getContext() != null && getContext() instanceof BasicActivity){
                            ((BasicActivity) getContext()).displayMessage(R.string.order_should_be_validated_before_rating, R.color.yellow_message, 2000);
                        }
                    } catch (Exception e) {
                        FirebaseCrashlytics.getInstance().recordException(e);
                        try{
                            ((BasicActivity) getContext()).displayMessage(R.string.unable_to_load_order, R.color.red_message, 6000);
                        } catch (Exception ignored){}
                    }
                }
            });

            seeOrderButton.setOnClickListener(new DebouncedClickListener() {
                @Override
                public void onSingleClick() {
                    try {
                        // Only the author can open the order details screen, which receives the
                        // store id, order id, store name, currency and order number.
                        if (!TextUtils.isEmpty(order.getUserUid()) && order.getUserUid().equals(getUserId())) {
                            if(getContext() == null) return;
                            OrderDetailsFragment orderDetailsFragment =
                                    OrderDetailsFragment.newInstance(order.getStoreId(), order.getOrderId(),
                                            order.getStoreName(),
                                            order.getCurrency(),
                                            order.getOrderNumber());
                                ((BasicActivity) getContext()).getSupportFragmentManager().beginTransaction()
                                        .setCustomAnimations(R.anim.slide_in_appear, R.anim.slide_in_disappear, R.anim.slide_away_appear, R.anim.slide_away_disappear)
                                        .replace(R.id.drawer_container, orderDetailsFragment).addToBackStack(null).commit();
                        }
                    } catch (Exception e) {
                        FirebaseCrashlytics.getInstance().recordException(e);
                        try{
                            ((BasicActivity) getContext()).displayMessage(R.string.unable_to_load_order, R.color.red_message, 6000);
                        } catch (Exception ignored){}
                    }
                }
            });

            seeAllMeals.setOnClickListener(new DebouncedClickListener() {
                @Override
                public void onSingleClick() {
                    // The see-all link opens the same full post screen as the comment button.
                    commentButton.performClick();
                }
            });

            likesCount.setOnClickListener(new DebouncedClickListener() {
                @Override
                public void onSingleClick() {
                    if (getContext() != null) {
                        // The reactions list opens only when the local hearts list has at least
                        // one entry. The empty second argument is passed as given.
                        if (order.getHeartsIds() != null && !order.getHeartsIds().isEmpty()) {
                            ReactionUsersFragment reactionUsersFragment =
                                    ReactionUsersFragment.newInstance(order.getOrderId(), "");
                            ((BasicActivity) getContext()).getSupportFragmentManager().beginTransaction()
                                    .setCustomAnimations(R.anim.slide_in_appear, R.anim.slide_in_disappear, R.anim.slide_away_appear, R.anim.slide_away_disappear)
                                    .replace(R.id.drawer_container, reactionUsersFragment).addToBackStack(null).commit();
                        }
                    }
                }
            });

        }

        /**
         * Builds the post action menu from two structures: a map from string resource id to the
         * action run on selection, and a list giving the order in which those ids are shown. Both
         * go to AppUtils.createMultiActionDialog.
         */
        private void showPostMenu(View v){
            Map<Integer, Callable<Void>> taskCollection = new HashMap<>();
            List<Integer> taskIds = new ArrayList<>();
            // The author is compared against the cached uid, or against the current Firebase uid
            // when the cache is null. The privacy entry is added only when they match.
            if(order.getUserUid().equals(getUserId() != null? getUserId(): FirebaseAuth.getInstance().getUid())) {
                taskIds.add(R.string.post_edit_privacy_title);
                taskCollection.put(R.string.post_edit_privacy_title, new Callable<Void>() {
                    @Override
                    public Void call() {
                        // Asks for confirmation first, with the question worded from the order's
                        // current privacy.
                        AppUtils.createAlertDialog(getContext(), order.isPrivate() ? getContext().getString(R.string.post_edit_privacy_to_public): getContext().getString(R.string.post_edit_privacy_to_private), null, getContext().getString(R.string.yes), getContext().getString(R.string.cancel_order), R.layout.custom_dialog_layout, new Callable<Void>() {
                            @Override
                            public Void call() {
                                // Builds a full toggle. A private order becomes public and
                                // friends-visible with is_private false, and any other order
                                // becomes private with is_public and is_friends both false.
                                // updated_at uses the server-adjusted clock.
                                Map<String, Object> updates = new HashMap<>();
                                updates.put("updated_at", new Date(System.currentTimeMillis() - BasicActivity.timeDifferenceFromServer));
                                updates.put("is_public", order.isPrivate()? Boolean.TRUE: Boolean.FALSE);
                                updates.put("is_friends", order.isPrivate()? Boolean.TRUE: Boolean.FALSE);
                                updates.put("is_private", order.isPrivate()? Boolean.FALSE: Boolean.TRUE);

                                FirebaseFirestore.getInstance().collection("orders")
                                        .document(order.getOrderId()).update(updates).addOnSuccessListener(new OnSuccessListener<Void>() {
                                    @Override
                                    public void onSuccess(Void unused) {
                                        // The local flags are updated from the same map only after
                                        // Firestore confirms the write, and the row is then
                                        // rebound at its current adapter position.
                                        order.setPrivate(Boolean.TRUE.equals(updates.get("is_private")));
                                        order.setPublic(Boolean.TRUE.equals(updates.get("is_public")));
                                        notifyItemChanged(getAdapterPosition());
                                    }
                                });
                                return null;
                            }
                        }, null);
                        return null;
                    }
                });
            }
            // The store menu entry is inserted at index 0, so the final order is store menu, then
            // view profile when added, then the author's privacy entry. An author on the feed sees
            // all three entries, and an author on their own profile list sees store menu and
            // privacy.
            taskIds.add(0, R.string.post_view_store_menu_title);
            taskCollection.put(R.string.post_view_store_menu_title, new Callable<Void>() {
                @Override
                public Void call() {
                    // Opening the store takes two Realtime Database reads in sequence: the store's
                    // entry under stores_permissions, then its listing under stores_list. The
                    // progress bar shown here is hidden on each failure notice and when the second
                    // read is cancelled.
                    getProgressBar().setVisibility(View.VISIBLE);
                    Constants.dbRef().child("stores_permissions")
                            .child(order.getStoreId()).addListenerForSingleValueEvent(new ValueEventListener() {
                        @Override
                        public void onDataChange(@NonNull DataSnapshot snapshot) {
                            // A missing permissions entry is reported as a store in another
                            // country. The country name comes from the order's country id, or is
                            // "Unknown" when that id is empty.
                            if (snapshot.exists()) {
                                Permissions permissions = snapshot.getValue(Permissions.class);
                                // An entry that exists but reads as null is replaced by a default
                                // Permissions before the publish check.
                                if(permissions == null){
                                    permissions = new Permissions();
                                }
                                // An unpublished store stops here with a notice, and the second
                                // read is not made.
                                if(!permissions.isPublish()){
                                    getProgressBar().setVisibility(View.GONE);
                                    ( (BasicActivity)getContext() ).displayMessage(getContext().getString(R.string.store_no_longer_published),
                                            R.color.red_message, 4000);
                                }
                                else {
                                    Constants.dbRef().child("stores_list").child(order.getStoreId()).addListenerForSingleValueEvent(new ValueEventListener() {
                                        @Override
                                        public void onCancelled(@NonNull DatabaseError error) {
                                            getProgressBar().setVisibility(View.GONE);
                                        }
                                        @Override
                                        public void onDataChange(@NonNull DataSnapshot snapshot) {
                                            // A store with no listing gets the same other-country
                                            // notice as one with a missing permissions entry.
                                            if(snapshot.getValue() == null){
                                                getProgressBar().setVisibility(View.GONE);
                                                if (getContext() != null) {
                                                    String countryName = "Unknown";
                                                    if (!TextUtils.isEmpty(order.getCountryID())) {
                                                        countryName = new Locale("", order.getCountryID()).getDisplayCountry();
                                                    }
                                                    ( (BasicActivity)getContext() ).displayMessage(getContext().getString(R.string.store_exist_in_another_country, countryName), R.color.red_message, 4000);
                                                }
                                            }
                                            else {
                                                try {
                                                    // The analytics event and the visit counter are
                                                    // recorded before navigating. Any failure in them is
                                                    // only printed, so navigation still follows.
                                                    Bundle bundle = new Bundle();
                                                    bundle.putString("store_name", order.getStoreName());
                                                    bundle.putString("store_id", order.getStoreId());
                                                    bundle.putString("country_id", order.getCountryID());
                                                    bundle.putString("user_country_id", Constants.country.getId());
                                                    FirebaseAnalytics.getInstance(getContext()).logEvent("store_visit", bundle);
                                                    AppUtils.incrementCounter("stores_profiles/" + order.getStoreId()
                                                            , "visit_count", 1, null);
                                                } catch (Exception e) {
                                                    e.printStackTrace();
                                                }
                                                // The listing decides the screen: a StoreList marked
                                                // fields opens StoreFieldsFragment and any other
                                                // opens StoreMenuFragment. Both are tagged
                                                // "restaurantFragment" and use different back stack
                                                // names.
                                                StoreList storeList = snapshot.getValue(StoreList.class);
                                                Restaurant restaurant = new Restaurant();
                                                restaurant.setStoreId(order.getStoreId());
                                                restaurant.setStoreList(storeList);
                                                if (storeList.isFields()) {
                                                    StoreFieldsFragment storeFieldsFragment = StoreFieldsFragment.newInstance(restaurant);
                                                    ((BasicActivity) getContext()).getSupportFragmentManager().beginTransaction().setCustomAnimations(R.anim.slide_in_appear, R.anim.slide_in_disappear, R.anim.slide_away_appear, R.anim.slide_away_disappear)
                                                            .replace(R.id.drawer_container, storeFieldsFragment, "restaurantFragment").addToBackStack("TAG_FIELD_FRAGMENT").commit();

                                                } else {

                                                    StoreMenuFragment storeMenuFragment = StoreMenuFragment.newInstance(restaurant, null);
                                                    ((BasicActivity) getContext()).getSupportFragmentManager().beginTransaction().setCustomAnimations(R.anim.slide_in_appear, R.anim.slide_in_disappear, R.anim.slide_away_appear, R.anim.slide_away_disappear)
                                                            .replace(R.id.drawer_container, storeMenuFragment, "restaurantFragment").addToBackStack("TAG_MENU_CONTAINER_FRAGMENT").commit();
                                                }
                                            }
                                        }
                                    });
                                }
                            } else {
                                getProgressBar().setVisibility(View.GONE);
                                if (getContext() != null) {
                                    String countryName = "Unknown";
                                    if (!TextUtils.isEmpty(order.getCountryID())) {
                                        countryName = new Locale("", order.getCountryID()).getDisplayCountry();
                                    }
                                    ( (BasicActivity)getContext() ).displayMessage(getContext().getString(R.string.store_exist_in_another_country, countryName), R.color.red_message, 4000);
                                }
                            }
                        }

                        @Override
                        public void onCancelled(@NonNull DatabaseError error) {

                        }
                    });
                    return null;
                }
            } );
            // View profile is inserted at index 1, right after the store menu, only when the list
            // is filled and its first row is not a profile header.
            if(AppUtils.isListFilled(getOrders()) && getOrders().get(0).getOrderId() != null && !getOrders().get(0).getOrderId().equals("user_profile")) {
                taskIds.add(1, R.string.post_view_profile_title);
                taskCollection.put(R.string.post_view_profile_title, new Callable<Void>() {
                    @Override
                    public Void call() {
                        authorName.performClick();
                        return null;
                    }
                });
            }
            // The host must be an AppCompatActivity for this cast.
            AppUtils.createMultiActionDialog((AppCompatActivity)getContext(), taskCollection, taskIds);
        }
    }

    public class ProfileHeaderViewHolder extends RecyclerView.ViewHolder {
        public FireStoreOrder order;
        /**
         * These initializers run after super(itemView) has set itemView, so the lookups find the
         * views of this row's layout.
         */
        public ShapedImageView avatar = itemView.findViewById(R.id.profile_image);
        public TextView nameText = itemView.findViewById(R.id.profile_name);

        public ProfileHeaderViewHolder(View itemView) {
            super(itemView);
        }
    }

    public class EmptyViewHolder extends RecyclerView.ViewHolder{
        public ImageView image;
        public TextView statusText;
        public TextView actionButton;

        public EmptyViewHolder(@NonNull View v){
            super(v);
            image = v.findViewById(R.id.image_empty_placeholder);
            statusText = v.findViewById(R.id.text_empty_placeholder_status);
            TextView descriptionText = v.findViewById(R.id.text_empty_placeholder_description);
            actionButton = v.findViewById(R.id.button_empty_placeholder);
            // The action clears the back stack, then replaces the drawer container without adding
            // to the back stack. In the Menutium flavor, with no current store or one without
            // fields permission, it opens the restaurant list. A current store with fields
            // permission opens its fields screen. In the remaining cases it opens the menu of the
            // default store id.
            actionButton.setOnClickListener(new DebouncedClickListener() {
                @Override
                public void onSingleClick() {
                    if (PostsAdapter.this.getContext() != null) {
                        DrawerActivity.clearBackStack(((BasicActivity) PostsAdapter.this.getContext()).getSupportFragmentManager());
                        Fragment newFrag;
                        if (AppUtils.isMenutiumFlavor() && (BasicActivity.mRestaurant == null || !BasicActivity.mRestaurant.getPermissions().isFields())) {
                            newFrag = new RestaurantListFragment();
                        }
                        else if(BasicActivity.mRestaurant != null && BasicActivity.mRestaurant.getPermissions().isFields()){
                            newFrag = StoreFieldsFragment.newInstance(BasicActivity.mRestaurant);
                        }
                        else {
                            newFrag = StoreMenuFragment.newInstance(new Restaurant(PostsAdapter.this.getContext()
                                    .getString(R.string.default_store_id)), null);
                        }
                        ((BasicActivity) PostsAdapter.this.getContext()).getSupportFragmentManager().beginTransaction()
                                .setCustomAnimations(R.anim.slide_in_appear, R.anim.slide_in_disappear, R.anim.slide_away_appear, R.anim.slide_away_disappear)
                                .replace(R.id.drawer_container, newFrag, null).commit();
                    }
                }
            });
        }
    }

    /**
     * Limit notice row. Only its description is bound, in onBindViewHolder.
     */
    public class ReachedLimitViewHolder extends RecyclerView.ViewHolder {
        public FireStoreOrder order;
        public TextView descriptionText;

        public ReachedLimitViewHolder(@NonNull View itemView) {
            super(itemView);
            TextView titleText = itemView.findViewById(R.id.reached_limit_title);
            descriptionText = itemView.findViewById(R.id.reached_limit_desc);
        }
    }
}
