/*
 * Shows a web page in an embedded WebView, with back and forward buttons and a menu action that
 * clears web storage. The URL comes from the arguments, and for three known addresses the activity
 * title is set to match. The activity's progress bar is shown at creation and hidden once loading
 * reaches 99 or the page finishes. Navigation is intercepted so web links load in place and other
 * schemes open in external apps.
 */
package app.screens;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.URLUtil;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import project.iobird.menutium.R;
import project.iobird.menutiumandroid.controls.BasicActivity;
import project.iobird.menutiumandroid.controls.Constants;

public class WebViewFragment extends Fragment {

    public String url;
    public ProgressBar progressBar;
    public WebView webView;

    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Removes items already in the menu so only the webview menu remains.
        menu.clear();
        inflater.inflate(R.menu.webview_menu, menu);
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        RelativeLayout view = (RelativeLayout) inflater.inflate(R.layout.fragment_about, container, false);

        try {
            // With no arguments the URL is two spaces. The listener setup and initial load below
            // also need arguments, so that value is never loaded.
            if (getArguments() != null && !getArguments().isEmpty())
                url = (String) getArguments().get("url");
            else url = "  ";
            // A null URL, from arguments lacking "url", leaves the title unchanged.
            if (url != null && getActivity() != null) {
                    if (url.equals(Constants.ABOUT_URL))
                        getActivity().setTitle(R.string.drawer_about);
                    else if (url.equals("https://web.example/privacy-policy"))
                        getActivity().setTitle(R.string.drawer_privacy);
                    else if (url.equals("https://www.company.example/"))
                        getActivity().setTitle("COMPANY");
                }

        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }

        setHasOptionsMenu(true);
        try {
            // Reuses the activity's progress bar. A non-BasicActivity host or a null bar is only
            // printed, and the callbacks below check for null.
            progressBar = ((BasicActivity) getActivity()).progressBar;
            progressBar.setVisibility(View.VISIBLE);
        } catch (Exception e){
            e.printStackTrace();
        }
        webView = view.findViewById(R.id.about_web_view);
        webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        webView.clearFormData();
        webView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);
        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setBuiltInZoomControls(true);
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setAllowUniversalAccessFromFileURLs(false);
        webView.getSettings().setAllowFileAccessFromFileURLs(false);
        webView.getSettings().setJavaScriptEnabled(true);
        // Mixed content settings exist only from API 21 on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        }
        // The clients, the initial load and the button wiring all depend on arguments being
        // present.
        if (getArguments() != null && !getArguments().isEmpty()) {

            webView.setWebChromeClient(new WebChromeClient() {
                @Override
                public void onProgressChanged(WebView view, int newProgress) {
                    // Hides at 99 or 100, and only while the bar is still visible, so repeated
                    // callbacks change nothing.
                    if (newProgress >= 99 && WebViewFragment.this.progressBar != null && WebViewFragment.this.progressBar.getVisibility() == View.VISIBLE)
                        WebViewFragment.this.progressBar.setVisibility(View.GONE);
                }
            });

            webView.setWebViewClient(new WebViewClient() {
                @Override
                public void onPageFinished(WebView view, String url) {

                    // Skipped while the fragment is not visible, leaving the bar as it was.
                    if (isVisible() && WebViewFragment.this.progressBar != null && WebViewFragment.this.progressBar.getVisibility() == View.VISIBLE)
                        WebViewFragment.this.progressBar.setVisibility(View.GONE);

                }

                // Every navigation is handled here and returns true, so the WebView never
                // navigates by itself. While the fragment is not visible, link clicks are dropped.
                // Other web URLs load here; other schemes, or a throwing loadUrl, go to an external
                // ACTION_VIEW intent.
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    if (isVisible()) {
                        // The three known pages load in place directly, without the network scheme
                        // check.
                        if (!url.equals(getString(R.string.about_web_url))  && !url.equals("https://web.example/privacy-policy") && !url.equals("https://www.company.example/"))
                            try {
                                // loadUrl does not fail for mail, phone or store links, so those
                                // go to their apps.
                                if (URLUtil.isNetworkUrl(url))
                                    view.loadUrl(url);
                                else
                                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                            } catch (Exception ex) {
                                // When in-place loading throws, the same URL is offered to an
                                // external app.
                                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                                startActivity(intent);
                            }
                        else
                            view.loadUrl(url);
                    }
                    return true;
                }
            });

            webView.loadUrl(url);

            view.findViewById(R.id.web_back).setOnClickListener(this::goBack);
            view.findViewById(R.id.web_next).setOnClickListener(this::goForward);

        }
        return view;
    }

    /**
     * Does nothing at the start of history.
     */
    private void goBack(View view) {
        if (webView.canGoBack()) {
            webView.goBack();
        }
    }

    /**
     * Does nothing at the end of forward history.
     */
    private void goForward(View view) {
        if (webView.canGoForward()) {
            webView.goForward();
        }
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {

        //noinspection SimplifiableIfStatement
        if (item.getItemId() == R.id.clear_cache) {
            try {
                WebStorage webStorage = WebStorage.getInstance();
                // Clears data held by the JavaScript storage APIs, then reloads so the page starts
                // without it.
                webStorage.deleteAllData();
                webView.reload();
                // The confirmation appears 1000 ms later and checks the activity again, since the
                // fragment may have been detached by then.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (getActivity() != null && getActivity() instanceof BasicActivity) {
                            ((BasicActivity) getActivity()).displayMessage(R.string.cache_removed, R.color.green_message, 2000);
                        }
                    }
                }, 1000);


            } catch (Exception ex) {
                // The page still reloads and a warning replaces the confirmation.
                webView.reload();
                if (getActivity() != null && getActivity() instanceof BasicActivity) {
                    ((BasicActivity) getActivity()).displayMessage(R.string.cache_failed_to_remove, R.color.yellow_message, 2000);
                }
            }
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    public WebViewFragment() {
        // Required empty public constructor
    }

    public static WebViewFragment newInstance(String url) {
        WebViewFragment fragment = new WebViewFragment();
        Bundle args = new Bundle();
        // Stored as Serializable; onCreateView reads it with get and a String cast.
        args.putSerializable("url", url);
        fragment.setArguments(args);
        return fragment;
    }
}
