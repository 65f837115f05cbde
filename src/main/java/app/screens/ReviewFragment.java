/*
 * Lets the user rate an order with one of five emoji, optional tag chips and a comment, then
 * writes a Review to the Firestore Reviews collection. The order, the review type and any review
 * already started arrive as serialized arguments. onViewCreated picks the chip tags and labels for
 * the type, then calls initViews. For a delivery order, the order review is not sent at once. It
 * goes unsent to a new delivery-review instance of this fragment, which adds its own rating and
 * sends the combined review. A successful write pops the back stack, twice after a delivery or
 * store review.
 */
package app.screens;

import android.os.Bundle;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import androidx.core.content.ContextCompat;

import com.google.android.gms.tasks.Task;
import com.google.android.material.chip.Chip;
import com.google.firebase.firestore.FirebaseFirestore;

import app.auth.AppUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import project.iobird.menutium.R;
import project.iobird.menutiumandroid.MyApplication;
import project.iobird.menutiumandroid.controls.BasicActivity;
import project.iobird.menutiumandroid.controls.Constants;
import project.iobird.menutiumandroid.models.FireStoreOrder;
import project.iobird.menutiumandroid.models.Review;
import project.iobird.menutiumandroid.models.ReviewRating;

public class ReviewFragment extends Fragment implements View.OnClickListener {

    /**
     * Decides which chips, texts and rating key are used. onViewCreated pops the back stack when
     * it is missing.
     */
    public Constants.ReviewType reviewType;
    public FireStoreOrder order;
    /**
     * The review carried over from the previous step, or null on the first step. When it is set,
     * confirm works on a copy of it instead of building a new one.
     */
    public Review review = null;

    public View rootView;
    public TextView titleView;
    public TextView descriptionView;
    public List<ImageView> ratingImages;
    public View afterRatingContainer;
    public TextView afterRatingTitle;
    public TextView afterRatingDesc;
    public List<Chip> choiceChips;
    public EditText commentField;
    public Button confirmButton;
    /**
     * Holds the parsed tag of the tapped rating image. It stays 0 until a rating is tapped, but
     * confirm is disabled until then.
     */
    public int selectedRating;
    /**
     * Maps a checked chip's view ID to its tag, so unchecking the chip removes exactly that entry.
     */
    public Map<Integer, String> selectedChoices;
    /**
     * Labels shown on the chips. They are filled for the review type before initViews reads them
     * by index.
     */
    public List<String> choiceLabels;

    /**
     * All three values are stored with putSerializable, so the order, the type and the review
     * travel as Serializable objects.
     */
    public static ReviewFragment newInstance(FireStoreOrder order, Constants.ReviewType type, Review review) {
        ReviewFragment fragment = new ReviewFragment();
        Bundle args = new Bundle();
        args.putSerializable("order_to_review", order);
        args.putSerializable("type", type);
        args.putSerializable("review", review);
        fragment.setArguments(args);
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_review, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        rootView = view;

        // A review is read from the arguments only when the order and the type are both present.
        if (getArguments() != null && !getArguments().isEmpty() && getArguments().containsKey("order_to_review") && getArguments().containsKey("type")) {
            order = (FireStoreOrder) getArguments().getSerializable("order_to_review");
            reviewType = (Constants.ReviewType) getArguments().getSerializable("type");
            // A missing type ends the screen before any view is set up.
            if (reviewType == null && getActivity() != null) {
                getActivity().getSupportFragmentManager().popBackStack();
                return;
            }
            if (getArguments().containsKey("review")) {
                review = (Review) getArguments().getSerializable("review");
            }
        }

        // The title complement shows the order number in the host's title bar.
        if (getActivity() != null && getActivity() instanceof BasicActivity) {
            ((BasicActivity)getActivity()).progressBar.setVisibility(View.GONE);
            ((BasicActivity)getActivity()).showBackButton(true);
            ((BasicActivity)getActivity()).setTitle(R.string.rating);
            ((BasicActivity)getActivity()).setTitleComplement(getString(R.string.order_number, order.getOrderNumber()));
        }

        choiceLabels = new ArrayList<>();

        // Labels must be added before initViews, which copies them onto the chips by index
        // together with the tags from the string array.
        switch (reviewType) {
            case ORDER_REVIEW:
                List<String> orderTags = Arrays.asList(getResources().getStringArray(R.array.review_order_chips));
                choiceLabels.add(getString(R.string.review_choice_taste));
                choiceLabels.add(getString(R.string.review_choice_quantity));
                choiceLabels.add(getString(R.string.review_choice_price));
                choiceLabels.add(getString(R.string.review_choice_packaging));
                choiceLabels.add(getString(R.string.review_choice_temperature));
                initViews(orderTags);
                titleView.setText(getString(R.string.review_order_title));
                descriptionView.setText(getString(R.string.review_order_desc));
                // A delivery order is followed by a delivery step, so the button reads next
                // instead of confirm.
                if (order.getOrderType().equals("delivery")) {
                    confirmButton.setText(getString(R.string.next));
                } else {
                    confirmButton.setText(getString(R.string.confirm));
                }
                break;
            case DELIVERY_REVIEW:
                List<String> deliveryTags = Arrays.asList(getResources().getStringArray(R.array.review_delivery_chips));
                choiceLabels.add(getString(R.string.review_choice_delivery_time));
                choiceLabels.add(getString(R.string.review_choice_customer_service));
                choiceLabels.add(getString(R.string.review_choice_agent_behavior));
                choiceLabels.add(getString(R.string.review_choice_agent_outfit));
                choiceLabels.add(getString(R.string.review_choice_vehicle));
                initViews(deliveryTags);
                titleView.setText(getString(R.string.review_delivery_title));
                descriptionView.setText(getString(R.string.review_delivery_desc));
                confirmButton.setText(getString(R.string.confirm));
                break;
            // Any other type, such as STORE_REVIEW or PRODUCT_REVIEW, gets no views here, so the
            // fragment pops itself.
            default:
                if (getActivity() != null) {
                    getActivity().getSupportFragmentManager().popBackStack();
                }
                break;

        }

    }

