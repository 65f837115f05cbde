/*
 * Firestore model of a chat discussion between members, with last-message details and timestamps.
 * Loading the "users" list through setDiscussionMembers computes a display name and photo relative
 * to the signed-in Firebase user, and the excluded getters hand these to the chat list.
 * Discussions are equal by discussionID and sort by updatedAt. The creating constructor stamps
 * both dates from the server-adjusted local clock and sets the type to "order".
 */
package project.iobird.menutiumandroid.models;

import androidx.annotation.Nullable;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.Exclude;
import com.google.firebase.firestore.PropertyName;
import com.google.firebase.firestore.ServerTimestamp;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

import com.stfalcon.chatkit.commons.models.IMessage;

import project.iobird.menutiumandroid.controls.BasicActivity;

public class Discussion implements Serializable, Comparable<Discussion> {

    private String discussionID;
    private List<DiscussionMember> discussionMembers;
    /**
     * Stored as "users_ids", next to the member objects stored under "users"; nothing here keeps
     * the two lists in step.
     */
    private List<String> usersIDs;
    private Date createdAt;
    private Date updatedAt;
    private String myLastMessage;
    private String dialogName;
    private String dialogPhoto;
    private int unreadCount;
    private String lastMessageType;
    private String lastMessageAuthorId;
    private String lastMessageAuthorName;
    private String type;
    /**
     * An instance field rather than a static one, but it is private with no getter, so Firestore
     * does not write it.
     */
    private final String NAME_SEPARATOR = ", ";

    public Discussion() {

    }

    @PropertyName("discussion_id")
    public String getDiscussionID() {
        return discussionID;
    }

    @PropertyName("discussion_id")
    public void setDiscussionID(String discussionID) {
        this.discussionID = discussionID;
    }

    @Exclude
    public IMessage getLastMessage() {
        return null;
    }

    @Exclude
    public void setLastMessage(IMessage message) {
    }

    @PropertyName("users_ids")
    public List<String> getUsersIDs() {
        return usersIDs;
    }

    @PropertyName("users_ids")
    public void setUsersIDs(List<String> usersIDs) {
        this.usersIDs = usersIDs;
    }

    @PropertyName("users")
    public List<DiscussionMember> getDiscussionMembers() {
        return discussionMembers;
    }

    /**
     * Firestore calls this for "users", so loaded discussions get dialogName and dialogPhoto here.
     * The constructor assigns the list directly, which leaves both null for discussions built
     * locally.
     */
    @PropertyName("users")
    public void setDiscussionMembers(List<DiscussionMember> discussionMembers) {
        this.discussionMembers = discussionMembers;
        extractDataForIDialog();
    }

    @PropertyName("created_at")
    @ServerTimestamp
    public Date getCreatedAt() {
        return createdAt;
    }

    @PropertyName("created_at")
    public void setCreatedAt(Date createdAt) {
        this.createdAt = createdAt;
    }

    @PropertyName("updated_at")
    @ServerTimestamp
    public Date getUpdatedAt() {
        return updatedAt;
    }

    @Exclude
    public int getUnreadCount() {
        return 0;
    }

    @Exclude
    public void setUnreadCount(int unreadCount) {
        this.unreadCount = unreadCount;
    }

    @PropertyName("updated_at")
    public void setUpdatedAt(Date updatedAt) {
        this.updatedAt = updatedAt;
    }

    @PropertyName("last_message_author_id")
    public String getLastMessageAuthorId() {
        return lastMessageAuthorId;
    }

    @PropertyName("last_message_author_id")
    public void setLastMessageAuthorId(String lastMessageAuthorId) {
        this.lastMessageAuthorId = lastMessageAuthorId;
    }

    @PropertyName("last_message_author_name")
    public String getLastMessageAuthorName() {
        return lastMessageAuthorName;
    }

    @PropertyName("last_message_author_name")
    public void setLastMessageAuthorName(String lastMessageAuthorName) {
        this.lastMessageAuthorName = lastMessageAuthorName;
    }

