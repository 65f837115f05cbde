// Stand-in for the chatkit library (not served by the registry; own code, not chatkit's): keeps the messages, newest first (position 0 shows at the bottom).
package com.stfalcon.chatkit.messages;

import android.graphics.Color;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.stfalcon.chatkit.commons.ImageLoader;
import com.stfalcon.chatkit.commons.models.IMessage;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class MessagesListAdapter<MESSAGE extends IMessage> extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private static final int INCOMING = 1, OUTGOING = 2;

    public interface OnLoadMoreListener {
        void onLoadMore(int page, int totalItemsCount);
    }

    public interface OnMessageViewClickListener<MESSAGE extends IMessage> {
        void onMessageViewClick(View view, MESSAGE message);
    }

    private final String senderId;
    private final MessageHolders holders;
    /**
     * Stored but never read in this stub, whereas chatkit uses the image loader for avatars and
     * image messages.
     */
    private final ImageLoader imageLoader;
    private final List<MESSAGE> items = new ArrayList<>();
    private OnLoadMoreListener loadMoreListener;
    private OnMessageViewClickListener<MESSAGE> clickListener;
    private int lastLoadRequestedAt = -1;

    public MessagesListAdapter(String senderId, MessageHolders holders, ImageLoader imageLoader) {
        this.senderId = senderId;
        this.holders = holders;
        this.imageLoader = imageLoader;
    }

    public void setLoadMoreListener(OnLoadMoreListener listener) { loadMoreListener = listener; }

    public void setOnMessageViewClickListener(OnMessageViewClickListener<MESSAGE> listener) { clickListener = listener; }

    /** Adds a new message below the others. */
    public void addToStart(MESSAGE message, boolean scroll) {
        // The scroll flag is ignored in this stub, whereas chatkit scrolls the list to the newest
        // message when it is true.
        items.add(0, message);
        notifyItemInserted(0);
    }

    /** Adds older messages (given newest first, or oldest first with reverse) above the others. */
    public void addToEnd(List<MESSAGE> messages, boolean reverse) {
        List<MESSAGE> older = new ArrayList<>(messages);
        if (reverse) Collections.reverse(older);
        int start = items.size();
        items.addAll(older);
        notifyItemRangeInserted(start, older.size());
    }

    /** Replaces the message with the same id; false when there is none. */
    public boolean update(MESSAGE message) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).getId().equals(message.getId())) {
                items.set(i, message);
                notifyItemChanged(i);
                return true;
            }
        }
        return false;
    }

    public void deleteById(String id) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).getId().equals(id)) {
                items.remove(i);
                notifyItemRemoved(i);
                return;
            }
        }
    }

    public MESSAGE getItem(int position) {
        return items.get(position);
    }

    void loadMore() {
        if (loadMoreListener != null && items.size() != lastLoadRequestedAt) {
            lastLoadRequestedAt = items.size();
            loadMoreListener.onLoadMore(items.size() / 25 + 1, items.size());
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public int getItemViewType(int position) {
        MESSAGE m = items.get(position);
        // Only two view types exist in this stub, with no date headers or image types as in
        // chatkit.
        return m.getUser() != null && senderId != null && senderId.equals(m.getUser().getId()) ? OUTGOING : INCOMING;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        if (viewType == INCOMING && holders.incomingTextLayout != 0) {
            View view = LayoutInflater.from(parent.getContext()).inflate(holders.incomingTextLayout, parent, false);
            try {
                return holders.incomingTextHolder.getConstructor(View.class, Object.class).newInstance(view, null);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("Cannot create " + holders.incomingTextHolder, e);
            }
        }
        // Outgoing messages, and incoming ones without a custom layout, get a plain TextView here
        // instead of chatkit's styled bubble layouts.
        TextView text = new TextView(parent.getContext());
        text.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        text.setGravity(viewType == OUTGOING ? Gravity.END : Gravity.START);
        text.setPadding(24, 12, 24, 12);
        text.setTextColor(viewType == OUTGOING ? Color.rgb(0, 77, 64) : Color.BLACK);
        return new RecyclerView.ViewHolder(text) {};
    }

    @Override
    @SuppressWarnings("unchecked")
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        MESSAGE message = items.get(position);
        if (holder instanceof MessageHolders.BaseMessageViewHolder) {
            ((MessageHolders.BaseMessageViewHolder<MESSAGE>) holder).onBind(message);
        } else {
            ((TextView) holder.itemView).setText(message.getText());
        }
        holder.itemView.setOnClickListener(v -> {
            if (clickListener != null) clickListener.onMessageViewClick(v, message);
        });
    }
}