    // Returns the emoji drawable for the rating index; a selected one also updates the texts shown after rating.
    public final int emojiForRating(int rating, boolean selected) {
        // Indices 0 to 2 share the negative texts, while 3 and 4 each have their own positive
        // title. The texts change only when selected is true, and selectRating asks for a selected
        // drawable only for the tapped image.
        switch (rating) {
            case 0:
                if (selected) {
                    afterRatingTitle.setText(getString(R.string.review_negative_title));
                    afterRatingDesc.setText(getString(R.string.review_negative_desc));
                    return R.drawable.review_emoji_1_selected;
                } else {
                    return R.drawable.review_emoji_1_unselected;
                }
            case 1:
                if (selected) {
                    afterRatingTitle.setText(getString(R.string.review_negative_title));
                    afterRatingDesc.setText(getString(R.string.review_negative_desc));
                    return R.drawable.review_emoji_2_selected;
                } else {
                    return R.drawable.review_emoji_2_unselected;
                }
            case 2:
                if (selected) {
                    afterRatingTitle.setText(getString(R.string.review_negative_title));
                    afterRatingDesc.setText(getString(R.string.review_negative_desc));
                    return R.drawable.review_emoji_3_selected;
                } else {
                    return R.drawable.review_emoji_3_unselected;
                }
            case 3:
                if (selected) {
                    afterRatingTitle.setText(getString(R.string.review_positive_title4));
                    afterRatingDesc.setText(getString(R.string.review_positive_desc));
                    return R.drawable.review_emoji_4_selected;
                } else {
                    return R.drawable.review_emoji_4_unselected;
                }
            case 4:
                if (selected) {
                    afterRatingTitle.setText(getString(R.string.review_positive_title5));
                    afterRatingDesc.setText(getString(R.string.review_positive_desc));
                    return R.drawable.review_emoji_5_selected;
                } else {
                    return R.drawable.review_emoji_5_unselected;
                }
            // An index outside 0 to 4 falls back to the first selected emoji and the negative
            // texts, whatever selected says.
            default:
                afterRatingTitle.setText(getString(R.string.review_negative_title));
                afterRatingDesc.setText(getString(R.string.review_negative_desc));
                return R.drawable.review_emoji_1_selected;
        }
    }

