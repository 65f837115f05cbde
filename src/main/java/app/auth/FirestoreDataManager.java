/*
 * Keeps three in-memory collections in step with the backend and reports each change to one
 * registered callback per collection. The collections are stores read from the Realtime Database
 * under "stores_list" and filtered by the saved zone preferences, the messages of one discussion
 * from Firestore, and orders from Firestore shown as posts. Each collection follows the same path:
 * a one-time fetch fills the list and notifies the callback, then a live listener picks up
 * documents beyond the newest loaded one and patches the list in place, reporting positions in it.
 * The lists, paging cursors and live registrations persist between calls, so a later call with
 * data already loaded replays the cached list instead of fetching again. Callbacks must be set
 * through the setters before loading to be notified, and the remove methods detach live listeners
 * while keeping the cached lists.
 */
package app.auth;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.GenericTypeIndicator;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.firestore.DocumentChange;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.ListenerRegistration;
import com.google.firebase.firestore.Query;
import com.google.firebase.firestore.QuerySnapshot;
import com.google.gson.Gson;

import app.adapter.ChildEventAdapter;

import app.data.Region;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import project.iobird.menutium.R;
import project.iobird.menutiumandroid.MyApplication;
import project.iobird.menutiumandroid.controls.BasicActivity;
import project.iobird.menutiumandroid.controls.Constants;
import project.iobird.menutiumandroid.models.DiscussionMessage;
import project.iobird.menutiumandroid.models.FireStoreOrder;
import project.iobird.menutiumandroid.models.StoreList;

public class FirestoreDataManager {

    /**
     * Key under which the live message registration is kept in registrationMap; the load methods
     * check for an entry here before attaching another message listener.
     */
    private final String TAG_MESSAGES_LISTENER = "Mlistener";
    /**
     * Key for the live posts registration in registrationMap, checked the same way before a posts
     * listener is attached.
     */
    private final String TAG_POSTS_LISTENER = "Plistener";
    private FirebaseFirestore mFireStore;
    private Map<String, Task<QuerySnapshot>> mFireStoreListeners;
    /**
     * Live Firestore registrations keyed by the two tags above; entries leave the map only through
     * the remove methods, so a registration survives later load calls.
     */
    private Map<String, ListenerRegistration> registrationMap;
    /**
     * query25Message is the newest-25 page in descending created_at order, kept so getMoreMessages
     * pages with the same order and size; query20Posts is the current posts query with its scope
     * filters, advanced by getMorePosts.
     */
    private Query query25Message, query20Posts;
    private List<DiscussionMessage> messagesList;
    /**
     * Paging cursors: the last, and so oldest, document of the latest page. Null after an empty
     * first page or a reset, which disables getMoreMessages and makes listenToPosts fetch again.
     */
    private DocumentSnapshot lastVisibleMessage, lastVisiblePost;
    private List<FireStoreOrder> postsList;
    private ExecutorService executorSimpleQuery;
    /**
     * The two zone preference strings joined, as used by the current stores query; changing either
     * preference makes it differ and forces a new query in listenToStores.
     */
    private String levelOneLevelTwoConcat = "";
    private com.google.firebase.database.Query storesListQuery;
    private ChildEventListener storesListChildQuery;
    /**
     * storesList holds every store received; publishedStoresList holds only those with isPublish
     * set, kept in distance order, and its indexes are the ones sent to StoresListener;
     * storesListMap indexes the received stores by id.
     */
    private List<StoreList> storesList, publishedStoresList;
    private Map<String, StoreList> storesListMap;
    /**
     * Set once the first full load has been sorted by distance; after that, new store arrivals and
     * cached replays re-sort the published list.
     */
    private boolean initialSortDone = false;
    private MessagesListener messagesListener;
    private PostsListener postsListener;
    private StoresListener storesListener;

    /**
     * Creates the registration map and takes the default Firestore instance; the lists stay null
     * until the first load fills them.
     */
    public FirestoreDataManager(Context context) {
        mFireStoreListeners = new HashMap<>();
        registrationMap = new HashMap<>();
        mFireStore = FirebaseFirestore.getInstance();
    }

