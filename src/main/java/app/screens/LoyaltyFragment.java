/*
 * Shows the signed-in user's loyalty points per store, scans QR codes from tickets to earn points,
 * and converts points into a money balance or grid prizes, all against the Firebase Realtime
 * Database. onCreateView finds the views, starts a live listener on the user's loyalty_points
 * records and checks that any loyalty program exists; each points snapshot refills the store
 * spinner, and loadStoreDetails then reads the selected store's profile and program. A scan runs
 * onActivityResult, processScannedCode, optionally checkTicketBarcode, then decryptCode and
 * lookupTransactionByBarcode, whose chain of listener classes ends in recordTransaction and then
 * addPoints. A conversion runs convertPoints, onConvertedPointsSaved and recordTransaction. While
 * a request runs, scrollView is hidden and progressBarLayout shown, and most ending paths swap
 * them back.
 */
package app.screens;

import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import app.imaging.GlideApp;
import com.bumptech.glide.request.RequestOptions;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.tasks.Task;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.GenericTypeIndicator;
import com.google.firebase.database.ServerValue;
import com.google.firebase.database.ValueEventListener;
import com.jaredrummler.materialspinner.MaterialSpinner;

import app.adapter.LoyaltyPointsAdapter;
import app.auth.AppUtils;
import app.auth.FirebaseAuthHelper;
import app.data.LoyaltyPrize;
import app.data.LoyaltyTransaction;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Callable;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import project.iobird.menutium.R;
import project.iobird.menutiumandroid.CaptureActivityPortrait;
import project.iobird.menutiumandroid.controls.BasicActivity;
import project.iobird.menutiumandroid.controls.Constants;
import project.iobird.menutiumandroid.controls.CryptLib;
import project.iobird.menutiumandroid.models.Information;
import project.iobird.menutiumandroid.models.LoyaltyPoints;
import project.iobird.menutiumandroid.models.LoyaltyProgram;
import project.iobird.menutiumandroid.models.WrapContentLinearLayoutManager;

/**
 * A {@link Fragment} subclass.
 */
public class LoyaltyFragment extends Fragment implements View.OnClickListener, SeekBar.OnSeekBarChangeListener {
    /**
     * Counts onCreateView calls; the signed-out branch uses it to choose between opening the
     * sign-in screen and showing the sign-in message.
     */
    public int createViewCount = 0;
    public ImageView qrCodeImage, storeLogo;
    public LoyaltyPointsAdapter prizesAdapter;
    public MaterialSpinner storeSpinner;
    public TextView storeNameText, loyaltyPointsText, moneyEquivalentText, youWonPointsText, convertPointsNumberText, loyaltyGridText, noPointsText, minimumToConvertText, minimumToUseText;
    public Button earnPointsButton;
    public NestedScrollView scrollView;
    public DatabaseReference database;
    public FrameLayout progressBarLayout;
    public RecyclerView pointsGrid;
    public LinearLayout storePointsLayout, convertPointsLayout;
    public ConstraintLayout youWonPointsLayout;
    public SeekBar pointsSeekBar;
    /**
     * Rebuilt from each points snapshot and filtered by flavor; selectedIndex indexes it, and
     * findPointsForStore searches it. It stays null until the first snapshot arrives.
     */
    public List<LoyaltyPoints> pointsList;
    /**
     * Set by loadStoreDetails and read by the grid prize confirmation, so a later store selection
     * changes which record a pending confirmation checks.
     */
    public LoyaltyPoints selectedPoints;

    /**
     * The last loyalty program read for the selected store; updateConvertPoints, onClick and
     * onProgressChanged read its minimum and rate, so they need it loaded first.
     */
    public LoyaltyProgram program;
    /**
     * Created once and kept, so the same instance can be removed before it is registered again and
     * removed again in onDestroy.
     */
    public ValueEventListener pointsListener;
    /**
     * Static, so it is shared by every instance of this fragment: a new won-points animation
     * cancels one started by an earlier instance, and onDestroy can cancel it too.
     */
    public static AsyncTask pendingTask;

    /**
     * A ticket barcode is 26 digits: a 4-digit store prefix, 4 middle digits, 6 date digits and 4
     * time digits, which leaves 8 amount digits from index 18. The first 14 digits drive the
     * duplicate query, and digits 8 to 17 are parsed as the date and time. selectedIndex is the
     * spinner position and the index into pointsList.
     */
    public int barcodeLength = 26, prefixLength = 4, middleLength = 4, dateLength = 6, suffixLength = 4, selectedIndex = 0;

