/*
 * Firestore bean for a reaction to a post, mapping fields to snake_case names with the Firestore
 * PropertyName annotation. The three-argument constructor fills the reacting user from a
 * UserProfile and the post fields from a FireStoreOrder. It also stamps the creation time shifted
 * by an offset held in BasicActivity.
 */
package app.data;

import com.google.firebase.firestore.PropertyName;

import java.util.Date;

import project.iobird.menutiumandroid.controls.BasicActivity;
import project.iobird.menutiumandroid.models.FireStoreOrder;
import project.iobird.menutiumandroid.models.UserProfile;

public class Reaction {
    /**
     * Type string for heart reactions; the constructor stores whatever string it receives as the
     * type.
     */
    public static String TYPE_HEART = "heart";
    private String reactionId;
    private String postId;
    private String postAuthorId;
    private String postAuthorName;
    private String userId;
    private String userName;
    private String userProfilePhoto;
    private String type;
    private Date createdAt;

    public Reaction() {
    }

    @PropertyName("created_at")
    public Date getCreatedAt() {
        return createdAt;
    }

    @PropertyName("post_owner_id")
    public String getPostAuthorId() {
        return postAuthorId;
    }

    @PropertyName("post_owner_name")
    public String getPostAuthorName() {
        return postAuthorName;
    }

    @PropertyName("post_id")
    public String getPostId() {
        return postId;
    }

    @PropertyName("reaction_id")
    public String getReactionId() {
        return reactionId;
    }

    public String getType() {
        return type;
    }

    @PropertyName("user_id")
    public String getUserId() {
        return userId;
    }

    @PropertyName("user_name")
    public String getUserName() {
        return userName;
    }

    @PropertyName("user_profile_photo")
    public String getUserProfilePhoto() {
        return userProfilePhoto;
    }

    @PropertyName("created_at")
    public void setCreatedAt(Date createdAt) {
        this.createdAt = createdAt;
    }

    @PropertyName("post_owner_id")
    public void setPostAuthorId(String postAuthorId) {
        this.postAuthorId = postAuthorId;
    }

    @PropertyName("post_owner_name")
    public void setPostAuthorName(String postAuthorName) {
        this.postAuthorName = postAuthorName;
    }

    @PropertyName("post_id")
    public void setPostId(String postId) {
        this.postId = postId;
    }

    @PropertyName("reaction_id")
    public void setReactionId(String reactionId) {
        this.reactionId = reactionId;
    }

    public void setType(String type) {
        this.type = type;
    }

    @PropertyName("user_id")
    public void setUserId(String userId) {
        this.userId = userId;
    }

    @PropertyName("user_name")
    public void setUserName(String userName) {
        this.userName = userName;
    }

    @PropertyName("user_profile_photo")
    public void setUserProfilePhoto(String userProfilePhoto) {
        this.userProfilePhoto = userProfilePhoto;
    }

    /**
     * reactionId and userId are both set to the profile uid, and type comes from the id argument.
     * Null user or author names become "", and the photo stays null unless both the photo and its
     * URL exist. A null profile or post throws NullPointerException.
     */
    public Reaction(String id, UserProfile userProfile, FireStoreOrder post) {
        this.reactionId = userProfile.getUid();
        this.postId = post.getOrderId();
        this.postAuthorId = post.getUserUid();
        this.postAuthorName = post.getUserName() != null ? post.getUserName() : "";
        this.userId = userProfile.getUid();
        this.userName = userProfile.getName() != null ? userProfile.getName() : "";
        if (userProfile.getPhoto() != null && userProfile.getPhoto().getUrl() != null) {
            this.userProfilePhoto = userProfile.getPhoto().getUrl();
        }
        this.type = id;
        // Device time minus the offset. Example: with the clock at 1,000,000 ms and an offset of
        // 2,000 ms, createdAt is 998,000 ms.
        Date date = new Date(System.currentTimeMillis() - BasicActivity.timeDifferenceFromServer);
        this.createdAt = date;
    }
}