    /**
     * Merges one store snapshot from the live child listener into the map and both lists, taking
     * the store id from the snapshot key. Firebase fires onChildAdded for each existing child when
     * a child listener attaches; those children are already in the map from the initial load, so
     * they pass through the known-id branch and change nothing unless isImportantDataChanged
     * reports a difference.
     */
    private void handleLoadedStoreListObject(@NonNull DataSnapshot dataSnapshot) {
        StoreList storeFromApi = dataSnapshot.getValue(StoreList.class);

        if (storeFromApi != null) {
            storeFromApi.setStoreId(dataSnapshot.getKey());
            //If item is already in the map
            if (storesListMap.containsKey(storeFromApi.getStoreId())) {

                if (storesListMap.get(storeFromApi.getStoreId()).isImportantDataChanged(storeFromApi)) {
                    storesListMap.put(storeFromApi.getStoreId(), storeFromApi);

                    // indexOf relies on StoreList.equals to find the old copy; when none matches,
                    // the store is appended to the full list.
                    int storeIndexInStoresList = storesList.indexOf(storeFromApi);

                    if (storeIndexInStoresList >= 0) {
                        if (storesList.get(storeIndexInStoresList).isImportantDataChanged(storeFromApi)) {
                            storesList.set(storeIndexInStoresList, storeFromApi);
                        }
                    } else {
                        storesList.add(storeFromApi);
                    }

                    int storeIndexInPublishedList = publishedStoresList.indexOf(storeFromApi);

                    // The published copy is replaced and reported as updated only if it still
                    // reports a change and the store is published; in any other case, including a
                    // store that became unpublished, it is dropped and reported as removed at its
                    // former index.
                    if (storeIndexInPublishedList >= 0) {
                        if (publishedStoresList.get(storeIndexInPublishedList).isImportantDataChanged(storeFromApi) && storeFromApi.isPublish()) {
                            publishedStoresList.set(storeIndexInPublishedList, storeFromApi);
                            if (storesListener != null) {
                                storesListener.onSingleStoreUpdated(storeIndexInPublishedList, storeFromApi);
                            }
                        } else {
                            publishedStoresList.remove(storeIndexInPublishedList);
                            if (storesListener != null) {
                                storesListener.onSingleStoreRemoved(storeIndexInPublishedList, storeFromApi);
                            }
                        }
                    } else if (storeFromApi.isPublish()) {
                        // A known store not yet in the published list that is now published goes
                        // in at the slot findStorePositionAfterSorting returns, and that index is
                        // what the callback receives.
                        int index = AppUtils.findStorePositionAfterSorting(publishedStoresList, storeFromApi);
                        publishedStoresList.add(index, storeFromApi);
                        if (storesListener != null) {
                            storesListener.onSingleStoreReceived(index, storeFromApi);
                        }
                    }
                }

            } else {
                // Unknown id means a new store: it enters the map and the full list, and, if
                // published, its sorted slot in the published list.
                storesListMap.put(storeFromApi.getStoreId(), storeFromApi);
                storesList.add(storeFromApi);
                if (storeFromApi.isPublish()) {
                    int index = AppUtils.findStorePositionAfterSorting(publishedStoresList, storeFromApi);
                    publishedStoresList.add(index, storeFromApi);
                    if (storesListener != null) {
                        storesListener.onSingleStoreReceived(index, storeFromApi);
                    }
                    // The callback gets the insertion index first; once the initial sort has
                    // happened, the whole published list is then re-sorted by distance.
                    if (initialSortDone) {
                        AppUtils.sortStoresByDistance(publishedStoresList);
                    }
                }
            }
        }
    }

