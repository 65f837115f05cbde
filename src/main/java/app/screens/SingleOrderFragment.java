/*
 * Shows one order as a social post: author photo and name, a relative creation time, one row per
 * ordered item, a rating emoji, heart and comment counts and a live comment thread. It also offers
 * actions to heart, comment, rate, open profiles, open the order details or open the store. The
 * order arrives as a serialized argument, and the handlers read that one object and change it in
 * place. Comments arrive three ways that share the comments list, the lastSnapshot cursor and the
 * listener registration: a fetch of the 25 newest, a snapshot listener for newer ones, and on
 * request older pages after the cursor. CommentListener callbacks turn each of these into adapter
 * updates, and onDestroyView detaches the listener and drops the cached list and adapter so each
 * new view starts over.
 */
package app.screens;

import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import app.imaging.GlideApp;
import com.bumptech.glide.request.RequestOptions;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.res.ResourcesCompat;
import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.firestore.DocumentChange;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.FirebaseFirestoreException;
import com.google.firebase.firestore.ListenerRegistration;
import com.google.firebase.firestore.Query;
import com.google.firebase.firestore.QuerySnapshot;

import de.hdodenhof.circleimageview.CircleImageView;

import app.adapter.CommentAdapter;
import app.auth.AppUtils;
import app.auth.DebouncedClickListener;
import app.data.Reaction;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Callable;

import project.iobird.menutium.R;
import project.iobird.menutiumandroid.DrawerActivity;
import project.iobird.menutiumandroid.OtherUserProfileFragment;
import project.iobird.menutiumandroid.controls.BasicActivity;
import project.iobird.menutiumandroid.controls.Constants;
import project.iobird.menutiumandroid.models.Comment;
import project.iobird.menutiumandroid.models.FireStoreOrder;
import project.iobird.menutiumandroid.models.OrderItem;
import project.iobird.menutiumandroid.models.Permissions;
import project.iobird.menutiumandroid.models.Restaurant;
import project.iobird.menutiumandroid.models.StatefulRecyclerView;
import project.iobird.menutiumandroid.models.StoreList;
import project.iobird.menutiumandroid.models.UserProfile;
import project.iobird.menutiumandroid.models.WrapContentLinearLayoutManager;

import org.apache.commons.lang3.time.DateUtils;

/**
 * Must be built with newInstance so onCreate can read the order; bindOrder and nearly every
 * handler dereference it. The casts assume the host is a BasicActivity, and a DrawerActivity for
 * the author-name link.
 */
public class SingleOrderFragment extends Fragment {

    /**
     * Default Firestore instance used for the comment queries and listener; the heart, comment and
     * privacy writes fetch the same default instance again through getInstance.
     */
    private FirebaseFirestore firestore = FirebaseFirestore.getInstance();
    /**
     * Query for the first page of comments; loadNextComments reuses it with startAfter, so it
     * exists only once the network branch of loadComments has run.
     */
    private Query commentsQuery;
    /**
     * The signed-in user's uid, or null without a user. The rating, see-order and author-name
     * checks compare order.getUserUid() against it, so a null uid counts as not the owner there;
     * showOrderMenu falls back to FirebaseAuth's uid instead.
     */
    private String userUid;
    /**
     * Profile copied from BasicActivity when the view is created; postComment checks this copy,
     * while the heart handler reads the static field at click time.
     */
    private UserProfile currentUserProfile;
    /**
     * Side length in pixels of each item image, one sixth of the screen width; on a 1080 px wide
     * screen each image is 180 by 180.
     */
    private int itemSize;

    /**
     * Heart icons resolved once per view and swapped on likeButton by bindOrder and the heart
     * handler.
     */
    private Drawable likedDrawable, unlikedDrawable;

    private StatefulRecyclerView commentsRecycler;
    private WrapContentLinearLayoutManager commentsLayoutManager;
    private CommentAdapter commentsAdapter;

    private TextView authorName, creationDate, likesCountView, commentsCountView;
    private TextView settingsButton, seeOrderButton;
    private TextView commentText, loadMoreText;
    private CircleImageView authorPhoto;
    private LinearLayout layoutMeals, layoutMeal1, layoutMeal2, loadMoreLayout;
    private ProgressBar progressBar;
    private NestedScrollView scrollView;
    private ImageView likeButton, ratingButton, loadMoreImage;

    /**
     * Receiver for comment events; initComments installs one that drives commentsAdapter, and the
     * loaders call it only when it is non-null.
     */
    private CommentListener commentListener;
    /**
     * The order being shown. Heart ids and the heart and comment counts are changed on this object
     * as the user acts or comments arrive, so the shown counts can differ from the server
     * document.
     */
    private FireStoreOrder order;

    /**
     * Comments known to the fragment. The first page is stored newest first; older pages and
     * comments from the live listener are appended at the end, and onDataReceived receives this
     * list in that order.
     */
    private List<Comment> comments;
    /**
     * Paging cursor: the last, and so oldest, document of the most recently fetched page. It stays
     * null until a non-empty first page arrives, and loadNextComments does nothing while it is
     * null.
     */
    private DocumentSnapshot lastSnapshot;
    /**
     * Handle of the live comment listener; null means none is attached, which loadComments and
     * onInitialCommentsLoaded test before attaching one with a tail.
     */
    private ListenerRegistration commentsRegistration;

    /**
     * Stores the order as a Serializable under KEY_ORDER, the key onCreate reads back; fragment
     * arguments are kept when the system re-creates the fragment, so the order comes back with it.
     */
    public static SingleOrderFragment newInstance(FireStoreOrder order) {
        SingleOrderFragment f = new SingleOrderFragment();
        Bundle bdl = new Bundle();
        bdl.putSerializable("KEY_ORDER", order);
        f.setArguments(bdl);
        return f;
    }

