// Stand-in for the chatkit library (not served by the registry; own code, not chatkit's): a conversation.
package com.stfalcon.chatkit.commons.models;

import java.util.List;

public interface IDialog<MESSAGE extends IMessage> {
    String getId();
    String getDialogPhoto();
    String getDialogName();
    List<? extends IUser> getUsers();
    MESSAGE getLastMessage();
    void setLastMessage(MESSAGE message);
    int getUnreadCount();
}