    /**
     * Loads stores for the zones saved in the LEVEL_ONE_ZONE and LEVEL_TWO_ZONE preferences, then
     * keeps them live. A fresh query is built only when no child listener exists, the map is
     * empty, or the zone preferences differ from those of the current query; otherwise the cached
     * published list is replayed.
     */
    public void listenToStores() {
        String levelOne = AppUtils.getPreference(MyApplication.getAppContext(), "LEVEL_ONE_ZONE");
        String levelTwo = AppUtils.getPreference(MyApplication.getAppContext(), "LEVEL_TWO_ZONE");

        if (storesListChildQuery == null || AppUtils.isMapEmpty(storesListMap) ||
                !levelOneLevelTwoConcat.equals(levelOne + levelTwo)) {

            // The old child listener is removed from the old query before storesListQuery is
            // replaced, since afterwards no reference to that query is left to detach it from.
            if (storesListChildQuery != null && storesListQuery != null) {
                storesListQuery.removeEventListener(storesListChildQuery);
            }
            storesListQuery = Constants.dbRef().child("stores_list");
            levelOneLevelTwoConcat = levelOne + levelTwo;

            // A zone whose displayed name equals the localized "all" string adds no filter, so an
            // empty or "all" level one zone queries every store.
            String allEverywhereRegion = MyApplication.getAppContext().getString(R.string.all);

            if (!TextUtils.isEmpty(levelOne)) {
                Gson gson = new Gson();
                Region levelOneRegion = gson.fromJson(levelOne, Region.class);

                if (!levelOneRegion.getDisplayedName(MyApplication.getAppContext()).equals(allEverywhereRegion)) {
                    Region levelTwoRegion = null;
                    if (!TextUtils.isEmpty(levelTwo)) {//if user has selected level2 zone then fetch stores under that
                        levelTwoRegion = gson.fromJson(levelTwo, Region.class);
                    }

                    // The narrower level two zone is used when it is set and not "all"; otherwise
                    // the level one zone id filters. The child keys are the lower-cased preference
                    // names, e.g. level_two_zone.
                    if (levelTwoRegion != null && !levelTwoRegion.getDisplayedName(MyApplication.getAppContext()).equals(allEverywhereRegion)) {
                        storesListQuery = storesListQuery.orderByChild("LEVEL_TWO_ZONE".toLowerCase()).equalTo(levelTwoRegion.getId());
                    } else {
                        storesListQuery = storesListQuery.orderByChild("LEVEL_ONE_ZONE".toLowerCase()).equalTo(levelOneRegion.getId());
                    }
                }
            }

            //First get the list of stores
            storesListQuery.addListenerForSingleValueEvent(new ValueEventListener() {
                // A cancelled read, such as one refused by database rules, is reported the same
                // way as an empty result.
                @Override
                public void onCancelled(@NonNull DatabaseError databaseError) {
                    if (storesListener != null) {
                        storesListener.onNoStoresFound();
                    }
                }

                @Override
                public void onDataChange(@NonNull DataSnapshot snapshot) {
                    if (snapshot.exists()) {
                        // Decoding and list building run on a new single-thread executor; the
                        // results are posted back to the main looper, where callbacks fire and the
                        // live listener starts.
                        executorSimpleQuery = Executors.newSingleThreadExecutor();
                        Handler handler = new Handler(Looper.getMainLooper());

                        executorSimpleQuery.execute(() -> {
                            GenericTypeIndicator<HashMap<String, StoreList>> t =
                                    new GenericTypeIndicator<HashMap<String, StoreList>>() {
                                    };

                            // The whole map is replaced by this read, and both lists are rebuilt
                            // from it rather than merged with earlier contents.
                            storesListMap = snapshot.getValue(t);

                            if (!AppUtils.isMapEmpty(storesListMap)) {
                                if (storesList == null) {
                                    storesList = new ArrayList<>();
                                } else {
                                    storesList.clear();
                                }
                                if (publishedStoresList == null) {
                                    publishedStoresList = new ArrayList<>();
                                } else {
                                    publishedStoresList.clear();
                                }

                                for (Map.Entry<String, StoreList> entry : storesListMap.entrySet()) {
                                    // setStoreId copies each map key onto its store so that later
                                    // lookups by getStoreId match the map keys.
                                    entry.getValue().setStoreId(entry.getKey());
                                    // A failure on one entry is sent to Crashlytics and the loop
                                    // continues with the remaining stores.
                                    try {
                                        storesList.add(entry.getValue());
                                        if (entry.getValue().isPublish()) {
                                            publishedStoresList.add(entry.getValue());
                                        }
                                    } catch (Exception e) {
                                        FirebaseCrashlytics.getInstance().recordException(e);
                                    }
                                }

                                // Only the published list is sorted; storesList keeps the
                                // HashMap's iteration order.
                                AppUtils.sortStoresByDistance(publishedStoresList);
                                initialSortDone = true;
                            }

                            // On the main thread the callback gets the sorted list, or
                            // onNoStoresFound when nothing is published, and only then is the live
                            // child listener attached, so its events apply to the lists just
                            // built.
                            handler.post(() -> {
                                //Listen to stores live
                                if (publishedStoresList.isEmpty()) {
                                    if (storesListener != null) {
                                        storesListener.onNoStoresFound();
                                    }
                                } else {
                                    if (storesListener != null) {
                                        storesListener.onDataReceived(publishedStoresList);
                                    }
                                }
                                startStoresRealtimeQuery();
                            });
                        });
                    } else {
                        if (storesListener != null) {
                            storesListener.onNoStoresFound();
                        }
                    }
                }
            });

        } else {
            // Cached path: the same list object is handed out again, re-sorted by distance first
            // once the initial sort has happened. The live listener is re-attached even when no
            // callback is set.
            if (this.storesListener != null) {
                if (initialSortDone) {
                    AppUtils.sortStoresByDistance(publishedStoresList);
                }
                this.storesListener.onDataReceived(publishedStoresList);
            }
            startStoresRealtimeQuery();
        }
    }

