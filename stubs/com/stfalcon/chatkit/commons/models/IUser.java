// Stand-in for the chatkit library (not served by the registry; own code, not chatkit's): a chat member.
package com.stfalcon.chatkit.commons.models;

public interface IUser {
    String getId();
    String getName();
    String getAvatar();
}
