/*
 * Shows a list of FireStoreOrder posts in a recycler view. A FirestoreDataManager pushes data
 * through a PostsListener, which updates the PostsAdapter. When arguments include a uid, the
 * user's profile is read from users_profiles and turned into userOrder before listenToPosts runs.
 * The listener and realtime query start in onResume and stop in onPause and onDestroyView, while
 * recyclerState carries the scroll position between them. Load-more paging is wired only without a
 * uid, and swipe-to-refresh calls listenToPosts again with refresh true.
 */
package project.iobird.menutiumandroid;

import android.os.Bundle;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.gms.tasks.Task;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;

import app.adapter.PostsAdapter;

import app.auth.FirestoreDataManager;
import app.auth.AppUtils;

import java.util.List;

import project.iobird.menutium.R;
import project.iobird.menutiumandroid.controls.BasicActivity;
import project.iobird.menutiumandroid.models.FireStoreOrder;
import project.iobird.menutiumandroid.models.StatefulRecyclerView;
import project.iobird.menutiumandroid.models.UserProfile;
import project.iobird.menutiumandroid.models.WrapContentLinearLayoutManager;

/**
 * This fragment may be used to show all posts or user's posts.
 */
public class PostsFragment extends Fragment {

    public FirestoreDataManager postsManager = new FirestoreDataManager(getContext());

    public StatefulRecyclerView recyclerView;
    /**
     * Saved in onPause, then restored or captured on the next full data delivery.
     */
    public Parcelable recyclerState;
    public PostsAdapter adapter;
    /**
     * when scope and uid are both defined --> show posts of given uid
     */
    public String scope;
    public String uid;
    public SwipeRefreshLayout swipeRefreshLayout;
    public FirestoreDataManager.PostsListener postsListener;
    /**
     * Stays null until the profile read succeeds; it is then passed to every listenToPosts call.
     */
    public FireStoreOrder userOrder;
    public UserProfile userProfile;
    /**
     * Blocks overlapping getMorePosts calls. onMoreDataReceived and onDataReceived reset it.
     */
    public boolean loadingMore = false;