    /**
     * Reads the order back from the arguments; without arguments order stays null, and
     * onViewCreated needs it.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            order = (FireStoreOrder) getArguments().getSerializable("KEY_ORDER");
        }
    }

    /**
     * Asks the host to show its back button before inflating the layout; the cast assumes the host
     * is a BasicActivity.
     */
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        if (getActivity() != null) {
            ((BasicActivity) getActivity()).showBackButton(true);
        }
        return inflater.inflate(R.layout.fragment_single_order, container, false);
    }

    /**
     * Detaches the comment listener and clears the cached comments and adapter once the view is
     * gone, so the live listener stops delivering into views that no longer exist.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        stopListening();
    }

    /**
     * Wires views and click handlers, then binds the order. initComments starts loading before
     * most views are looked up; the Firestore completion and snapshot callbacks are delivered on
     * the main thread, so they run only after this method has returned.
     */
    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        currentUserProfile = BasicActivity.currentUserProfile;
        commentsRecycler = view.findViewById(R.id.recycler_post_comments);
        commentsLayoutManager = new WrapContentLinearLayoutManager(getContext(), RecyclerView.VERTICAL, false);
        commentsRecycler.setLayoutManager(commentsLayoutManager);

        initComments();
        scrollView = view.findViewById(R.id.post_scrollView);

        authorPhoto = view.findViewById(R.id.post_author_photo);
        authorName = view.findViewById(R.id.text_post_author_name);
        creationDate = view.findViewById(R.id.post_creation_date);
        likesCountView = view.findViewById(R.id.text_likes_count);
        commentsCountView = view.findViewById(R.id.text_comments_count);
        likeButton = view.findViewById(R.id.btn_like);
        ratingButton = view.findViewById(R.id.btn_rating);
        settingsButton = view.findViewById(R.id.post_settings_btn);
        layoutMeal2 = view.findViewById(R.id.layout_meal_2);
        seeOrderButton = view.findViewById(R.id.post_see_order);
        layoutMeals = view.findViewById(R.id.post_layout_meals);
        layoutMeal1 = view.findViewById(R.id.layout_meal_1);

        ImageView sendCommentButton = view.findViewById(R.id.button_comment_send);
        commentText = view.findViewById(R.id.text_comment_text);
        loadMoreImage = view.findViewById(R.id.image_comment_load_more);
        loadMoreLayout = view.findViewById(R.id.layout_load_more_comments);
        loadMoreText = view.findViewById(R.id.text_comment_load_more);

        itemSize = Constants.getScreenSize(getContext()).widthPixels / 6;
        likedDrawable = getResources().getDrawable(R.drawable.post_liked);
        unlikedDrawable = getResources().getDrawable(R.drawable.post_unliked);

        // The listener stays registered for the life of the view, so resizeAuthorPhoto runs after
        // every global layout of the tree.
        authorPhoto.getViewTreeObserver().addOnGlobalLayoutListener(this::resizeAuthorPhoto);

        if (FirebaseAuth.getInstance().getCurrentUser() != null)
            userUid = FirebaseAuth.getInstance().getCurrentUser().getUid();

        // The activity's shared progress bar, shown by the view-store menu action; it stays null
        // if there is no activity at this point.
        if (getActivity() != null) {
            progressBar = ((BasicActivity) getActivity()).progressBar;
        }

        // A failure while wiring the settings menu is printed and sent to Crashlytics instead of
        // ending view creation.
        try {
            settingsButton.setOnClickListener(this::showOrderMenu);
        } catch (Exception e) {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
        }

        likeButton.setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onSingleClick() {
                // Optimistic toggle: the icon, the id list and the count change before the write.
                // The completion listener undoes them only on failure. Without a user there is no
                // reaction to key.
                if (userUid == null) return;
                // Already hearted, so remove. With 3 hearts and this uid listed, the icon turns
                // off, the count shows 2 and the reaction document is deleted; if the delete fails
                // the uid goes back and the count returns to 3.
                if (order.getHeartsIds() != null && order.getHeartsIds().contains(userUid)) {
                    likeButton.setImageDrawable(unlikedDrawable);
                    order.getHeartsIds().remove(userUid);
                    order.setHeartsCount(order.getHeartsCount() - 1);
                    AppUtils.setInteractionsCount(likesCountView, order.getHeartsCount());
                    // One reaction document per user, keyed by uid under the order's Reactions
                    // collection, so hearting and unhearting target the same document.
                    FirebaseFirestore.getInstance()
                            .collection("orders")
                            .document(order.getOrderId())
                            .collection("Reactions")
                            .document(userUid)
                            .delete()
                            .addOnCompleteListener(task -> {
                                if (!task.isSuccessful()) {
                                    // We do not alert if the heart was not removed.
                                    // The user will retry later
                                    if (order.getHeartsIds() == null) order.setHeartsIds(new ArrayList<>());

                                    // The contains test keeps a second rollback, or a re-heart
                                    // that already restored the uid, from adding it and counting
                                    // it twice.
                                    if (!order.getHeartsIds().contains(userUid)) {
                                        order.getHeartsIds().add(userUid);
                                        order.setHeartsCount(order.getHeartsCount() + 1);
                                        AppUtils.setInteractionsCount(likesCountView, order.getHeartsCount());
                                    }
                                }
                            });
                }
                else {
                    // As on a feed row, a heart needs a loaded profile with a name.
                    if (BasicActivity.currentUserProfile == null || TextUtils.isEmpty(BasicActivity.currentUserProfile.getName())) {
                        if (getActivity() != null)
                            ((BasicActivity) getActivity()).displayMessage(R.string.please_edit_profile, R.color.yellow_message, 2000);
                        return;
                    }
                    // Not yet hearted: with 3 hearts the icon turns on, this uid is added and the
                    // count shows 4 before the Reaction document is written.
                    likeButton.setImageDrawable(likedDrawable);
                    if (order.getHeartsIds() == null) order.setHeartsIds(new ArrayList<>());
                    order.getHeartsIds().add(userUid);
                    order.setHeartsCount(order.getHeartsCount() + 1);
                    AppUtils.setInteractionsCount(likesCountView, order.getHeartsCount());
                    // The Reaction is built from the user's profile and the order, and set
                    // replaces whatever the uid document held.
                    Reaction heart = new Reaction(Reaction.TYPE_HEART, BasicActivity.currentUserProfile, order);
                    FirebaseFirestore.getInstance()
                            .collection("orders")
                            .document(order.getOrderId())
                            .collection("Reactions")
                            .document(userUid)
                            .set(heart)
                            .addOnCompleteListener(task -> {
                                // Heart write failed: the add is undone so the id list and count
                                // match the server again.
                                if (!task.isSuccessful()) {
                                    if (order.getHeartsIds() == null) order.setHeartsIds(new ArrayList<>());

                                    // Roll back only if the uid is still listed, so an unheart
                                    // made in the meantime is not undone twice.
                                    if (order.getHeartsIds().contains(userUid)) {
                                        order.getHeartsIds().remove(userUid);
                                        order.setHeartsCount(order.getHeartsCount() - 1);
                                        AppUtils.setInteractionsCount(likesCountView, order.getHeartsCount());
                                    }
                                }
                            });
                }
            }
        });

        // Ratings 1 to 5 pick the matching emoji; a null rating or one outside that range, such as
        // 0 or 6, gets the neutral emoji.
        if (order.getOrderRating() != null && order.getOrderRating() >= 1 && order.getOrderRating() <= 5) {
            switch (order.getOrderRating()) {
                case 1:
                    ratingButton.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.post_emoji_1, null));
                    break;
                case 2:
                    ratingButton.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.post_emoji_2, null));
                    break;
                case 3:
                    ratingButton.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.post_emoji_3, null));
                    break;
                case 4:
                    ratingButton.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.post_emoji_4, null));
                    break;
                case 5:
                    ratingButton.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.post_emoji_5, null));
                    break;
            }
        }
        else {
            ratingButton.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.post_emoji, null));
        }

        // Opens a review only for the order's owner and only once the order has reached the
        // required status; other users just get a note when there is no rating. A null type or
        // status throws inside the try, and the catch reports it to Crashlytics and shows a red
        // error.
        ratingButton.setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onSingleClick() {
                try {
                    if (!TextUtils.isEmpty(order.getUserUid()) && order.getUserUid().equals(userUid)) { // Is Mine
                        // Delivery orders must reach status delivered and every other type must
                        // reach validated before ReviewFragment opens; otherwise a yellow note
                        // explains why.
                        if (order.getOrderType().equals("delivery")) { // is delivery
                            if (order.getStatus().equals("delivered")) {
                                ReviewFragment reviewFragment = ReviewFragment.newInstance(
                                        order,
                                        Constants.ReviewType.ORDER_REVIEW,
                                        null);
                                if (getActivity() != null) {
                                    getActivity()
                                            .getSupportFragmentManager()
                                            .beginTransaction()
                                            .setCustomAnimations(
                                                    R.anim.slide_in_appear,
                                                    R.anim.slide_in_disappear,
                                                    R.anim.slide_away_appear,
                                                    R.anim.slide_away_disappear)
                                            .replace(R.id.drawer_container, reviewFragment)
                                            .addToBackStack(null)
                                            .commit();
                                }
                            }
                            else {
                                if (getActivity() != null && getActivity() instanceof BasicActivity) {
                                    ((BasicActivity) getActivity())
                                            .displayMessage(
                                                    R.string.order_should_be_delivered_before_rating,
                                                    R.color.yellow_message,
                                                    2000);
                                }
                            }
                        } else {
                            if (order.getStatus().equals("validated")) {
                                ReviewFragment reviewFragment = ReviewFragment.newInstance(
                                        order,
                                        Constants.ReviewType.ORDER_REVIEW,
                                        null);
                                if (getActivity() != null) {
                                    ((BasicActivity) getActivity())
                                            .getSupportFragmentManager()
                                            .beginTransaction()
                                            .setCustomAnimations(
                                                    R.anim.slide_in_appear,
                                                    R.anim.slide_in_disappear,
                                                    R.anim.slide_away_appear,
                                                    R.anim.slide_away_disappear)
                                            .replace(R.id.drawer_container, reviewFragment)
                                            .addToBackStack(null).commit();
                                }
                            } else {
                                if (getActivity() != null && getActivity() instanceof BasicActivity) {
                                    ((BasicActivity) getActivity())
                                            .displayMessage(
                                                    R.string.order_should_be_validated_before_rating,
                                                    R.color.yellow_message,
                                                    2000);
                                }
                            }
                        }
                    }
                    else {
                        // For other users a rated order does nothing here; the emoji already shows
                        // the rating.
                        if (order.getOrderRating() == null) {
                            if (getActivity() != null && getActivity() instanceof BasicActivity) {
                                ((BasicActivity) getActivity())
                                        .displayMessage(
                                                R.string.no_rating_for_post,
                                                R.color.yellow_message,
                                                2000);
                            }
                        }
                    }
                } catch (Exception e) {
                    FirebaseCrashlytics.getInstance().recordException(e);
                    try {
                        ((BasicActivity) getActivity()).displayMessage(R.string.unable_to_load_order, R.color.red_message, 6000);
                    } catch (Exception ignore) {}
                }
            }
        });

        sendCommentButton.setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onSingleClick() {
                // TextUtils.isEmpty checks only the length, so text made of spaces is posted as
                // typed.
                if (!TextUtils.isEmpty(commentText.getText())) {
                    String text = commentText.getText().toString();
                    postComment(text);
                } else {
                    if (getContext() != null && getActivity() != null) {
                        ((BasicActivity) getActivity()).displayMessage(
                                R.string.type_text_to_comment,
                                R.color.yellow_message,
                                2000);
                    }
                }
            }
        });

        loadMoreLayout.setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onSingleClick() {
                // Update text to show loading
                loadMoreText.setText(R.string.loading_comments);
                // Without a cursor this does nothing further; with one, the listener's
                // onMoreCommentsLoaded replaces the loading text or hides the row once the page
                // arrives.
                loadNextComments();
            }
        });

        authorName.setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onSingleClick() {
                if (getContext() != null) {
                    // The owner opens their own profile screen; any other uid goes to
                    // OtherUserProfileFragment with the argument "me". The host is cast to
                    // DrawerActivity here.
                    Fragment f = order.getUserUid().equals(userUid) ?
                            new UserProfileFragment() : OtherUserProfileFragment.newInstance("me", order.getUserUid());
                    ((DrawerActivity)getContext())
                            .getSupportFragmentManager()
                            .beginTransaction()
                            .setCustomAnimations(
                                    R.anim.slide_in_appear,
                                    R.anim.slide_in_disappear,
                                    R.anim.slide_away_appear,
                                    R.anim.slide_away_disappear)
                            .replace(R.id.drawer_container, f)
                            .addToBackStack(null).commit();
                }
            }
        });

        authorPhoto.setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onSingleClick() {
                // Routes through the name's handler so photo and name open the same profile.
                authorName.performClick();
            }
        });

        seeOrderButton.setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onSingleClick() {
                try {
                    // Only the owner can open the order details, built from the store id, order
                    // id, store name, currency and order number on the order; bindOrder hides the
                    // button for others, and this test applies the same rule in the handler.
                    if (order.getUserUid() != null && order.getUserUid().equals(userUid)) {
                        OrderDetailsFragment orderDetailsFragment = OrderDetailsFragment.newInstance(order.getStoreId(), order.getOrderId(),
                                order.getStoreName(), order.getCurrency(), order.getOrderNumber());

                        if (getContext() != null) {
                            ((BasicActivity)getContext())
                                    .getSupportFragmentManager()
                                    .beginTransaction()
                                    .setCustomAnimations(
                                            R.anim.slide_in_appear,
                                            R.anim.slide_in_disappear,
                                            R.anim.slide_away_appear,
                                            R.anim.slide_away_disappear)
                                    .replace(R.id.drawer_container, orderDetailsFragment)
                                    .addToBackStack(null).commit();
                        }
                    }
                } catch (Exception e) {
                    FirebaseCrashlytics.getInstance().recordException(e);
                    try {
                        ((BasicActivity)getContext()).displayMessage(R.string.unable_to_load_order, R.color.red_message, 6000);
                    } catch (Exception ignore) {}
                }
            }
        });

        likesCountView.setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onSingleClick() {
                if (getContext() != null) {
                    // Opens the list of users who reacted to this order, passing an empty second
                    // argument.
                    ReactionUsersFragment reactionUsersFragment = ReactionUsersFragment.newInstance(
                            order.getOrderId(), "");
                    ((BasicActivity) getContext())
                            .getSupportFragmentManager()
                            .beginTransaction()
                            .setCustomAnimations(
                                    R.anim.slide_in_appear,
                                    R.anim.slide_in_disappear,
                                    R.anim.slide_away_appear,
                                    R.anim.slide_away_disappear)
                            .replace(R.id.drawer_container, reactionUsersFragment)
                            .addToBackStack(null).commit();
                }
            }
        });

        // Binding runs last, after every view field above has been assigned.
        bindOrder();

    }

    /**
     * Fills the header, item rows, heart state, relative date, owner-only button and counts from
     * the order. It expects a non-null item map and creation date.
     */
    private void bindOrder() {

        // Rows follow the iteration order of the item map's values.
        List<OrderItem> items = new ArrayList<>(order.getItems().values());

        // Loads the author photo URL, or the placeholder resource when there is none,
        // centre-cropped with a one-second cross-fade.
        GlideApp.with(getContext())
                .load(order.getUserPhoto() != null ? order.getUserPhoto() : R.drawable.profile_photo_placeholder)
                .apply(Constants.getGlideRequestOptions(Constants.GlideQuality.HIGH)
                        .centerCrop()
                        .placeholder(R.drawable.profile_photo_placeholder)
                        .error(R.drawable.profile_photo_placeholder))
                .transition(DrawableTransitionOptions.withCrossFade(1000))
                .into(authorPhoto);

        // The two fixed meal rows from the layout are hidden; the items are appended as new rows
        // instead.
        layoutMeals.setVisibility(View.VISIBLE);
        layoutMeal1.setVisibility(View.GONE);
        layoutMeal2.setVisibility(View.GONE);

        for(int j = 0; j < items.size(); j++) {
            View space = new View(getContext());
            // A zero-width spacer 5 dp tall precedes each item row, so n items add 2n children.
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(0, AppUtils.dpToPx(5));
            space.setLayoutParams(layoutParams);
            layoutMeals.addView(space);
            layoutMeals.addView(buildItemView(items.get(j)));
        }

        layoutMeals.invalidate();

        // A null or empty name shows two spaces.
        if (!TextUtils.isEmpty(order.getUserName())) authorName.setText(order.getUserName());
        else authorName.setText("  ");

        // The heart icon shows whether the current uid is among the order's heart ids; with no ids
        // or no signed-in user it shows unhearted.
        if (order.getHeartsIds() != null && order.getHeartsIds().contains(userUid))
            likeButton.setImageDrawable(likedDrawable);
        else likeButton.setImageDrawable(unlikedDrawable);

        // Local time shifted by the app's measured offset from the server, the same correction
        // used when comments and privacy updates are stamped, so it compares with server-side
        // dates.
        Date now = new Date(System.currentTimeMillis() - BasicActivity.timeDifferenceFromServer);
        Date postDate = order.getCreatedAt();

        // Same calendar day: under a minute reads just now, under an hour whole minutes, otherwise
        // whole hours. Posted at 09:10 with now at 11:45 gives 155 minutes, so hours is 2. A post
        // date slightly after now gives a negative difference and also reads just now.
        // DateUtils.isSameDay throws on a null date.
        if (DateUtils.isSameDay(now, postDate)) {
            long diff = now.getTime() - postDate.getTime();
            if (diff < (60 * 1000)) {
                // less than one minute ago
                creationDate.setText(getString(R.string.just_now));
            } else if (diff < (60 * 60 * 1000)) {
                // less than one hour ago, show minutes ago
                int minutes = (int) (diff / (60 * 1000));
                creationDate.setText(getResources().getQuantityString(R.plurals.minutes, minutes, minutes));
            } else if (diff < (24 * 60 * 60 * 1000)) {
                // less than one day ago, show hours ago
                int hours = (int) (diff / (60 * 60 * 1000));
                creationDate.setText(getResources().getQuantityString(R.plurals.hours, hours, hours));
            }
        } else if (DateUtils.isSameDay(DateUtils.addDays(postDate, 1), now)) {
            creationDate.setText(getString(R.string.date_header_yesterday,
                    DateFormat.getTimeInstance(DateFormat.SHORT).format(postDate)));
        } else {
            // Anything older, or dated on a later day than today, shows the short date and time.
            creationDate.setText(DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT).format(postDate));
        }

        // The see-order button is for the owner only, the same test its handler applies.
        if (order.getUserUid() != null && order.getUserUid().equals(userUid)) {
            seeOrderButton.setVisibility(View.VISIBLE);
        } else seeOrderButton.setVisibility(View.GONE);

        // AppUtils formats both counts; the comment count shown here is raised later by
        // onCommentAdded.
        AppUtils.setInteractionsCount(likesCountView, order.getHeartsCount());
        AppUtils.setInteractionsCount(commentsCountView, order.getCommentsCount());

    }

    /**
     * Removing throws if no listener was ever attached, which the empty catch absorbs; nulling the
     * registration afterwards lets loadComments attach a fresh listener for the next view.
     */
    private void stopListening() {
        try {
            commentsRegistration.remove();
        } catch (Exception ignore) {}
        commentsRegistration = null;
        comments = null;
        // The next view's recycler gets a new adapter with the reloaded page.
        commentsAdapter = null;
    }

    private void setCommentListener(CommentListener listener) {
        commentListener = listener;
    }

    // Trigger the initial load of comments, which will eventually initialize the listener.
    private void initComments() {
        setCommentListener(new CommentListener() {

            // Used only for the user's own new comments; it scrolls the whole post, not the
            // recycler, to its end.
            private void scrollToLatest() {
                scrollView.fullScroll(View.FOCUS_DOWN);
            }

            @Override
            public void onCommentAdded(Comment comment) {
                // Each callback checks getContext so nothing runs once the fragment has no
                // context, and it creates the adapter lazily because stopListening drops it when
                // the view goes.
                if (getContext() != null) {
                    if (commentsAdapter == null) {
                        commentsAdapter = new CommentAdapter(getContext(), null);
                        commentsRecycler.setAdapter(commentsAdapter);
                    }
                    commentsAdapter.addComment(comment);

                    // Update the count
                    order.setCommentsCount(order.getCommentsCount() + 1);
                    AppUtils.setInteractionsCount(commentsCountView, order.getCommentsCount());

                    // Only comments written by this user scroll the page; the 300 ms delay gives
                    // the recycler time to add the row before the scroll.
                    if (comment.getAuthorId().equals(userUid))
                        scrollView.postDelayed(this::scrollToLatest, 300);
                }
            }

            @Override
            public void onMoreCommentsLoaded(List<Comment> diffList) {
                // Older comments go on top. The load-more row stays while fewer rows exist than
                // the order's comment count: with 40 comments, 25 rows keep it shown, and a
                // further page of 15 makes 40 and hides it.
                if (getContext() != null) {
                    if (commentsAdapter == null) {
                        commentsAdapter = new CommentAdapter(getContext(), null);
                        commentsRecycler.setAdapter(commentsAdapter);
                    }
                    commentsAdapter.prependComments(diffList);

                    // Load previous comments if not enough data
                    if (commentsLayoutManager.getItemCount() < order.getCommentsCount()) {
                        loadMoreText.setText(R.string.load_previous_comments);
                        loadMoreLayout.setVisibility(View.VISIBLE);
                    } else {
                        loadMoreLayout.setVisibility(View.GONE);
                    }
                }
            }

            @Override
            public void onDataReceived(List<Comment> diffList) {
                // A non-null list replaces every row; a null list leaves the rows and only
                // refreshes the load-more row, where any exception is swallowed.
                if (getContext() != null) {
                    if (commentsAdapter == null) {
                        commentsAdapter = new CommentAdapter(getContext(), null);
                        commentsRecycler.setAdapter(commentsAdapter);
                    }

                    if (diffList != null) {
                        commentsAdapter.clearComments();
                        commentsAdapter.replaceComments(diffList);
                    }

                    try {
                        // Load previous comments if not enough data in the complete list of comments
                        if (commentsLayoutManager.getItemCount() < order.getCommentsCount()) {
                            loadMoreText.setText(R.string.load_previous_comments);
                            loadMoreLayout.setVisibility(View.VISIBLE);
                        } else {
                            loadMoreLayout.setVisibility(View.GONE);
                        }
                    } catch (Exception ignore) {}
                }
            }

            // Edits and deletions update only the fragment's comments list; the adapter's rows are
            // left as they are.
            @Override
            public void onCommentChanged(int index, Comment comment) {}

            @Override
            public void onCommentRemoved(String commentId) {
            }
        });

        // Comments live under orders/{orderId}/Comments, so the order id serves as the post id.
        loadComments(order.getOrderId());
    }

    // Uses the cached comments if any, otherwise loads the 25 most recent comments
    private void loadComments(String postId) {
        // If there is previous data, load it first
        if (comments != null && !comments.isEmpty()) {
            // Cached comments are shown at once; the listener then watches only comments newer
            // than the first cached one, the newest of the first page.
            if (commentListener != null) {
                commentListener.onDataReceived(comments);
            }
            if (commentsRegistration == null) {
                // attach listener to watch next comments after the most recent message
                attachCommentsListener(postId, comments.get(0).getCreatedAt());
            }
        } else {
            // Load the 25 most recent comments for the current orderId
            commentsQuery = firestore.collection("orders")
                    .document(postId)
                    .collection("Comments")
                    .orderBy("created_at", Query.Direction.DESCENDING)
                    .limit(25L);
            // Descending by created_at with a limit of 25; the same query with startAfter later
            // yields the older pages.
            commentsQuery.get().addOnCompleteListener(task -> onInitialCommentsLoaded(postId, task));
        }
    }

    private void onInitialCommentsLoaded(String postId, @NonNull Task<QuerySnapshot> task) {
        // A page that arrives after the view is gone attaches nothing; the next view loads again.
        if (getView() == null) return;
        // A failed, null or empty first page still attaches a listener, with no tail, so later
        // comments appear; its first snapshot reports each existing comment as ADDED.
        if (!task.isSuccessful() || task.getResult() == null || task.getResult().isEmpty()) {
            attachCommentsListener(postId, null);
            return;
        }

        // The last document of a descending page is its oldest, so it becomes the cursor for
        // fetching older comments.
        lastSnapshot = task.getResult().getDocuments().isEmpty() ? null : task.getResult().getDocuments().get(task.getResult().getDocuments().size() - 1);
        comments = task.getResult().toObjects(Comment.class);

        if (commentListener != null) {
            commentListener.onDataReceived(comments);
        }

        if (commentsRegistration == null) {
            if (lastSnapshot == null) {
                attachCommentsListener(postId, null);
            } else {
                // The tail is the newest comment's date, so the listener reports only comments
                // newer than the 25 already shown.
                attachCommentsListener(postId, comments.get(0).getCreatedAt());
            }
        }
    }

    private void loadNextComments() {
        // With a cursor, the next 25 documents after it in descending order, which are older, are
        // fetched.
        if (lastSnapshot != null) {
            commentsQuery.startAfter(lastSnapshot).get().addOnCompleteListener(this::onMoreCommentsLoaded);
        }
    }

    private void onMoreCommentsLoaded(@NonNull Task<QuerySnapshot> task) {
        // A failed or empty page changes nothing and the listener is not called, so the load-more
        // row keeps its current text.
        if (task.isSuccessful() && task.getResult() != null && !task.getResult().getDocuments().isEmpty()) {
            // Each page moves the cursor to its own oldest document, so repeated clicks walk back
            // 25 comments at a time.
            lastSnapshot = task.getResult().getDocuments().get(task.getResult().getDocuments().size() - 1);

            List<Comment> diffList = task.getResult().toObjects(Comment.class);

            // Older pages are appended after the ones already cached.
            if (comments == null) comments = diffList;
            else comments.addAll(diffList);

            if (commentListener != null) {
                commentListener.onMoreCommentsLoaded(diffList);
            }
        }
    }

    /**
     * Builds the live query over the order's comments, newest first. With a tail, endBefore on
     * this descending order keeps only comments created after it: a tail of 10:00 yields those
     * from after 10:00.
     */
    private void attachCommentsListener(String postId, Date tail) {
        Query query = firestore.collection("orders")
                .document(postId)
                .collection("Comments")
                .orderBy("created_at", Query.Direction.DESCENDING);
        if (tail != null) {
            query = query.endBefore(tail);
        }
        commentsRegistration =
                query.addSnapshotListener(this::onCommentsChanged);
    }

    /**
     * Applies each document change to the comments list and forwards it to commentListener; a null
     * snapshot, as comes with an error, is ignored. Matching uses indexOf, so Comment's equals
     * decides which entries are the same comment.
     */
    private void onCommentsChanged(QuerySnapshot snapshot, @Nullable FirebaseFirestoreException e) {

        if (snapshot != null) {
            if (comments == null) {
                comments = new ArrayList<>();
            }
            for (DocumentChange docChange : snapshot.getDocumentChanges()) {
                Comment added = docChange.getDocument().toObject(Comment.class);
                switch (docChange.getType()) {
                    // A comment already in the list is moved to its end and the whole list is
                    // re-sent through onDataReceived; an unknown one is appended and goes through
                    // onCommentAdded, which also raises the comment count.
                    case ADDED:
                        int position = comments.indexOf(added);
                        if (position != -1) comments.remove(position);
                        comments.add(added);
                        if (commentListener != null) {
                            if (position == -1)
                                commentListener.onCommentAdded(added);
                            else commentListener.onDataReceived(comments);
                        }
                        break;
                    // A modified comment keeps its position in the list; one not in the list is
                    // ignored.
                    case MODIFIED:
                        int where = comments.indexOf(added);
                        if (where >= 0) {
                            comments.remove(where);
                            comments.add(where, added);
                            if (commentListener != null) {
                                commentListener.onCommentChanged(where, added);
                            }
                        }
                        break;
                    // Removal applies only to a comment in the list and is reported by its comment
                    // id.
                    case REMOVED:
                        int idx = comments.indexOf(added);
                        if (idx >= 0) {
                            comments.remove(idx);
                            if (commentListener != null) {
                                commentListener.onCommentRemoved(added.getCommentId());
                            }
                        }
                        break;
                }
            }
        }
    }

    /**
     * Needs a context and an activity, and a profile with a name; the input is cleared up front,
     * and onCommentPostFailed puts the text back if the write fails.
     */
    private void postComment(String text) {

        if (getContext() == null || getActivity() == null) return;

        AppUtils.hideSoftKeyboard(getActivity());
        commentText.setText("");

        if (currentUserProfile == null || TextUtils.isEmpty(currentUserProfile.getName())) {
            if (getActivity() != null) {
                ((BasicActivity) getActivity()).displayMessage(R.string.please_edit_profile, R.color.yellow_message, 2000);
            }
            return;
        }

        // document() with no path makes a new id on the device, so the comment can carry its own
        // id before it is written and that id matches the document.
        DocumentReference ref = FirebaseFirestore.getInstance()
                .collection("orders")
                .document(order.getOrderId())
                .collection("Comments")
                .document();
        String commentId = ref.getId();

        Comment comment = new Comment();
        comment.setCommentId(commentId);
        // The first link-like word in the text, or null.
        comment.setLink(findLink(text));
        comment.setText(text);
        comment.setPostId(order.getOrderId());
        comment.setPostOwnerId(order.getUserUid());
        comment.setPostOwnerName(order.getUserName());
        comment.setAuthorId(userUid);
        comment.setAuthorName(currentUserProfile.getName());
        if (currentUserProfile.getPhoto() != null)
            comment.setAuthorProfilePhoto(currentUserProfile.getPhoto().getUrl());
        // Created and updated share one timestamp, corrected by the server offset as in bindOrder.
        Date now = new Date(System.currentTimeMillis() - BasicActivity.timeDifferenceFromServer);
        comment.setCreatedAt(now);
        comment.setUpdatedAt(now);

        ref.set(comment).addOnCompleteListener(task -> onCommentPostFailed(text, task));

    }

    /**
     * Runs for every completion of the write but acts only on failure, with a red two-second
     * message.
     */
    private void onCommentPostFailed(String text, Task<Void> task) {
        if (!task.isSuccessful()){
            if (getActivity() != null) {
                ((BasicActivity) getActivity()).displayMessage(R.string.comment_was_not_posted, R.color.red_message, 2000);
            }
            // Put back the text and let the user retry
            commentText.setText(text);
        }
    }

    private String findLink(String text) {
        String link = null;
        String[] lines = text.split("\n");
        boolean found = false;

        for (String line : lines) {
            String[] words = line.split(" ");

            for (String word : words) {
                link = extractLink(word);
                if (link != null) {
                    found = true;
                    break;
                }
            }

            // The flag carries the inner break out to the outer loop so the scan stops at the
            // first match.
            if (found) {
                break;
            }
        }

        return link;
    }

    private String extractLink(String word) {
        String pattern = "^(https?://|www\\.)?[a-z0-9-]+(\\.[a-z0-9-]+)+([/?].*)?$";
        if (word.matches(pattern)) {
            if (!word.matches("^(https?://)[a-z0-9-]+(\\.[a-z0-9-]+)+([/?].*)?$")) {
                word = "http://" + word;
            }
            return word;
        }
        return null;
    }

    /**
     * Builds the post menu as a map from string resource id to action plus a list that orders the
     * titles. The owner starts with the privacy item, then the store item is inserted at index 0
     * and the profile item at index 1, giving store, profile, privacy for the owner and store,
     * profile for others.
     */
    private void showOrderMenu(View settingsButton) {
        Map<Integer, Callable<Void>> callables = new HashMap<>();
        List<Integer> named_callables = new ArrayList<>();
        // With no stored uid the test falls back to FirebaseAuth's current uid.
        if (order.getUserUid().equals(userUid == null ? FirebaseAuth.getInstance().getUid() : userUid)) {
            named_callables.add(R.string.post_edit_privacy_title);
            callables.put(R.string.post_edit_privacy_title, new Callable<Void>() {
                @Override
                public Void call() {
                    // The wording depends on whether the order is private now; the positive action
                    // writes the flip, and the negative label uses the cancel_order string.
                    AppUtils.createAlertDialog(getActivity(),
                            order.isPrivate() ?
                                    getActivity().getString(R.string.post_edit_privacy_to_public) :
                                    getActivity().getString(R.string.post_edit_privacy_to_private),
                            null,
                            getActivity().getString(R.string.yes),
                            getActivity().getString(R.string.cancel_order),
                            R.layout.custom_dialog_layout,
                            new Callable<Void>() {
                                @Override
                                public Void call() {
                                    // Flips privacy in one update: a private order gets is_public
                                    // and is_friends true and is_private false, a public one the
                                    // reverse. updated_at carries the server-corrected time.
                                    Map<String, Object> updates = new HashMap<>();
                                    updates.put("updated_at", new Date(System.currentTimeMillis() - BasicActivity.timeDifferenceFromServer));
                                    updates.put("is_public", order.isPrivate());
                                    updates.put("is_friends", order.isPrivate());
                                    updates.put("is_private", !order.isPrivate());

                                    FirebaseFirestore.getInstance()
                                            .collection("orders")
                                            .document(order.getOrderId())
                                            .update(updates).addOnSuccessListener(
                                                    new OnSuccessListener<Void>() {
                                                        @Override
                                                        public void onSuccess(Void unused) {
                                                        }
                                                    });
                                    return null;
                                }
                            }, null);
                    return null;
                }
            });
        }

        named_callables.add(0, R.string.post_view_store_menu_title);
        callables.put(R.string.post_view_store_menu_title, new Callable<Void>() {
            @Override
            public Void call() {
                // Checks the store in two reads, first its permissions and then its list entry,
                // with the shared progress bar shown meanwhile.
                progressBar.setVisibility(View.VISIBLE);
                Constants.dbRef()
                        .child("stores_permissions")
                        .child(order.getStoreId())
                        .addListenerForSingleValueEvent(new ValueEventListener() {
                            @Override
                            public void onDataChange(@NonNull DataSnapshot snapshot) {
                                if (snapshot.exists()) {
                                    // A permissions node that parses to null is treated as default
                                    // Permissions; an unpublished store stops here with a red
                                    // message.
                                    Permissions permission = snapshot.getValue(Permissions.class);
                                    if (permission == null) permission = new Permissions();
                                    if (!permission.isPublish()) {
                                        progressBar.setVisibility(View.GONE);
                                        ((BasicActivity)getActivity())
                                                .displayMessage(
                                                        getActivity()
                                                                .getString(R.string.store_no_longer_published),
                                                        R.color.red_message, 4000);
                                    } else {
                                        // Published: the list entry supplies the StoreList used to
                                        // open the store.
                                        Constants.dbRef()
                                                .child("stores_list")
                                                .child(order.getStoreId())
                                                .addListenerForSingleValueEvent(new ValueEventListener() {
                                                    @Override
                                                    public void onCancelled(@NonNull DatabaseError error) {
                                                        progressBar.setVisibility(View.GONE);
                                                    }

                                                    @Override
                                                    public void onDataChange(@NonNull DataSnapshot snapshot) {
                                                        if (snapshot.getValue() != null) {
                                                            // Analytics and the visit counter are best effort:
                                                            // an exception is printed and navigation still goes
                                                            // ahead.
                                                            try {
                                                                Bundle bundle = new Bundle();
                                                                bundle.putString("store_name", order.getStoreName());
                                                                bundle.putString("store_id", order.getStoreId());
                                                                bundle.putString("country_id", order.getCountryID());
                                                                bundle.putString("user_country_id", Constants.country.getId());
                                                                FirebaseAnalytics.getInstance(getActivity())
                                                                        .logEvent("store_visit", bundle);
                                                                AppUtils.incrementCounter("stores_profiles/" + order.getStoreId(),
                                                                        "visit_count", 1, null);
                                                            } catch (Exception e) {
                                                                e.printStackTrace();
                                                            }
                                                            StoreList store = snapshot.getValue(StoreList.class);
                                                            Restaurant restaurant = new Restaurant();
                                                            restaurant.setStoreId(order.getStoreId());
                                                            restaurant.setStoreList(store);

                                                            // Stores with fields open StoreFieldsFragment,
                                                            // others StoreMenuFragment; both are tagged
                                                            // restaurantFragment but pushed under different
                                                            // back-stack names.
                                                            if (store.isFields()) {
                                                                StoreFieldsFragment storeFieldsFragment = StoreFieldsFragment.newInstance(restaurant);
                                                                ((BasicActivity)getActivity())
                                                                        .getSupportFragmentManager()
                                                                        .beginTransaction()
                                                                        .setCustomAnimations(
                                                                                R.anim.slide_in_appear,
                                                                                R.anim.slide_in_disappear,
                                                                                R.anim.slide_away_appear,
                                                                                R.anim.slide_away_disappear)
                                                                        .replace(R.id.drawer_container, storeFieldsFragment, "restaurantFragment")
                                                                        .addToBackStack("TAG_FIELD_FRAGMENT").commit();
                                                            } else {
                                                                StoreMenuFragment menuFragment = StoreMenuFragment.newInstance(restaurant, null);
                                                                ((BasicActivity)getActivity())
                                                                        .getSupportFragmentManager()
                                                                        .beginTransaction()
                                                                        .setCustomAnimations(
                                                                                R.anim.slide_in_appear,
                                                                                R.anim.slide_in_disappear,
                                                                                R.anim.slide_away_appear,
                                                                                R.anim.slide_away_disappear)
                                                                        .replace(R.id.drawer_container, menuFragment, "restaurantFragment")
                                                                        .addToBackStack("TAG_MENU_CONTAINER_FRAGMENT").commit();
                                                            }
                                                        } else {
                                                            // A missing list entry is reported as the store
                                                            // existing in another country, named from the
                                                            // order's country code: FR gives France in an
                                                            // English locale, and an empty code gives Unknown.
                                                            progressBar.setVisibility(View.GONE);
                                                            if (getActivity() != null) {
                                                                String locDisplayCountry = TextUtils.isEmpty(order.getCountryID()) ?
                                                                        "Unknown" :
                                                                        new Locale("", order.getCountryID()).getDisplayCountry();
                                                                ((BasicActivity) getActivity())
                                                                        .displayMessage(
                                                                                getActivity().getString(R.string.store_exist_in_another_country,
                                                                                        locDisplayCountry),
                                                                                R.color.red_message, 4000);
                                                            }
                                                        }
                                                    }
                                                });
                                    }
                                } else {
                                    // A missing permissions node is reported the same way as a
                                    // missing list entry.
                                    progressBar.setVisibility(View.GONE);
                                    if (getActivity() != null) {
                                        String locDisplayCountry = TextUtils.isEmpty(order.getCountryID()) ?
                                                "Unknown" :
                                                new Locale("", order.getCountryID()).getDisplayCountry();
                                        ((BasicActivity) getActivity())
                                                .displayMessage(
                                                        getActivity().getString(R.string.store_exist_in_another_country,
                                                                locDisplayCountry),
                                                        R.color.red_message, 4000);
                                    }
                                }
                            }

                            @Override
                            public void onCancelled(@NonNull DatabaseError error) {

                            }
                        });
                return null;
            }
        });

        // The profile item goes second and reuses the author name's click handler.
        named_callables.add(1, R.string.post_view_profile_title);
        callables.put(R.string.post_view_profile_title, new Callable<Void>() {
            @Override
            public Void call() {
                authorName.performClick();
                return null;
            }
        });

        // AppUtils receives the actions keyed by title id and the titles in display order.
        AppUtils.createMultiActionDialog(getActivity(),
                callables,
                named_callables);
    }

    /**
     * Builds one item row: a square image of itemSize pixels, then quantity and name sharing the
     * remaining width 1 to 8 through weights summing to 9. If 900 px remain after the image,
     * quantity gets 100 and the name 800.
     */
    private View buildItemView(OrderItem orderItem) {

        LinearLayout layoutItemContainer = new LinearLayout(getContext());
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        // The 10 dp start margin indents each row inside layoutMeals.
        params.setMarginStart(AppUtils.dpToPx(10));
        layoutItemContainer.setLayoutParams(params);
        layoutItemContainer.setOrientation(LinearLayout.HORIZONTAL);
        layoutItemContainer.setWeightSum(9);

        ImageView itemImageView = new ImageView(getContext());
        ViewGroup.LayoutParams imageParams = new LinearLayout.LayoutParams(itemSize, itemSize);
        itemImageView.setLayoutParams(imageParams);

        TextView itemQuantityView = new TextView(getContext());
        ViewGroup.LayoutParams textParams = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
        ((LinearLayout.LayoutParams) textParams).gravity = Gravity.CENTER;
        itemQuantityView.setLayoutParams(textParams);

        TextView itemTitleView = new TextView(getContext());
        ViewGroup.LayoutParams titleParams = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 8f);
        ((LinearLayout.LayoutParams) titleParams).gravity = Gravity.CENTER;
        itemTitleView.setLayoutParams(titleParams);
        itemQuantityView.setGravity(Gravity.CENTER);
        layoutItemContainer.addView(itemImageView);
        layoutItemContainer.addView(itemQuantityView);
        layoutItemContainer.addView(itemTitleView);

        // Items without a main image pass a null model; placeholder and error are both
        // loading_img, so that image is shown.
        GlideApp.with(getContext())
                .load(orderItem.getMainImage() != null ? orderItem.getMainImage().getUrl() : null)
                .apply(Constants.getGlideRequestOptions(Constants.GlideQuality.LOW).centerCrop()
                        .placeholder(R.drawable.loading_img).error(R.drawable.loading_img))
                .transition(DrawableTransitionOptions.withCrossFade(1000))
                .into(itemImageView);

        itemTitleView.setText(orderItem.getName());
        // The quantity is the format argument of the items_quantity string resource.
        itemQuantityView.setText(getString(R.string.items_quantity, orderItem.getQuantity()));

        return layoutItemContainer;
    }

    /**
     * Keeps the load-more image as wide as the author photo, read after layout, when the photo has
     * its real width.
     */
    private void resizeAuthorPhoto() {

        ViewGroup.LayoutParams layoutParams = loadMoreImage.getLayoutParams();
        // Only a changed width asks for a new layout; otherwise each layout would ask for another.
        if (layoutParams.width == authorPhoto.getWidth()) return;
        layoutParams.width = authorPhoto.getWidth();
        loadMoreImage.setLayoutParams(layoutParams);

    }

    /**
     * Callbacks from the comment loaders and the live listener to the screen: a new comment, an
     * edit at a list position, a removal by id, a whole list to show, or an older page to put on
     * top.
     */
    public interface CommentListener {

        void onCommentAdded(Comment comment);

        void onCommentChanged(int position, Comment comment);

        void onCommentRemoved(String uniqueKey);

        void onDataReceived(List<Comment> comments);

        void onMoreCommentsLoaded(List<Comment> diffList);
    }
}
