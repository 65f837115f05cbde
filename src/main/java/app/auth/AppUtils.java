package app.auth;

import app.screens.LoginFragment;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.location.Address;
import android.location.Geocoder;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;
import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentManager;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.gms.tasks.OnCanceledListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.material.textfield.TextInputLayout;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.MutableData;
import com.google.firebase.database.ServerValue;
import com.google.firebase.database.Transaction;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.Query;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.perf.network.FirebasePerfOkHttpClient;
import com.google.firebase.perf.network.FirebasePerfUrlConnection;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.math.BigDecimal;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.DateFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Callable;

import org.apache.commons.math3.util.Precision;
import org.json.JSONObject;

import project.iobird.menutium.R;
import project.iobird.menutiumandroid.CountrySelection.LocationSelectionActivity;
import project.iobird.menutiumandroid.MyApplication;
import project.iobird.menutiumandroid.controls.BasicActivity;
import project.iobird.menutiumandroid.controls.Constants;
import project.iobird.menutiumandroid.models.Coordinate;
import project.iobird.menutiumandroid.models.Country;
import project.iobird.menutiumandroid.models.DeliveryZone;
import project.iobird.menutiumandroid.models.Element;
import project.iobird.menutiumandroid.models.Event;
import project.iobird.menutiumandroid.models.Extra;
import project.iobird.menutiumandroid.models.Meal;
import project.iobird.menutiumandroid.models.Option;
import project.iobird.menutiumandroid.models.Restaurant;
import project.iobird.menutiumandroid.models.Schedule;
import project.iobird.menutiumandroid.models.StoreList;

import com.firebase.geofire.GeoLocation;

import com.google.zxing.qrcode.QRCodeWriter;

/**
 * This class contains reusable methods destined to be used across different classes of the app
 */
public class AppUtils {

    /**
     * Written by checkForExistentEvents: true while the next unexpired event has already started
     * by server time.
     */
    public static boolean eventExist;
    /**
     * Holds the last event query result, at most one event because of limit(1).
     */
    public static ArrayList<Event> eventsList;

    /**
     * Empty private constructor
     */
    private AppUtils() {

    }

    /**
     * Calculate meal starting price by finding the minimum element amount and if the minimum price extras
     * are compulsory then they will sum the final value price
     *
     * @param meal
     * @return
     */
    public static String calculateStartingPrice(Meal meal) {
        // A meal without options shows its discount price alone. The "starting at" wording is used
        // only when options are present.
        if (isMapEmpty(meal.getOptions())) {
            return AppUtils.displayPrice(meal.getDiscount_price(), true, Constants.country.getId());
        } else {
            // The starting price builds on the discount price, then adds the minimum cost of each
            // option in turn.
            double price = meal.getDiscount_price();
            for (Option option : meal.getOptions().values()) {
                if (!isMapEmpty(option.getElements())) {
                    List<Element> elements = new ArrayList<>(option.getElements().values());
                    // Elements are ordered by price. On equal price, an element without extras
                    // comes first. Between two elements with extras, the one whose extras are
                    // compulsory (minExtras > 0) goes later. Two elements with compulsory extras
                    // compare by the sum of each extra's price times its max, with a null max
                    // counted as 1.
                    Collections.sort(elements, (element, t1) -> {
                        int priceCompare = Double.compare(element.getPrice(), t1.getPrice());
                        if (priceCompare != 0) {
                            return priceCompare;
                        }
                        if (isMapEmpty(element.getExtras())) {
                            return isMapEmpty(t1.getExtras()) ? 0 : -1;
                        }
                        if (isMapEmpty(t1.getExtras())) {
                            return 1;
                        } else {
                            //Both elements have compulsory extras: compare the total price of their extras
                            if (element.getMinExtras() != null && element.getMinExtras() > 0) {
                                if (t1.getMinExtras() == null || t1.getMinExtras() <= 0) {
                                    return 1;
                                }
                                int priceComparison;
                                List<Double> prices = new ArrayList<>();
                                double price1 = 0;
                                for (Extra extra : element.getExtras().values()) {
                                    price1 += (extra.getPrice() * (extra.getMax() == null ? 1 : extra.getMax()));
                                }
                                prices.add(0, price1);
                                double price2 = 0;
                                for (Extra extra : t1.getExtras().values()) {
                                    price2 += (extra.getPrice() * (extra.getMax() == null ? 1 : extra.getMax()));
                                }
                                prices.add(1, price2);
                                if (prices.get(0) < prices.get(1)) {
                                    priceComparison = -1;
                                } else if (prices.get(0) > prices.get(1)) {
                                    priceComparison = 1;
                                } else {
                                    priceComparison = 0;
                                }
                                return priceComparison;
                            } else {
                                return -1;
                            }
                        }
                    });
                    // A null minimum quantity is treated as 1. A minimum of 0 or less marks the
                    // option as optional, and it adds nothing to the starting price.
                    int minQuantity = option.getMinQuantity() != null ? option.getMinQuantity() : 1;
                    if (minQuantity > 0) {
                        //Add the price of the cheapest element
                        if (elements.size() == 1 || minQuantity == 1) {
                            price += elements.get(0).getPrice();
                        } else {
                            //Multiply the price of the element by max to find
                            // which combination has less price
                            for (Element element : elements) {
                                if (element.getMax() != null && element.getMax() < minQuantity) {
                                    price += element.getPrice() * element.getMax();
                                    minQuantity -= element.getMax();
                                } else {
                                    price += element.getPrice() * minQuantity;
                                    minQuantity -= (minQuantity);
                                }
                                if (minQuantity <= 0) {
                                    break;
                                }
                            }
                        }
                        //Check if the first element has compulsory extras
                        for (Element element : elements) {
                            if (!isMapEmpty(element.getExtras()) && element.getMinExtras() != null && element.getMinExtras() > 0) {
                                List<Extra> extras = new ArrayList<>(element.getExtras().values());
                                // Compulsory extras are filled the same way as element quantities:
                                // cheapest first, each capped at its max, until minExtras is
                                // covered.
                                Collections.sort(extras, (extra, t1) -> Double.compare(extra.getPrice(), t1.getPrice()));
                                minQuantity = element.getMinExtras() != null ? element.getMinExtras() : 1;
                                if (minQuantity > 0) {
                                    if (extras.size() == 1 || minQuantity == 1) {
                                        price += extras.get(0).getPrice();
                                    } else {
                                        for (Extra extra : extras) {
                                            if (extra.getMax() != null && extra.getMax() < minQuantity) {
                                                price += extra.getPrice() * extra.getMax();
                                                minQuantity -= extra.getMax();
                                            } else {
                                                price += extra.getPrice() * minQuantity;
                                                minQuantity -= minQuantity;
                                            }
                                            if (minQuantity <= 0) {
                                                break;
                                            }
                                        }
                                    }
                                }
                            }
                            break;
                        }
                    }
                }
            }
            // Example: discount price 10, plus 4 from one option and 1.5 for a compulsory extra,
            // gives "starting at" with the formatted 15.5.
            return MyApplication.getAppContext().getString(
                    R.string.price_starting_at,
                    AppUtils.displayPrice(price, true, Constants.country.getId()));
        }
    }

    /**
     * Cancel async task
     *
     * @param asyncTask async task to cancel
     */
    public static void cancelAsyncTask(AsyncTask asyncTask) {
        if (asyncTask == null) {
            return;
        }
        // Only a RUNNING task is cancelled; a task still pending is left as is. Cancelling with
        // true also interrupts the worker thread.
        if (asyncTask.getStatus() == AsyncTask.Status.RUNNING) {
            asyncTask.cancel(true);
        }
    }

