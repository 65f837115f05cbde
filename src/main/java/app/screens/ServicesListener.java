/*
 * Checks whether the store's loyalty service is enabled, then parses the ticket's creation time
 * from the barcode and records the server's current time. It writes ServerValue.TIMESTAMP to the
 * shared timestamp node and, only after that write completes, reads it back through
 * TimestampListener, so the expiry check compares against server time rather than the device
 * clock. Missing services, a missing program or an unreadable date each show a message and restore
 * the content.
 */
package app.screens;

import android.view.View;

import androidx.annotation.NonNull;

import com.google.android.gms.tasks.Task;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.ServerValue;
import com.google.firebase.database.ValueEventListener;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import project.iobird.menutium.R;
import project.iobird.menutiumandroid.controls.BasicActivity;
import project.iobird.menutiumandroid.models.LoyaltyProgram;
import project.iobird.menutiumandroid.models.Services;

public class ServicesListener implements ValueEventListener {
    public final PermissionsListener permissionsListener;

    public ServicesListener(final PermissionsListener permissionsListener) {
        this.permissionsListener = permissionsListener;
    }

    /**
     * The read-back must wait for this write's completion; a failed write shows firebase_error
     * instead.
     */
    private void onTimestampSaved(final Calendar codeTimestamp, final LoyaltyProgram program, final String barcode, final String storeKey, final Task<Void> task) {
        if (task.isSuccessful()) {
            //read back the recorded server time
            permissionsListener.storeListener.barcodeListener.fragment.database.child("timestamp").addListenerForSingleValueEvent(new TimestampListener(this, codeTimestamp, program, barcode, storeKey));
        } else {
            if (permissionsListener.storeListener.barcodeListener.fragment.getActivity() != null)
                ((BasicActivity) permissionsListener.storeListener.barcodeListener.fragment.getActivity()).displayMessage(R.string.firebase_error, R.color.red_message, 6000);

            permissionsListener.storeListener.barcodeListener.fragment.progressBarLayout.setVisibility(View.GONE);
            permissionsListener.storeListener.barcodeListener.fragment.scrollView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onDataChange(@NonNull DataSnapshot snapshot) {
        Services services = snapshot.getValue(Services.class);
        // A missing services record counts as the loyalty service being off.
        if (services != null && services.isLoyalty()) {
            //get the loyalty program options
            LoyaltyProgram program = permissionsListener.storeSnapshot.getValue(LoyaltyProgram.class);
            // The program comes from the snapshot the store lookup found, not from a new read.
            if (program != null) {
                // Takes barcode characters 8 to 17: six date digits and four time digits in the
                // ddMMyyHHmm order. A fixed +0100 offset is appended so the Z pattern can parse
                // them. SimpleDateFormat is lenient by default, so only text it cannot read at all
                // reaches the ParseException branch.
                String dateFromBarcode = permissionsListener.storeListener.barcodeListener.barcode.substring(permissionsListener.storeListener.barcodeListener.fragment.prefixLength + permissionsListener.storeListener.barcodeListener.fragment.middleLength, permissionsListener.storeListener.barcodeListener.fragment.prefixLength + permissionsListener.storeListener.barcodeListener.fragment.middleLength + permissionsListener.storeListener.barcodeListener.fragment.dateLength + permissionsListener.storeListener.barcodeListener.fragment.suffixLength);
                //convert the date string to a date
                //get the format for the barcode's date
                SimpleDateFormat dateFormat = new SimpleDateFormat("ddMMyyHHmmZ", Locale.US);
                //convert it back
                try {
                    //adjust the time zone by hand
                    Date codeDate = dateFormat.parse(dateFromBarcode + "+0100");
                    //create a calendar for the code creation time
                    Calendar codeTimestamp = Calendar.getInstance();
                    // The parsed time goes into a Calendar, which TimestampListener later shifts
                    // by the expiration limit.
                    codeTimestamp.setTime(codeDate);
                    //at the moment of scanning, the system time must be recorded
                    permissionsListener.storeListener.barcodeListener.fragment.database.child("timestamp").setValue(ServerValue.TIMESTAMP).addOnCompleteListener(task -> onTimestampSaved(codeTimestamp, program, permissionsListener.storeListener.barcodeListener.barcode, permissionsListener.storeKey, task));
                } catch (ParseException pe) {
                    //the date from the barcode was invalid
                    if (permissionsListener.storeListener.barcodeListener.fragment.getActivity() != null)
                        ((BasicActivity) permissionsListener.storeListener.barcodeListener.fragment.getActivity()).displayMessage(R.string.code_invalid, R.color.red_message, 6000);

                    permissionsListener.storeListener.barcodeListener.fragment.progressBarLayout.setVisibility(View.GONE);
                    permissionsListener.storeListener.barcodeListener.fragment.scrollView.setVisibility(View.VISIBLE);
                }
            } else {
                //could not fetch the loyalty program from the database
                if (permissionsListener.storeListener.barcodeListener.fragment.getActivity() != null)
                    ((BasicActivity) permissionsListener.storeListener.barcodeListener.fragment.getActivity()).displayMessage(R.string.firebase_error, R.color.red_message, 6000);

                permissionsListener.storeListener.barcodeListener.fragment.progressBarLayout.setVisibility(View.GONE);
                permissionsListener.storeListener.barcodeListener.fragment.scrollView.setVisibility(View.VISIBLE);
            }
        } else {
            if (permissionsListener.storeListener.barcodeListener.fragment.getActivity() != null)
                ((BasicActivity) permissionsListener.storeListener.barcodeListener.fragment.getActivity()).displayMessage(R.string.loyalty_unavailable, R.color.red_message, 6000);

            permissionsListener.storeListener.barcodeListener.fragment.progressBarLayout.setVisibility(View.GONE);
            permissionsListener.storeListener.barcodeListener.fragment.scrollView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onCancelled(@NonNull DatabaseError error) {
        permissionsListener.storeListener.barcodeListener.fragment.showReadFailure();
    }
}
