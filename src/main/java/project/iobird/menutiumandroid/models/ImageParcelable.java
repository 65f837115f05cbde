/*
 * Holds an image's ref and url and flattens them into an Android Parcel so the object can be
 * passed between components; writeToParcel writes ref then url, and CREATOR rebuilds an instance
 * through the Parcel constructor, which reads them back in that same order.
 */
package project.iobird.menutiumandroid.models;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The image of an event ({ref, url}), parcelable so that events travel in intents.
 */
public class ImageParcelable implements Parcelable {
    private String ref;
    private String url;

    public ImageParcelable() {
    }

    /**
     * Reads must follow the write order in writeToParcel; swapping them would put the url into ref
     * and the ref into url.
     */
    protected ImageParcelable(Parcel in) {
        ref = in.readString();
        url = in.readString();
    }

    public String getRef() { return ref; }

    public void setRef(String ref) { this.ref = ref; }

    public String getUrl() { return url; }

    public void setUrl(String url) { this.url = url; }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(ref);
        dest.writeString(url);
    }

    public static final Creator<ImageParcelable> CREATOR = new Creator<ImageParcelable>() {
        @Override
        public ImageParcelable createFromParcel(Parcel in) {
            return new ImageParcelable(in);
        }

        @Override
        public ImageParcelable[] newArray(int size) {
            return new ImageParcelable[size];
        }
    };
}
