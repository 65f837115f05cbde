/*
 * Chat participant that the ChatKit lists use as an IUser, mapped to Firestore with first_name,
 * last_name and profile_photo keys; the id, display name and avatar getters are derived values and
 * are excluded from storage.
 */
package project.iobird.menutiumandroid.models;

import android.text.TextUtils;

import com.google.firebase.firestore.Exclude;
import com.google.firebase.firestore.PropertyName;

import java.io.Serializable;

import com.stfalcon.chatkit.commons.models.IUser;

public class DiscussionMember implements IUser, Serializable {
    private final String empty = "";
    private String uid;
    /**
     * Names default to "", so a member whose document lacks these fields still builds a name
     * without "null" in it.
     */
    private String firstName = "";
    private String lastName = "";
    private String profilePhoto;

    public DiscussionMember() {
    }

    public DiscussionMember(String uid, String firstName, String lastName, String profilePhoto) {
        this.uid = uid;
        this.firstName = firstName;
        this.lastName = lastName;
        this.profilePhoto = profilePhoto;
    }

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    @PropertyName("first_name")
    public String getFirstName() {
        return firstName;
    }

    @PropertyName("first_name")
    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    @PropertyName("last_name")
    public String getLastName() {
        return lastName;
    }

    @PropertyName("last_name")
    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    @PropertyName("profile_photo")
    public String getProfilePhoto() {
        return profilePhoto;
    }

    @PropertyName("profile_photo")
    public void setProfilePhoto(String profilePhoto) {
        this.profilePhoto = profilePhoto;
    }

    @Exclude
    @Override
    public String getId() {
        // Falls back to "Unknown" when uid is null or empty, so callers such as Discussion can
        // call equals on the result without checking for null.
        return TextUtils.isEmpty(uid) ? "Unknown" : uid;
    }

    @Exclude
    public String getName() {
        // Joins the two parts with one space even when a part is empty, so "Ann" and "" give "Ann
        // ".
        return firstName + " " + lastName;
    }

    @Exclude
    @Override
    public String getAvatar() {
        return profilePhoto;
    }

}
