/*
 * Holds the preview data for one link; RichLinkView.parse fills it and initView reads it back to
 * show the preview. It is Serializable, so it can be written through Java serialization, for
 * example into a Bundle.
 */
package project.iobird.menutiumandroid.RichLinkPreview;

import java.io.Serializable;

/**
 * What a link's page says of itself: title, description, image, site name, favicon.
 */
public class MetaData implements Serializable {
    /**
     * The page address; a tap on the preview opens it.
     */
    private String url;
    /**
     * Always absolute when set by parse, which resolves a relative og:image against the page URL.
     */
    private String imageurl;
    private String title;
    private String description;
    /**
     * Starts as the URL's host in parse and is replaced by og:site_name when the page has one.
     */
    private String sitename;
    private String mediatype;
    private String favicon;
    private boolean loaded;

    public String getUrl() { return url; }
    public void setUrl(String url) { this.url = url; }
    public String getImageurl() { return imageurl; }
    public void setImageurl(String imageurl) { this.imageurl = imageurl; }
    public String getTitle() { return title; }
    public void setTitle(String title) { this.title = title; }
    public String getDescription() { return description; }
    public void setDescription(String description) { this.description = description; }
    public String getSitename() { return sitename; }
    public void setSitename(String sitename) { this.sitename = sitename; }
    public String getMediatype() { return mediatype; }
    public void setMediatype(String mediatype) { this.mediatype = mediatype; }
    public String getFavicon() { return favicon; }
    public void setFavicon(String favicon) { this.favicon = favicon; }

    /**
     * True once the page has been read.
     */
    public boolean isLoaded() { return loaded; }
    public void setLoaded(boolean loaded) { this.loaded = loaded; }
}
