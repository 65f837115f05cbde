// Stand-in for the chatkit library (not served by the registry; own code, not chatkit's): which layout and view holder show a message.
package com.stfalcon.chatkit.messages;

import android.view.View;
import android.widget.TextView;

import androidx.annotation.LayoutRes;
import androidx.recyclerview.widget.RecyclerView;

import com.stfalcon.chatkit.commons.models.IMessage;

import java.text.DateFormat;

public class MessageHolders {
    @LayoutRes int incomingTextLayout;
    Class<? extends BaseMessageViewHolder> incomingTextHolder = IncomingTextMessageViewHolder.class;

    public MessageHolders setIncomingTextLayout(@LayoutRes int layout) {
        incomingTextLayout = layout;
        return this;
    }

    public MessageHolders setIncomingTextHolder(Class<? extends BaseMessageViewHolder> holder) {
        incomingTextHolder = holder;
        return this;
    }

    public abstract static class BaseMessageViewHolder<MESSAGE extends IMessage> extends RecyclerView.ViewHolder {
        protected final Object payload;

        public BaseMessageViewHolder(View itemView, Object payload) {
            super(itemView);
            this.payload = payload;
        }

        public abstract void onBind(MESSAGE message);
    }

    /** Binds the time of the message into a view with the id messageTime, if the layout has one. */
    public static class IncomingTextMessageViewHolder<MESSAGE extends IMessage> extends BaseMessageViewHolder<MESSAGE> {
        public IncomingTextMessageViewHolder(View itemView, Object payload) {
            super(itemView, payload);
        }

        @Override
        public void onBind(MESSAGE message) {
            int id = itemView.getResources().getIdentifier("messageTime", "id", itemView.getContext().getPackageName());
            View time = id == 0 ? null : itemView.findViewById(id);
            if (time instanceof TextView && message.getCreatedAt() != null) {
                ((TextView) time).setText(DateFormat.getTimeInstance(DateFormat.SHORT).format(message.getCreatedAt()));
            }
        }
    }
}