    /**
     * Replaces any earlier child listener on the current storesListQuery, so repeated calls do not
     * stack listeners; added and changed children both go through handleLoadedStoreListObject.
     */
    private void startStoresRealtimeQuery() {
        if (storesListChildQuery != null) {
            storesListQuery.removeEventListener(storesListChildQuery);
        }
        storesListChildQuery = storesListQuery.addChildEventListener(new ChildEventAdapter() {

            @Override
            public void onChildAdded(@NonNull DataSnapshot dataSnapshot, @Nullable String previousChildKey) {
                handleLoadedStoreListObject(dataSnapshot);
            }

            @Override
            public void onChildChanged(@NonNull DataSnapshot dataSnapshot, @Nullable String previousChildKey) {
                handleLoadedStoreListObject(dataSnapshot);
            }

            // A removed store is dropped from the map and both lists; the callback gets the index
            // it had in the published list before removal. Stores absent from the map are ignored.
            @Override
            public void onChildRemoved(@NonNull DataSnapshot dataSnapshot) {
                StoreList storeFromApi = dataSnapshot.getValue(StoreList.class);
                if (storeFromApi != null) {
                    storeFromApi.setStoreId(dataSnapshot.getKey());
                    if (storesListMap.containsKey(storeFromApi.getStoreId())) {
                        storesListMap.remove(storeFromApi.getStoreId());

                        int storeIndexInStoresList = storesList.indexOf(storeFromApi);

                        if (storeIndexInStoresList >= 0) {
                            storesList.remove(storeIndexInStoresList);
                        }

                        int storeIndexInPublishedList = publishedStoresList.indexOf(storeFromApi);

                        if (storeIndexInPublishedList >= 0) {
                            publishedStoresList.remove(storeIndexInPublishedList);
                            if (storesListener != null) {
                                storesListener.onSingleStoreRemoved(storeIndexInPublishedList, storeFromApi);
                            }
                        }
                    }
                }
            }
        });
    }

    /**
     * Loads a discussion's messages newest first and keeps them live. A non-empty cached list is
     * replayed as is; otherwise the newest 25 are fetched. Either way the live listener starts
     * after the created date of the first element, the newest, so loaded messages are not
     * delivered twice.
     */
    public void getMessagesList(String discussionId) {
        if (messagesList != null && !messagesList.isEmpty()) {
            if (messagesListener != null) {
                messagesListener.onDataReceived(messagesList);
            }

            if (registrationMap.get(TAG_MESSAGES_LISTENER) == null) {
                listenToNewMessagesInRealTime(discussionId, messagesList.get(0).getCreatedAt());
            }
        } else {
            query25Message = mFireStore.collection("Discussions").document(discussionId)
                    .collection("Messages").orderBy("created_at", Query.Direction.DESCENDING).limit(25);

            //Load from server
            query25Message.get().addOnCompleteListener(task -> {
                if (task.isSuccessful()) {
                    // The last document of the descending page is the oldest loaded message and
                    // becomes the cursor for getMoreMessages; an empty page leaves it null.
                    lastVisibleMessage = !task.getResult().getDocuments().isEmpty() ?
                            task.getResult().getDocuments().get(task.getResult().getDocuments().size() - 1) : null;

                    messagesList = task.getResult().toObjects(DiscussionMessage.class);

                    if (messagesListener != null) {
                        messagesListener.onDataReceived(messagesList);
                    }

                    if (registrationMap.get(TAG_MESSAGES_LISTENER) == null) {
                        // With no messages there is no date to start after, so the live query
                        // covers the whole discussion.
                        if (lastVisibleMessage == null) {
                            //Messages list is empty
                            listenToNewMessagesInRealTime(discussionId, null);
                        } else {
                            listenToNewMessagesInRealTime(discussionId, messagesList.get(0).getCreatedAt());
                        }
                    }
                } else {
                    // After a failed fetch the live listener starts without a date, so its first
                    // snapshot fills the list with every message of the discussion.
                    listenToNewMessagesInRealTime(discussionId, null);
                }
            });
        }
    }