    /**
     * Sets only a scope, so uid stays null, and the fragment shows the general feed with paging.
     */
    public static PostsFragment newInstance(String scope) {
        PostsFragment fragment = new PostsFragment();

        Bundle bundle = new Bundle();
        bundle.putString("KEY_SCOPE", scope);
        fragment.setArguments(bundle);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_post, container, false);
    }

    @Override
    public void onDestroyView() {
        // Stops the realtime query and detaches the listener, so no callback reaches the adapter
        // or the swipe layout after the view is gone.
        postsManager.removePostsRealtimeQuery();
        postsManager.setPostsListener(null);
        postsListener = null;
        super.onDestroyView();
    }

    @Override
    public void onPause() {
        recyclerView.stopScroll();
        if (null != recyclerView)
            recyclerState = recyclerView.onSaveInstanceState();

        // Pausing also stops listening and nulls postsListener, so onResume builds a new listener.
        postsManager.removePostsRealtimeQuery();
        postsManager.setPostsListener(null);
        postsListener = null;
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();

        // The progress bar stays visible until a listener callback hides it. Failures here, such
        // as a host that is not a BasicActivity, are ignored.
        if (null != getActivity()) {
            try {
                ((BasicActivity) getActivity()).progressBar.setVisibility(View.VISIBLE);
                ((BasicActivity) getActivity()).setTitle(getString(R.string.drawer_feed));
            } catch (Exception e) {
            }
        }
        // The listener must be registered before listenToPosts so the first results reach the
        // adapter.
        if (postsListener == null) {
            createPostsListener();
        }

        // With a uid, listening starts in onUserProfileLoaded after the first profile read, and
        // here on later resumes. Without one, it starts here with refresh false.
        if (uid != null) {
            // With a uid, listening starts only once userProfile exists. The first resume
            // therefore fetches the profile, and later resumes listen directly.
            if (userProfile == null) {
                fetchUserProfile();
            } else {
                postsManager.listenToPosts(scope, userOrder, uid, false);
            }
        } else {
            postsManager.listenToPosts(scope, userOrder, uid, false);
        }
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);


        // A missing KEY_UID leaves uid null, which selects the general feed.
        if (null != this.getArguments() && !this.getArguments().isEmpty()) {
            scope = this.getArguments().getString("KEY_SCOPE");
            uid = this.getArguments().getString("KEY_UID");
        }

        swipeRefreshLayout = view.findViewById(R.id.swipeRefreshLayout);
        recyclerView = view.findViewById(R.id.list);
        WrapContentLinearLayoutManager layoutManager = new WrapContentLinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(layoutManager);

        // The adapter lives in a field, so it is reused when the view is recreated and is built
        // only once.
        if (adapter == null && null != getActivity()) {
            adapter = new PostsAdapter(null, getActivity(), null);
        }

        recyclerView.setAdapter(adapter);

        // Paging is wired only for the general feed. A user-profile list never calls getMorePosts.
        if (uid == null)
            adapter.setLoadMoreListener(() -> loadMorePosts());
        swipeRefreshLayout.setOnRefreshListener(this::refreshPosts);
        swipeRefreshLayout.setColorSchemeResources(
                R.color.colorSecondary,
                android.R.color.holo_green_dark,
                android.R.color.holo_blue_dark,
                R.color.colorPrimary);


        // A user-profile list shows a back arrow in place of the drawer icon.
        if (null != getActivity() && uid != null)
            ((BasicActivity) getActivity()).showBackButton(true);
    }

    private void loadMorePosts() {
        // Example: two load-more triggers before data returns start only one getMorePosts. A
        // listener is created first if onPause removed it.
        if (!loadingMore) {
            loadingMore = true;
            if (null != getActivity())
                ((BasicActivity) getActivity()).progressBar.setVisibility(View.VISIBLE);

            if (postsListener == null) {
                createPostsListener();
            }
            postsManager.getMorePosts();
        }
    }

    private void refreshPosts() {
        // If an earlier profile read failed or found no document, userProfile is still null, so a
        // refresh retries the read instead of listening.
        if (uid != null && userProfile == null) {
            fetchUserProfile();
        } else
            postsManager.listenToPosts(scope, userOrder, uid, true);
    }

    public final void fetchUserProfile() {
        try {
            FirebaseFirestore firestore = FirebaseFirestore.getInstance();
            // The read is asynchronous, and its result arrives in onUserProfileLoaded. Exceptions
            // thrown while starting it are ignored.
            firestore.collection("users_profiles")
                    .document(uid)
                    .get()
                    .addOnCompleteListener(task -> onUserProfileLoaded(task));
        } catch (Exception e) {
        }
    }

    private void onUserProfileLoaded(Task<DocumentSnapshot> task) {
        // A failed read only stops the refresh spinner. A missing document changes nothing, so
        // userProfile stays null and the next refresh tries again.
        if (task.isSuccessful()) {
            DocumentSnapshot snapshot = task.getResult();
            if (snapshot != null && snapshot.exists()) {
                try {
                    userProfile = snapshot.toObject(UserProfile.class);
                    try {
                        // userOrder is always created. Name and uid come from the profile; the
                        // photo only when the profile has a photo URL.
                        userOrder = new FireStoreOrder("user_profile");
                        if (null != userProfile) {
                            userOrder.setUserName(userProfile.getName());
                            userOrder.setUserUid(snapshot.getId());
                            if (null != userProfile.getPhoto() && null != userProfile.getPhoto().getUrl()) {
                                userOrder.setUserPhoto(userProfile.getPhoto().getUrl());
                            }
                        }
                        // A read that ends after onPause leaves listening to the next onResume.
                        if (isResumed())
                            postsManager.listenToPosts(scope, userOrder, uid, true);
                    } catch (Exception e) {
                        swipeRefreshLayout.setRefreshing(false);
                    }
                } catch (Exception e) {
                    FirebaseCrashlytics.getInstance().recordException(e);
                    swipeRefreshLayout.setRefreshing(false);
                }
            }
        } else {
            swipeRefreshLayout.setRefreshing(false);
        }
    }

    public final void createPostsListener() {
        // Turns each manager event into one adapter change. It is stored in the field so onResume
        // and loadMorePosts know whether one already exists.
        FirestoreDataManager.PostsListener postsListener = new FirestoreDataManager.PostsListener() {
            @Override
            public void onNewPost(FireStoreOrder order) {
                adapter.addOrderToTop(order);
            }

            @Override
            public void onPostRemoved(int index, FireStoreOrder order) {
                adapter.removeOrder(index, order);
            }

            @Override
            public void onPostUpdated(int index, FireStoreOrder order) {
                adapter.replaceOrder(index, order);
            }

            @Override
            public void onNoMorePosts() {
                // no more posts to load
                if (AppUtils.isListFilled(postsManager.getPostsList()) && postsManager.getPostsList().size() > 10) {
                    FireStoreOrder order = new FireStoreOrder("reached_limit");
                    order.setOrderType(scope);
                    adapter.addOrder(order);
                }
                // The progress bar and spinner are touched only while attached, because
                // getActivity is null after detaching.
                if (null != getActivity()) {
                    ((BasicActivity) getActivity()).progressBar.setVisibility(View.GONE);
                    swipeRefreshLayout.setRefreshing(false);
                }
            }

            @Override
            public void onMoreDataReceived(List<FireStoreOrder> newTopics) {
                // Clearing the flag lets the next load-more trigger fire.
                loadingMore = false;
                adapter.appendOrders(newTopics);
                if (null != getActivity()) {
                    ((BasicActivity) getActivity()).progressBar.setVisibility(View.GONE);
                    swipeRefreshLayout.setRefreshing(false);
                }
            }

            @Override
            public void onDataReceived(List<FireStoreOrder> topics) {
                if (AppUtils.isListFilled(topics)) {

                    // On another user's profile with more than 10 posts, a profile reached_limit
                    // marker is appended to the received list itself.
                    if (null != uid && PostsFragment.this instanceof OtherUserProfileFragment) { //show right Item depending if own profile or other profile
                        if (topics.size() > 10) {
                            FireStoreOrder order = new FireStoreOrder("reached_limit");
                            order.setOrderType("profile");
                            topics.add(order);
                        }
                    }

                    loadingMore = false;
                    // A full delivery replaces the whole list by clearing, then prepending.
                    adapter.clearOrders();
                    adapter.prependOrders(topics);

                    // The first delivery after a resume restores the saved scroll position; with
                    // nothing saved, it captures the current one.
                    if (null != recyclerState)
                        recyclerView.onRestoreInstanceState(recyclerState);
                    else
                        recyclerState = recyclerView.onSaveInstanceState();
                } else {
                    // An empty result drops the saved scroll position, and the adapter keeps its
                    // previous items.
                    recyclerState = null;
                }
                if (null != getActivity()) {
                    ((BasicActivity) getActivity()).progressBar.setVisibility(View.GONE);
                    swipeRefreshLayout.setRefreshing(false);
                }
            }

        };

        this.postsListener = postsListener;
        postsManager.setPostsListener(postsListener);
    }

    public void onPostsRefreshed() {
    }

}
