/*
 * Runs online payment for an order inside a WebView. The url, order and order creator come from
 * the arguments bundle. Once the store's payment provider is found to have a hash key, the creator
 * sends the order. When it reports the order as sent, the fragment registers for the order result,
 * builds a signed form body and posts it with OkHttp, then loads the returned HTML into the
 * WebView. A WebView client watches for certain pages on the payment site, shows a decline or
 * error message and leaves the screen. The result listeners are detached on pause and destroy, and
 * attached again on resume once an order has been sent.
 */
package app.screens;

import android.annotation.SuppressLint;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.perf.network.FirebasePerfOkHttpClient;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import app.auth.AppState;
import app.auth.AppUtils;

import java.io.IOException;
import java.util.Locale;

import org.apache.http.util.EncodingUtils;

import project.iobird.menutium.R;
import project.iobird.menutiumandroid.controls.BasicActivity;
import project.iobird.menutiumandroid.controls.Constants;
import project.iobird.menutiumandroid.controls.CryptLib;
import project.iobird.menutiumandroid.controls.OrderCreatorNew;
import project.iobird.menutiumandroid.models.Order;

public class OnlinePaymentFragment extends Fragment {

    /**
     * Filled from the arguments bundle in onViewCreated, under the keys that newInstance writes.
     */
    public Order order;
    public String url;
    public OrderCreatorNew orderCreator;

    public ProgressBar progressBar;

    public boolean homeReached;
    /**
     * Becomes true only in onOrderSent, so onResume registers for an order result only after an
     * order has actually been sent.
     */
    public boolean listenOnResume = false;

    public WebView webView;

    public OnlinePaymentFragment() {
        // Required empty public constructor
    }

