/*
 * Holds an image's url and ref. Equality and hashing look only at the url, and null and empty urls
 * count as the same.
 */
package project.iobird.menutiumandroid.models;

import android.text.TextUtils;

import com.google.gson.annotations.Expose;

import java.io.Serializable;

public class Image implements Serializable {

    @Expose
    private String ref;
    @Expose
    private String url;

    public Image() {
    }

    /**
     * Two empty or null urls give true, and only this url being empty gives false. The last branch
     * is reached only when this url is non-empty, so the equals call cannot throw there. It
     * returns true only for a matching non-empty other url.
     */
    public boolean equals(Object obj) {
        if (!(obj instanceof Image)) {
            return false;
        }
        Image image = (Image) obj;
        if (TextUtils.isEmpty(this.url) && TextUtils.isEmpty(image.getUrl())) {
            return true;
        }
        if (TextUtils.isEmpty(this.url) && !TextUtils.isEmpty(image.getUrl())) {
            return false;
        }
        if (TextUtils.isEmpty(this.url) || !TextUtils.isEmpty(image.getUrl())) {
            return this.url.equals(image.getUrl());
        }
        return false;
    }

    @Override
    public int hashCode() {
        return TextUtils.isEmpty(this.url) ? 0 : this.url.hashCode();
    }

    public String getRef() {
        return this.ref;
    }

    public String getUrl() {
        return this.url;
    }

    public void setRef(String ref) {
        this.ref = ref;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public Image(String ref, String url) {
        this.ref = ref;
        this.url = url;
    }

    /**
     * Sets url and ref to the same one-character string, so 'A' gives "A" for each.
     */
    public Image(char c) {
        this.url = Character.toString(c);
        this.ref = Character.toString(c);
    }
}