    /**
     * Must run after choiceLabels is filled. It binds every view the fragment uses later, so
     * titleView and confirmButton are null until it runs.
     */
    public final void initViews(List<String> tags) {

        titleView = rootView.findViewById(R.id.review_title);
        descriptionView = rootView.findViewById(R.id.review_description);
        // The list order sets the index passed to emojiForRating: rating_1 is index 0 and rating_5
        // is index 4.
        ratingImages = new ArrayList<>();
        ratingImages.add(0, rootView.findViewById(R.id.rating_1));
        ratingImages.add(1, rootView.findViewById(R.id.rating_2));
        ratingImages.add(2, rootView.findViewById(R.id.rating_3));
        ratingImages.add(3, rootView.findViewById(R.id.rating_4));
        ratingImages.add(4, rootView.findViewById(R.id.rating_5));
        for (ImageView image : ratingImages) {
            image.setOnClickListener(this);
        }
        afterRatingContainer = rootView.findViewById(R.id.after_rating_container);
        afterRatingTitle = rootView.findViewById(R.id.after_rating_title);
        afterRatingDesc = rootView.findViewById(R.id.after_rating_desc);
        choiceChips = new ArrayList<>();
        choiceChips.add(0, rootView.findViewById(R.id.review_chip1));
        choiceChips.add(1, rootView.findViewById(R.id.review_chip2));
        choiceChips.add(2, rootView.findViewById(R.id.review_chip3));
        choiceChips.add(3, rootView.findViewById(R.id.review_chip4));
        choiceChips.add(4, rootView.findViewById(R.id.review_chip5));
        // The loop runs over tags and reads choiceLabels and the five chips at the same index. If
        // either is shorter, get throws, and the catch ends the loop, leaving the remaining chips
        // without text or listener.
        try {
            selectedChoices = new HashMap<>();
            for (int i = 0; i < tags.size(); i++) {
                choiceChips.get(i).setText(choiceLabels.get(i));
                choiceChips.get(i).setTag(tags.get(i));
                choiceChips.get(i).setOnCheckedChangeListener((buttonView, isChecked) -> onChipToggled(buttonView, isChecked));
            }
        }
        catch (Exception ignored) { }
        commentField = rootView.findViewById(R.id.review_comment);
        commentField.setImeOptions(EditorInfo.IME_ACTION_DONE);
        commentField.setRawInputType(InputType.TYPE_CLASS_TEXT);

        confirmButton = rootView.findViewById(R.id.confirm_review_btn);
        confirmButton.setOnClickListener(this);
        // Stays disabled until selectRating runs, so no review can be sent without a rating.
        confirmButton.setEnabled(false);

    }

    /**
     * A checked chip shows white text and is recorded; an unchecked chip goes back to the primary
     * dark text and is dropped.
     */
    private void onChipToggled(CompoundButton buttonView, boolean isChecked) {
        if (isChecked) {
            buttonView.setTextColor(getResources().getColor(R.color.white));
            selectedChoices.put(buttonView.getId(), buttonView.getTag().toString());
        }
        else {
            buttonView.setTextColor(getResources().getColor(R.color.colorPrimaryDark));
            selectedChoices.remove(buttonView.getId());
        }
    }

    /**
     * Example: selectRating("3") finds the image whose tag equals the string 3. It gives that
     * image its selected drawable, which also sets the after-rating texts for its list index, and
     * sets selectedRating to 3. Every other image gets its unselected drawable.
     */
    public final void selectRating(String tag) {
        if (afterRatingContainer.getVisibility() != View.VISIBLE) {
            afterRatingContainer.setVisibility(View.VISIBLE);
        }
        if (!confirmButton.isEnabled()) {
            confirmButton.setEnabled(true);
        }

        for (int i = 0; i<ratingImages.size(); i++) {
            ImageView image = ratingImages.get(i);
            // Tags are compared as strings with equals, so an image with no tag never matches.
            if (tag.equals(image.getTag())) {

                image.setImageDrawable(ContextCompat.getDrawable(MyApplication.getAppContext(), emojiForRating(i, true)));
                // The tag must be a numeric string or parseInt throws. The stored rating comes
                // from the tag, not from the list index.
                selectedRating = Integer.parseInt((String) image.getTag());

            } else {
                image.setImageDrawable(ContextCompat.getDrawable(MyApplication.getAppContext(), emojiForRating(i, false)));
            }
        }
    }