    @PropertyName("last_message_type")
    public String getLastMessageType() {
        return lastMessageType;
    }

    @PropertyName("last_message_type")
    public void setLastMessageType(String lastMessageType) {
        this.lastMessageType = lastMessageType;
    }

    @PropertyName("last_message")
    public String getMyLastMessage() {
        return myLastMessage;
    }

    @PropertyName("last_message")
    public void setMyLastMessage(String myLastMessage) {
        this.myLastMessage = myLastMessage;
    }

    @Exclude
    public String getDialogPhoto() {
        return dialogPhoto;
    }

    @Exclude
    public String getDialogName() {
        return dialogName;
    }

    @Exclude
    public String getId() {
        return discussionID;
    }

    @Exclude
    public List<DiscussionMember> getUsers() {
        return discussionMembers;
    }

    /**
     * With exactly two members, the other member's name and photo are used. Otherwise the names of
     * everyone except the current user are joined by NAME_SEPARATOR, and the photo comes from the
     * last such member; for example, members me, "Ann Lee" and "Bo Ray" give "Ann Lee, Bo Ray".
     * Any exception, such as there being no signed-in user, is swallowed and leaves the fields as
     * they were set so far.
     */
    private void extractDataForIDialog() {
        try {
            if (discussionMembers != null && discussionMembers.size() > 0) {
                if (discussionMembers.size() == 2) { //Direct discussion: show the other member
                    if (discussionMembers.get(0).getId().equals(FirebaseAuth.getInstance().getCurrentUser().getUid())) {
                        dialogName = discussionMembers.get(1).getName();
                        dialogPhoto = discussionMembers.get(1).getProfilePhoto();
                    } else {
                        dialogName = discussionMembers.get(0).getName();
                        dialogPhoto = discussionMembers.get(0).getProfilePhoto();
                    }
                } else {//Group discussion: join the other members' names
                    StringBuilder nameBuilder = new StringBuilder();
                    for (int i = 0; i < discussionMembers.size(); i++) {
                        DiscussionMember discussionMember = discussionMembers.get(i);
                        if (!discussionMember.getId().equals(FirebaseAuth.getInstance().getCurrentUser().getUid())) {
                            dialogPhoto = discussionMember.getProfilePhoto();
                            if (nameBuilder.length() > 0) {
                                nameBuilder.append(NAME_SEPARATOR);
                            }
                            nameBuilder.append(discussionMember.getName());
                        }
                    }
                    dialogName = nameBuilder.toString();
                }
            }
        } catch (Exception e) {
        }
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    @Override
    public boolean equals(@Nullable Object o) {
        try {
            // Returns false for any argument that is not a Discussion, and also whenever this
            // discussionID is null, because the NullPointerException is caught; hashCode maps a
            // null id to 0.
            return o instanceof Discussion && discussionID.equals(((Discussion) o).getDiscussionID());
        } catch (Exception e) {
            return false;
        }

    }

    @Override
    public int hashCode() {
        return discussionID != null ? discussionID.hashCode() : 0;
    }

    @Override
    public int compareTo(Discussion discussion) {
        try {
            // Sorts ascending by updatedAt; if either date is missing, the exception is caught and
            // the pair compares as 0.
            return updatedAt.compareTo(discussion.getUpdatedAt());
        } catch (Exception e) {
            return 0;
        }
    }

    //Construct for normal discussion
    public Discussion(String discussionID, List<String> usersIDs, List<DiscussionMember> discussionMembers) {
        this.discussionID = discussionID;
        this.usersIDs = usersIDs;
        this.discussionMembers = discussionMembers;
        try {
            // Local time shifted by BasicActivity.timeDifferenceFromServer; for example, a clock
            // reading of 1,000,000 ms and a difference of 2,000 ms give 998,000 ms. updatedAt then
            // gets the same Date object.
            this.createdAt = new Date(System.currentTimeMillis() - BasicActivity.timeDifferenceFromServer);
        } catch (Exception e) {
        }
        this.updatedAt = createdAt;
        type = "order";
    }
}
