/*
 * Lets the user choose how much loyalty balance to spend on the cart before checkout. onCreate
 * takes the points and program from the hosting activity, together with the currency step for each
 * seek bar tick. onViewCreated sets the seek bar range from the program minimum up to the lower of
 * the balance and the cart total less any discount. The change listener keeps selectedAmount and
 * both labels current. Next opens checkout with the chosen amount, and Ignore opens it without
 * one.
 */
package app.screens;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import app.auth.AppState;
import app.auth.AppUtils;

import java.util.Locale;

import project.iobird.menutium.R;
import project.iobird.menutiumandroid.controls.BasicActivity;
import project.iobird.menutiumandroid.controls.Constants;
import project.iobird.menutiumandroid.models.LoyaltyPoints;
import project.iobird.menutiumandroid.models.LoyaltyProgram;

public class SpendPointsFragment extends Fragment implements View.OnClickListener {

    public LoyaltyProgram loyaltyProgram;
    public LoyaltyPoints loyaltyPoints;

    public SeekBar seekBar;
    public Button nextButton, ignoreButton;
    public TextView pointsNumber, priceAfterDiscount;
    /**
     * Starts at the program minimum and follows the seek bar; Next passes it on to checkout.
     */
    public double selectedAmount;

    /**
     * Currency value of one seek bar tick. Kept at 0.1 unless the program gives a positive step.
     */
    public double progressStep = 0.1;

    public SpendPointsFragment() {
        // Required empty public constructor
    }

    public static SpendPointsFragment newInstance() {
        return new SpendPointsFragment();
    }

    /**
     * The discount is subtracted from the cart total both when working out the range and when
     * showing the price.
     */
    public static SpendPointsFragment newInstanceWithDiscount(double discount) {
        SpendPointsFragment fragment = new SpendPointsFragment();
        Bundle args = new Bundle();
        args.putDouble("discount", discount);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * A positive amount builds checkout with that amount; zero or less builds a plain checkout.
     * Adding to the back stack lets Back return here.
     */
    public final void showNextFragment(double amount) {
        CheckoutFragment fragment;
        if (amount > 0) fragment = CheckoutFragment.newInstance(amount);
        else fragment = new CheckoutFragment();

        if (getActivity() != null)
            getActivity().getSupportFragmentManager().beginTransaction()
                    .setCustomAnimations(R.anim.slide_in_appear, R.anim.slide_in_disappear, R.anim.slide_away_appear, R.anim.slide_away_disappear)
                    .replace(R.id.drawer_container, fragment).addToBackStack(null).commit();
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.button_spend_points_ignore) {
            showNextFragment(0);
        } else if (v.getId() == R.id.button_spend_points_next) {
            showNextFragment(selectedAmount);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // Only a BasicActivity host supplies points and a program; any other host leaves both
        // null.
        if (getActivity() != null && getActivity() instanceof BasicActivity) {
            loyaltyPoints = ((BasicActivity) getActivity()).getCurrentLoyaltyPoints();
            loyaltyProgram = ((BasicActivity) getActivity()).getCurrentLoyaltyProgram();
            // A fragment rebuilt with a new activity finds no program there yet.
            if (loyaltyProgram != null && loyaltyProgram.getProgressStep() > 0)
                progressStep = loyaltyProgram.getProgressStep();
            else
                progressStep = 0.1;
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_spend_points, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        priceAfterDiscount = view.findViewById(R.id.text_spend_points_price_after_discount);

        if (getActivity() != null) {
            ((BasicActivity) getActivity()).progressBar.setVisibility(View.GONE);
            ((BasicActivity) getActivity()).hideMessage();
        }

        if (getActivity() != null)
            getActivity().setTitle(getResources().getString(R.string.use_loyalty_balance));

        // Without a balance the method returns before the seek bar and buttons get any listener.
        if (loyaltyPoints == null) return;

        double discount = 0;

        if (getArguments() != null && !getArguments().isEmpty()) {
            discount = getArguments().getDouble("discount");
        }

        // Number of ticks, truncated: balance 5, total 20, discount 2, minimum 1 and step 0.5 give
        // (min(5, 18) − 1) / 0.5 = 8, a range from 1 to 5.
        int max = (int) ((Math.min(loyaltyPoints.getBalance(), AppState.cart.getTotalPrice() - discount) - loyaltyProgram.getMinimumToUse()) / progressStep);

        seekBar = view.findViewById(R.id.seek_bar_spend_points);
        pointsNumber = view.findViewById(R.id.text_spend_points_points_number);
        nextButton = view.findViewById(R.id.button_spend_points_next);
        ignoreButton = view.findViewById(R.id.button_spend_points_ignore);

        // Progress 0 stands for the program minimum, so the smallest amount that can be spent is
        // that minimum.
        selectedAmount = loyaltyProgram.getMinimumToUse();

        seekBar.setMax(max);
        seekBar.setProgress(0);

        // Label shows the selected amount over the highest amount, minimum + max × step.
        pointsNumber.setText(String.format(Locale.US, "%s / %s",
                AppUtils.displayPrice(loyaltyProgram.getMinimumToUse(), false, Constants.country.getId()),
                AppUtils.displayPrice(loyaltyProgram.getMinimumToUse() + max * progressStep, true, Constants.country.getId())));
        priceAfterDiscount.setText(AppUtils.displayPrice(AppState.cart.getTotalPrice() - discount - loyaltyProgram.getMinimumToUse(), true, Constants.country.getId()));

        // The anonymous listener needs an effectively final copy of the discount.
        double finalDiscount = discount;
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Continuing the example, progress 3 gives 1 + 0.5 × 3 = 2.5.
                selectedAmount = loyaltyProgram.getMinimumToUse() + (progressStep * progress);
                pointsNumber.setText(String.format(Locale.US, "%s / %s",
                        AppUtils.displayPrice(selectedAmount, false, Constants.country.getId()),
                        AppUtils.displayPrice(loyaltyProgram.getMinimumToUse() + max * progressStep, true, Constants.country.getId())));
                priceAfterDiscount.setText(AppUtils.displayPrice(AppState.cart.getTotalPrice() - finalDiscount - selectedAmount, true, Constants.country.getId()));
                // When the discount alone covers the cart, this fragment removes itself; any
                // exception, such as a missing activity, is ignored.
                if (AppState.cart.getTotalPrice() - finalDiscount <= 0)
                    try {
                        getActivity().getSupportFragmentManager().beginTransaction()
                                .remove(SpendPointsFragment.this)
                                .commit();
                    } catch (Exception ignored) {
                    }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        // Both buttons go through onClick, which tells them apart by view id.
        nextButton.setOnClickListener(this);
        ignoreButton.setOnClickListener(this);
    }
}