    @Override
    public void onClick(View view) {

        // Clicks that arrive after the fragment has left its host are ignored.
        if (getContext() == null) {
            return;
        }

        // The five rating images map to the strings 1 to 5 passed to selectRating.
        switch (view.getId()) {
            case R.id.rating_1:
                selectRating(String.valueOf(1));
                break;
            case R.id.rating_2:
                selectRating(String.valueOf(2));
                break;
            case R.id.rating_3:
                selectRating(String.valueOf(3));
                break;
            case R.id.rating_4:
                selectRating(String.valueOf(4));
                break;
            case R.id.rating_5:
                selectRating(String.valueOf(5));
                break;
            case R.id.confirm_review_btn:

                if (getActivity() != null && getActivity() instanceof BasicActivity) {
                    ((BasicActivity)getActivity()).progressBar.setVisibility(View.VISIBLE);
                }

                switch (reviewType) {
                    case ORDER_REVIEW:
                        Review orderReview;
                        // With no earlier review, a new one is built. Otherwise the carried review
                        // is copied and this step's rating and chips are added to the copy.
                        if (review == null) {
                            orderReview = buildReview();
                        }
                        else {
                            orderReview = new Review(review);
                            fillReviewChoices(orderReview);
                        }
                        // For delivery orders the review goes unsent to the delivery step, which
                        // writes it.
                        if (order.getOrderType().equals("delivery")) {
                            if (getActivity() != null) {
                                ReviewFragment fragment = ReviewFragment.newInstance(order, Constants.ReviewType.DELIVERY_REVIEW, orderReview);
                                ((BasicActivity)getActivity()).getSupportFragmentManager()
                                        .beginTransaction()
                                        .setCustomAnimations(R.anim.slide_in_appear, R.anim.slide_in_disappear, R.anim.slide_away_appear, R.anim.slide_away_disappear)
                                        .replace(R.id.drawer_container, fragment)
                                        .addToBackStack(null)
                                        .commit();
                            }
                            else if (getActivity() != null && getActivity() instanceof BasicActivity) {
                                ((BasicActivity)getActivity()).displayMessage(R.string.internal_error, R.color.red_message, 3000);
                            }
                        }
                        else {
                            submitReview(orderReview);
                        }
                        break;
                    // Store reviews are handled like delivery reviews here and are sent directly.
                    case DELIVERY_REVIEW:
                    case STORE_REVIEW:
                        Review finalReview;
                        if (review == null) {
                            finalReview = buildReview();
                        }
                        else {
                            finalReview = new Review(review);
                            fillReviewChoices(finalReview);
                        }
                        submitReview(finalReview);
                        break;
                }

                break;
        }

    }

    /**
     * The document ID is the review's ID, which buildReview sets to the order ID, so set
     * overwrites an earlier review document for the same order. onReviewSubmitted runs on
     * completion whether the write succeeded or failed.
     */
    public final void submitReview(Review review) {
        FirebaseFirestore.getInstance().collection("Reviews")
                .document(review.getId())
                .set(review)
                .addOnCompleteListener(task -> onReviewSubmitted(task));
    }

    /**
     * The progress bar is hidden in both outcomes.
     */
    private void onReviewSubmitted(@NonNull Task<Void> task) {

        if (getActivity() != null && getActivity() instanceof BasicActivity) {
            ((BasicActivity)getActivity()).progressBar.setVisibility(View.GONE);
        }

        if (task.isSuccessful()) {
            if (getActivity() != null && getActivity() instanceof BasicActivity) {
                ((BasicActivity)getActivity()).displayMessage(R.string.thanks_for_rating, R.color.green_message, 3000);
            }
            // A delivery review sits on top of the order-review step it was opened from, so two
            // pops are needed. Store reviews get the same double pop.
            if ((reviewType == Constants.ReviewType.DELIVERY_REVIEW || reviewType == Constants.ReviewType.STORE_REVIEW) && isAdded() && getFragmentManager() != null) {
                getFragmentManager().popBackStack();
            }
            if (isAdded() && getFragmentManager() != null) {
                getFragmentManager().popBackStack();
            }
        }
        else {
            if (getActivity() != null && getActivity() instanceof BasicActivity) {
                ((BasicActivity)getActivity()).displayMessage(R.string.unable_to_send_your_rating, R.color.red_message, 4000);
            }
        }

    }

