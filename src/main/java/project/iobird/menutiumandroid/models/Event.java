/*
 * Carries one event with its start, expiry, creation and update times, an image, a title and a
 * description, mapped to Firestore snake_case keys through the annotations. It can also travel
 * between Android components as a Parcel. writeToParcel writes seven values in a fixed order, the
 * Parcel constructor reads them back in that same order, and CREATOR hands out instances. The
 * empty constructor lets the Firestore mapper build an instance before calling the setters.
 */
package project.iobird.menutiumandroid.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.firebase.Timestamp;
import com.google.firebase.firestore.PropertyName;

import java.io.Serializable;

public class Event implements Serializable, Parcelable {


    private Timestamp createdAt;
    private Timestamp updatedAt;
    private Timestamp expireAt;
    private Timestamp startAt;
    private ImageParcelable image;
    private String description;
    private String title;

    public Event() {

    }
    /**
     * Reads must follow the order in writeToParcel exactly: four timestamps, then the image, then
     * the description and the title. Swapping any two would put values in the wrong fields or fail
     * to read.
     */
    public Event(Parcel in) {
        createdAt = in.readParcelable(Timestamp.class.getClassLoader());
        updatedAt = in.readParcelable(Timestamp.class.getClassLoader());
        expireAt = in.readParcelable(Timestamp.class.getClassLoader());
        startAt = in.readParcelable(Timestamp.class.getClassLoader());
        image = in.readParcelable(ImageParcelable.class.getClassLoader());
        description = in.readString();
        title = in.readString();
    }

    /**
     * Required by Parcelable. Android calls it to rebuild an Event from a Parcel or to size an
     * array of them.
     */
    public static final Creator<Event> CREATOR = new Creator<Event>() {
        @Override
        public Event createFromParcel(Parcel in) {
            return new Event(in);
        }

        @Override
        public Event[] newArray(int size) {
            return new Event[size];
        }
    };

    @PropertyName("created_at")
    public Timestamp getCreatedAt() {
        return this.createdAt;
    }

    public String getDescription() {
        return this.description;
    }

    @PropertyName("expire_at")
    public Timestamp getExpireAt() {
        return this.expireAt;
    }

    public ImageParcelable getImage() {
        return this.image;
    }

    @PropertyName("start_at")
    public Timestamp getStartAt() {
        return this.startAt;
    }

    public String getTitle() {
        return this.title;
    }

    @PropertyName("updated_at")
    public Timestamp getUpdatedAt() {
        return this.updatedAt;
    }

    @PropertyName("created_at")
    public void setCreatedAt(Timestamp timestamp) {
        this.createdAt = timestamp;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    @PropertyName("expire_at")
    public void setExpireAt(Timestamp timestamp) {
        this.expireAt = timestamp;
    }

    public void setImage(ImageParcelable image) {
        this.image = image;
    }

    @PropertyName("start_at")
    public void setStartAt(Timestamp timestamp) {
        this.startAt = timestamp;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    @PropertyName("updated_at")
    public void setUpdatedAt(Timestamp timestamp) {
        this.updatedAt = timestamp;
    }



    /**
     * 0 means none of the written values carry file descriptors.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * writeParcelable and writeString both accept null, so an event with no image or no title
     * still round-trips.
     */
    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeParcelable(createdAt, flags);
        parcel.writeParcelable(updatedAt, flags);
        parcel.writeParcelable(expireAt, flags);
        parcel.writeParcelable(startAt, flags);
        parcel.writeParcelable(image, flags);
        parcel.writeString(description);
        parcel.writeString(title);
    }
}