    /**
     * The order and the creator travel as Serializable values under the keys "order" and
     * "creator", which onViewCreated reads back.
     */
    public static OnlinePaymentFragment newInstance(String url, Order order, OrderCreatorNew orderCreator) {
        OnlinePaymentFragment fragment = new OnlinePaymentFragment();
        Bundle args = new Bundle();
        args.putString("url", url);
        args.putSerializable("order", order);
        args.putSerializable("creator", orderCreator);
        fragment.setArguments(args);
        return fragment;
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The inflated layout must contain about_web_view, web_back and web_next, because
        // onViewCreated looks each of them up.
        return inflater.inflate(R.layout.fragment_about, container, false);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Detaching here, and again in onPause, stops result callbacks from popping or navigating
        // while the fragment is off screen.
        if (orderCreator != null) {
            orderCreator.removePendingOrderListener();
            orderCreator.setOrderCreationResultListener(null);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (orderCreator != null) {
            orderCreator.removePendingOrderListener();
            orderCreator.setOrderCreationResultListener(null);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (orderCreator != null) {
            // The creator's own cash flag is passed back to it unchanged, along with the activity
            // that is current now.
            orderCreator.refreshWeakRefObjects(getActivity(), orderCreator.isPaidWithCash());
            if (listenOnResume) listenForOrderResult();
        }
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        getActivity().setTitle(getString(R.string.payment_details));

        if (getArguments() != null && !getArguments().isEmpty()) {
            url = (String) getArguments().get("url");
            order = (Order) getArguments().getSerializable("order");
            orderCreator = (OrderCreatorNew) getArguments().getSerializable("creator");
        }

        // Any missing argument pops the screen and returns before the WebView is set up or a
        // payment is started.
        if ((url == null || order == null || orderCreator == null) && getActivity() != null) {
            getActivity().getSupportFragmentManager().popBackStack();
            return;
        }

        // Uses the activity's shared progress bar, which stays visible until the first page
        // reports that it is nearly or fully loaded.
        progressBar = ((BasicActivity) getActivity()).progressBar;
        progressBar.setVisibility(View.VISIBLE);

        webView = view.findViewById(R.id.about_web_view);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        } else {
            webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }

        webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        // LOAD_CACHE_ELSE_NETWORK uses a cached copy of a resource, even a stale one, before going
        // to the network.
        webView.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);
        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setBuiltInZoomControls(true);
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setAllowUniversalAccessFromFileURLs(true);
        webView.getSettings().setAllowFileAccessFromFileURLs(true);
        webView.getSettings().setJavaScriptEnabled(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);

        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                // Progress of 99 or more hides the bar; onPageFinished hides it too, whichever
                // happens first.
                if (newProgress >= 99) {
                    if (progressBar.getVisibility() == View.VISIBLE) {
                        progressBar.setVisibility(View.GONE);
                    }
                }
            }
        });

        webView.setWebViewClient(new WebViewClient() {

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Stays 0 unless a decline or error page is hit; a positive id triggers the
                // message-and-leave block below.
                int messageId = 0;

                // Case order does not affect matching, so the blog page still reaches its own case
                // even though it is written after default. Returning true means the WebView never
                // navigates by itself, and only the default branch and the page that falls into it
                // load through loadUrl.
                switch (url) {
                    case "https://www.vendor.example/contact":
                        messageId = R.string.payment_declined;
                        break;
                    case "https://www.vendor.example/":
                        // Reaching the site's home page shows the progress bar but does not load
                        // the page, because that case breaks before loadUrl.
                        homeReached = true;
                        progressBar.setVisibility(View.VISIBLE);
                        break;
                    case "https://www.vendor.example/capabilities":
                        if (getActivity() != null)
                            getActivity().getSupportFragmentManager().popBackStackImmediate();
                        // falls through: the page is still loaded
                    default:
                        view.loadUrl(url);
                        break;
                    case "https://www.vendor.example/blog":
                        messageId = R.string.payment_exception;
                        break;
                }

                // Declined or failed payments show a red message for 5000 ms, then pop the payment
                // screen.
                if (messageId > 0 && getActivity() != null) {
                    ((BasicActivity) getActivity()).displayMessage(messageId, R.color.red_message, 5000);
                    if (getActivity() != null)
                        getActivity().getSupportFragmentManager().popBackStackImmediate();
                }

                return true;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                if (progressBar.getVisibility() == View.VISIBLE) {
                    progressBar.setVisibility(View.GONE);
                }
            }
        });

        // Runs after the WebView is configured, because the payment response is loaded into it.
        beginOnlinePayment();

        view.findViewById(R.id.web_back).setOnClickListener(this::goBack);
        view.findViewById(R.id.web_next).setOnClickListener(this::goForward);
    }

    /**
     * Payment needs a non-empty provider map that also holds a non-empty HASHKEY; otherwise a 2000
     * ms message is shown and the screen is popped.
     */
    public final void beginOnlinePayment() {
        if (AppUtils.isMapEmpty(AppState.selectedStore.getInformation().getOnlinePaymentProvider()) ||
                TextUtils.isEmpty(AppState.selectedStore.getInformation().getOnlinePaymentProvider().get(Constants.HASHKEY))) {
            ((BasicActivity) getActivity()).displayMessage(R.string.online_payment_unavailable, R.color.red_message, 2000);
            if (getActivity() != null) getActivity().getSupportFragmentManager().popBackStackImmediate();
        } else {
            startOrderCreation();
        }
    }

    /**
     * Back and next step through the WebView history only when a page exists in that direction.
     */
    private void goForward(View view) {

        if (webView.canGoForward()) {
            webView.goForward();
        }

    }

    private void goBack(View view) {

        if (webView.canGoBack()) {
            webView.goBack();
        }

    }

    public final void sendPaymentRequest(String hashKey) {
        // The amount is sent in cents: a total of 12.50 becomes 1250.
        String parameters = "AMOUNT=" + Math.round(orderCreator.getOrderTotalPrice() * 100);
        parameters += "&COMPLUS=" + orderCreator.getOrderHashPrint();
        parameters += "&CURRENCY=EUR";
        // Locale.toString gives values such as "en_US".
        parameters += "&LANGUAGE=" + Locale.getDefault().toString();
        parameters += "&ORDERID=" + order.getOrderId();
        parameters += "&PARAMPLUS=COUNTRYID=" + Constants.country.getId();
        parameters += "&PSPID=" + AppState.selectedStore.getInformation().getOnlinePaymentProvider().get(Constants.PSPID);
        // the signature puts the hash key after every parameter
        String shasign = CryptLib.sha1Hash(parameters.replace("&", hashKey) + hashKey);
        // SHASIGN is added after hashing, so it is not part of the signed text.
        parameters += "&SHASIGN=" + shasign;
        // Only exceptions thrown while the call is being built or queued land here; network
        // failures arrive later in onFailure.
        try {
            postPaymentRequest(url, parameters);
        } catch (Exception e) {
            e.printStackTrace();
            webView.postUrl(url, EncodingUtils.getBytes(parameters, "base64"));
        }
    }

    /**
     * onSuccessfulResult sets the "me" preference and opens the feed, swallowing any exception
     * such as a missing activity. Registering comes before listenToPendingOrder, so the listener
     * is already in place when results arrive.
     */
    public final void listenForOrderResult() {
        orderCreator.setOrderCreationResultListener(new OrderCreatorNew.OrderCreationResultListener() {
            @Override
            public void onResultReceived(String message) {
                if (getActivity() != null)
                    getActivity().getSupportFragmentManager().popBackStackImmediate();
            }

            @Override
            public void onSuccessfulResult() {
                try {
                    AppUtils.setBooleanPreference(getActivity(), "me", true);
                    ((BasicActivity) getActivity()).performNavigationClick(R.id.nav_feed, false);
                } catch (Exception ignored) {
                }
            }
        });
        orderCreator.listenToPendingOrder();
    }

    /**
     * The headers copy the WebView's user agent and its cookies for this url, so the server sees a
     * request much like one the WebView would send itself.
     */
    public final void postPaymentRequest(String url, String body) {
        Request request = new Request.Builder()
                .url(url)
                .addHeader("Cache-Control", "max-age=0")
                .addHeader("Origin", "null")
                .addHeader("Upgrade-Insecure-Requests", "1")
                .addHeader("User-Agent", webView.getSettings().getUserAgentString())
                .addHeader("Accept", "text/html,application/xhtml+xml,application/xml;q=0.9,image/webp,*/*;q=0.8")
                .addHeader("Accept-Language", Locale.getDefault().getLanguage())
                .addHeader("Cookie", CookieManager.getInstance().getCookie(url))
                .addHeader("X-Requested-With", "com.example.orderapp")
                .post(RequestBody.create(MediaType.parse("application/x-www-form-urlencoded"), body))
                .build();

        // OkHttp callbacks run off the main thread, so all UI work is posted to the WebView.
        FirebasePerfOkHttpClient.enqueue(new OkHttpClient().newCall(request), new Callback() {
            @Override
            public void onFailure(@NonNull Call call, @NonNull IOException e) {
                FirebaseCrashlytics.getInstance().log("Online Payment failed : \nCause : " + e.getMessage());
                webView.post(() -> {
                    if (getActivity() != null) {
                        ((BasicActivity) getActivity()).displayMessage(R.string.payment_exception, R.color.red_message, 5000);
                        getActivity().getSupportFragmentManager().popBackStackImmediate();
                    }
                });
            }

            @Override
            public void onResponse(@NonNull Call call, @NonNull Response response) throws IOException {
                // The body is read fully and closed before the thread switch, so the posted
                // Runnable holds only a String.
                String data = response.body().string();
                response.body().close();
                webView.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            webView.clearCache(true);
                            // Using the payment url as base URL lets relative links and form
                            // actions in the returned HTML resolve against the payment site.
                            webView.loadDataWithBaseURL(url, data,
                                    "text/html", "utf-8", null);
                        } catch (Exception ignored) {
                            // The fallback posts to the field url, which is the same value
                            // sendPaymentRequest passed in as the parameter.
                            webView.postUrl(OnlinePaymentFragment.this.url, EncodingUtils.getBytes(body, "base64"));
                        }
                    }
                });
            }
        });

    }

    /**
     * The listener is set before startOrderCreationProcess so that neither callback can be missed.
     * On success the order is first put under watch, then the payment request is sent with the
     * provider's hash key.
     */
    public final void startOrderCreation() {
        orderCreator.setOrderJSONListener(new OrderCreatorNew.OrderJSONListener() {
            @Override
            public void onFailedToSend() {
                ((BasicActivity) getActivity()).displayMessage(R.string.internal_error, R.color.red_message, 2000);
                if (getActivity() != null) getActivity().getSupportFragmentManager().popBackStackImmediate();
            }

            @Override
            public void onOrderSent(boolean isOrderIntended) {
                listenOnResume = true;
                listenForOrderResult();
                sendPaymentRequest(AppState.selectedStore.getInformation().getOnlinePaymentProvider().get(Constants.HASHKEY));
            }
        });

        orderCreator.startOrderCreationProcess();
    }
}
