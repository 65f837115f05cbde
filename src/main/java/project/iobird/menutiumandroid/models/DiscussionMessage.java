/*
 * Chat message for ChatKit, implementing IMessage and the image content type, and mapped to
 * Firestore with the text, photo_url, author_id and created_at keys. The author object is excluded
 * from storage and is supplied through setUser or the four-argument constructor, while getImageUrl
 * picks the picture that ChatKit shows. Messages are equal by id and sort by creation time.
 */
package project.iobird.menutiumandroid.models;

import androidx.annotation.Nullable;

import com.google.firebase.firestore.Exclude;
import com.google.firebase.firestore.PropertyName;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

import com.stfalcon.chatkit.commons.models.IMessage;
import com.stfalcon.chatkit.commons.models.MessageContentType;

public class DiscussionMessage implements IMessage, Serializable, Comparable<DiscussionMessage>, MessageContentType.Image, MessageContentType {
    private String id;
    private DiscussionMember user;
    private Date createdAt;
    private String messageBody;
    private String photoURL;
    private String audio;
    private List<String> photos;
    private List<String> videos;
    private DiscussionMessage.Voice voice;
    private String type;
    /**
     * Stored as "author_id" and kept alongside the user object, which Firestore neither reads nor
     * writes.
     */
    private String authorID;

    public DiscussionMessage() {
    }

    @Exclude
    public void setUser(DiscussionMember user) {
        this.user = user;
    }

    @PropertyName("created_at")
    @Override
    public Date getCreatedAt() {
        return createdAt;
    }

    @PropertyName("created_at")
    public void setCreatedAt(Date createdAt) {
        this.createdAt = createdAt;
    }

    @Exclude
    @Override
    public String getText() {
        return messageBody;
    }

    @PropertyName("text")
    public String getMessageBody() {
        return messageBody;
    }

    @PropertyName("text")
    public void setMessageBody(String messageBody) {
        this.messageBody = messageBody;
    }

    @PropertyName("photo_url")
    public String getPhotoURL() {
        return photoURL;
    }

    @PropertyName("photo_url")
    public void setPhotoURL(String photoURL) {
        this.photoURL = photoURL;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getAudio() {
        return audio;
    }

    public void setAudio(String audio) {
        this.audio = audio;
    }

    public List<String> getPhotos() {
        return photos;
    }

    public void setPhotos(List<String> photos) {
        this.photos = photos;
    }

    public List<String> getVideos() {
        return videos;
    }

    public void setVideos(List<String> videos) {
        this.videos = videos;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    @PropertyName("author_id")
    public String getAuthorID() {
        return authorID;
    }

    @PropertyName("author_id")
    public void setAuthorID(String authorID) {
        this.authorID = authorID;
    }

    /**
     * This getter is unannotated, so Firestore maps it and setId under the plain "id" key.
     */
    @Override
    public String getId() {
        return id;
    }

    @Exclude
    @Override
    public DiscussionMember getUser() {
        return user;
    }

    @Exclude
    @Override
    public String getImageUrl() {
        // photoURL takes priority, then the first entry of photos, then null; for example, a null
        // photoURL with photos ["a", "b"] gives "a". An empty photoURL string is still returned,
        // because only null is checked.
        String imageUrl = null;
        if (photoURL != null) {
            imageUrl = photoURL;
        } else if (photos != null && !photos.isEmpty()) {
            imageUrl = photos.get(0);
        }
        return imageUrl;
    }

    @Override
    public boolean equals(@Nullable Object o) {
        // The two-argument constructor leaves id null; such a message equals nothing.
        return o instanceof DiscussionMessage && id != null && id.equals(((DiscussionMessage) o).getId());
    }


    /**
     * Holds a voice clip's URL and duration, both set once by the constructor.
     */
    public static class Voice {
        private String url;
        private int duration;


        public Voice(String url, int duration) {
            this.url = url;
            this.duration = duration;
        }

        public int getDuration() {
            return duration;
        }

        public String getUrl() {
            return url;
        }
    }

    /**
     * Leaves id, user and createdAt null; compareTo throws NullPointerException on such a message
     * until setCreatedAt is called.
     */
    public DiscussionMessage(String messageBody, String authorID) {
        this.messageBody = messageBody;
        this.authorID = authorID;
    }


    @Override
    public int compareTo(DiscussionMessage message) {
        // Sorts ascending by createdAt, and both messages need a non-null date.
        return createdAt.compareTo(message.createdAt);
    }

    /**
     * Fills the id and the author but not createdAt, which has to be set before the message is
     * sorted.
     */
    public DiscussionMessage(String id, DiscussionMember user, String messageBody, String authorID) {
        this.id = id;
        this.user = user;
        this.authorID = authorID;
        this.messageBody = messageBody;
    }
}