    /**
     * Attaches the live message listener in ascending created_at order, starting strictly after
     * lastCreatedAt when given, and stores its registration under TAG_MESSAGES_LISTENER, replacing
     * any earlier entry in the map. Snapshots that arrive with an error are ignored.
     */
    private void listenToNewMessagesInRealTime(String discussionId, Date lastCreatedAt) {
        Query query2 = mFireStore.collection("Discussions").document(discussionId)
                .collection("Messages").orderBy("created_at");

        if (lastCreatedAt != null) {
            query2 = query2.startAfter(lastCreatedAt);
        }

        registrationMap.put(TAG_MESSAGES_LISTENER, query2.addSnapshotListener((snapshots, e) -> {
            if (snapshots != null) {
                if (messagesList == null) {
                    messagesList = new ArrayList<>();
                }

                // Changes come oldest first and each added message goes to index 0, which keeps
                // the list newest first: messages at 10:00, 10:01 and 10:02 end up as [10:02,
                // 10:01, 10:00].
                for (DocumentChange dc : snapshots.getDocumentChanges()) {
                    DiscussionMessage message = dc.getDocument().toObject(DiscussionMessage.class);

                    switch (dc.getType()) {
                        case ADDED:
                            // A message already present, by DiscussionMessage.equals, is moved to
                            // the front and the whole list is re-sent because positions shifted; a
                            // new one is reported alone through onNewMessageReceived.
                            int position = messagesList.indexOf(message);
                            if (position != -1) {
                                messagesList.remove(position);
                            }
                            messagesList.add(0, message);
                            if (messagesListener != null) {
                                if (position == -1) {
                                    messagesListener.onNewMessageReceived(message);
                                } else {
                                    messagesListener.onDataReceived(messagesList);
                                }
                            }
                            break;
                        case MODIFIED:
                            // A modified message keeps its position; messages not in the list are
                            // ignored.
                            int position2 = messagesList.indexOf(message);
                            if (position2 >= 0) {
                                messagesList.remove(position2);
                                messagesList.add(position2, message);
                                if (messagesListener != null) {
                                    messagesListener.onMessageUpdated(position2, message);
                                }
                            }
                            break;
                        // Removal is reported by message id, not by position.
                        case REMOVED:
                            int position3 = messagesList.indexOf(message);
                            if (position3 >= 0) {
                                messagesList.remove(position3);
                                if (messagesListener != null) {
                                    messagesListener.onMessageRemoved(message.getId());
                                }
                            }
                            break;
                    }
                }
            }
        }));
    }

    /**
     * Fetches the next 25 older messages after the cursor and appends them at the end, where older
     * messages belong. Nothing is fetched until a server page has set the cursor, and an empty or
     * failed page sends no callback and keeps the cursor.
     */
    public void getMoreMessages(String discussionId) {
        if (lastVisibleMessage != null) {
            query25Message.startAfter(lastVisibleMessage).get().addOnCompleteListener(task -> {
                if (task.isSuccessful() && task.getResult() != null &&
                        !task.getResult().getDocuments().isEmpty()) {
                    lastVisibleMessage =
                            task.getResult().getDocuments().get(task.getResult().getDocuments().size() - 1);

                    List<DiscussionMessage> messages = task.getResult().toObjects(DiscussionMessage.class);

                    if (messagesList == null) {
                        messagesList = messages;
                    } else {
                        messagesList.addAll(messages);
                    }

                    if (messagesListener != null) {
                        messagesListener.onMoreMessagesLoaded(messages);
                    }
                }
            });
        }
    }