    /**
     * Check for other events besides the currents one
     *
     * @param goToNextView to indicate to the callback function to continue
     */
    public static void checkForExistentEvents(final Callable<Void> goToNextView) {
        // Writing ServerValue.TIMESTAMP and reading it back gives the server's clock. The event
        // window is then judged by server time, not by the device clock.
        Constants.dbRef().child("timestamp").setValue(ServerValue.TIMESTAMP)
                .addOnCanceledListener(new OnCanceledListener() {
                    @Override
                    public void onCanceled() {
                        //Resume the loading process next view if it fails to connect with firebase
                        try {
                            goToNextView.call();
                        } catch (Exception e) {
                            FirebaseCrashlytics.getInstance().recordException(e);
                        }
                    }
                })
                .addOnCompleteListener(timestampTask -> {
                    if (timestampTask.isSuccessful()) {
                        Constants.dbRef().child("timestamp")
                                .addListenerForSingleValueEvent(new ValueEventListener() {
                                    @Override
                                    public void onCancelled(@NonNull DatabaseError databaseError) {
                                        try {
                                            goToNextView.call();
                                        } catch (Exception e) {
                                            FirebaseCrashlytics.getInstance().recordException(e);
                                        }
                                    }

                                    @Override
                                    public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                                        //The referenced timestamp will retrieve a long value
                                        if (dataSnapshot.getValue() != null) {
                                            Long value = dataSnapshot.getValue(Long.class);
                                            if (value != null) {
                                                Date serverTimeStamp = new Date(value);
                                                // if there are other events besides the current one
                                                try {
                                                    //Search the next event
                                                    Query eventQuery = FirebaseFirestore.getInstance()
                                                            .collection("events")
                                                            .whereGreaterThan("expire_at", serverTimeStamp)
                                                            .orderBy("expire_at")
                                                            .limit(1);
                                                    // isMenutiumFlavor always returns true in this
                                                    // build, so the query is always limited to the
                                                    // current country's events.
                                                    if (AppUtils.isMenutiumFlavor()) {
                                                        eventQuery = eventQuery.whereEqualTo("country_id", Constants.country.getId());
                                                    }
                                                    eventQuery.get()
                                                            .addOnCompleteListener(queryTask -> {
                                                                // eventExist and eventsList change only when the
                                                                // query succeeds; on failure they keep their
                                                                // previous values.
                                                                if (queryTask.isSuccessful() && queryTask.getResult() != null) {
                                                                    //Check if the found event already started or not
                                                                    try {
                                                                        eventsList = (ArrayList<Event>) queryTask.getResult().toObjects(Event.class);
                                                                        // The found event counts as running only if its
                                                                        // start (in seconds) is before the server time in
                                                                        // seconds. The timestamp is in milliseconds, so it
                                                                        // is divided by 1000 before comparing.
                                                                        if (isListFilled(eventsList) && eventsList.get(0).getStartAt().getSeconds() < (serverTimeStamp.getTime() / 1000)) {
                                                                            eventExist = true;
                                                                        } else {
                                                                            eventExist = false;
                                                                        }
                                                                    } catch (Exception exception) {
                                                                        FirebaseCrashlytics.getInstance().recordException(exception);
                                                                    }
                                                                }
                                                                // The next view continues whether or not an event
                                                                // was found, so a failed query never blocks
                                                                // navigation.
                                                                try {
                                                                    goToNextView.call();
                                                                } catch (Exception e) {
                                                                    FirebaseCrashlytics.getInstance().recordException(e);
                                                                }
                                                            });
                                                } catch (Exception e) {
                                                    FirebaseCrashlytics.getInstance().recordException(e);
                                                    try {
                                                        goToNextView.call();
                                                    } catch (Exception ex) {
                                                        FirebaseCrashlytics.getInstance().recordException(ex);
                                                    }
                                                }
                                            }
                                        } else {
                                            try {
                                                goToNextView.call();
                                            } catch (Exception ex) {
                                                FirebaseCrashlytics.getInstance().recordException(ex);
                                            }
                                        }
                                    }
                                });
                    } else {
                        try {
                            goToNextView.call();
                        } catch (Exception e) {
                            FirebaseCrashlytics.getInstance().recordException(e);
                        }
                    }
                });
    }

    /**
     * Check if the gps is enabled
     *
     * @param context
     * @return
     */
    public static boolean checkGPSEnabled(Context context) {
        // A null context falls back to the application context.
        final LocationManager locationManager = context == null
                ? ((LocationManager) MyApplication.getAppContext().getSystemService(Context.LOCATION_SERVICE)) :
                ((LocationManager) context.getSystemService(Context.LOCATION_SERVICE));
        // Only the GPS provider counts; a network-only location setting gives false.
        return locationManager != null && locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }


    /**
     * Check if the entered phone number is valid and assign the text to the input layout
     *
     * @param textInputLayout
     * @param phoneError
     * @return true if the phone number is valid
     */
    public static boolean checkPhoneNumberValid(TextInputLayout textInputLayout, String phoneError) {
        String phoneNumber = getTextFromInputLayout(textInputLayout);
        // Spaces are removed only for matching; the whole string must match. The accepted forms
        // are 8 digits alone, or 8 digits preceded by "00216" or "+216".
        if (phoneNumber != null && phoneNumber.replaceAll(" ", "").matches("^(?:00216|\\+216)*[0-9]{8}")) {
            // The check uses the original text, spaces included. Example: "12345678" becomes
            // "+21612345678", "0021612345678" becomes "+21612345678", and "+21612345678" is kept
            // as is.
            if (phoneNumber.length() == 8) {
                phoneNumber = "+216" + phoneNumber;
            } else if (phoneNumber.indexOf("00") == 0) {
                phoneNumber = phoneNumber.replaceFirst("00", "+");
            }
            // The normalised number is written back into the field, so callers read it from the
            // layout rather than getting it back from this method.
            setTextToInputLayout(textInputLayout, phoneNumber);
            textInputLayout.setErrorEnabled(false);
            return true;
        } else {
            textInputLayout.setErrorEnabled(true);
            textInputLayout.setError(phoneError);
            return false;
        }
    }

    /**
     * Check if play services are available or onto update
     * if they are not available
     *
     * @param activity activity from where the intent
     */
    public static void checkPlayServices(Activity activity) {

        GoogleApiAvailability googleApi = GoogleApiAvailability.getInstance();
        int result = googleApi.isGooglePlayServicesAvailable(activity);

        // Only on failure is the user prompted to install or update Play services; success does
        // nothing.
        if (result != ConnectionResult.SUCCESS) {
            googleApi.makeGooglePlayServicesAvailable(activity);
        }
    }

    /**
     * Check if the edit text has a value
     *
     * @param textInputLayout
     * @param errorMessage
     * @return true if the given layout holds a value
     */
    public static boolean checkTextInputLayoutValueRequirement(@Nullable TextInputLayout textInputLayout, String errorMessage) {
        try {
            if (textInputLayout != null && textInputLayout.getEditText() != null) {
                String value = getTextFromInputLayout(textInputLayout);
                // An empty field, a null layout or a layout without an EditText all give false. An
                // error is shown only when the field exists and is empty.
                if (TextUtils.isEmpty(value)) {
                    textInputLayout.setErrorEnabled(true);
                    textInputLayout.setError(errorMessage);
                    return false;
                } else {
                    textInputLayout.setErrorEnabled(false);
                    return true;
                }
            }
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }
        return false;
    }

    /**
     * Clear country and region preferences and restart activity
     *
     * @param context
     */
    public static void clearCountryRegionPreferencesAndRestart(Context context) {
        // Clearing writes empty strings, which getPreference also returns for missing keys, so
        // both read the same.
        setPreference(context, "COUNTRY", "");
        setPreference(context, "LEVEL_ONE_ZONE", "");
        setPreference(context, "LEVEL_TWO_ZONE", "");
        // Relaunch activity
        Intent gettingLocationPrefs = new Intent(context, LocationSelectionActivity.class);
        // CLEAR_TOP brings back an existing LocationSelectionActivity and closes the activities
        // above it, instead of stacking a second one.
        gettingLocationPrefs.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        context.startActivity(gettingLocationPrefs);
    }

    /**
     * Create alert dialog with 1 title and 2 options
     *
     * @param context
     * @param mainTitle
     * @param positiveFun - callback method for positive button click
     * @param negativeFun - callback method for negative button click, if it null the dialog popup should dismiss
     */
    public static void createAlertDialog(Context context, String mainTitle, String descriptionText, String positiveTxt, String negativeTxt,
                                         int layoutReference, final Callable<Void> positiveFun, final Callable<Void> negativeFun) {
        // A null context shows nothing; inflation or lookup failures are recorded and no dialog
        // appears.
        if (context == null) {
            return;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        try {
            View customLayout = LayoutInflater.from(context).inflate(layoutReference, null);
            ((TextView) customLayout.findViewById(R.id.title)).setText(mainTitle);
            if (!TextUtils.isEmpty(descriptionText)) {
                TextView descriptionTv = customLayout.findViewById(R.id.dialog_description);
                descriptionTv.setVisibility(View.VISIBLE);
                descriptionTv.setText(descriptionText);
            }
            TextView negativeBtn = customLayout.findViewById(R.id.negative_message);
            negativeBtn.setText(negativeTxt);
            TextView positiveBtn = customLayout.findViewById(R.id.positive_message);
            positiveBtn.setText(positiveTxt);
            builder.setView(customLayout);
            // create and show the alert dialog
            AlertDialog popup = builder.create();
            popup.setCancelable(true);

            positiveBtn.setOnClickListener(new DebouncedClickListener() {
                @Override
                public void onSingleClick() {
                    try {
                        // positiveFun is called without a null check. A null value throws inside
                        // the try, is recorded, and the dialog still closes.
                        positiveFun.call();
                    } catch (Exception e) {
                        FirebaseCrashlytics.getInstance().recordException(e);
                    }
                    popup.dismiss();
                }
            });
            negativeBtn.setOnClickListener(new DebouncedClickListener() {
                @Override
                public void onSingleClick() {
                    try {
                        // A null negativeFun only dismisses the dialog.
                        if (negativeFun != null) {
                            negativeFun.call();
                        }
                    } catch (Exception e) {
                        FirebaseCrashlytics.getInstance().recordException(e);
                    }
                    popup.dismiss();
                }
            });
            try {
                Window window = popup.getWindow();
                // The width is 60% of the first value from Constants.widthAndHeightInDp. A sizing
                // failure is ignored so the dialog still shows at its default size.
                window.setLayout(Double.valueOf(0.6 * Constants.widthAndHeightInDp(context).first).intValue(), WindowManager.LayoutParams.WRAP_CONTENT);
            } catch (Exception ignored) {
            }
            popup.show();
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    /**
     * Display an information alert dialog
     *
     * @param context
     * @param title
     * @param information
     * @param buttonMessage
     * @param cancelable
     */
    public static void createInformationDialog(Context context, String title, String information,
                                               String buttonMessage, boolean cancelable, Callable<Void> onClickListener) {
        AlertDialog alertDialog = new AlertDialog.Builder(context).create();
        alertDialog.setCancelable(cancelable);
        alertDialog.setTitle(title);
        alertDialog.setMessage(information);
        // The dialog is dismissed before the callback runs, and a null or failing callback is
        // ignored.
        alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, buttonMessage,
                (dialog, which) -> {
                    dialog.dismiss();
                    try {
                        onClickListener.call();
                    } catch (Exception ignored) {
                    }
                });
        try {
            alertDialog.show();
        } catch (Exception ignored) {
        }

    }

    /**
     * Create multiple actions dialog
     *
     * @param activity     activity
     * @param actions      the list of actions to be displayed depending on the user data
     * @param actionsRefs  actions references linked to their views ids
     */
    public static void createMultiActionDialog(Activity activity, Map<Integer, Callable<Void>> actions, List<Integer> actionsRefs) {
        // A null actionsRefs is not guarded and throws below, while a null actions map shows
        // nothing.
        if (actions == null) {
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        LinearLayout linearLayout = (LinearLayout) View.inflate(activity, R.layout.empty_linear_container, null);
        Map<Integer, TextView> actionsViews = new HashMap<>();
        for (Integer actionRef :
                actionsRefs) {
            try {
                TextView textView = (TextView) View.inflate(activity, R.layout.textview_sample, null);
                // Each ref is used both as a string resource id for the label and as the key into
                // actions. Refs are shown in the order of actionsRefs.
                textView.setText(actionRef);
                // A ref repeated in actionsRefs adds two views, but only the last one is kept here
                // and becomes clickable.
                actionsViews.put(actionRef, textView);
                linearLayout.addView(textView);
            } catch (Exception ignored) {
            }
        }
        // create and show the alert dialog
        builder.setView(linearLayout);
        AlertDialog alertDialog = builder.create();
        alertDialog.setCancelable(true);
        for (Integer actionRef : actionsViews.keySet()) {
            TextView textView = actionsViews.get(actionRef);
            // A ref with no callable in actions is still shown, but tapping it does nothing.
            if (textView == null || !actions.containsKey(actionRef)) {
                continue;
            }
            textView.setOnClickListener(new DebouncedClickListener() {
                @Override
                public void onSingleClick() {
                    try {
                        // The dialog is dismissed before the action runs, so an action that opens
                        // another dialog does not stack on this one.
                        alertDialog.dismiss();
                        if (actions.get(actionRef) != null) {
                            actions.get(actionRef).call();
                        }
                    } catch (Exception e) {
                        Log.e("Settings", "Post settings action crashed");
                    }
                }
            });
        }
        try {
            Window window = alertDialog.getWindow();
            window.setLayout(Double.valueOf(0.6 * Constants.widthAndHeightInDp(activity).first).intValue(),
                    WindowManager.LayoutParams.WRAP_CONTENT);
        } catch (Exception ignored) {
        }
        alertDialog.show();
    }

    /**
     * Create a popup after clicking the call, it must have take actions
     * that are represented by 1 title (main text) and 2 options (yes, no)
     *
     * @param mActivity
     * @param phoneNumber
     * @param restaurant
     */
    public static void createPhoneCallDialog(Activity mActivity, String phoneNumber, Restaurant restaurant) {
        try {
            final AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
            View customLayout = LayoutInflater.from(mActivity).inflate(R.layout.custom_dialog_layout, null);
            ((TextView) customLayout.findViewById(R.id.title)).setText(mActivity.getString(R.string.phone_call, phoneNumber));
            TextView negativeBtn = customLayout.findViewById(R.id.negative_message);
            negativeBtn.setText(R.string.cancel_call);
            TextView positiveBtn = customLayout.findViewById(R.id.positive_message);
            positiveBtn.setText(R.string.yes_call);
            builder.setView(customLayout);
            // create and show the alert dialog
            final AlertDialog finalPhoneCallPopup = builder.create();
            positiveBtn.setOnClickListener(new DebouncedClickListener() {
                @Override
                public void onSingleClick() {
                    // Spaces are stripped so the tel: URI contains only the dialable characters.
                    String phone = phoneNumber.replaceAll(" ", "");
                    try {
                        // Analytics and the call counter are kept in their own try, so a failure
                        // there never stops the call from being placed.
                        try {
                            Bundle bundle = new Bundle();
                            try {
                                bundle.putString("store_name", restaurant.getInformation().getName());
                                bundle.putString("user_id", FirebaseAuthHelper.isUserSignedIn()
                                        ? FirebaseAuthHelper.getCurrentUser().getUid() : "not connected");
                                AppUtils.incrementCounter("stores_profiles/" + restaurant.getStoreId(),
                                        "phone_call_count", 1, null);
                                FirebaseAnalytics.getInstance(mActivity).logEvent("phone_call_click", bundle);
                            } catch (Exception ignored) {
                            }
                        } catch (Exception e) {
                            FirebaseCrashlytics.getInstance().recordException(e);
                        }
                        TelephonyManager telManager = (TelephonyManager) mActivity.getSystemService(Context.TELEPHONY_SERVICE);
                        // The user can make a phone call if they have a SIM that supports calls
                        if (telManager != null && telManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE
                                && telManager.getSimState() == TelephonyManager.SIM_STATE_READY) {
                            // make a call
                            Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + phone));
                            mActivity.startActivity(intent);
                        } else {
                            ((BasicActivity) mActivity).displayMessage(mActivity.getString(R.string.needs_sim_card), R.color.yellow_message, 2000);
                        }
                    } catch (SecurityException e) {
                        FirebaseCrashlytics.getInstance().recordException(e);
                        if (ContextCompat.checkSelfPermission(mActivity, Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
                            ActivityCompat.requestPermissions(mActivity, new String[]{Manifest.permission.CALL_PHONE}, 8);
                        } else {
                            ((BasicActivity) mActivity).displayMessage(mActivity.getString(R.string.needs_sim_card), R.color.yellow_message, 2000);
                        }

                    }
                    // The dialog closes after every outcome of the positive tap: a placed call, a
                    // message, or a permission request.
                    finalPhoneCallPopup.dismiss();
                }
            });
            negativeBtn.setOnClickListener(v -> finalPhoneCallPopup.dismiss());
            Window window = finalPhoneCallPopup.getWindow();
            window.setLayout(Double.valueOf(0.6 * Constants.widthAndHeightInDp(mActivity).first).intValue(), WindowManager.LayoutParams.WRAP_CONTENT);
            finalPhoneCallPopup.show();
        } catch (Exception ignored) {
        }
    }

    /**
     * Display the price based on the current country currency format
     *
     * @param price     price to be displayed
     * @param showCurrency to check if the currency sign should be appended to the price
     * @param countryId country id
     * @return the formatted price
     */
    public static String displayPrice(double price, boolean showCurrency, String countryId) {
        // An empty country id falls back to the current country. In that case Constants.country
        // must already be set.
        if (TextUtils.isEmpty(countryId)) {
            countryId = Constants.country.getId();
        }
        // The currency and grouping come from a locale built from the device language and the
        // country id. For example, language "en" with country "FR" gives en_FR.
        NumberFormat numberFormat = showCurrency ?
                NumberFormat.getCurrencyInstance(new Locale(Locale.getDefault().getLanguage(), countryId)) :
                NumberFormat.getInstance(new Locale(Locale.getDefault().getLanguage(), countryId));
        try {
            return numberFormat.format(price);
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            // isMenutiumFlavor always returns true here, so a formatting failure always falls back
            // to the app's own country format.
            if (isMenutiumFlavor()) {
                return formatPriceUsingCountryData(price, showCurrency);
            } else {
                return NumberFormat.getCurrencyInstance(new Locale(Locale.getDefault().getLanguage())).format(price);
            }
        }
    }

    /**
     * Download the content of the given url
     *
     * @param myUrl
     * @return
     * @throws IOException
     */
    public static String downloadUrl(String myUrl) throws IOException {
        String data = "";
        InputStream iStream = null;
        HttpURLConnection urlConnection = null;
        try {
            URL url = new URL(myUrl);

            // Creating an http connection to communicate with url
            urlConnection = (HttpURLConnection) FirebasePerfUrlConnection.instrument(url.openConnection());

            // Connecting to url
            urlConnection.connect();

            // Reading data from url
            iStream = urlConnection.getInputStream();

            BufferedReader br = new BufferedReader(new InputStreamReader(iStream));

            StringBuilder sb = new StringBuilder();

            String line;
            while ((line = br.readLine()) != null) {
                // Lines are joined without separators. This is enough for JSON, but line breaks in
                // the body are lost.
                sb.append(line);
            }

            data = sb.toString();

            br.close();

        } catch (Exception e) {
            // Download errors are recorded and an empty string is returned. Only a failure while
            // closing the stream propagates as IOException.
            FirebaseCrashlytics.getInstance().recordException(e);
        } finally {
            if (iStream != null) {
                iStream.close();
            }
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }
        return data;
    }

    /**
     * convert dp to px
     *
     * @param dp value to be converted
     * @return return the value value based on the device screen size
     */
    public static int dpToPx(int dp) {
        // The system display density is used, and the product is truncated. For example, 3 dp at
        // density 2.625 gives 7 px, not 8.
        int px = (int) (dp * Resources.getSystem().getDisplayMetrics().density);
        return px;
    }


    /**
     * Always throws a NullPointerException
     */
    public static Coordinate extractCoordinates(GeoLocation geoPoint) {
        throw null;
    }

    /**
     * Find the new position of the next store by comparing its favourite case, availability then distance
     *
     * @param storesList
     * @param storeList
     * @return
     */
    public static int findStorePositionAfterSorting(List<StoreList> storesList, StoreList storeList) {
        // This finds where a store would land if inserted into a list already ordered by
        // sortStoresByDistance. It uses the same precedence: favourite first, then open, then
        // nearer, then name. It returns the index of the first store that should come after it.
        if (storesList.size() > 0 && storeList != null) {
            double storeDistance, value2Distance;
            for (int i = 0; i < storesList.size(); i++) {
                StoreList currentStore = storesList.get(i);
                // Open status uses device time corrected by timeDifferenceFromServer, so it
                // matches the server clock. A store without schedules counts as open.
                boolean currentStoreIsOpen = !isMapEmpty(currentStore.getSchedules()) ?
                        AppUtils.isStoreOpen(currentStore.getSchedules(), System.currentTimeMillis() - (BasicActivity.timeDifferenceFromServer)) : true;
                boolean value2IsOpen = !isMapEmpty(storeList.getSchedules()) ?
                        AppUtils.isStoreOpen(storeList.getSchedules(), System.currentTimeMillis() - (BasicActivity.timeDifferenceFromServer)) : true;
                boolean currentStoreFav = getUserFavouriteStoreId(currentStore.getStoreId()) != null;
                boolean value2Fav = getUserFavouriteStoreId(storeList.getStoreId()) != null;

                if (!currentStoreFav && value2Fav) {
                    return i;
                } else if ((currentStoreFav && value2Fav) || (!currentStoreFav && !value2Fav)) {
                    if (!currentStoreIsOpen && value2IsOpen) {
                        return i;
                    } else if ((currentStoreIsOpen && value2IsOpen) || (!currentStoreIsOpen && !value2IsOpen)) {
                        storeDistance = currentStore.getDistance(BasicActivity.coordinate);
                        value2Distance = storeList.getDistance(BasicActivity.coordinate);
                        // On equal distance, the new store goes before any store whose name is
                        // empty.
                        if (storeDistance == value2Distance) {
                            if (TextUtils.isEmpty(currentStore.getName())) {
                                return i;
                            } else if (currentStore.getName().compareTo(storeList.getName()) >= 0) {
                                return i;
                            }
                        } else if (value2Distance >= 0 && (storeDistance < 0 || value2Distance <= storeDistance)) {
                            // An unknown (negative) distance goes last, as in sortStoresByDistance.
                            return i;
                        }
                    }
                }
            }
        }

        // This is reached when the store belongs at the end, and also for an empty list or a null
        // store, where the result is 0 or the list size.
        return storesList.size();
    }

    /**
     * Format the entered price value using the overall app format
     *
     * @param price        price to be formatted
     * @param showCurrency to know if we should display the currency or not
     * @return a string representing the formatted price
     */
    public static String formatPriceUsingCountryData(double price, boolean showCurrency) {
        // The shared formatter is created on first use and reused afterwards.
        if (Constants.customPricesFormatter == null) {
            Constants.createCustomPricesFormat();
        }

        //Solution in the case the country variable is not initialized
        if (Constants.country == null) {
            Constants.country = new Country();
            Constants.country.setCurrency(BasicActivity.currency);
        } else if (TextUtils.isEmpty(Constants.country.getCurrency())) {
            Constants.country.setCurrency(BasicActivity.currency);
        }
        // The price is rounded to the country's decimal digits first, then formatted, with the
        // currency appended after a space. For example, 12.345 with 2 digits gives "12.35 " plus
        // the currency.
        return showCurrency ? Constants.customPricesFormatter.format(AppUtils.roundPriceToChosenScale(price, Constants.country.getDecimalPointDigits())) + " " +
                Constants.country.getCurrency() : Constants.customPricesFormatter.format(AppUtils.roundPriceToChosenScale(price, Constants.country.getDecimalPointDigits()));
    }


    /**
     * Generate a QRCode bitmap based on a custom content
     *
     * @param content     content to be converted as a qr code image
     * @param imageWidth  qr code image width
     * @param imageHeight qr code image height
     * @return the bitmap containing the qr code
     */
    public static Bitmap generateQrCodeImage(Context context, String content, int imageWidth, int imageHeight) {
        QRCodeWriter qrCodeWriter = new QRCodeWriter();
        try {
            // A width or height of 0 or less falls back to Constants.heightMenu(context) for that
            // side.
            BitMatrix bitMatrix = qrCodeWriter.encode(content, BarcodeFormat.QR_CODE,
                    imageWidth <= 0 ? Constants.heightMenu(context) : imageWidth, imageHeight <= 0 ? Constants.heightMenu(context) : imageHeight);
            int w = bitMatrix.getWidth();
            int h = bitMatrix.getHeight();
            // RGB_565 has no alpha, which is enough for black and white pixels and uses half the
            // memory of ARGB_8888.
            Bitmap qrCodeImage = Bitmap.createBitmap(w, h, Bitmap.Config.RGB_565);

            for (int x = 0; x < w; x++) {
                for (int y = 0; y < h; y++) {
                    qrCodeImage.setPixel(x, y, bitMatrix.get(x, y) ? Color.BLACK : Color.WHITE);
                }
            }

            return qrCodeImage;
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            // Any encoding failure returns null, so callers must handle a missing image.
            return null;
        }
    }

    /**
     * Retrieve the current address/locality based on the given coordinate we are sending
     *
     * @param c           activity context
     * @param coordinates to search for the address
     * @return a string value with the search result
     */
    public static String getAddressFromLocation(Context c, Coordinate coordinates) {
        // coordinates is not null-checked. A null value throws inside the try and ends as a null
        // address.
        if (c == null) {
            return "";
        }
        Address address = null;
        Geocoder geocoder = new Geocoder(c, Locale.getDefault());
        try {
            // Only the first geocoder result is used. No result, or a geocoder failure, leaves
            // address null.
            address = geocoder.getFromLocation(coordinates.getLatitude(), coordinates.getLongitude(), 1) // Here 1 represent max location result to returned, by documents it recommended 1 to 5
                    .get(0);
        } catch (Exception ignored) {
        }
        try {
            // Example: "12 Main St" with locality "Springfield" gives "12 Main St\nSpringfield". A
            // missing locality gives the address line alone.
            String locality = address != null ? (address.getLocality() != null) ? "\n" + address.getLocality() : ""
                    : "";
            // Without an address the result is two spaces, while a null context returns an empty
            // string.
            return address != null ? address.getAddressLine(0) + locality : "  ";
        } catch (Exception e) {
            return c.getResources().getString(R.string.leku_unknown_location);
        }
    }

    /**
     * Get a boolean preference
     *
     * @param context application context
     * @param key     key to retrieve a preference
     * @return a value for a key or false
     */
    public static boolean getBooleanPreference(Context context, String key) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(key, false);
    }

    /**
     * Recover the countryID corresponding to the specified country name
     *
     * @param countryName one of the names of the available country shown in the location screen
     * @return a string value of the country to get
     */
    public static String getCountryCode(String countryName) {
        // Each ISO code's country name is compared ignoring case, with the name shown in the
        // locale built from language "eng" and that code. The result is null when no country name
        // matches.
        for (String countryCode : Locale.getISOCountries()) {
            Locale locale = new Locale("eng", countryCode);
            String country = locale.getDisplayCountry(locale);
            if (countryName.equalsIgnoreCase(country)) {
                return countryCode;
            }
        }
        return null;
    }

    /**
     * Get country phone area code
     *
     * @param activity application activity
     * @return country phone area code
     */
    public static String getCountryZipCode(Activity activity) {
        try {
            final TelephonyManager manager = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
            if (manager != null) {
                // The SIM country ISO is upper-cased to match the second field of each
                // CountryCodes entry. Each entry has the form "code,ISO", and the first field is
                // returned.
                String countryId = manager.getSimCountryIso().toUpperCase();
                String[] countryCodes = activity.getResources().getStringArray(R.array.CountryCodes);
                for (String countryCode : countryCodes) {
                    String[] c = countryCode.split(",");
                    if (c[1].trim().equals(countryId.trim())) {
                        return c[0];
                    }
                }
            }
            // The result is an empty string when no entry matches, but null when anything throws,
            // including an entry without a comma.
            return "";
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }
        return null;
    }

    /**
     * Translate the day name into a number
     *
     * @param dayName name of the day to be converted to a number
     * @return day equivalent number where sunday=1 ... saturday=7
     */
    public static Byte getDayNumber(String dayName) {
        // The numbering follows Calendar.DAY_OF_WEEK, with sunday = 1. Names are matched
        // case-insensitively, and a null name throws.
        switch (dayName.toLowerCase()) {
            case "monday":
                return 2;
            case "tuesday":
                return 3;
            case "wednesday":
                return 4;
            case "thursday":
                return 5;
            case "friday":
                return 6;
            case "saturday":
                return 7;
            case "sunday":
                return 1;
            default:
                // Any other name gives -1, which callers must not treat as a day.
                return -1;
        }
    }

    /**
     * Method to generate Url from GoogleMapsAPI to get direction between two given markers
     *
     * @param origin      source market coordinates
     * @param destination destination market coordinates
     * @param apiKey      current app google maps key
     * @return url to inspect the distance value
     */
    public static String getDirectionsUrl(LatLng origin, LatLng destination, String apiKey) {
        try {
            // Origin of route
            String str_origin = "origin=" + origin.latitude + "," + origin.longitude;
            // Destination of route
            String str_dest = "destination=" + destination.latitude + "," + destination.longitude;
            // Sensor enabled
            String sensor = "sensor=false";
            // Building the parameters to the web service
            String parameters = str_origin + "&" + str_dest + "&" + sensor;
            //Add App key
            String key = "key=" + apiKey;
            // Output format
            String output = "json";
            // Building the url to the web service
            return MyApplication.getAppContext().getString(R.string.directions_base_url) + output + "?" + parameters + "&" + key;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Format points money equivalent
     *
     * @param points a value representing the money equivalent
     * @return formatted value without the currency
     */
    public static String getFormattedPointsEquivalentMoneyValue(Double points) {
        // displayPrice is used without a currency, and a null country id falls back to the current
        // country. A null points value throws on unboxing.
        return displayPrice(points, false, null);
    }

    /**
     * Method that returns the canceled reason message based on the order judgment value
     *
     * @param context     application context
     * @param cancelReason the order's cancel reason code
     * @return a string of the corresponding cancel reason
     */
    public static String getOrderCancelReasonMessage(Context context, String cancelReason) {
        String canceledOrderMessage = context.getString(R.string.notification_cancelled_body);
        if (!TextUtils.isEmpty(cancelReason)) {
            switch (cancelReason) {
                case "store_closed":
                    //The store is closed
                    canceledOrderMessage = context.getString(R.string.canceled_order_store_closed);
                    break;
                case "delivery_service_closed":
                    //The delivery service is closed
                    canceledOrderMessage = context.getString(R.string.canceled_order_delivery_closed);
                    break;
                case "unreachable_client":
                    //The customer is unreachable
                    canceledOrderMessage = context.getString(R.string.canceled_order_unreachable_client);
                    break;
                case "item_unavailable":
                    //No sufficient quantity of items in the store
                    canceledOrderMessage = context.getString(R.string.canceled_order_item_unavailable);
                    break;
                case "other":
                    //Other reason
                    canceledOrderMessage = context.getString(R.string.canceled_order_other);
                    break;
                case "delivery_problem":
                    //Problem during delivery
                    canceledOrderMessage = context.getString(R.string.canceled_order_delivery_problem);
                    break;
                default:
                    break;
            }
        }
        return canceledOrderMessage;
    }

    /**
     * Get a preference
     *
     * @param context application context
     * @param key     key to retrieve a preference
     * @return a value for a key or an empty string
     */
    public static String getPreference(Context context, String key) {
        return PreferenceManager.getDefaultSharedPreferences(context).getString(key, "");
    }

    /**
     * Retrieve the text in the device language, or the default one
     *
     * @param nameTextMap string value contraining the translated items for each language
     * @return the string value based on the current
     */
    public static String getPreferredLanguageText(Map<String, String> nameTextMap) {
        //Verify if the store has an items translated to the actual android system language
        return nameTextMap.get(nameTextMap.containsKey(Locale.getDefault().getLanguage()) ? Locale.getDefault().getLanguage() : "default");
    }

    /**
     * Parse a json string topics map, and transform it to a hashmap
     *
     * @return a hashmap of topic id - topic name representing the topics we subscribed to
     */
    public static HashMap<String, String> getSavedTopicsMap(Context context) {
        if (context == null) {
            return new HashMap<>();
        }
        String json = context.getSharedPreferences("TOPICS_FILE", 0).getString("TOPICS", "");
        if (TextUtils.isEmpty(json)) {
            return new HashMap<>();
        } else {
            // The result is never null: a missing, empty or JSON-null stored value gives a new
            // empty map.
            HashMap<String, String> savedTopicsMap = new Gson().fromJson(json, new TypeToken<HashMap<String, String>>() {
            }.getType());
            return isMapEmpty(savedTopicsMap) ? new HashMap<>() : savedTopicsMap;
        }
    }

    /**
     * This method prevent losing data by returning null if the given layout is empty
     *
     * @param textInputLayout
     * @return string from the given TextInputLayout
     */
    public static String getTextFromInputLayout(TextInputLayout textInputLayout) {
        // An empty field gives null rather than "", so callers can test for absence with one null
        // check.
        return textInputLayout != null
                && textInputLayout.getEditText() != null
                && !TextUtils.isEmpty(textInputLayout.getEditText().getText().toString()) ? textInputLayout.getEditText().getText().toString() : null;
    }

    /**
     * Get the storeID corresponding to the user saved favourite store
     *
     * @param storeID store ID to retrieve
     * @return a string containing the store ID key or none if it was not found
     */
    public static String getUserFavouriteStoreId(String storeID) {
        if (isMapEmpty(BasicActivity.usersFavouriteStoresMap)) {
            return null;
        }
        String userStoreId = null;
        for (String keyString : BasicActivity.usersFavouriteStoresMap.keySet()) {
            // Returns the favourites map key of the first entry whose store id matches, not the
            // store id itself. Every favourite entry must have a non-null store id.
            if (BasicActivity.usersFavouriteStoresMap.get(keyString).getStoreId().equals(storeID)) {
                userStoreId = keyString;
                break;
            }
        }
        return userStoreId;
    }

    /**
     * Hide keyboard
     *
     * @param activity activity
     */
    public static void hideSoftKeyboard(Activity activity) {
        try {
            // Check if no view has focus:
            View view = activity.getCurrentFocus();
            if (view != null) {
                InputMethodManager inputManager = (InputMethodManager) activity
                        .getSystemService(Context.INPUT_METHOD_SERVICE);
                if (inputManager != null) {
                    inputManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
                }
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Increment a counter node inside a transaction
     *
     * @param reference reference to the node string location to be incremented
     * @param node      string representing a node key to be changed
     * @param value     value to increment
     * @param databaseURL string value representing the referecned database
     */
    public static void incrementCounter(String reference, String node, int value, String databaseURL) {
        try {
            // A null databaseURL uses the default database reference. Any error, including a
            // failed transaction, is silently dropped.
            DatabaseReference ref = (databaseURL == null ? Constants.dbRef() : Constants.dbRef(databaseURL)).child(reference).child(node);

            ref.runTransaction(new Transaction.Handler() {
                @NonNull
                @Override
                public Transaction.Result doTransaction(@NonNull MutableData mutableData) {
                    if (mutableData.getValue() == null) {
                        mutableData.setValue(value);
                    } else {
                        // Inside a transaction, concurrent increments from several devices are
                        // retried rather than lost. A node that does not exist yet starts at the
                        // increment itself.
                        mutableData.setValue(mutableData.getValue(Integer.class) + value);
                    }
                    return Transaction.success(mutableData);
                }

                @Override
                public void onComplete(@Nullable DatabaseError databaseError, boolean committed, @Nullable DataSnapshot dataSnapshot) {
                }
            });
        } catch (Exception ignored) {
        }
    }

    /**
     * Check if an intent can be handled or not
     *
     * @param context device context
     * @param intent  intent to target
     * @return true if the intent is callable
     */
    private static boolean isCallable(Context context, Intent intent) {
        if (intent != null && context != null) {
            try {
                List<ResolveInfo> list = context.getPackageManager().queryIntentActivities(intent,
                        PackageManager.MATCH_DEFAULT_ONLY);
                // MATCH_DEFAULT_ONLY counts only activities that can be started with an implicit
                // intent.
                return list.size() > 0;
            } catch (Exception ignored) {
                return false;
            }
        }
        return false;
    }

    /**
     * check if the given generic <T> list is filled
     *
     * @param list collection to check its max size
     * @return true if the list is filled with at least one object
     */
    public static boolean isListFilled(List<?> list) {
        // A null list counts as not filled.
        return list != null && list.size() > 0;
    }

    /**
     * Check if the current flavor is the Menutium one
     *
     * @return true in this build
     */
    public static boolean isMenutiumFlavor() {
        return true;
    }

    /**
     * Check if the current flavor is menutium prod
     *
     * @return true in this build
     */
    public static boolean isMenutiumProd() {
        return true;
    }

    /**
     * check if the device location is turned ON or OFF
     *
     * @param context device context
     * @return a boolean indicating if the user has location settings turned ON
     */
    public static boolean isLocationEnabled(Context context) {
        if (context != null) {
            int locationMode = 0;
            String locationProviders;

            // From KitKat on, the location mode setting is read; before it, the list of allowed
            // providers is read. An empty list means location is off.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {

                try {
                    locationMode = Settings.Secure.getInt(context.getContentResolver(), Settings.Secure.LOCATION_MODE);

                } catch (Settings.SettingNotFoundException e) {
                    FirebaseCrashlytics.getInstance().recordException(e);
                    return false;
                }

                return locationMode != Settings.Secure.LOCATION_MODE_OFF;

            } else {
                locationProviders = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.LOCATION_PROVIDERS_ALLOWED);
                return !TextUtils.isEmpty(locationProviders);
            }
        }
        return false;
    }

    /**
     * Check whether the generic map value is filled or not
     *
     * @param map map to check its max size
     * @return true if the map is null or has no key/value
     */
    public static boolean isMapEmpty(Map<?, ?> map) {
        // A null map counts as empty.
        return map == null || map.size() == 0;
    }

    /**
     * Check if the store is open
     *
     * @param schedule calendar list supplied by the store
     * @return true if the store is open in the current day and time
     */
    public static boolean isStoreOpen(Map<String, Schedule> schedule, long currentTime) {
        // No schedule at all counts as always open. The callers that sort stores rely on this for
        // stores without schedules.
        if (isMapEmpty(schedule)) {
            return true;
        }
        String daysString, startHour, endHour;
        boolean storeOpenBool = false;
        try {
            //Start computing the current hour
            for (Schedule schedule1 : schedule.values()) {
                daysString = schedule1.getDays();
                startHour = schedule1.getStart();
                endHour = schedule1.getEnd();
                // An entry missing its days, start or end is ignored rather than treated as open
                // or closed.
                if (TextUtils.isEmpty(daysString) || TextUtils.isEmpty(startHour) || TextUtils.isEmpty(endHour)) {
                    continue;
                }

                try {
                    Calendar calendar = Calendar.getInstance();
                    calendar.setTime(new Date(currentTime));
                    SimpleDateFormat sdf = new SimpleDateFormat(
                            "EEEE", Locale.US);
                    String currentDay = sdf.format(calendar.getTime()).toLowerCase();

                    // Keep the current hour but move the date to the 1st of January 1970
                    calendar.set(Calendar.YEAR, 1970);
                    calendar.set(Calendar.MONTH, Calendar.JANUARY);
                    calendar.set(Calendar.DAY_OF_MONTH, 1);
                    Date currentTimeZeroYear = calendar.getTime();

                    // Schedule times must be English "hh:mm a" strings such as "09:30 PM". A value
                    // that does not parse throws, and only this schedule entry is skipped.
                    Date startTimeToRead = new SimpleDateFormat("hh:mm a Z",
                            Locale.ENGLISH).parse(startHour + " +0000");
                    Date endTimeToRead = new SimpleDateFormat("hh:mm a Z", Locale.ENGLISH)
                            .parse(endHour + " +0000");

                    boolean hoursCheckFlag;
                    boolean switchToNextDayFlag;
                    // An end time earlier than the start time means the opening runs past
                    // midnight. For example, start "08:00 PM" and end "02:00 AM" is checked as two
                    // windows. The first runs from 8 PM to 23:59:59.999 on a listed day. The
                    // second runs from midnight to 2 AM on the day after a listed day.
                    if (endTimeToRead.before(startTimeToRead)) {
                        //refresh the startTimeToRead variable and check for the time between startTimeToRead and 23 59 59
                        Calendar calStart = Calendar.getInstance();
                        calStart.setTime(startTimeToRead);
                        calStart.set(Calendar.HOUR_OF_DAY, 23);
                        calStart.set(Calendar.MINUTE, 59);
                        calStart.set(Calendar.SECOND, 59);
                        calStart.set(Calendar.MILLISECOND, 999);
                        Date startedTimeToRead = calStart.getTime();
                        //Check for time between startedTimeToRead and 23 59 59
                        hoursCheckFlag = currentTimeZeroYear.after(startTimeToRead) && currentTimeZeroYear.before(startedTimeToRead) &&
                                daysString.contains(currentDay);
                        //Refresh currentTimeZeroYear to check for the next day time between 00 00 00 and endTimeToRead
                        calendar = Calendar.getInstance();
                        calendar.setTime(endTimeToRead);
                        calendar.set(Calendar.HOUR_OF_DAY, 0);
                        calendar.set(Calendar.MINUTE, 0);
                        calendar.set(Calendar.SECOND, 0);
                        calendar.set(Calendar.MILLISECOND, 0);
                        Date currentNextDayTimeZeroYear = calendar.getTime();
                        // The opening started the day before, saturday comes before sunday
                        byte currentDayNumber = getDayNumber(currentDay);
                        // This finds the day before the current one, because the after-midnight
                        // window belongs to the previous day's opening. Sunday (1) wraps to
                        // saturday (7); any other day N gives N - 1.
                        String nextDay = getDayName((byte) (currentDayNumber == 1 ? 7 : currentDayNumber - 1));
                        //Check if the current time is between currentNextDayTimeZeroYear and endTimeToRead for the previous day of the week
                        switchToNextDayFlag = (currentTimeZeroYear.after(currentNextDayTimeZeroYear)
                                && currentTimeZeroYear.before(endTimeToRead) && daysString.contains(nextDay));
                        if (hoursCheckFlag || switchToNextDayFlag) {
                            return true;
                        }
                    } else if (currentTimeZeroYear.after(startTimeToRead)
                            && currentTimeZeroYear.before(endTimeToRead) &&
                            daysString.contains(currentDay)) {
                        return true;
                    }
                } catch (Exception e) {
                    FirebaseCrashlytics.getInstance().recordException(e);
                }
            }
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }
        // storeOpenBool is never changed, so the result is false whenever no entry matched.
        return storeOpenBool;
    }

    /**
     * Verify if the user is inside the given zone
     *
     * @param zone     always a country zone where all the region should be included
     * @param distance distance to be used to make the comparison
     * @return true if the user is inside the given zone
     */
    public static boolean isUserInsideZone(DeliveryZone zone, double distance) {
        // The distance is rounded to one decimal before the comparison, with half rounding up.
        // Against a limit of 5.0, a distance of 5.04 becomes 5.0 and is inside, while 5.05 becomes
        // 5.1 and is outside. A null zone is never inside.
        return zone != null && Precision.round(distance, 1) <= zone.getDistanceLimit();
    }

    /**
     * Method that load user sign in fragment
     *
     * @param supportFragmentManager fragment manager used for the switching feature
     */
    public static void loadSignInFragment(@NonNull FragmentManager supportFragmentManager) {
        Handler handler = new Handler();
        // Posting the transaction defers it to the next pass of the current thread's looper. This
        // needs a looper thread, normally the main thread.
        handler.post(() -> {
            LoginFragment loginFragment = LoginFragment.newInstance((short) 2);
            if (loginFragment != null) {
                supportFragmentManager
                        .beginTransaction()
                        .setCustomAnimations(R.anim.slide_in_appear, R.anim.slide_in_disappear,
                                R.anim.slide_away_appear, R.anim.slide_away_disappear)
                        .replace(R.id.drawer_container, loginFragment).addToBackStack(null).commit();
            }
        });
    }

    /**
     * Parse date from long input
     *
     * @param timestamp input timestamp
     * @return string representing the formatted date
     */
    public static String parseDateToDisplay(long timestamp) {
        // Return the date and time
        return DateFormat.getDateTimeInstance(
                DateFormat.MEDIUM, DateFormat.SHORT)
                .format(new Date(timestamp));
    }

    /**
     * Remove a topic from the saved topics map, once we unsubscribe from it
     *
     * @param topicToRemove topic to remove
     */
    public static void removeSingleTopic(String topicToRemove) {
        if (MyApplication.getAppContext() == null) {
            return;
        }
        // This is a read-modify-write of the whole stored map. Entries are removed only when the
        // topic is present, so an unknown topic causes no write.
        HashMap<String, String> savedTopicsMap = AppUtils.getSavedTopicsMap(MyApplication.getAppContext());
        if (isMapEmpty(savedTopicsMap)) {
            return;
        }
        if (savedTopicsMap.containsKey(topicToRemove)) {
            savedTopicsMap.remove(topicToRemove);
            AppUtils.saveTopicsMap(MyApplication.getAppContext(), savedTopicsMap);
        }
    }

    /**
     * This method allows us to scale a double number to the precision or scale entered
     *
     * @param priceToApproximate a price that we will reduce to the chosenScale digits after point
     * @param chosenScale        number of digits point to which we want to approximate the entered price
     * @return approximated price to the chosen scale
     */
    public static double roundPriceToChosenScale(double priceToApproximate, int chosenScale) {
        // new BigDecimal(double) takes the exact binary value of the double. For example, 2.675 is
        // stored as 2.67499..., so at scale 2 it rounds to 2.67 even under HALF_UP.
        BigDecimal bd = new BigDecimal(priceToApproximate);
        // A negative scale rounds to tens, hundreds and so on. For example, 1234 at scale -2 gives
        // 1200.
        bd = bd.setScale(chosenScale, BigDecimal.ROUND_HALF_UP);
        return bd.doubleValue();
    }

    /**
     * Save an updated hashmap of topic id - topic name representing the subscribed topics
     *
     * @param context drawer activity context
     * @param map     hashmap of topic id - topic name representing the subscribed topics
     */
    public static void saveTopicsMap(Context context, HashMap<String, String> map) {
        if (context == null) {
            return;
        }
        Gson gson = new Gson();
        // The whole map replaces the stored JSON, and apply() writes it asynchronously.
        String json = gson.toJson(map);
        SharedPreferences.Editor editor = context.getSharedPreferences("TOPICS_FILE", 0).edit();
        editor.putString("TOPICS", json);
        editor.apply();
    }

    /**
     * Send FCM token to the referenced node and child, it will help in case
     * of sending notifications to the current client environment based on its token
     *
     * @param context landing screen context
     * @param newToken new device token
     */
    public static void sendFcmTokenToDB(Context context, String newToken) {
        // Nothing is sent for a null token or when no user is signed in.
        if (newToken != null && FirebaseAuthHelper.isUserSignedIn()) {
            try {
                String userId = FirebaseAuthHelper.getCurrentUser().getUid();
                Map<String, String> tokensMap = new HashMap<>();
                tokensMap.put("android", newToken);
                if (isMenutiumFlavor()) {
                    Constants.dbRef(context.getString(R.string.database_url))
                            .child(String.format("notification_tokens/%s/", userId))
                            .setValue(tokensMap);
                } else {
                    Constants.dbRef().child(String.format("stores_tokens/%s/%s",
                            context.getString(R.string.default_store_id), userId)).setValue(tokensMap);
                }
            } catch (NullPointerException e) {
                FirebaseCrashlytics.getInstance().recordException(e);
            }
        }
    }

    /**
     * Set boolean preference
     *
     * @param context application context
     * @param key     key to save a preference value
     * @param value   value of the key
     */
    public static void setBooleanPreference(Context context, String key, boolean value) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.putBoolean(key, value);
        editor.apply();
    }

    /**
     * Set a preference
     *
     * @param context application context
     * @param key     key to save a preference value
     * @param value   value of the key
     */
    public static void setPreference(Context context, String key, String value) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.putString(key, value);
        editor.apply();
    }

    /**
     * Method that display positive numbers with a single digit beyond 1000 number
     *
     * @param interactionsCount positve integer value to be transformed
     * @param view              view reference that will contain the interactions value
     */
    public static void setInteractionsCount(TextView view, int interactionsCount) {
        try {
            // Negative counts are below 1000, so they are shown unchanged.
            if (interactionsCount < 1000) {
                view.setText(String.valueOf(interactionsCount));
            } else if (interactionsCount < 1000000) {
                int divider = interactionsCount / 1000;
                view.setText(String.format("%s%s", String.valueOf(divider) + ((interactionsCount % 1000) > 99 ? "." + String.valueOf((interactionsCount % 1000) / 100) : ""), "K"));
            } else {
                // Example: 2,500,000 shows "2.5M", and 2,050,000 shows "2M" because the remainder
                // is not above 99999.
                int divider = interactionsCount / 1000000;
                view.setText(String.format("%s%s", String.valueOf(divider) + ((interactionsCount % 1000000) > 99999 ? "." + String.valueOf((interactionsCount % 1000000) / 100000) : ""), "M"));
            }
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    /**
     * Set given textToSet in the given textInputLayout view
     *
     * @param textInputLayout the root view
     * @param textToSet               text to be displayed
     */
    public static void setTextToInputLayout(@Nullable TextInputLayout textInputLayout, String textToSet) {
        if (textInputLayout != null && textInputLayout.getEditText() != null) {
            textInputLayout.getEditText().setText(textToSet);
            if (textInputLayout.isErrorEnabled()) {
                textInputLayout.setErrorEnabled(false);
            }
        }
    }

    /**
     * Show keyboard
     *
     * @param activity  activity
     * @param viewFocus view to get the focus
     */
    public static void showSoftKeyboard(Activity activity, View viewFocus) {
        try {
            // Check if no view has focus:
            View view = activity.getCurrentFocus();
            // The keyboard is shown only when some view already has focus. The request is made for
            // viewFocus, which need not be that view.
            if (view != null) {
                InputMethodManager inputManager = (InputMethodManager) activity
                        .getSystemService(Context.INPUT_METHOD_SERVICE);
                if (inputManager != null) {
                    inputManager.showSoftInput(viewFocus, InputMethodManager.SHOW_IMPLICIT);
                }
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Small pop up hellip message
     *
     * @param activity
     * @param messageId
     * @param duration
     */
    public static void showToast(Activity activity, @StringRes int messageId, int duration) {
        if (activity == null) {
            return;
        }
        try {
            // Get the Layout Inflater
            LayoutInflater inflater = activity.getLayoutInflater();
            // Inflate the Layout
            View layout = inflater.inflate(R.layout.toast_custom,
                    activity.findViewById(R.id.toast_layout_root));
            // Retrieve TextView to set its content
            TextView text = layout.findViewById(R.id.toast_text);
            // Set the Text to show in TextView
            text.setText(activity.getResources().getString(messageId));
            // Initiate the Toast instance
            Toast toast = new Toast(activity);
            // Set the View to show in Toast
            toast.setView(layout);
            // Show the Toast, then cancel it after the given duration
            toast.show();
            // The toast is cancelled after duration milliseconds, whatever length the toast itself
            // was given.
            new Handler().postDelayed(toast::cancel, duration);
        } catch (Exception ignored) {
        }

    }

    /**
     * Sort stores list by distance
     *
     * @param storesList stores list to sort by distance
     */
    public static void sortStoresByDistance(List<StoreList> storesList) {
        if (isListFilled(storesList)) {
            try {
                Collections.sort(storesList, (storeList1, storeList2) -> {
                    boolean storeList1IsOpen = !isMapEmpty(storeList1.getSchedules()) ?
                            AppUtils.isStoreOpen(storeList1.getSchedules(), System.currentTimeMillis() - (BasicActivity.timeDifferenceFromServer)) : true;
                    boolean storeList2IsOpen = !isMapEmpty(storeList2.getSchedules()) ?
                            AppUtils.isStoreOpen(storeList2.getSchedules(), System.currentTimeMillis() - (BasicActivity.timeDifferenceFromServer)) : true;

                    boolean storeList1IsFav = AppUtils.getUserFavouriteStoreId(storeList1.getStoreId()) != null;
                    boolean storeList2IsFav = AppUtils.getUserFavouriteStoreId(storeList2.getStoreId()) != null;

                    // Ordering precedence: favourites before non-favourites, then open before
                    // closed, then smaller distance, then name.
                    if (storeList1IsFav && !storeList2IsFav) {
                        return -1;
                    } else if (!storeList1IsFav && storeList2IsFav) {
                        return 1;
                    } else {
                        if (storeList1IsOpen && !storeList2IsOpen) {
                            return -1;
                        } else if (!storeList1IsOpen && storeList2IsOpen) {
                            return 1;
                        } else if ((storeList1IsOpen && storeList2IsOpen) || (!storeList1IsOpen && !storeList2IsOpen)) {
                            double meterDistance1 = storeList1.getDistance(BasicActivity.coordinate);
                            double meterDistance2 = storeList2.getDistance(BasicActivity.coordinate);

                            if (meterDistance1 == meterDistance2) {
                                // On equal distance, stores with a null name go last, and two null
                                // names compare equal.
                                if (storeList1.getName() == null && storeList2.getName() != null) {
                                    return 1;
                                } else if (storeList1.getName() != null && storeList2.getName() == null) {
                                    return -1;
                                } else {
                                    return (storeList1.getName() == null && storeList2.getName() == null) ? 0 : (storeList1.getName().compareTo(storeList2.getName()));
                                }
                            } else {
                                //Handle the case where one of the provided distances is negative
                                if (meterDistance1 < 0 && meterDistance2 < 0) {
                                    return 0;
                                } else if (meterDistance1 < 0) {
                                    return 1;
                                } else if (meterDistance2 < 0) {
                                    return -1;
                                }
                                return (meterDistance1 > meterDistance2) ? 1 : -1;
                            }
                        } else {
                            return 0;
                        }
                    }
                });
            } catch (Exception e) {
                // If the comparator throws (for example on a null store), the failure is recorded
                // and the method returns normally.
                FirebaseCrashlytics.getInstance().log("Exception while sorting stores list");
                FirebaseCrashlytics.getInstance().recordException(e);
            }
        }
    }

    /**
     * Show a message with a button that directs the user to the first callable power manager settings screen,
     * unless the user asked not to show it again
     *
     * @param context current device context
     */
    public static void startPowerSaverIntent(final Context context) {
        SharedPreferences settings = context.getSharedPreferences("ProtectedApps", Context.MODE_PRIVATE);
        boolean skipMessage = settings.getBoolean("skipProtectedAppCheck", false);

        if (!skipMessage) {
            final SharedPreferences.Editor editor = settings.edit();
            boolean foundCorrectIntent = false;
            // Only the first callable settings intent is offered.
            for (Intent intent : Constants.POWERMANAGER_INTENTS) {
                if (AppUtils.isCallable(context, intent)) {
                    final AppCompatCheckBox dontShowAgain = new AppCompatCheckBox(context);
                    dontShowAgain.setText(context.getString(R.string.dont_show_again));
                    // Ticking the checkbox stores the choice right away, whichever button closes
                    // the dialog.
                    dontShowAgain.setOnCheckedChangeListener((buttonView, isChecked) -> {
                        editor.putBoolean("skipProtectedAppCheck", isChecked);
                        editor.apply();
                    });

                    new AlertDialog.Builder(context)
                            .setTitle(context.getString(R.string.protected_apps, Build.MANUFACTURER))
                            .setMessage(context.getString(R.string.app_needs_to_be_protected, context.getString(R.string.app_name)))
                            .setView(dontShowAgain)
                            .setPositiveButton(context.getString(R.string.go_to_settings),
                                    (dialog, which) -> context.startActivity(intent))
                            .setNegativeButton(android.R.string.cancel, (dialog, which) -> dialog.dismiss()).show();

                    foundCorrectIntent = true;
                    break;
                }
            }

            // When no settings screen exists on this device, the check is turned off for good, so
            // later calls return immediately.
            if (!foundCorrectIntent) {
                editor.putBoolean("skipProtectedAppCheck", true);
                editor.apply();
            }
        }
    }

    /**
     * Subscribe to a new topic
     *
     * @param topic           topic to subscribe
     * @param topicPreference topic share preference
     */
    public static void subscribeToTopic(String topic, String topicPreference) {
        FirebaseMessaging.getInstance().subscribeToTopic(topic);
        AppUtils.setPreference(MyApplication.getAppContext(), topicPreference, topic);
    }

    /**
     * update user regions topics that should be retrieved in the login screen and the overall application context
     *
     * @param context
     */
    public static void updateRegionsTopicsSubscriptions(Context context) {
        // The work runs on a CallableTask in the background. The subscriptions and preference
        // writes do not happen before this method returns.
        Callable callable = (Callable<Void>) () -> {
            //Now subscribe to all the main topic in fire base
            try {
                FirebaseMessaging.getInstance().subscribeToTopic(context.getString(R.string.main_topic));
                FirebaseMessaging.getInstance().subscribeToTopic(context.getString(R.string.main_android_topic));
            } catch (Exception e) {
                FirebaseCrashlytics.getInstance().recordException(e);
            }
            //Update the subscriptions to notifications topics
            try {
                //Retrieve the topics we have already subscribed to
                HashMap<String, String> savedTopicsMap = AppUtils.getSavedTopicsMap(context);
                HashMap<String, String> topicsMap = new HashMap<>();

                //Add country topic and subscribe if it was not the case for the old countries
                topicsMap.put(Constants.country.getId(), Constants.country.getId());
                subscribeToTopic(Constants.country.getId(), "COUNTRY_TOPIC");

                // levelOneZone is dereferenced without a null check, while levelTwoZone below is
                // optional. A missing country or level one zone throws, and the exception is
                // caught at the end of this callable.
                topicsMap.put(Constants.levelOneZone.getTopicName(), Constants.levelOneZone.getTopicName());
                subscribeToTopic(Constants.levelOneZone.getTopicName(), "LEVEL_ONE_TOPIC");

                if (Constants.levelTwoZone != null && !TextUtils.isEmpty(Constants.levelTwoZone.getTopicName())) {
                    topicsMap.put(Constants.levelTwoZone.getTopicName(), Constants.levelTwoZone.getTopicName());
                    subscribeToTopic(Constants.levelTwoZone.getTopicName(), "LEVEL_TWO_TOPIC");
                }

                //Check if we have updated the saved topics. Then add them to the save topics map for future reference
                if (!savedTopicsMap.equals(topicsMap)) {
                    HashMap<String, String> newSavedTopicsMap = new HashMap<>();
                    newSavedTopicsMap.putAll(savedTopicsMap);
                    newSavedTopicsMap.putAll(topicsMap);
                    saveTopicsMap(context, newSavedTopicsMap);
                }

                //Unsubscribe from all the topics that are not included in the updated array of topics
                if (!isMapEmpty(savedTopicsMap)) {
                    // This loops over the map as read before the merge. Only topics that were
                    // saved earlier and are no longer wanted are unsubscribed.
                    for (String topic : savedTopicsMap.keySet()) {
                        if (!topicsMap.containsKey(topic)) {
                            //Unsubscription step
                            FirebaseMessaging.getInstance().unsubscribeFromTopic(topic).
                                    addOnSuccessListener(new OnSuccessListener<Void>() {
                                        @Override
                                        public void onSuccess(Void aVoid) {
                                            //After the success of the unsubcription let's remove it from the share preference map
                                            AppUtils.removeSingleTopic(topic);
                                        }
                                    });
                        }
                    }
                }

            } catch (Exception e) {
                e.printStackTrace();
                FirebaseCrashlytics.getInstance().recordException(e);
            }
            return null;
        };
        // CallableTask swallows exceptions from the callable; the catch blocks inside are what
        // record failures.
        new CallableTask(callable).execute();
    }

    /**
     * Method that starts the zoom animation resource on a specified view
     *
     * @param context application contex
     * @param view    view to animate
     */
    public static void viewZoomAnimation(Context context, View view) {
        Animation zoom = AnimationUtils.loadAnimation(context,R.anim.zoom_view);
        view.startAnimation(zoom);
    }

    /**
     * Display an information alert dialog
     *
     * @param context
     * @param title
     * @param information
     * @param buttonMessage
     * @param cancelable
     */
    public static void createInformationDialog(Context context, @StringRes int title, @StringRes int information,
                                               @StringRes int buttonMessage, boolean cancelable, Callable<Void> onClickListener) {
        AlertDialog alertDialog = new AlertDialog.Builder(context).create();
        alertDialog.setCancelable(cancelable);
        alertDialog.setTitle(title);
        alertDialog.setMessage(context.getString(information));
        alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, context.getString(buttonMessage),
                (dialog, which) -> {
                    dialog.dismiss();
                    try {
                        // A null onClickListener throws here and is ignored after the dialog has
                        // closed.
                        onClickListener.call();
                    } catch (Exception e) {
                    }
                });
        // show() is not guarded here, so a finishing activity's context can throw.
        alertDialog.show();
    }

    /**
     * Small pop up hellip message
     *
     * @param activity
     * @param errorMessage
     * @param duration
     */
    public static void showToast(Activity activity, String errorMessage, int duration) {
        if (activity == null) {
            return;
        }
        try {
            // Get the Layout Inflater
            LayoutInflater inflater = activity.getLayoutInflater();
            // Inflate the Layout
            View layout = inflater.inflate(R.layout.toast_custom,
                    activity.findViewById(R.id.toast_layout_root));
            // Retrieve TextView to set its content
            TextView text = layout.findViewById(R.id.toast_text);
            // Set the Text to show in TextView
            text.setText(errorMessage);
            // Initiate the Toast instance
            Toast toast = new Toast(activity);
            // Set the View to show in Toast
            toast.setView(layout);
            // Show the Toast, then cancel it after the given duration
            toast.show();
            // The duration is in milliseconds and overrides the toast's own length.
            new Handler().postDelayed(toast::cancel, duration);
        } catch (Exception ignored) {
        }
    }

    /**
     * Get the current build flavor
     *
     * @return the flavor name
     */
    public static String getCurrentFlavor() {
        return "prod";
    }

    /**
     * Translate a day number into its name
     *
     * @param dayNumber day number where sunday=1 ... saturday=7
     * @return the day name, or null for any other number
     */
    public static String getDayName(byte dayNumber) {
        switch (dayNumber) {
            case 1:
                return "sunday";
            case 2:
                return "monday";
            case 3:
                return "tuesday";
            case 4:
                return "wednesday";
            case 5:
                return "thursday";
            case 6:
                return "friday";
            case 7:
                return "saturday";
            default:
                return null;
        }
    }

    /**
     * Post the given form data to the given url
     */
    public static class PostOrderTask extends AsyncTask<Void, Void, Boolean> {
        public String postURL;
        public Map<String, String> data;
        public Callable<Void> callable;

        public PostOrderTask(String postURL, Map<String, String> data, Callable<Void> callable) {
            this.postURL = postURL;
            this.data = data;
            this.callable = callable;
        }

        @Override
        public Boolean doInBackground(Void... voids) {
            OkHttpClient httpClient = new OkHttpClient();
            FormBody.Builder formBuilder = new FormBody.Builder();
            if (!isMapEmpty(data)) {
                for (Map.Entry<String, String> entry : data.entrySet()) {
                    formBuilder.add(entry.getKey(), entry.getValue());
                }
            }
            FormBody formBody = formBuilder.build();

            Request request = new Request.Builder()
                    .header("Content-Type", "application/x-www-form-urlencoded")
                    .url(postURL).post(formBody).build();

            Response response;
            try {
                response = FirebasePerfOkHttpClient.execute(httpClient.newCall(request));
                // The body is read to a string before closing. A response without a body throws
                // here, which is reported as a failure.
                String responseData = response.body().string();
                response.body().close();
                // Success means any status other than 500 whose body does not contain the
                // case-sensitive text "Error". Other error codes, such as 404, still count as
                // success.
                if (response.code() != 500 && !responseData.contains("Error")) {
                    return true;
                } else {
                    return false;
                }
            } catch (Exception ex) {
                return false;
            }
        }

        @Override
        public void onPostExecute(Boolean operationSuccessful) {
            super.onPostExecute(operationSuccessful);
            if (operationSuccessful) {
                if (callable != null) {
                    try {
                        // The callback runs on the main thread, and only after a successful post.
                        callable.call();
                    } catch (Exception e) {
                        FirebaseCrashlytics.getInstance().recordException(e);
                    }
                }
            } else if (!isMapEmpty(data) && data.get("ORDERID") != null) {
                DatabaseReference databaseReference = Constants.dbRef();
                databaseReference.child("pending_orders").child(data.get("ORDERID")).setValue("error_function_crashed");
            }
        }
    }

    /**
     * This allows to run a callable in backgrond to avoid user waiting during the time we are
     * running a callable in thread
     */
    public static class CallableTask extends AsyncTask<Void, Void, Boolean> {
        public Callable<Void> callable;

        public CallableTask(Callable<Void> callable) {
            this.callable = callable;
        }

        @Override
        public Boolean doInBackground(Void... params) {
            try {
                // Exceptions from the callable are swallowed. The returned flag is not used by
                // onPostExecute.
                callable.call();
                return true;
            } catch (Exception e) {
                return false;
            }
        }

        @Override
        public void onPostExecute(Boolean aBoolean) {
            super.onPostExecute(aBoolean);
        }
    }

    /**
     * This class allows us to get the route between places using google maps API
     */
    @SuppressLint("StaticFieldLeak")
    public static class DirectionsTask extends AsyncTask<String, Void, Void> {

        public Long distanceInMeters;
        public List<List<HashMap<String, String>>> routes;
        public PolylineOptions lineOptions;
        public String distance, routeTime;
        private DownloadListener downloadListener;
        private final boolean needDistanceInMeters;

        public DirectionsTask(boolean needDistanceInMeters) {
            this.needDistanceInMeters = needDistanceInMeters;
        }

        public void setDownloadListener(DownloadListener downloadListener) {
            this.downloadListener = downloadListener;
        }

        @Override
        public Void doInBackground(String... jsonData) {

            JSONObject jObject;
            String responseAString = "";
            try {

                // A failed download leaves an empty string. JSONObject then throws on it, so
                // routes stay null rather than the task crashing.
                responseAString = downloadUrl(jsonData[0]);
            } catch (Exception e) {
                FirebaseCrashlytics.getInstance().recordException(e);
            }
            // Parse the data received from the url
            try {
                jObject = new JSONObject(responseAString);
                MapJsonParser parser = new MapJsonParser();

                // Starts parsing data
                if (needDistanceInMeters) {
                    routes = parser.parseDirections(jObject, true);
                } else {
                    routes = parser.parseDirections(jObject, false);
                }
            } catch (Exception e) {
                FirebaseCrashlytics.getInstance().recordException(e);
            }
            return null;

        }


        @Override
        public void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            ArrayList<LatLng> points;
            lineOptions = null;
            // Traversing through all the routes
            if (routes != null) {
                // Each route overwrites lineOptions, distance and routeTime, so after the loop
                // they describe the last route. With no routes, lineOptions stays null.
                for (int i = 0; i < routes.size(); i++) {
                    points = new ArrayList<>();
                    lineOptions = new PolylineOptions();

                    // Fetching i-th route
                    List<HashMap<String, String>> path = routes.get(i);

                    // Fetching all the points in i-th route
                    for (int j = 0; j < path.size(); j++) {
                        HashMap<String, String> point = path.get(j);

                        // Each parsed route is expected to hold a distance entry first, then a
                        // duration entry, then the lat/lng points. The first two are consumed and
                        // skipped before points are collected.
                        if (j == 0) {    // Get distance from the list
                            if (needDistanceInMeters) {
                                // With needDistanceInMeters the first entry must carry a "meters"
                                // value that parses as a long; otherwise it carries a text
                                // "distance".
                                distanceInMeters = Long.parseLong(point.get("meters").trim());
                            } else {
                                distance = point.get("distance");
                            }
                            continue;
                        } else if (j == 1) { // Get duration from the list
                            String routeTimeToFormat = point.get("duration");
                            if (routeTimeToFormat.contains("day")) {
                                routeTimeToFormat = routeTimeToFormat.replace("day", "d");
                            }
                            // "hours" must be replaced before "hour"; in the other order "2 hours"
                            // would become "2 hs". Example: "1 day 3 hours" becomes "1 d 3 h".
                            if (routeTimeToFormat.contains("hours")) {
                                routeTimeToFormat = routeTimeToFormat.replace("hours", "h");
                            }
                            if (routeTimeToFormat.contains("hour")) {
                                routeTimeToFormat = routeTimeToFormat.replace("hour", "h");
                            }
                            routeTime = routeTimeToFormat;
                            continue;
                        }
                        double lat = Double.parseDouble(point.get("lat"));
                        double lng = Double.parseDouble(point.get("lng"));
                        LatLng position = new LatLng(lat, lng);

                        points.add(position);
                    }

                    // Adding all the points in the route to LineOptions
                    lineOptions.addAll(points);
                    lineOptions.width(8);
                    lineOptions.color(Color.BLACK);

                }
            }
            // The listener is called without a null check. setDownloadListener must be called
            // before the task completes, including when the download or parsing failed.
            downloadListener.onDownloadFinished();
        }

        public interface DownloadListener {
            void onDownloadFinished();
        }
    }

}
