/*
 * Shows one support discussion as a chat and sends text messages into it, backed by Firestore. The
 * Discussion arrives as a fragment argument or, failing that, is fetched by the "discussion_id"
 * extra of the host activity's intent. Only once it is known does initViews build the ChatKit
 * adapter and input, and startMessagesListener feed that adapter. The listener is registered in
 * onResume and removed in onPause, so messages stream only while the fragment is visible. A
 * message is written in one batch with the discussion summary, and a failed write removes it from
 * the list again; a closed discussion refuses new text and shows a dialog instead.
 */
package project.iobird.menutiumandroid;

import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import app.imaging.GlideApp;
import com.bumptech.glide.request.RequestOptions;
import android.content.Context;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.SetOptions;
import com.google.firebase.firestore.WriteBatch;
import com.stfalcon.chatkit.messages.MessageHolders;
import com.stfalcon.chatkit.messages.MessageInput;
import com.stfalcon.chatkit.messages.MessagesList;
import com.stfalcon.chatkit.messages.MessagesListAdapter;

import app.auth.AppUtils;
import app.auth.FirebaseAuthHelper;
import app.auth.FirestoreDataManager;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import project.iobird.menutium.R;
import project.iobird.menutiumandroid.controls.BasicActivity;
import project.iobird.menutiumandroid.controls.Constants;
import project.iobird.menutiumandroid.models.Discussion;
import project.iobird.menutiumandroid.models.DiscussionMember;
import project.iobird.menutiumandroid.models.DiscussionMessage;


public class ChatFragment extends Fragment{
    /**
     * Older pages are requested only once the adapter holds more than startTotal+1 items, which is
     * more than one.
     */
    private static final int startTotal = 0;

    /**
     * Set from the "DISCUSSION" argument in onCreate or from the Firestore fetch in onCreateView;
     * most methods dereference it, so they must run only after it is non-null.
     */
    public Discussion discussion;
    public MessagesListAdapter<DiscussionMessage> adapter;
    public FirestoreDataManager messagesManager = new FirestoreDataManager(getContext());
    public MessageInput messageInput;
    public View rootView;
    /**
     * Members keyed by user id, used to attach the author to each incoming message; refilled from
     * discussion.getUsers() whenever it holds fewer entries than the discussion has users.
     */
    public Map<String, DiscussionMember> membersById = new HashMap<>();
    public String currentUserId;
    public DiscussionMember currentMember;
    public String discussionId;
    /**
     * When true, sendText refuses to send and shows the dialog from showClosedDialog instead.
     */
    public boolean closed = false;

    /**
     * Packs the discussion and the closed flag into the arguments bundle, which onCreate reads
     * back under the same keys.
     */
    public static ChatFragment newInstance(Discussion discussion, Boolean isClosed) {
        ChatFragment fragment = new ChatFragment();
        Bundle args = new Bundle();
        args.putSerializable("DISCUSSION", discussion);
        args.putBoolean("CLOSED", isClosed);
        fragment.setArguments(args);
        return fragment;
    }

    public ChatFragment() {
        // Required empty public constructor
    }

    /**
     * Called by the adapter's load-more callback, which ignores page and totalItemsCount; the
     * older messages come back through onMoreMessagesLoaded in startMessagesListener.
     */
    private void loadMoreMessages(int page, int totalItemsCount) {
        if (adapter.getItemCount() > startTotal+1) {
            messagesManager.getMoreMessages(discussion.getDiscussionID());
        }
    }

    /**
     * Image loader handed to the adapter: it shows the profile placeholder while loading and on
     * error, then fades the picture in over 1000 ms.
     */
    private void loadAvatar(ImageView imageView, String url, Object payload) {
        GlideApp.with(getContext())
                .load(url)
                .apply(Constants
                .getGlideRequestOptions(Constants.GlideQuality.HIGH)
                .centerCrop()
                .placeholder(R.drawable.profile_photo_placeholder)
                .error(R.drawable.profile_photo_placeholder)
                )
                .transition(DrawableTransitionOptions.withCrossFade(1000))
                .into(imageView);
    }

    /**
     * Truncates a quarter of the display height in pixels, e.g. a 1920 px tall display gives 480.
     */
    public static int getQuarterScreenHeight(Context ctx){
        return (int) (getDisplayMetrics(ctx).heightPixels *.25f);
    }