    /**
     * Loads posts for a scope and keeps them live. On the first call or with forceUpdate, paging
     * is reset and the list is cleared in place, so holders of getPostsList see the reset;
     * otherwise the cached list is replayed. Scope "me" shows the user's orders, narrowed to
     * public ones of userUid when a pointed post is given, which is seeded first; any other scope
     * shows public orders created since 08:00 seven days back.
     */
    public void listenToPosts(String scope, FireStoreOrder pointedPost, String userUid, boolean forceUpdate) {
        if (lastVisiblePost == null || forceUpdate) {
            lastVisiblePost = null;
            if (postsList == null) {
                postsList = new ArrayList<>();
            } else {
                postsList.clear();
            }
            if (scope.equals("me")) {
                if (pointedPost != null) {
                    query20Posts = mFireStore.collection("orders").whereEqualTo("user_uid", userUid)
                            .whereEqualTo("is_public", Boolean.TRUE);
                    if (!postsList.contains(pointedPost)) {
                        postsList.add(pointedPost);
                    }
                } else {
                    // Without a pointed post, the signed-in user's orders are queried whether
                    // public or not, and userUid is not used.
                    query20Posts = mFireStore.collection("orders").whereEqualTo("user_uid",
                            FirebaseAuth.getInstance().getCurrentUser().getUid());
                }
            } else {
                // The cut-off starts from the current time shifted by
                // BasicActivity.timeDifferenceFromServer, is set to 08:00:00 that day, then moved
                // back 168 hours: 15:30 on a Wednesday gives 08:00 on the previous Wednesday.
                Calendar calLastWeek = Calendar.getInstance();
                calLastWeek.setTimeInMillis(System.currentTimeMillis() - BasicActivity.timeDifferenceFromServer);
                calLastWeek.set(Calendar.HOUR_OF_DAY, 8);
                calLastWeek.set(Calendar.MINUTE, 0);
                calLastWeek.set(Calendar.SECOND, 0);
                calLastWeek.add(Calendar.HOUR_OF_DAY, -24 * 7);
                query20Posts = mFireStore.collection("orders").whereEqualTo("is_public", Boolean.TRUE)
                        .whereGreaterThanOrEqualTo("created_at", calLastWeek.getTime());
            }

            // All scopes share one page shape, newest created_at first and 20 per page, which
            // getMorePosts continues.
            query20Posts = query20Posts.orderBy("created_at", Query.Direction.DESCENDING).limit(20);

            query20Posts.get().addOnCompleteListener(task -> {
                if (task.isSuccessful() && task.getResult() != null) {
                    // Decoding runs off the main thread; callbacks and the live listener are
                    // started back on the main looper.
                    ExecutorService executor = Executors.newSingleThreadExecutor();
                    Handler handler = new Handler(Looper.getMainLooper());
                    executor.execute(new Runnable() {
                        @Override
                        public void run() {
                            lastVisiblePost = !task.getResult().getDocuments().isEmpty() ?
                                    task.getResult().getDocuments().get(task.getResult().getDocuments().size() - 1) : null;

                            // Fetched posts are appended after any pointed post seeded earlier.
                            postsList.addAll(task.getResult().toObjects(FireStoreOrder.class));

                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    if (postsListener != null) {
                                        postsListener.onDataReceived(postsList);
                                    }

                                    // An empty result is reported twice, first as the empty list
                                    // and then as null, and the live listener starts from the
                                    // current time; otherwise it starts after the created date of
                                    // the first post in the list, unless one is already
                                    // registered.
                                    if (postsList == null || postsList.isEmpty()) {
                                        if (postsListener != null) {
                                            postsListener.onDataReceived(null);
                                        }
                                        listenToNewPostsInRealTime(null, scope, pointedPost, userUid);
                                    } else {
                                        if (registrationMap.get(TAG_POSTS_LISTENER) == null) {
                                            listenToNewPostsInRealTime(postsList.get(0).getCreatedAt(), scope, pointedPost, userUid);
                                        }
                                    }
                                }
                            });
                        }
                    });
                } else {
                    // A failed fetch still hands out the list, which may hold only the pointed
                    // post, and starts the live listener from the current time.
                    if (postsListener != null) {
                        postsListener.onDataReceived(postsList);
                    }
                    listenToNewPostsInRealTime(null, scope, pointedPost, userUid);
                }
            });
        } else {
            if (postsListener != null) {
                postsListener.onDataReceived(postsList);
            }

            // On the cached path a missing live listener resumes after the updated date of the
            // first cached post.
            if (registrationMap.get(TAG_POSTS_LISTENER) == null) {
                listenToNewPostsInRealTime(postsList.get(0).getUpdatedAt(), scope, pointedPost, userUid);
            }
        }
    }

    /**
     * Attaches the live posts listener with the scope filters of listenToPosts but without the
     * seven-day bound, seeding the pointed post if absent. The date is a cursor on updated_at in
     * ascending order; with none given, the shifted current time is used, so only posts updated
     * from then on arrive.
     */
    private void listenToNewPostsInRealTime(Date createdAt, String scope, FireStoreOrder order, String userUid) {
        Query query2;

        //Scope "me" means we listen to the user's orders
        if (scope.equals("me")) {
            if (order != null) {
                query2 = mFireStore.collection("orders").whereEqualTo("user_uid", userUid)
                        .whereEqualTo("is_public", Boolean.TRUE);
                if (!postsList.contains(order)) {
                    postsList.add(order);
                }
            } else {
                query2 = mFireStore.collection("orders").whereEqualTo("user_uid",
                        FirebaseAuth.getInstance().getCurrentUser().getUid());
            }
        } else {
            query2 = mFireStore.collection("orders").whereEqualTo("is_public", Boolean.TRUE);
        }

        query2 = query2.orderBy("updated_at").startAfter(createdAt != null ? createdAt :
                new Date(System.currentTimeMillis() - BasicActivity.timeDifferenceFromServer));

        // The registration replaces any earlier one under TAG_POSTS_LISTENER; snapshots carrying
        // an error are ignored.
        registrationMap.put(TAG_POSTS_LISTENER, query2.addSnapshotListener((snapshots, e) -> {
            if (snapshots != null) {
                if (postsList == null) {
                    postsList = new ArrayList<>();
                }

                for (DocumentChange dc : snapshots.getDocumentChanges()) {
                    FireStoreOrder post = dc.getDocument().toObject(FireStoreOrder.class);

                    switch (dc.getType()) {
                        case ADDED:
                            // Because the query is cut on updated_at, a listed post that gets
                            // updated enters the result as ADDED, so a match by
                            // FireStoreOrder.equals is handled as an update in place.
                            int position = postsList.indexOf(post);

                            if (position >= 0) {
                                //Post is already in the list
                                postsList.set(position, post);
                                if (postsListener != null) {
                                    postsListener.onPostUpdated(position, post);
                                }
                            } else {
                                //First time. Post is not in post list
                                if (postsList.isEmpty()) {
                                    //New post. List is empty. Add at 0
                                    postsList.add(0, post);
                                    if (postsListener != null) {
                                        postsListener.onNewPost(post);
                                    }
                                } else {
                                    //Check date from the last post and check if this new post has date newer than the last post in the list
                                    try {
                                        // The last element is the oldest loaded post; a new post
                                        // created earlier than it is not inserted. With the oldest
                                        // loaded post from Monday, one created Sunday is skipped
                                        // and one from Tuesday goes to the front. A post without a
                                        // created date is skipped, and if the oldest has none,
                                        // after throws and the empty catch skips it.
                                        Date lastPostDate = postsList.get(postsList.size() - 1).getCreatedAt();
                                        if (post.getCreatedAt() != null && (post.getCreatedAt().equals(lastPostDate) ||
                                                post.getCreatedAt().after(lastPostDate))) {
                                            //Not older than the last post. Add at 0
                                            postsList.add(0, post);
                                            if (postsListener != null) {
                                                postsListener.onNewPost(post);
                                            }
                                        }
                                    } catch (Exception ignored) {
                                    }
                                }
                            }
                            break;
                        case MODIFIED:
                            // A modified post already in the list is replaced at the same index;
                            // others are ignored.
                            int position2 = postsList.indexOf(post);
                            if (position2 >= 0) {
                                postsList.set(position2, post);
                                if (postsListener != null) {
                                    postsListener.onPostUpdated(position2, post);
                                }
                            }
                            break;
                        case REMOVED:
                            // The callback gets the index the post had before it was removed.
                            int position3 = postsList.indexOf(post);

                            if (position3 >= 0) {
                                postsList.remove(position3);
                                if (postsListener != null) {
                                    postsListener.onPostRemoved(position3, post);
                                }
                            }
                            break;
                    }
                }
            }
        }));
    }

    /**
     * Fetches the next 20 posts after the cursor, storing the advanced query back in query20Posts
     * so later calls continue from it. A non-empty page moves the cursor, is decoded off the main
     * thread and appended to postsList; an empty or failed page reports onNoMorePosts and keeps
     * the cursor.
     */
    public void getMorePosts() {
        if (lastVisiblePost != null) {
            query20Posts = query20Posts.startAfter(lastVisiblePost);
        }

        query20Posts.get().addOnCompleteListener(task -> {
            if (task.isSuccessful() && task.getResult() != null &&
                    !task.getResult().isEmpty()) {
                lastVisiblePost =
                        task.getResult().getDocuments().get(task.getResult().getDocuments().size() - 1);

                ExecutorService executor = Executors.newSingleThreadExecutor();
                Handler handler = new Handler(Looper.getMainLooper());
                executor.execute(() -> {
                    List<FireStoreOrder> posts = task.getResult().toObjects(FireStoreOrder.class);
                    postsList.addAll(posts);

                    handler.post(() -> {
                        if (postsListener != null) {
                            if (AppUtils.isListFilled(posts)) {
                                postsListener.onMoreDataReceived(posts);
                            } else {
                                postsListener.onNoMorePosts();
                            }
                        }
                    });
                });
            } else {
                if (postsListener != null) {
                    postsListener.onNoMorePosts();
                }
            }
        });
    }

    /**
     * Returns the live list itself, the one whose indexes PostsListener reports; loaders and the
     * live listener keep changing it.
     */
    public List<FireStoreOrder> getPostsList() {
        return postsList;
    }

    /**
     * Returns only the published, distance-sorted stores, whose indexes StoresListener reports;
     * unpublished stores held in storesList are not exposed.
     */
    public List<StoreList> getStoresList() {
        return publishedStoresList;
    }

    /**
     * Detaches the live message listener and clears its key so the next getMessagesList attaches a
     * new one; messagesList is kept, so that call replays it and resumes after its newest message.
     * Errors are swallowed.
     */
    public void removeMessagesListener() {
        try {
            if (registrationMap.get(TAG_MESSAGES_LISTENER) != null) {
                registrationMap.get(TAG_MESSAGES_LISTENER).remove();
                registrationMap.remove(TAG_MESSAGES_LISTENER);
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * With no registration, requireNonNull throws and the catch still clears the key, so either
     * way the next load attaches a new listener; the posts list and cursor are kept.
     */
    public void removePostsRealtimeQuery() {
        try {
            Objects.requireNonNull(registrationMap.get(TAG_POSTS_LISTENER)).remove();
            registrationMap.remove(TAG_POSTS_LISTENER);
        } catch (Exception ignored) {
            registrationMap.remove(TAG_POSTS_LISTENER);
        }
    }

    /**
     * Detaches the store child listener and clears the stores callback, so one must be set again
     * to get updates. storesListChildQuery keeps its value, so a later listenToStores with
     * unchanged zones and a filled map takes the cached path and re-attaches through
     * startStoresRealtimeQuery.
     */
    public void removeStoresRealtimeQuery() {
        try {
            if (storesListChildQuery != null && storesListQuery != null) {
                storesListQuery.removeEventListener(storesListChildQuery);
            }
            storesListener = null;
        } catch (Exception ignored) {
        }
    }

    /**
     * One callback is held per collection; setting another replaces it, and null stops
     * notifications.
     */
    public void setMessagesListener(MessagesListener listener) {
        this.messagesListener = listener;
    }

    public void setPostsListener(PostsListener listener) {
        this.postsListener = listener;
    }

    public void setStoresListener(StoresListener listener) {
        this.storesListener = listener;
    }

    /**
     * Receives message changes; positions refer to the newest-first message list, and
     * onDataReceived gets that whole list.
     */
    public interface MessagesListener {
        void onDataReceived(List<DiscussionMessage> messages);

        void onNewMessageReceived(DiscussionMessage message);

        void onMoreMessagesLoaded(List<DiscussionMessage> messages);

        void onMessageUpdated(int position, DiscussionMessage message);

        /**
         * Removal is identified by the message id only.
         */
        void onMessageRemoved(String id);
    }

    /**
     * Receives post changes; positions refer to the list returned by getPostsList.
     */
    public interface PostsListener {
        /**
         * May receive null after an empty first page, right after a call with the empty list.
         */
        void onDataReceived(List<FireStoreOrder> posts);

        void onNewPost(FireStoreOrder post);

        void onMoreDataReceived(List<FireStoreOrder> posts);

        void onNoMorePosts();

        /**
         * The position is the post's index, which the update leaves unchanged.
         */
        void onPostUpdated(int position, FireStoreOrder post);

        /**
         * The position is where the post was before its removal.
         */
        void onPostRemoved(int position, FireStoreOrder post);
    }

    /**
     * Receives store changes; positions refer to the published list returned by getStoresList.
     */
    public interface StoresListener {
        void onDataReceived(List<StoreList> storesList);

        /**
         * Called for an empty or cancelled read, and when a load finds no published store.
         */
        void onNoStoresFound();

        void onSingleStoreReceived(int position, StoreList storeList);

        /**
         * The position is where the store was before its removal.
         */
        void onSingleStoreRemoved(int position, StoreList store);

        void onSingleStoreUpdated(int position, StoreList store);
    }
}
