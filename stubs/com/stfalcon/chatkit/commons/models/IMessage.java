// Stand-in for the chatkit library (not served by the registry; own code, not chatkit's): a chat message.
package com.stfalcon.chatkit.commons.models;

import java.util.Date;

public interface IMessage {
    String getId();
    String getText();
    IUser getUser();
    Date getCreatedAt();
}