    /**
     * Returns the default display's metrics. If the window service is null the metrics stay as
     * freshly constructed; if reading them throws, the error goes to Crashlytics and the metrics
     * reset to defaults. Callers therefore always get an object.
     */
    public static DisplayMetrics getDisplayMetrics(Context ctx) {
        DisplayMetrics metrics = new DisplayMetrics();
        try {
            WindowManager windowService = (WindowManager) ctx.getSystemService(Context.WINDOW_SERVICE);
            Display disp = null;
            if (windowService != null) {
                disp = windowService.getDefaultDisplay();
                disp.getMetrics(metrics);
            }
        } catch (Exception ex) {
            FirebaseCrashlytics.getInstance().recordException(ex);
            metrics.setToDefaults();
        }

        return metrics;
    }

    /**
     * The returned value tells MessageInput whether the text was taken. For a closed discussion it
     * shows the dialog without an exit action and sends nothing.
     */
    private boolean sendText(CharSequence text) {
        if(closed){
            showClosedDialog(false);
            return false;
        }else {
            DiscussionMessage message = createMessage(text.toString());
            if (message != null) {
                saveMessage(message);
                return true;
            } else {
                return false;
            }
        }
        }

    /**
     * Writes the discussion summary and the message in one batch, so both land or neither does.
     * The author name falls back to "Unknown" when the current user is not in membersById.
     */
    public final void saveMessage(DiscussionMessage message){
            WriteBatch batch = FirebaseFirestore.getInstance().batch();
            Map<String, Object> discussionMap = new HashMap<>();
            discussionMap.put("last_message" , message.getMessageBody());
            discussionMap.put("last_message_author_id" , currentUserId);
            discussionMap.put("last_message_author_name" , membersById.get(currentUserId) != null ? membersById.get(currentUserId).getName() : "Unknown");
            discussionMap.put("last_message_type" , "text");
            discussionMap.put("updated_at" , message.getCreatedAt());

            // Merge keeps the discussion document's other fields and overwrites only these summary
            // fields.
            batch.set(
                    FirebaseFirestore.getInstance().collection("Discussions").document(discussion.getDiscussionID()),
                    discussionMap,
                    SetOptions.merge()
            );

            // The message is stored under the id that createMessage generated, so deleteById below
            // finds the same message in the adapter.
            batch.set(FirebaseFirestore.getInstance().collection("Discussions").document(discussion.getDiscussionID())
                    .collection("Messages").document(message.getId()), message);
            batch.commit().addOnCompleteListener(new OnCompleteListener<Void>() {
                @Override
                public void onComplete(@NonNull Task<Void> task) {
                    // On a failed commit the user sees an error for 6000 ms, and the message is
                    // removed from the adapter in case the listener has already shown it. Nothing
                    // happens if the fragment is detached.
                    if (!task.isSuccessful()) {
                        if (getActivity() != null) {
                            ((BasicActivity) getActivity()).displayMessage(R.string.unable_to_send_message,R.color.red_message,6000);
                            if (adapter != null) {
                                adapter.deleteById(message.getId());
                            }
                        }
                    }
                }
            });
    }



    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            discussion = (Discussion) getArguments().getSerializable("DISCUSSION");
            closed = getArguments().getBoolean("CLOSED");
        }
            // Prefers the cached profile's uid and otherwise takes the signed-in Firebase Auth
            // user.
            currentUserId = BasicActivity.currentUserProfile != null ? BasicActivity.currentUserProfile.getUid() : FirebaseAuthHelper.getCurrentUser().getUid();
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_chat, container, false);

        // Without an argument, the discussion is fetched by the intent's "discussion_id"; the view
        // is returned empty and filled in once the fetch completes.
        if(this.discussion == null && getActivity() != null){
            Bundle extras = getActivity().getIntent().getExtras();
            if(extras != null && extras.containsKey("discussion_id")) {
                discussionId = extras.getString("discussion_id");
                // Removing the extra means a later creation of this fragment on the same intent
                // does not fetch it again.
                getActivity().getIntent().removeExtra("discussion_id");
                FirebaseFirestore.getInstance().collection("Discussions")
                        .document(discussionId)
                        .get()
                        .addOnCompleteListener(new OnCompleteListener<DocumentSnapshot>() {
                            @Override
                            public void onComplete(@NonNull Task<DocumentSnapshot> task) {
                                if(task.isSuccessful() && task.getResult() != null && task.getResult().exists()){
                                    discussion = task.getResult().toObject(Discussion.class);
                                    if(discussion != null){

                                       // A discussion is closed one day after it was created
                                       if(new Date(System.currentTimeMillis() - BasicActivity.timeDifferenceFromServer).getTime()-discussion.getCreatedAt().getTime() >= 24 * 60 * 60 * 1000){
                                         closed = true;
                                       }

                                        // The listener is started here because onResume already
                                        // ran while discussion was still null and skipped it.
                                        initViews(rootView);
                                        startMessagesListener();
                                    }else if(getActivity() != null){
                                        ((BasicActivity) getActivity()).displayMessage(R.string.cannot_load_discussion,R.color.red_message,6000);
                                    }
                                }else if(getActivity() != null){
                                    ((BasicActivity) getActivity()).displayMessage(R.string.cannot_load_discussion,R.color.red_message,6000);
                                }
                            }
                        });
            }
        }else{
           // When the discussion came from the arguments, only the views are set up here; onResume
           // starts the listener.
           initViews(rootView);
        }


        return rootView;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stops live updates while paused; onResume registers a fresh listener.
        messagesManager.removeMessagesListener();
    }

    @Override
    public void onResume() {
        super.onResume();
        if(getActivity() != null){
            ((BasicActivity) getActivity()).progressBar.setVisibility(View.GONE);
        }
        if(discussion != null){
            startMessagesListener();
        }

    }

    public final DiscussionMessage createMessage(String messageBody) {
        // document() with no path makes a random id locally, so the message has its id before
        // anything is written.
        String messageId = FirebaseFirestore.getInstance().collection("Discussions").document(discussion.getDiscussionID()).collection("Messages").document().getId();
        DiscussionMessage discussionMessage = new DiscussionMessage();
        discussionMessage.setId(messageId);
        discussionMessage.setUser(currentMember);
        discussionMessage.setAuthorID(currentUserId);
        discussionMessage.setMessageBody(messageBody);
        // createdAt uses the same server-corrected clock as the closed check.
        discussionMessage.setCreatedAt(new Date(System.currentTimeMillis()-BasicActivity.timeDifferenceFromServer));
        return discussionMessage;
    }

    /**
     * Must run after discussion is set. It picks the current member and sets the title, then
     * builds the adapter with currentUserId as the sender id so ChatKit can tell outgoing from
     * incoming messages. Last, it wires the load-more, click and send callbacks.
     */
    public final void initViews(View rootView) {
        if(discussion != null) {
            // If several users share the current id the last one wins; if none matches,
            // currentMember stays null and sent messages carry no user.
            for (DiscussionMember user : discussion.getUsers()) {
                if (user.getId().equals(currentUserId)) {
                    currentMember = user;
                }
            }
        }

        if(discussion != null && getActivity() != null) {
            ((BasicActivity) getActivity()).setTitleAndManageAppBarComponentsVisibility(getString(R.string.support_about_order),false,true,false);
        }

        int quarterHeight = getQuarterScreenHeight(getContext());

        int marginToSet = quarterHeight/2;

        MessagesList messagesList = rootView.findViewById(R.id.messagesList);

        MessageHolders holdersConfig = new MessageHolders()
                .setIncomingTextLayout(R.layout.item_custom_incoming_text_message);

        // Incoming text bubbles use the custom holder below, which also shows the author's name.
        holdersConfig.setIncomingTextHolder(CustomIncomingMessageViewHolder.class);
        this.adapter = new MessagesListAdapter<>(currentUserId, holdersConfig,(imageView, url, payload) -> this.loadAvatar(imageView, url, payload));
        this.adapter.setLoadMoreListener((page, totalItemsCount) -> this.loadMoreMessages(page, totalItemsCount));
        this.adapter.setOnMessageViewClickListener((view, message) -> onMessageClick(view,message));
        messagesList.setAdapter(this.adapter);

        messageInput = rootView.findViewById(R.id.message_input);
        messageInput.setInputListener(input -> sendText(input));
    }

    public static void onMessageClick(View view, DiscussionMessage message){
        // Clicking a message has no action
    }

    /**
     * Does nothing unless closed. With exitOnClick, pressing OK pops this fragment off the back
     * stack; otherwise the dialog only informs. Exceptions from building the dialog or from
     * popping are swallowed.
     */
    public final void showClosedDialog(boolean exitOnClick){
        if(closed){
            try {
                AppUtils.createInformationDialog(getContext(), R.string.discussion_closed_title, R.string.discussion_with_support_closed, android.R.string.ok, false, exitOnClick? new Callable<Void>() {
                    @Override
                    public Void call() {
                        try {

                            getActivity().getSupportFragmentManager().popBackStackImmediate();
                        }catch (Exception e){

                        }
                        return null;
                    }
                } : null);
            }catch(Exception ex){

            }
        }
    }

    /**
     * Registers the callbacks first and requests the first page afterwards, so the initial result
     * reaches onDataReceived.
     */
    public final void startMessagesListener(){
        messagesManager.setMessagesListener(new FirestoreDataManager.MessagesListener() {
            @Override
            public void onDataReceived(List<DiscussionMessage> list) {
                if(adapter != null) {
                    // Refills membersById when it has fewer entries than the discussion's users;
                    // put replaces any entry with the same id.
                    if(membersById.isEmpty() || membersById.size() < discussion.getUsers().size()) {
                        for (DiscussionMember user : discussion.getUsers()) {
                            membersById.put(user.getId(), user);
                        }
                    }
                    // A non-empty first page hides the empty-state layout, and a closed discussion
                    // shows the dialog without exit. An empty, closed discussion shows it with
                    // exit, since there is nothing to read.
                    if(list != null && !list.isEmpty()) {
                        if(closed){
                            showClosedDialog(false);
                        }
                        rootView.findViewById(R.id.no_messages_layout).setVisibility(View.GONE);
                        for (Object messageObj : list) {
                            DiscussionMessage message = (DiscussionMessage) messageObj;
                            message.setUser(membersById.get(message.getAuthorID()));
                            List<DiscussionMessage> newList = new ArrayList<>();
                            // update returns false when the adapter has no message with that id,
                            // and only then is the message added to the end. A repeated delivery
                            // therefore replaces the message instead of duplicating it; each
                            // message goes in its own one-element list.
                            if (!adapter.update(message)) {
                                newList.add(0, message);
                            }
                            if (!newList.isEmpty()) {
                                adapter.addToEnd(newList, false);
                            }
                        }
                    }else{
                        rootView.findViewById(R.id.no_messages_layout).setVisibility(View.VISIBLE);
                        if(closed){
                            showClosedDialog(true);
                        }
                    }
                }
            }

            @Override
            public void onNewMessageReceived(DiscussionMessage message) {
                // Hides the empty-state layout even before the adapter is checked.
                rootView.findViewById(R.id.no_messages_layout).setVisibility(View.GONE);
                if(adapter != null) {
                    if(membersById.isEmpty() || membersById.size() < discussion.getUsers().size()) {
                        for (DiscussionMember user : discussion.getUsers()) {
                            membersById.put(user.getId(), user);
                        }
                    }
                    DiscussionMessage discussionMessage = message;
                    discussionMessage.setUser(membersById.get(discussionMessage.getAuthorID()));
                    // New messages go to the start, the newest side, and the list scrolls to them.
                    adapter.addToStart(discussionMessage, true);
                }
            }

            @Override
            public void onMoreMessagesLoaded(List<DiscussionMessage> list) {
                if(adapter != null) {
                    if(membersById.isEmpty() || membersById.size() < discussion.getUsers().size()) {
                        for (DiscussionMember user : discussion.getUsers()) {
                            membersById.put(user.getId(), user);
                        }
                    }
                    for (Object messageObj : list) {
                        DiscussionMessage discussionMessage = (DiscussionMessage) messageObj;
                        discussionMessage.setUser(membersById.get(discussionMessage.getAuthorID()));
                    }
                    // Older pages are added at the end, the history side, in the order received.
                    adapter.addToEnd(list, false);
                }
            }

            @Override
            public void onMessageRemoved(String messageId) {
                if (adapter != null) {
                    adapter.deleteById(messageId);
                }
            }

            @Override
            public void onMessageUpdated(int position, DiscussionMessage message) {
                if (adapter != null) {
                    if(membersById.isEmpty() || membersById.size() < discussion.getUsers().size()) {
                        for (DiscussionMember user : discussion.getUsers()) {
                            membersById.put(user.getId(), user);
                        }
                    }
                    DiscussionMessage discussionMessage = message;
                    discussionMessage.setUser(membersById.get(discussionMessage.getAuthorID()));
                    // Replaces the message with the same id; the position argument is not used.
                    adapter.update(discussionMessage);
                }
            }
        });
        messagesManager.getMessagesList(discussion.getDiscussionID());
    }

    /**
     * Incoming text holder that also fills the author-name view from the message's user.
     */
    public static class CustomIncomingMessageViewHolder
            extends MessageHolders.IncomingTextMessageViewHolder<DiscussionMessage> {

        public TextView messageText;
        public TextView userNameText;

        public CustomIncomingMessageViewHolder(View itemView, Object payload) {
            super(itemView, payload);
            userNameText = itemView.findViewById(R.id.messageUserName);
            messageText = itemView.findViewById(R.id.messageText);
        }

        @Override
        public void onBind(DiscussionMessage message) {
            super.onBind(message);
            // A missing user or name shows as an empty name instead of failing.
            String userName = message.getUser() != null && message.getUser().getName() != null ? message.getUser().getName() : "";
            // e.g. "support desk one" has its last space at index 12, so "support desk" is shown.
            int lastSpace = userName.lastIndexOf(" ");
            // Show the name without its last word; single-word names are shown whole
            userNameText.setText(lastSpace >= 0 ? userName.substring(0, lastSpace) : userName);
            messageText.setText(message.getText());
        }
    }
}