    /**
     * Adds this step's data to a review copied from an earlier step: a new update time, a rating
     * under the type's name, the checked chips and, on the delivery step, the agent's details.
     * Product reviews are left unchanged.
     */
    public final void fillReviewChoices(Review review) {
        ReviewRating reviewRating = new ReviewRating();

        if (reviewType != Constants.ReviewType.PRODUCT_REVIEW) {
            // The local clock is shifted by timeDifferenceFromServer. For a local time of
            // 1,000,000 ms and a difference of 2,000, the stored time is 998,000 ms.
            review.setUpdatedAT(new Date(System.currentTimeMillis() - BasicActivity.timeDifferenceFromServer));
            // The rating ID is the order ID for an order review, the delivery agent ID for a
            // delivery review, and the store ID for any other type.
            reviewRating.setId(reviewType == Constants.ReviewType.ORDER_REVIEW ? order.getOrderId() : reviewType == Constants.ReviewType.DELIVERY_REVIEW ? order.getDeliveryAgentId() : order.getStoreId());
            reviewRating.setRating(selectedRating);
            reviewRating.setComment(commentField.getText().toString());
            review.addRating(reviewType.getName(), reviewRating);

            if (order.getOrderType().equals("delivery")) {
                if (reviewType == Constants.ReviewType.DELIVERY_REVIEW) {
                    review.setDeliveryAgentID(order.getDeliveryAgentId());
                    review.setDeliveryAgentName(order.getDeliveryAgentName());
                    review.setDeliveryAgentPhoto(order.getDeliveryAgentPhoto());
                }
            }

            // When isMapEmpty reports the choice map as empty, a new map is set so the put below
            // has a map to write into.
            if (AppUtils.isMapEmpty(review.getReviewChoices())) {
                review.setReviewChoices(new HashMap<>());
            }
            // The entry for this type is set to null before this step's checked chips are added
            // through addReviewChoice.
            review.getReviewChoices().put(reviewType.getName(), null);
            if (!AppUtils.isMapEmpty(selectedChoices)) {
                for (String choice : selectedChoices.values()) {
                    review.addReviewChoice(reviewType.getName(), choice);
                }
            }
        }
    }

    /**
     * Creates the first review of an order from the order, user, store and zone data, plus this
     * step's rating, comment and any checked chips.
     */
    public final Review buildReview() {
        Review review = new Review();
        ReviewRating reviewRating = new ReviewRating();

        if (reviewType != Constants.ReviewType.PRODUCT_REVIEW) {
            review.setId(order.getOrderId());
            // Created and updated times start equal, both shifted by the server time difference.
            review.setCreatedAT(new Date(System.currentTimeMillis() - BasicActivity.timeDifferenceFromServer));
            review.setUpdatedAT(new Date(review.getCreatedAT().getTime()));
            review.setOrderCreatedAT(order.getCreatedAt());

            reviewRating.setId(reviewType == Constants.ReviewType.ORDER_REVIEW ? order.getOrderId() : reviewType == Constants.ReviewType.DELIVERY_REVIEW ? order.getDeliveryAgentId() : order.getStoreId());
            reviewRating.setRating(selectedRating);
            reviewRating.setComment(commentField.getText().toString());
            review.addRating(reviewType.getName(), reviewRating);

            review.setUserID(order.getUserUid());
            review.setUserName(order.getUserName());
            review.setUserPhone(order.getUserPhone());

            review.setStoreID(order.getStoreId());
            review.setStoreName(order.getStoreName());

            review.setOrderID(order.getOrderId());
            review.setOrderNumber(order.getOrderNumber());

            if (order.getOrderType().equals("delivery")) {
                if (reviewType == Constants.ReviewType.DELIVERY_REVIEW) {
                    review.setDeliveryAgentID(order.getDeliveryAgentId());
                    review.setDeliveryAgentName(order.getDeliveryAgentName());
                    review.setDeliveryAgentPhoto(order.getDeliveryAgentPhoto());
                }
                // Partner details are set for every delivery order, agent details only on the
                // delivery step.
                review.setDeliveryPartnerID(order.getDeliveryPartnerId());
                review.setDeliveryPartnerName(order.getDeliveryPartnerName());
            }

            // The choice map is cleared to null before any checked chips are added.
            review.setReviewChoices(null);
            if (!AppUtils.isMapEmpty(selectedChoices)) {
                for (String choice : selectedChoices.values()) {
                    review.addReviewChoice(reviewType.getName(), choice);
                }
            }
        }

        // Country and zones are copied for every type, including product reviews, outside the
        // branch above.
        review.setCountryID(order.getCountryID());
        review.setStoreLevelOneZoneID(order.getStoreLevelOneZoneID());
        review.setStoreLevelTwoZoneID(order.getStoreLevelTwoZoneID());

        // The app version is a fixed string, and the platform is always android.
        review.setAppVersion("6.4.20");
        review.setPlatform("android");

        return review;
    }

}
