/*
 * Decides whether a scanned ticket earns points by comparing its creation time with the server
 * time that ServicesListener has just written. A code dated after the server time, a code older
 * than the program's expiration limit or a zero amount is rejected with a message. Otherwise the
 * amount is turned into points and passed to the fragment's recordTransaction with the barcode as
 * key.
 */
package app.screens;

import android.view.View;

import androidx.annotation.NonNull;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.ValueEventListener;

import java.util.Calendar;
import java.util.Date;

import project.iobird.menutium.R;
import project.iobird.menutiumandroid.controls.BasicActivity;
import project.iobird.menutiumandroid.models.LoyaltyProgram;

public class TimestampListener implements ValueEventListener {
    public final ServicesListener servicesListener;
    /**
     * Mutated in place when the expiration days are added, so each instance can serve only one
     * check.
     */
    public final Calendar codeTimestamp;
    public final LoyaltyProgram program;
    public final String barcode;
    public final String storeKey;

    public TimestampListener(final ServicesListener servicesListener, final Calendar codeTimestamp, final LoyaltyProgram program, final String barcode, final String storeKey) {
        this.servicesListener = servicesListener;
        this.codeTimestamp = codeTimestamp;
        this.program = program;
        this.barcode = barcode;
        this.storeKey = storeKey;
    }

    @Override
    public void onDataChange(@NonNull DataSnapshot snapshot) {
        //fetch the system time at which the code was scanned
        long timestamp = (long) snapshot.getValue();
        //create a calendar for the timestamp
        Calendar cal = Calendar.getInstance();
        // The snapshot holds the server time in milliseconds, written just before this read.
        cal.setTime(new Date(timestamp));

        //the barcode was created in the future
        if (codeTimestamp.after(cal)) {
            // Reached when the ticket's time is later than the server time.
            if (servicesListener.permissionsListener.storeListener.barcodeListener.fragment.getActivity() != null)
                ((BasicActivity) servicesListener.permissionsListener.storeListener.barcodeListener.fragment.getActivity()).displayMessage(R.string.code_invalid, R.color.red_message, 6000);

            servicesListener.permissionsListener.storeListener.barcodeListener.fragment.progressBarLayout.setVisibility(View.GONE);
            servicesListener.permissionsListener.storeListener.barcodeListener.fragment.scrollView.setVisibility(View.VISIBLE);
        } else {
            //define the limit time
            codeTimestamp.add(Calendar.DAY_OF_YEAR, program.getExpirationLimit());
            //check if the code has not expired yet
            if (codeTimestamp.after(cal)) {
                //fetch the amount from the barcode
                double amount = Double.parseDouble(barcode.substring(servicesListener.permissionsListener.storeListener.barcodeListener.fragment.prefixLength + servicesListener.permissionsListener.storeListener.barcodeListener.fragment.middleLength + servicesListener.permissionsListener.storeListener.barcodeListener.fragment.dateLength + servicesListener.permissionsListener.storeListener.barcodeListener.fragment.suffixLength));
                //the amount must be positive
                if (amount / 1000 > 0)
                    //convert the amount to points and transact
                    servicesListener.permissionsListener.storeListener.barcodeListener.fragment.recordTransaction(storeKey, (amount / 1000) * program.getMoneyToPoints(), 0, "points_gained", barcode);
                else {
                    // Reached for an amount of zero. Otherwise the 8 digits from index 18 are
                    // divided by 1000: 00012500 gives 12.5, and with a moneyToPoints of 10 that is
                    // 125 points.
                    if (servicesListener.permissionsListener.storeListener.barcodeListener.fragment.getActivity() != null)
                        ((BasicActivity) servicesListener.permissionsListener.storeListener.barcodeListener.fragment.getActivity()).displayMessage(R.string.code_invalid, R.color.red_message, 6000);

                    servicesListener.permissionsListener.storeListener.barcodeListener.fragment.progressBarLayout.setVisibility(View.GONE);
                    servicesListener.permissionsListener.storeListener.barcodeListener.fragment.scrollView.setVisibility(View.VISIBLE);
                }
            } else {
                // Reached when the ticket time plus getExpirationLimit days is not after the
                // server time; for example, a 7-day limit rejects a ticket scanned 8 days later.
                if (servicesListener.permissionsListener.storeListener.barcodeListener.fragment.getActivity() != null)
                    ((BasicActivity) servicesListener.permissionsListener.storeListener.barcodeListener.fragment.getActivity()).displayMessage(R.string.code_expired, R.color.red_message, 6000);

                servicesListener.permissionsListener.storeListener.barcodeListener.fragment.progressBarLayout.setVisibility(View.GONE);
                servicesListener.permissionsListener.storeListener.barcodeListener.fragment.scrollView.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public void onCancelled(@NonNull DatabaseError error) {
        servicesListener.permissionsListener.storeListener.barcodeListener.fragment.showReadFailure();
    }
}