    /**
     * Fades a view over one second. When showing, the visibility is set at animation start so the
     * fade-in can be seen. When hiding, it is set only at the end so the view stays drawn while it
     * fades out.
     */
    public static void fadeAnimate(final View view, final int visibility) {
        AlphaAnimation fade;
        if (visibility == View.VISIBLE)
            fade = new AlphaAnimation(0.0f, 1.0f);
        else
            fade = new AlphaAnimation(1.0f, 0.0f);

        fade.setDuration(1000);
        fade.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
                if (visibility == View.VISIBLE)
                    view.setVisibility(visibility);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                view.setVisibility(visibility);
            }
        });

        view.startAnimation(fade);
    }

    /**
     * Completion callback for rewriting an existing points record. Success shows the gained points
     * truncated to an int, so 12.5 shows as 12.
     */
    private void onPointsUpdated(final double points, final Task<Void> task) {
        if (task.isSuccessful())
            showWonPointsAnimation((int) points);
        else if (getActivity() != null)
            ((BasicActivity) getActivity()).displayMessage(R.string.firebase_error, R.color.red_message, 6000);
    }

    /**
     * Completion of the transaction write. A non-null barcode marks a ticket scan, which goes on
     * to credit the points. A null barcode marks a conversion, whose points convertPoints already
     * deducted, so only the success message is shown. Any failed write shows the already-scanned
     * message and restores the content.
     */
    private void onTransactionSaved(final String barcode, final String storeId, final double points, final Task<Void> task) {
        if (task.isSuccessful()) {
            if (barcode != null)
                addPoints(storeId, points, barcode);
            else {
                if (getActivity() != null && getActivity() instanceof BasicActivity)
                    ((BasicActivity) getActivity()).displayMessage(R.string.points_successfully_converted, R.color.green_message, 4000);

                progressBarLayout.setVisibility(View.GONE);
                scrollView.setVisibility(View.VISIBLE);
            }
        } else {
            if (getActivity() != null && getActivity() instanceof BasicActivity)
                ((BasicActivity) getActivity()).displayMessage(R.string.code_already_scanned, R.color.red_message, 6000);

            progressBarLayout.setVisibility(View.GONE);
            scrollView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Once the record with the deducted points is saved, the conversion is logged as a
     * points_converted transaction with no barcode, which sends onTransactionSaved down its
     * conversion branch.
     */
    private void onConvertedPointsSaved(final String storeId, final double points, final double moneyEquivalent, final Task<Void> task) {
        if (task.isSuccessful())
            recordTransaction(storeId, points, moneyEquivalent, "points_converted", null);
        else
            showReadFailure();
    }

    /**
     * A failed database read or write: the error message, and the content back in place of the
     * progress view.
     */
    public final void showReadFailure() {
        if (getActivity() != null)
            ((BasicActivity) getActivity()).displayMessage(R.string.firebase_error, R.color.red_message, 6000);
        progressBarLayout.setVisibility(View.GONE);
        scrollView.setVisibility(View.VISIBLE);
    }

    private void openSignIn(View v) {
        if (getActivity() != null)
            AppUtils.loadSignInFragment(getActivity().getSupportFragmentManager());
    }

    /**
     * Credits pointsGained to the user's record for storeId. If pointsList holds that record, its
     * in-memory copy is raised and written back whole. Otherwise the store profile is read and a
     * new record is built under a freshly pushed key with the store name, the user and the points.
     * Success shows the won-points animation.
     */
    public final void addPoints(final String storeId, final double pointsGained, final String barcode) {
        final LoyaltyPoints points = findPointsForStore(storeId);
        if (points != null) {
            // The local object is changed before the write is confirmed; it keeps the new total
            // until the live listener replaces pointsList with fresh data.
            points.setPoints(points.getPoints() + pointsGained);
            database.child("loyalty_points").child(points.getId()).setValue(points).addOnCompleteListener(task -> onPointsUpdated(pointsGained, task));
        } else database.child("stores_profiles").child(storeId).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                try {
                    //retrieve information about this store
                    Information information = snapshot.getValue(Information.class);
                    //generate a new id for the points
                    String id = database.child("loyalty_points").push().getKey();
                    //create the points locally
                    LoyaltyPoints newPoints = new LoyaltyPoints();
                    newPoints.setId(id);
                    newPoints.setStoreId(storeId);
                    // A missing store profile leaves the store name unset, but the record is still
                    // created.
                    if (information != null)
                        newPoints.setStoreName(information.getName());

                    // An exception on these calls is sent to Crashlytics and no record is written.
                    newPoints.setUserId(FirebaseAuthHelper.getCurrentUser().getUid());
                    newPoints.setUserName(BasicActivity.currentUserProfile.getName());
                    newPoints.setPoints(pointsGained);
                    //push the points to the database
                    database.child("loyalty_points").child(newPoints.getId()).setValue(newPoints).addOnCompleteListener(task -> showPointsResult(pointsGained, task));
                } catch (Exception e) {
                    //records the error to firebase
                    FirebaseCrashlytics.getInstance().recordException(e);
                }
            }

            // Same outcome as onPointsUpdated, for a record created here.
            private void showPointsResult(final double points, final Task<Void> task) {
                if (task.isSuccessful())
                    showWonPointsAnimation((int) points);
                else if (getActivity() != null)
                    ((BasicActivity) getActivity()).displayMessage(R.string.firebase_error, R.color.red_message, 6000);
            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {
                //do nothing
            }
        });
    }

    /**
     * Builds a transaction for either a ticket scan (points_gained, with a barcode) or a
     * conversion (points_converted, null barcode). A scan uses the barcode itself as its key under
     * transactions, so the same ticket always maps to the same node. A conversion gets a pushed
     * key. If the key is empty, nothing is written and no completion callback runs.
     */
    public final void recordTransaction(final String storeId, final double points, final double moneyEquivalent, final String type, final String barcode) {
        final LoyaltyTransaction t = new LoyaltyTransaction();
        // ServerValue.TIMESTAMP is a placeholder that the server replaces with its own time when
        // it stores the record.
        t.setCreatedAt(ServerValue.TIMESTAMP);
        t.setStoreId(storeId);
        t.setUserUid(FirebaseAuthHelper.getCurrentUser().getUid());
        t.setType(type);
        t.setPoints(points);
        t.setMoneyAmount(moneyEquivalent);
        t.setBarcode(barcode);
        //prepare the id for the transaction
        String id;
        //it must be a transaction from the ticket scanner
        if (barcode != null)
            //if the barcode exists, use the barcode as an id so that you don't get the same one twice
            id = barcode;
        else
            //create an id for the transaction
            id = database.child("transactions").push().getKey();

        //records a transaction
        if (!TextUtils.isEmpty(id))
            database.child("transactions").child(id).setValue(t).addOnCompleteListener(task -> onTransactionSaved(barcode, storeId, points, task));
    }

    /**
     * For ticket scans, the whole scanned text must first match the barcode field of some
     * orders_tickets entry before decryption goes on. No match shows code_invalid, and a cancelled
     * read does nothing.
     */
    public final void checkTicketBarcode(final String scanResult, final String encryptedBarcode, final String key, final String iv, final String prefix) {
        database.child("orders_tickets").orderByChild("barcode").equalTo(scanResult).limitToFirst(1).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                if (snapshot.getValue() != null)
                    decryptCode(encryptedBarcode, key, iv, prefix);
                else if (getActivity() != null)
                    ((BasicActivity) getActivity()).displayMessage(R.string.code_invalid, R.color.red_message, 6000);
            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {
                //do nothing
            }
        });
    }

    /**
     * Moves points into money on the in-memory record for the store, then writes the whole record.
     * For example, 150 points minus 100 converted at a rate giving 1.0 leaves 50 points and adds
     * 1.0 to the balance. Only a positive amount is written. Otherwise a warning is shown, and a
     * store with no record does nothing.
     */
    public final void convertPoints(final String storeId, final double pointsToConvert, final double moneyEquivalent) {
        final LoyaltyPoints points = findPointsForStore(storeId);
        if (points != null) {
            points.setBalance(points.getBalance() + moneyEquivalent);
            points.setPoints(points.getPoints() - pointsToConvert);
            if (pointsToConvert > 0) {
                //show the progress bar while the conversion is written
                progressBarLayout.setVisibility(View.VISIBLE);
                scrollView.setVisibility(View.GONE);
                database.child("loyalty_points").child(points.getId()).setValue(points).addOnCompleteListener(task -> onConvertedPointsSaved(storeId, pointsToConvert, moneyEquivalent, task));
            } else if (getActivity() != null) ((BasicActivity) getActivity()).displayMessage(R.string.firebase_error, R.color.yellow_message, 6000);
        }
    }

    /**
     * looks up the barcode in the database
     *
     * @param barcode the barcode scanned by the client
     */
    public final void lookupTransactionByBarcode(final String barcode) {
        // The content is hidden first; each rejection below restores it. A valid code queries
        // transactions whose barcode sorts from the first 14 digits, which are the prefix, middle
        // and date parts. BarcodeLookupListener then rejects an exact barcode match and carries on
        // to the store lookup.
        scrollView.setVisibility(View.GONE);
        progressBarLayout.setVisibility(View.VISIBLE);
        //check length
        if (barcode.length() == barcodeLength) {
            // String.matches tests the whole string, so a single non-digit anywhere rejects the
            // code.
            if (barcode.matches("\\d+")) {
                //the barcode needs to have the same prefix
                String idPrefix = barcode.substring(0, prefixLength + middleLength + dateLength);
                //check it against the transactions data
                database.child("transactions").orderByChild("barcode").startAt(idPrefix).endAt(idPrefix + "\\uf8ff").addListenerForSingleValueEvent(new BarcodeLookupListener(this, barcode));
            } else {
                if (getActivity() != null)
                    ((BasicActivity) getActivity()).displayMessage(R.string.code_invalid, R.color.red_message, 6000);

                progressBarLayout.setVisibility(View.GONE);
                scrollView.setVisibility(View.VISIBLE);
            }
        } else {
            if (getActivity() != null)
                ((BasicActivity) getActivity()).displayMessage(R.string.code_invalid, R.color.red_message, 6000);

            progressBarLayout.setVisibility(View.GONE);
            scrollView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * decrypts the code
     *
     * @param encryptedBarcode the encrypted code from the QR code
     * @param key              the secret key used to encrypt and decrypt the code
     * @param iv               the initialization vector for the decryption
     * @param prefix           the string used to prefix the decoded code
     */
    public final void decryptCode(final String encryptedBarcode, final String key, final String iv, final String prefix) {
        // Prepends the 4-character store prefix to the decrypted text to rebuild the full barcode.
        // For example, prefix 1234 plus 22 decrypted digits gives the 26 that
        // lookupTransactionByBarcode requires. Any decryption exception shows code_invalid.
        try {
            //create the cryptography class
            CryptLib cryptLib = new CryptLib();
            //defines the new code by decrypting it
            String decrypter = cryptLib.decryptSimple(encryptedBarcode, key, iv);
            //lookup the barcode
            lookupTransactionByBarcode(prefix + decrypter);
        } catch (Exception e) {
            if (getActivity() != null)
                ((BasicActivity) getActivity()).displayMessage(R.string.code_invalid, R.color.red_message, 6000);
        }
    }

    /**
     * Linear search that returns the first record with a matching store id, so a duplicate store
     * id resolves to the earliest one. It returns null before the first snapshot or when nothing
     * matches.
     */
    public final LoyaltyPoints findPointsForStore(final String storeId) {
        if (pointsList != null)
            //loop through the points list
            for (LoyaltyPoints points : pointsList)
                //check if the loyaltyId matches the storeId
                if (points.getStoreId().equals(storeId))
                    //if the loyaltyId matches the storeId, return these points
                    return points;
        //all checks passed, return null
        return null;
    }

    /**
     * processes a scanned code by looking up and decrypting barcodes, then querying the database
     *
     * @param result an identifier for the store and an encoded barcode
     */
    public final void processScannedCode(final String result) {
        // Too short to hold a store number: no lookup can match it.
        if (result.length() < 3) {
            if (getActivity() != null)
                ((BasicActivity) getActivity()).displayMessage(R.string.code_invalid, R.color.red_message, 6000);
            return;
        }
        // The store number is the first two characters plus the two just before the last one. For
        // example, 12 + E + 34 + 0 gives prefix 1234, encrypted part E and type character 0. The
        // loyalty program with that store_number supplies the key and iv.
        final String prefix = result.substring(0, 2) + result.substring(result.length() - 3, result.length() - 1);
        //the last character is 0 for a ticket scan or 1 for other codes.
        //check the loyalty_program objects to retrieve the encryption information
        database.child("loyalty_program").orderByChild("store_number").equalTo(prefix).limitToFirst(1).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                // A query result is keyed by program id, and limitToFirst(1) makes the loop below
                // run at most once.
                if (snapshot.getValue() != null) {
                    try {
                        for (DataSnapshot dataSnapshot : snapshot.getChildren()) {
                            //get the loyalty program values
                            LoyaltyProgram loyaltyProgram = dataSnapshot.getValue(LoyaltyProgram.class);
                            if (loyaltyProgram != null) {
                                //define the parameters to decrypt the transaction id
                                final String encryptedBarcode, keyLoyaltyParameters, iv;
                                //the encrypted part lies between the first two and the last three characters
                                encryptedBarcode = result.substring(2, result.length() - 3);
                                //the last character gives the request type
                                final char lastCharacter = result.charAt(result.length() - 1);
                                // The program's key and iv are passed unchanged to decryptCode,
                                // either directly or through checkTicketBarcode.
                                keyLoyaltyParameters = loyaltyProgram.getKey();
                                iv = loyaltyProgram.getIv();
                                //ticket scan
                                if (lastCharacter == '0')
                                    checkTicketBarcode(result, encryptedBarcode, keyLoyaltyParameters, iv, prefix);
                                    //other codes
                                else if (lastCharacter == '1')
                                    decryptCode(encryptedBarcode, keyLoyaltyParameters, iv, prefix);
                                else if (getActivity() != null)
                                    ((BasicActivity) getActivity()).displayMessage(R.string.code_invalid, R.color.red_message, 6000);
                            }
                        }
                    } catch (Exception e) {
                        // Too-short text also lands here: a 3-character result makes substring(2,
                        // 0) throw, and that is reported as code_invalid.
                        if (getActivity() != null)
                            ((BasicActivity) getActivity()).displayMessage(R.string.code_invalid, R.color.red_message, 6000);

                        FirebaseCrashlytics.getInstance().recordException(e);
                    }
                } else if (getActivity() != null)
                    ((BasicActivity) getActivity()).displayMessage(R.string.loyalty_unavailable, R.color.red_message, 6000);
            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {
                //do nothing
            }
        });
    }

    /**
     * Runs two independent reads for the chosen record. The store profile supplies the logo and
     * then reveals storePointsLayout. The loyalty program stored under the store id fills the
     * points, the balance and the conversion UI. The store name is set at once, before either read
     * returns.
     */
    public final void loadStoreDetails(final LoyaltyPoints points) {
        selectedPoints = points;
        database.child("stores_profiles").child(points.getStoreId()).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onCancelled(@NonNull DatabaseError error) {
                System.out.println(error.getMessage());
            }

            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                try {
                    //fetch the store logo
                    Information store = snapshot.getValue(Information.class);
                    // Glide loads the logo only when a URL exists, with a one-second cross-fade;
                    // with no URL, the previous image stays.
                    if (store != null && store.getLogo() != null && store.getLogo().getUrl() != null)
                        GlideApp.with(getContext()).load(store.getLogo() != null ? store.getLogo().getUrl() : null).apply(
                                (Constants.getGlideRequestOptions(Constants.GlideQuality.HIGH).centerCrop().placeholder(R.drawable.loading_img).error(R.drawable.loading_img)))
                                .transition(DrawableTransitionOptions.withCrossFade(1000)).into(storeLogo);
                } catch (Exception e) {
                    FirebaseCrashlytics.getInstance().recordException(e);
                }
                //display the layout
                storePointsLayout.setVisibility(View.VISIBLE);
            }
        });
        database.child("loyalty_program").child(selectedPoints.getStoreId()).addListenerForSingleValueEvent(new ValueEventListener() {
            // Asks for confirmation on a grid prize. The points check repeats inside the callback
            // because selectedPoints can be replaced by a later loadStoreDetails while the dialog
            // is open.
            private void confirmConversion(final LoyaltyPrize prize) {
                //check if the user has enough points
                if (selectedPoints.getPoints() >= prize.getPoints())
                    AppUtils.createAlertDialog(getActivity(), getString(R.string.confirm_points_conversion, prize.getPoints()), null, getString(R.string.yes), getString(R.string.cancel_call), R.layout.custom_dialog_layout, new Callable<Void>() {
                        @Override
                        public Void call() {
                            //check once again before the points are registered
                            if (selectedPoints.getPoints() >= prize.getPoints())
                                //convert the points
                                convertPoints(selectedPoints.getStoreId(), prize.getPoints(), prize.getMoney());

                            return null;
                        }
                    }, null);
                else if (getActivity() != null)
                    ((BasicActivity) getActivity()).displayMessage(R.string.firebase_error, R.color.yellow_message, 6000);
            }

            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                try {

                    //fetch the store program
                    program = snapshot.getValue(LoyaltyProgram.class);
                    //display the points and their money equivalent
                    loyaltyPointsText.setText(String.valueOf((int) selectedPoints.getPoints()));
                    // The balance is the money already converted, formatted by AppUtils.
                    moneyEquivalentText.setText(AppUtils.getFormattedPointsEquivalentMoneyValue(selectedPoints.getBalance()));
                    //check program type
                    if (program != null) {
                        //fetching the program was successful
                        if (program.getType() != null && program.getType().equals("grid")) {
                            //display the grid texts
                            convertPointsLayout.setVisibility(View.GONE);
                            loyaltyGridText.setVisibility(View.VISIBLE);
                            //display points system
                            if (prizesAdapter == null) {
                                // The adapter is created once with stable ids; later program reads
                                // only replace its items. The prizes come from the values of the
                                // program's prize map.
                                prizesAdapter = new LoyaltyPointsAdapter(new ArrayList<>(program.getPrizesGrid().values()), prize -> confirmConversion(prize));
                                prizesAdapter.setHasStableIds(true);
                                pointsGrid.setAdapter(prizesAdapter);
                            } else
                                prizesAdapter.updateItems(new ArrayList<>(program.getPrizesGrid().values()));
                        } else if (program.getType() != null && program.getType().equals("simple_equivalence")) {
                            //hide the grid texts
                            updateConvertPoints(points);
                            // A simple_equivalence program uses the seek bar set up by
                            // updateConvertPoints for this record and clears any grid prizes.
                            loyaltyGridText.setVisibility(View.GONE);
                            //clear the prizes
                            if (prizesAdapter != null)
                                prizesAdapter.updateItems(null);

                            // The minimum is shown only when positive, with the small_caps_pts
                            // suffix.
                            if (program.getMinimumToConvert() > 0) {
                                minimumToConvertText.setText(getString(R.string.minimum_to_convert, AppUtils.getFormattedPointsEquivalentMoneyValue(program.getMinimumToConvert()) + getString(R.string.small_caps_pts)));
                                minimumToConvertText.setVisibility(View.VISIBLE);
                            } else
                                minimumToConvertText.setVisibility(View.GONE);
                        }
                        //show the minimum to use
                        if (program.getMinimumToUse() > 0) {
                            minimumToUseText.setText(getString(R.string.minimum_to_use, AppUtils.getFormattedPointsEquivalentMoneyValue(program.getMinimumToUse()) + getString(R.string.small_caps_tnd)));
                            minimumToUseText.setVisibility(View.VISIBLE);
                        } else
                            minimumToUseText.setVisibility(View.GONE);
                    }
                    //the program values could not be found
                    else {
                        // With no program record, the money text reads 0 and the prize list is
                        // cleared.
                        moneyEquivalentText.setText("0");
                        prizesAdapter.updateItems(null);
                    }
                } catch (Exception e) {
                    //records the error to firebase
                    FirebaseCrashlytics.getInstance().recordException(e);
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {
                //do nothing
            }
        });

        //update the store name
        storeNameText.setText(points.getStoreName());
    }

    /**
     * Opens the ZXing scanner for QR codes only, on camera 0, with no beep or saved image, in the
     * portrait capture activity. It is started from the fragment, so the result comes back to this
     * onActivityResult.
     */
    public final void startQrScanner() {
        IntentIntegrator scanner = new IntentIntegrator(getActivity());
        scanner.setDesiredBarcodeFormats(IntentIntegrator.QR_CODE);
        scanner.setPrompt(getString(R.string.scan_code_from_ticket));
        scanner.setCameraId(0);
        scanner.setBeepEnabled(false);
        scanner.setBarcodeImageEnabled(false);
        scanner.setCaptureActivity(CaptureActivityPortrait.class);
        startActivityForResult(scanner.createScanIntent(), IntentIntegrator.REQUEST_CODE);
    }

    /**
     * Keeps a live listener on the loyalty_points records whose user_uid is the current user. The
     * same listener is removed before it is added again, so calling this more than once does not
     * stack duplicate callbacks.
     */
    public final void observeLoyaltyPoints() {
        //fetch user points
        if (pointsListener == null)
            pointsListener = new ValueEventListener() {
                // Stores the chosen index so the next snapshot reselects it, then loads that
                // store.
                private void onStoreSelected(MaterialSpinner materialSpinner, int i, long l, Object o) {
                    selectedIndex = i;
                    //load details of the selected store
                    loadStoreDetails(pointsList.get(i));
                }

                @Override
                public void onDataChange(@NonNull DataSnapshot snapshot) {
                    try {
                        // The map is keyed by record key; each key is copied into the record's id
                        // because later writes use getId() as the path.
                        Map<String, LoyaltyPoints> pointsMap = snapshot.getValue(new GenericTypeIndicator<Map<String, LoyaltyPoints>>() {
                        });
                        //check if it can be found
                        if (pointsMap != null) {
                            List<String> storeNames = new ArrayList<>();
                            pointsList = new ArrayList<>();
                            for (String key : pointsMap.keySet()) {
                                LoyaltyPoints point = pointsMap.get(key);
                                point.setId(key);
                                // Outside the menutium flavor, only the record for the default
                                // store id is kept in pointsList.
                                if (AppUtils.isMenutiumFlavor() || point.getStoreId().equals(getString(R.string.default_store_id)))
                                    pointsList.add(point);

                                storeNames.add(point.getStoreName());
                            }
                            storeSpinner.setItems(storeNames);
                            if (AppUtils.isMenutiumFlavor())
                                storeSpinner.setVisibility(View.VISIBLE);
                            else
                                storeSpinner.setVisibility(View.GONE);

                            storePointsLayout.setVisibility(View.VISIBLE);
                            noPointsText.setVisibility(View.GONE);
                            storeSpinner.setOnItemSelectedListener((MaterialSpinner.OnItemSelectedListener<String>) (materialSpinner, i, l, o) -> onStoreSelected(materialSpinner, i, l, o));
                            // Reapplying selectedIndex keeps the user's store selected when a live
                            // update rebuilds the list.
                            storeSpinner.setSelectedIndex(selectedIndex);
                            //load details of the selected store
                            loadStoreDetails(pointsList.get(selectedIndex));
                        } else {
                            // With no records for the user, the empty message replaces the spinner
                            // and the points layout.
                            storeSpinner.setVisibility(View.GONE);
                            storePointsLayout.setVisibility(View.GONE);
                            noPointsText.setVisibility(View.VISIBLE);
                        }
                    } catch (Exception e) {
                        //records the error to firebase
                        FirebaseCrashlytics.getInstance().recordException(e);
                    }
                }

                @Override
                public void onCancelled(@NonNull DatabaseError error) {
                    //do nothing
                }
            };

        database.child("loyalty_points").removeEventListener(pointsListener);
        database.child("loyalty_points").orderByChild("user_uid").equalTo(FirebaseAuthHelper.getCurrentUser().getUid()).addValueEventListener(pointsListener);
    }

    /**
     * Reads the whole loyalty_program node once; only a completely empty node shows the
     * coming_soon message.
     */
    public final void checkProgramAvailability() {
        //check if the points program is available
        database.child("loyalty_program").addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                //without any loyalty program, the client is told that it is coming soon
                if (snapshot.getValue() == null) {
                    if (getActivity() != null)
                        ((BasicActivity) getActivity()).displayMessage(R.string.coming_soon, R.color.yellow_message, 0);
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {
                //do nothing
            }
        });
    }

    /**
     * The quantity string picks its plural form from the points. Any earlier task is cancelled
     * first. The new AsyncTask fades the banner in on the main thread, sleeps four seconds in the
     * background, then fades it out and restores the content, so the fade-out starts about four
     * seconds after the fade-in.
     */
    public final void showWonPointsAnimation(final int points) {
        //update the won points text
        youWonPointsText.setText(getResources().getQuantityString(R.plurals.you_gained_points, points, points));
        if (pendingTask != null) {
            try {
                AppUtils.cancelAsyncTask(pendingTask);
            } catch (Exception e) {
                //do nothing
            }
        }
        pendingTask = new AsyncTask<Void, Void, Void>() {
            @Override
            public void onPreExecute() {
                try {
                    fadeAnimate(youWonPointsLayout, View.VISIBLE);
                } catch (Exception e) {
                    //do nothing
                }
            }

            @Override
            public Void doInBackground(Void... voids) {
                try {
                    Thread.sleep(4000L);
                } catch (InterruptedException e) {
                    FirebaseCrashlytics.getInstance().recordException(e);
                }
                return null;
            }

            @Override
            public void onPostExecute(Void aVoid) {
                try {
                    fadeAnimate(youWonPointsLayout, View.GONE);
                    progressBarLayout.setVisibility(View.GONE);
                    scrollView.setVisibility(View.VISIBLE);
                } catch (Exception e) {
                    //do nothing
                }
            }
        }.execute();
    }

    /**
     * Shows the help dialog without a frame, and only while attached to an activity.
     */
    public final void showHelpDialog() {
        if (getActivity() != null) {
            final FragmentManager fm = getActivity().getSupportFragmentManager();
            DialogFragment fragment = LoyaltyHelpDialog.newInstance();
            fragment.setStyle(DialogFragment.STYLE_NO_FRAME, 0);
            fragment.show(fm, "DIALOG_HELP");
        }
    }

    /**
     * updates the points button with the proper varibles
     *
     * @param points the loyalty points model object for the user points
     */
    public final void updateConvertPoints(final LoyaltyPoints points) {
        // Requires program to be loaded. Example: 250 points, a minimum of 100 and a rate of 0.01
        // give a seek bar of 0 to 150, standing for 100 to 250 points, a label of 100pts and a
        // button price of 100 × 0.01. Below the minimum, the controls are hidden.
        if (points == null || points.getPoints() < program.getMinimumToConvert()) {
            //the user does not have a sufficient amount of points to convert
            earnPointsButton.setVisibility(View.GONE);
            pointsSeekBar.setVisibility(View.GONE);
            convertPointsNumberText.setVisibility(View.GONE);
        } else {
            pointsSeekBar.setProgress(0);
            pointsSeekBar.setMax((int) (points.getPoints() - program.getMinimumToConvert()));
            convertPointsNumberText.setText(String.format(Locale.US, "%d%s", (int) program.getMinimumToConvert(), getString(R.string.small_caps_pts)));
            earnPointsButton.setText(getString(R.string.money_gained, AppUtils.displayPrice(program.getMinimumToConvert() * program.getPointToMoney(), true, Constants.country.getId())));
            earnPointsButton.setVisibility(View.VISIBLE);
            pointsSeekBar.setVisibility(View.VISIBLE);
            convertPointsNumberText.setVisibility(View.VISIBLE);
            convertPointsLayout.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // parseActivityResult returns null for other request codes, and a cancelled scan has null
        // contents, so only a real scan is processed.
        IntentResult scanResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, intent);
        if (scanResult != null && scanResult.getContents() != null)
            processScannedCode(scanResult.getContents());
    }

    @Override
    public void onClick(View view) {
        // The QR image starts a scan. The earn button converts seek progress plus the minimum; for
        // example, progress 50 with minimum 100 converts 150 points for 150 × pointToMoney, for
        // the store at selectedIndex.
        if (view.getId() == R.id.image_qr_code) {
            startQrScanner();
        } else if (view.getId() == R.id.button_earn_points) {
            AppUtils.createAlertDialog(getActivity(), getString(R.string.confirm_points_conversion, pointsSeekBar.getProgress() + (int) program.getMinimumToConvert()), null,
                    getString(R.string.yes), getString(R.string.cancel_call), R.layout.custom_dialog_layout, new Callable<Void>() {
                        @Override
                        public Void call() {
                            //convert the points
                            convertPoints(pointsList.get(selectedIndex).getStoreId(), (pointsSeekBar.getProgress() + program.getMinimumToConvert()),
                                    (pointsSeekBar.getProgress() + program.getMinimumToConvert()) * program.getPointToMoney());

                            return null;
                        }
                    }, null);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The menu is cleared before inflating so only this fragment's items show.
        menu.clear();
        inflater.inflate(R.menu.loyalty_view, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // When signed out, the first creation (count 1) opens sign-in and returns no view. Any
        // later creation resets the count to 1 and returns the tappable sign-in message instead.
        createViewCount++;
        View view = inflater.inflate(R.layout.fragment_loyalty_points, container, false);
        // The database reference is set on each creation, before observeLoyaltyPoints or any
        // listener uses it.
        database = Constants.dbRef();
        if (getActivity() != null)
            getActivity().setTitle(R.string.my_loyalty_points);

        //there is an options menu in this fragment
        setHasOptionsMenu(true);

        //check if the user is signed in
        if (!FirebaseAuthHelper.isUserSignedIn()) {
            //generate a new view
            RelativeLayout mustSignInLayout = (RelativeLayout) inflater.inflate(R.layout.not_signed_in, container, false);
            //fetch the not signed in message
            TextView mustSignInMessage = mustSignInLayout.findViewById(R.id.must_sign_in_message);
            mustSignInMessage.setText(R.string.must_sign_in_to_access_points);
            if (createViewCount < 2) {
                mustSignInMessage.setVisibility(View.INVISIBLE);
                if (getActivity() != null)
                    AppUtils.loadSignInFragment(getActivity().getSupportFragmentManager());

                return null;
            } else {
                createViewCount = 1;
                mustSignInMessage.setVisibility(View.VISIBLE);
                mustSignInMessage.setOnClickListener(v -> openSignIn(v));
                return mustSignInLayout;
            }
        }

        //find views
        qrCodeImage = view.findViewById(R.id.image_qr_code);
        storeSpinner = view.findViewById(R.id.spinner_restaurants);
        pointsGrid = view.findViewById(R.id.recycler_view_points_grid);
        pointsGrid.setLayoutManager(new WrapContentLinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false));
        storeLogo = view.findViewById(R.id.image_store_logo);
        storeNameText = view.findViewById(R.id.text_store_name);
        loyaltyPointsText = view.findViewById(R.id.text_loyalty_points);
        moneyEquivalentText = view.findViewById(R.id.text_loyalty_money_equivalent);
        storePointsLayout = view.findViewById(R.id.layout_store_points);
        progressBarLayout = view.findViewById(R.id.layout_progress_bar);
        scrollView = view.findViewById(R.id.layout_scroll_view);
        youWonPointsLayout = view.findViewById(R.id.layout_you_won_points);
        convertPointsLayout = view.findViewById(R.id.layout_convert_points_seek_bar);
        youWonPointsText = view.findViewById(R.id.text_you_won_points);
        earnPointsButton = view.findViewById(R.id.button_earn_points);
        loyaltyGridText = view.findViewById(R.id.text_loyalty_grid);
        pointsSeekBar = view.findViewById(R.id.seek_bar_convert_points);
        convertPointsNumberText = view.findViewById(R.id.text_convert_points_points_number);
        noPointsText = view.findViewById(R.id.text_no_points);
        minimumToConvertText = view.findViewById(R.id.text_loyalty_minimum_to_convert);
        minimumToUseText = view.findViewById(R.id.text_loyalty_minimum_to_use);

        //process the points of the currently signed in user
        observeLoyaltyPoints();
        //assign listeners
        qrCodeImage.setOnClickListener(this);
        pointsSeekBar.setOnSeekBarChangeListener(this);
        earnPointsButton.setOnClickListener(this);

        //check for program availability
        checkProgramAvailability();

        return view;
    }

    @Override
    public void onDestroy() {
        // The live points listener is removed, and the static pending task is cancelled because it
        // would otherwise outlive this fragment.
        super.onDestroy();
        if (pointsListener != null)
            //remove points listener
            database.child("loyalty_points").removeEventListener(pointsListener);

        if (pendingTask != null) {
            try {
                AppUtils.cancelAsyncTask(pendingTask);
            } catch (Exception e) {
                //do nothing
            }
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (youWonPointsLayout != null)
            youWonPointsLayout.setVisibility(View.GONE);
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        // Only the help item has an action, but true is returned for any item.
        switch (item.getItemId()) {
            case R.id.loyalty_help:
                showHelpDialog();
                break;
        }

        return true;
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
        try {
            earnPointsButton.setText(getString(R.string.money_gained, AppUtils.displayPrice((i + program.getMinimumToConvert()) * program.getPointToMoney(), true, Constants.country.getId())));
            if (earnPointsButton.getVisibility() == View.GONE) {
                earnPointsButton.setVisibility(View.VISIBLE);
            }
            convertPointsNumberText.setText(String.format(Locale.US, "%d%s", (i + (int) program.getMinimumToConvert()), getString(R.string.small_caps_pts)));
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        //do nothing
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        //do nothing
    }

    public interface PrizeSelectionListener {
        void onPrizeSelected(LoyaltyPrize prize);
    }
}
