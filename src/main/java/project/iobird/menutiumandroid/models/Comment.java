/*
 * Holds one comment on a post as a bean that Firestore maps to and from a document. It carries the
 * author, the post owner, timestamps, media, a link with preview data, mentions, hashtags and a
 * hearts count. A getter and setter that carry the same property name form a pair, so the field is
 * read and written under one snake_case document key. Members without the annotation use their
 * bean names. The comment id alone decides equality and the hash.
 */
package project.iobird.menutiumandroid.models;

import androidx.annotation.Nullable;

import com.google.firebase.firestore.Exclude;
import com.google.firebase.firestore.PropertyName;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

import project.iobird.menutiumandroid.RichLinkPreview.MetaData;

/**
 * Being Serializable lets a whole comment travel through Java serialization, separately from the
 * Firestore mapping.
 */
public class Comment implements Serializable {

    private String commentId;
    private String postId;
    private String authorId;
    private String authorName;
    private String authorProfilePhoto;

    private String postOwnerId;
    private String postOwnerName;

    private Date createdAt;
    private Date updatedAt;
    private String photo;
    private String text;
    private String video;
    private String link;
    private MetaData linkData;
    private List<String> mentions;
    private List<String> hashtags;
    /**
     * As a primitive it reads 0 until a value is set and can never be null.
     */
    private int heartsCount;

    /**
     * Two comments match only when they carry the same comment id. Text, hearts count and
     * timestamps are ignored, so an edited copy still equals the older one.
     */
    public boolean equals(@Nullable Object object) {
        boolean isEqual= false;

        try {
            if (object instanceof Comment) {
                // A null commentId on this side throws here, and the catch turns that into false.
                // This happens even when the argument is this same object.
                if (commentId.equals(((Comment) object).getCommentId())) {
                    isEqual = true;
                }
            }
        }catch (Exception e){
            // a comment without an id equals nothing
        }

        return isEqual;
    }

    /**
     * Hashes the id alone, so comments that are equal by id share a hash. A null id gives 0.
     */
    @Override
    public int hashCode() {
        return commentId != null ? commentId.hashCode() : 0;
    }

    /**
     * The matching setter names the same key, so Firestore reads and writes this field as
     * author_id. Renaming only one side would split the value across two keys.
     */
    @PropertyName("author_id")
    public String getAuthorId() {
        return authorId;
    }

    @PropertyName("author_name")
    public String getAuthorName() {
        return authorName;
    }

    @PropertyName("author_profile_photo")
    public String getAuthorProfilePhoto() {
        return authorProfilePhoto;
    }

    @PropertyName("comment_id")
    public String getCommentId() {
        return commentId;
    }

    /**
     * Firestore stores a Date as its timestamp type and returns it as a Date again when reading.
     */
    @PropertyName("created_at")
    public Date getCreatedAt() {
        return createdAt;
    }

    /**
     * With no annotation, this maps to the document key hashtags, the plain bean name.
     */
    public List<String> getHashtags() {
        return hashtags;
    }

    @PropertyName("hearts_count")
    public int getHeartsCount() {
        return heartsCount;
    }

    public String getLink() {
        return link;
    }

    /**
     * Both the getter and the setter are excluded, so link preview data is never written to or
     * read from Firestore. It lives only on the object in memory.
     */
    @Exclude
    public MetaData getLinkData() {
        return linkData;
    }

    public List<String> getMentions() {
        return mentions;
    }

    public String getPhoto() {
        return photo;
    }

    @PropertyName("post_id")
    public String getPostId() {
        return postId;
    }

    @PropertyName("post_owner_id")
    public String getPostOwnerId() {
        return postOwnerId;
    }

    @PropertyName("post_owner_name")
    public String getPostOwnerName() {
        return postOwnerName;
    }

    public String getText() {
        return text;
    }

    @PropertyName("updated_at")
    public Date getUpdatedAt() {
        return updatedAt;
    }

    public String getVideo() {
        return video;
    }

    @PropertyName("author_id")
    public void setAuthorId(String authorId) {
        this.authorId = authorId;
    }

    @PropertyName("author_name")
    public void setAuthorName(String authorName) {
        this.authorName = authorName;
    }

    @PropertyName("author_profile_photo")
    public void setAuthorProfilePhoto(String authorProfilePhoto) {
        this.authorProfilePhoto = authorProfilePhoto;
    }

    @PropertyName("comment_id")
    public void setCommentId(String commentId) {
        this.commentId = commentId;
    }

    @PropertyName("created_at")
    public void setCreatedAt(Date createdAt) {
        this.createdAt = createdAt;
    }

    public void setHashtags(List<String> hashtags) {
        this.hashtags = hashtags;
    }

    @PropertyName("hearts_count")
    public void setHeartsCount(int heartsCount) {
        this.heartsCount = heartsCount;
    }

    public void setLink(String link) {
        this.link = link;
    }

    @Exclude
    public void setLinkData(MetaData linkData) {
        this.linkData = linkData;
    }

    public void setMentions(List<String> mentions) {
        this.mentions = mentions;
    }

    public void setPhoto(String photo) {
        this.photo = photo;
    }

    @PropertyName("post_id")
    public void setPostId(String postId) {
        this.postId = postId;
    }

    @PropertyName("post_owner_id")
    public void setPostOwnerId(String postOwnerId) {
        this.postOwnerId = postOwnerId;
    }

    @PropertyName("post_owner_name")
    public void setPostOwnerName(String postOwnerName) {
        this.postOwnerName = postOwnerName;
    }

    public void setText(String text) {
        this.text = text;
    }

    @PropertyName("updated_at")
    public void setUpdatedAt(Date updatedAt) {
        this.updatedAt = updatedAt;
    }

    public void setVideo(String video) {
        this.video = video;
    }
}
