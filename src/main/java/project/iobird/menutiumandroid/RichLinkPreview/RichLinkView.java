/*
 * Shows a link preview as a vertical stack: image, bold title, up to three lines of description,
 * and site name. setLink downloads the page on a background thread with OkHttp, and parse pulls
 * the metadata out of the HTML with regular expressions. The result is posted back to the main
 * thread, where initView fills the views and the caller's ViewListener hears of success or
 * failure. inflateView builds the views lazily, so initView works whether or not they exist yet.
 */
package project.iobird.menutiumandroid.RichLinkPreview;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.IOException;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.imaging.GlideApp;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * The preview of a link in a comment: the page's image, title, description and site, read from
 * the page's Open Graph (or plain title and description) tags.
 */
public class RichLinkView extends LinearLayout {
    /**
     * Matches a whole meta tag; attribute then picks its property, name and content values out of
     * the matched text.
     */
    private static final Pattern META = Pattern.compile("<meta\\s+[^>]*>", Pattern.CASE_INSENSITIVE);
    /**
     * Group 1 is the title text up to the next '<', so a title that holds markup isn't matched.
     */
    private static final Pattern TITLE = Pattern.compile("<title[^>]*>([^<]*)</title>", Pattern.CASE_INSENSITIVE);
    /**
     * One client shared by every preview.
     */
    private static final OkHttpClient client = new OkHttpClient();

    private MetaData metaData;
    private ImageView imageView;
    private TextView titleView, descriptionView, siteView;

    public RichLinkView(Context context) {
        this(context, null);
    }

    public RichLinkView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
    }

    public MetaData getMetaData() {
        return metaData;
    }

    public void setMetaData(MetaData metaData) {
        this.metaData = metaData;
    }

    /**
     * Builds the preview's views, empty until the page is read.
     */
    public void inflateView() {
        // Clearing first keeps a second call from stacking another set of views.
        removeAllViews();
        imageView = new ImageView(getContext());
        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        addView(imageView, new LayoutParams(LayoutParams.MATCH_PARENT, (int) (120 * getResources().getDisplayMetrics().density)));
        titleView = new TextView(getContext());
        titleView.setTypeface(Typeface.DEFAULT_BOLD);
        addView(titleView);
        descriptionView = new TextView(getContext());
        descriptionView.setMaxLines(3);
        addView(descriptionView);
        siteView = new TextView(getContext());
        addView(siteView);
    }

    /**
     * Shows the metadata set on the view; a tap opens the link.
     */
    public void initView() {
        // Builds the views on first use; with no metadata set they stay empty.
        if (imageView == null) inflateView();
        if (metaData == null) return;
        titleView.setText(metaData.getTitle());
        descriptionView.setText(metaData.getDescription());
        siteView.setText(metaData.getSitename());
        // Without an image URL the image leaves the layout, so a text-only page leaves no blank
        // space.
        imageView.setVisibility(TextUtils.isEmpty(metaData.getImageurl()) ? GONE : VISIBLE);
        if (!TextUtils.isEmpty(metaData.getImageurl())) GlideApp.with(getContext()).load(metaData.getImageurl()).into(imageView);
        // The listener reads metaData at tap time, so a later setMetaData followed by initView
        // changes the target; exceptions such as no app handling the URL are swallowed, and the
        // tap then does nothing.
        setOnClickListener(v -> {
            try {
                getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(metaData.getUrl())));
            } catch (Exception ignored) {
            }
        });
    }

    /**
     * Reads the page in the background, then shows it and tells the listener.
     */
    public void setLink(String url, ViewListener listener) {
        fetch(url, new ResponseListener() {
            @Override
            public void onData(MetaData data) {
                // Runs on the main thread, because fetch posts its callbacks through a main-looper
                // Handler.
                metaData = data;
                initView();
                listener.onSuccess(true);
            }

            @Override
            public void onError(Exception e) {
                listener.onError(e);
            }
        });
    }

    private static void fetch(String url, ResponseListener listener) {
        Handler main = new Handler(Looper.getMainLooper());
        Executors.newSingleThreadExecutor().execute(() -> {
            // try-with-resources closes the response even when reading or parsing throws; any
            // failure reaches onError as the exception.
            try (Response response = client.newCall(new Request.Builder().url(url).build()).execute()) {
                // A non-2xx status becomes an IOException carrying the code, e.g. "HTTP 404".
                if (!response.isSuccessful() || response.body() == null) throw new IOException("HTTP " + response.code());
                MetaData data = parse(url, response.body().string());
                main.post(() -> listener.onData(data));
            } catch (Exception e) {
                main.post(() -> listener.onError(e));
            }
        });
    }

    static MetaData parse(String url, String html) {
        MetaData data = new MetaData();
        data.setUrl(url);
        data.setSitename(Uri.parse(url).getHost());
        Matcher meta = META.matcher(html);
        while (meta.find()) {
            String tag = meta.group();
            String key = attribute(tag, "property");
            if (key == null) key = attribute(tag, "name");
            String content = attribute(tag, "content");
            if (key == null || content == null) continue;
            // Keys are compared lower-cased, so property="OG:Title" counts as og:title.
            switch (key.toLowerCase()) {
                case "og:title": data.setTitle(content); break;
                // og:description always wins: it overwrites an earlier plain description, while a
                // plain description only fills an empty slot. Tags description "A" then
                // og:description "B" give "B", and the reverse order also gives "B".
                case "og:description": data.setDescription(content); break;
                case "description": if (data.getDescription() == null) data.setDescription(content); break;
                // A relative path such as /img.png becomes an absolute address on the page's host;
                // java.net.URI.create throws on a malformed URL, and fetch passes that to onError.
                case "og:image": data.setImageurl(java.net.URI.create(url).resolve(content).toString()); break;
                case "og:site_name": data.setSitename(content); break;
                default: break;
            }
        }
        // The title tag is used only when no og:title was found, and its text is trimmed.
        if (data.getTitle() == null) {
            Matcher title = TITLE.matcher(html);
            if (title.find()) data.setTitle(title.group(1).trim());
        }
        data.setLoaded(true);
        return data;
    }

    private static String attribute(String tag, String name) {
        // The value is the text between the first quotes after name=, ending at any quote
        // character; an unquoted value doesn't match and yields null.
        Matcher m = Pattern.compile(name + "\\s*=\\s*[\"']([^\"']*)[\"']", Pattern.CASE_INSENSITIVE).matcher(tag);
        return m.find() ? m.group(1) : null;
    }
}
