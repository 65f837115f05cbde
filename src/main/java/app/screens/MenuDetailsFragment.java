/*
 * Shows one meal passed in the fragment arguments, lets the user choose option elements, extras,
 * sub extras and removed ingredients, keeps a running unit price, and writes the finished choice
 * into the signed-in user's cart for the selected store. onViewCreated binds the views and calls
 * renderMeal. renderMeal builds one container per option plus extras and ingredients containers in
 * optionLayouts, clears all selections, fills the containers and resets totalPrice to the meal's
 * discount price. The option and extra listeners update the shared selection maps, per-option
 * counts, extra counters and totalPrice, refresh the button label, and revalidate when a
 * requirement may have changed, which tints the add button. onResume attaches a database listener
 * whose later snapshots re-render the meal, and onPause and onDestroyView tear the views,
 * selections and listener down again.
 */
package app.screens;

import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import app.imaging.GlideApp;
import com.bumptech.glide.request.RequestOptions;
import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.Fragment;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.dynamiclinks.DynamicLink;
import com.google.firebase.dynamiclinks.FirebaseDynamicLinks;
import com.google.firebase.dynamiclinks.ShortDynamicLink;

import app.auth.AppState;
import app.auth.AppUtils;
import app.auth.DebouncedClickListener;
import app.auth.DecayingCosineInterpolator;
import app.auth.FirebaseAuthHelper;

import androidx.core.graphics.drawable.DrawableCompat;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import project.iobird.menutium.R;
import project.iobird.menutiumandroid.controls.BasicActivity;
import project.iobird.menutiumandroid.controls.Constants;
import project.iobird.menutiumandroid.models.CartProductItem;
import project.iobird.menutiumandroid.models.CartProductItemVariant;
import project.iobird.menutiumandroid.models.Element;
import project.iobird.menutiumandroid.models.Extra;
import project.iobird.menutiumandroid.models.Ingredient;
import project.iobird.menutiumandroid.models.Meal;
import project.iobird.menutiumandroid.models.Option;

/**
 * Displays a meal unit and options/extras details
 */
public class MenuDetailsFragment extends Fragment {
    public ImageView mealPicture;
    public TextView mealName, mealPrice, mealDiscount, errorMessage, mealQuantity, mealDescription;
    /**
     * options is the working copy of the meal's options keyed by option id, refilled by
     * addOptionsToLayout. selectedOptions holds one Option per option id, built with new
     * Option(option); the listeners update its selected elements and it goes into the cart item.
     */
    public Map<String, Option> options, selectedOptions;
    /**
     * Chosen elements of every option in one map keyed by element id alone. Each value is the same
     * Element instance found in the option's element map, so quantities set here are set on that
     * instance.
     */
    public Map<String, Element> selectedElements;
    /**
     * extras holds the chosen top-level extras, not all of them. subExtras holds the extras
     * offered by the currently selected main element, and selectedSubExtras the ones chosen among
     * those. All are keyed by extra id, which addExtrasToLayout assigns from the map keys.
     */
    public Map<String, Extra> extras, subExtras, selectedSubExtras;
    /**
     * Ingredients the user has unchecked, that is, asked to leave out; an empty map means the meal
     * as listed.
     */
    public Map<String, Ingredient> selectedIngredients;
    //keeps track of 'required' option items(extras, main option element, etc. )
    //to highlight and navigate to a newly updated one
    public Map<String, View> requiredMessages;
    /**
     * Kept so scrollToHighlight can cancel a pending reverse transition before scheduling a new
     * one.
     */
    public Handler handler;
    /**
     * Loaded on first use in scrollToHighlight and reset rather than reloaded on later uses.
     */
    public Animation bounceAnimation;
    public Meal meal;
    public Button addToCartButton;
    /**
     * Per option id, the sum of quantities of its selected elements. addOptionsToLayout seeds 0
     * for each option with elements, and validateOptions compares the value with the option's min.
     */
    public Map<String, Integer> optionQuantities;
    /**
     * Result of the last validateOptions pass per option id; addOptionsToLayout empties it
     * together with options, so stale option ids do not linger.
     */
    public Map<String, Boolean> optionValid;
    /**
     * Price of one meal unit: the discount price plus chosen elements and extras times their
     * quantities. The meal quantity is applied only for display in updateCartButton; the cart item
     * receives this unit value and the quantity separately.
     */
    public double totalPrice;
    /**
     * cartItemKey is made once per fragment instance on the first add click and reused by later
     * adds; extrasTitle is the sub-extras heading of the last main element shown.
     */
    public String cartItemKey, extrasTitle;
    public View rootView;
    public MenuItem cartMenuItem;
    public NestedScrollView scrollView;
    public LinearLayout mainContainer;
    /**
     * Container per option id, plus the fixed keys "extras" and "ingredients". renderMeal rebuilds
     * it, and addOptionsToLayout, validateOptions and showSubExtras look containers up here.
     */
    public Map<String, LinearLayout> optionLayouts = new HashMap<>();
    /**
     * dataLoaded makes the product listener skip its first snapshot. allOptionsValid is the output
     * of validateOptions. subExtrasValid is false while the chosen main element's minimum number
     * of sub extras is not reached.
     */
    public boolean dataLoaded = false, allOptionsValid = false, subExtrasValid = true;
    /**
     * Handle of the product listener, so it can be removed before re-adding and on pause or view
     * destruction.
     */
    public ValueEventListener valueListener;
    /**
     * Running totals of extra units, not of distinct extras: a top-level extra at quantity 3
     * counts 3 toward the meal's maxExtras, and a sub extra counts toward the main element's
     * maxExtras.
     */
    public int extrasCount = 0, subExtrasCount = 0;


    public MenuDetailsFragment() {
        // Required empty public constructor
    }

    /**
     * Carries the meal as a Serializable argument under "Meal"; onViewCreated reads it back only
     * while the meal field is still null.
     */
    public static MenuDetailsFragment newInstance(Meal _meal) {
        MenuDetailsFragment fragment = new MenuDetailsFragment();
        Bundle args = new Bundle();
        args.putSerializable("Meal", _meal);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Adds the item to the cart only once
     */
    private void addCartItemOnce(AtomicBoolean hasRun, CartProductItem cartProductItem) {
        // hasRun is created fresh in each addToCart call and captured by the callback handed to
        // StoreMenuFragment.runAfterTimestamp, so a second run of that same callback finds it set
        // and writes nothing.
        if (!hasRun.get()) {
            AppState.cart.putCartProductItem(cartProductItem);

            // Writes the whole cart object to users_carts/<uid>/<storeId>, replacing the stored
            // value. getCurrentUser() is dereferenced directly, which relies on the sign-in check
            // the add button makes before addToCart runs.
            Constants.dbRef().child(String.format("users_carts/%s/%s", FirebaseAuthHelper.getCurrentUser().getUid(), AppState.selectedStore.getStoreId())).setValue(AppState.cart);
            if (getActivity() != null) {
                ((BasicActivity) getActivity()).displayMessage(getActivity().getString(R.string.item_add_to_cart), R.color.green_message, 2000);
            }
        }
        // Set after the branch so the first run also marks the flag.
        hasRun.set(true);
    }

    /**
     * Listener for multi-quantity option rows built by createOptionView. A check adds the element
     * with quantity 1, its price once and one unit to the option's count. An uncheck removes price
     * times quantity and that quantity from the count. Example: price 1.5 at quantity 3, when
     * unchecked, takes 4.5 off totalPrice and moves an option count of 5 to 2.
     */
    private void onOptionElementChecked(Option option, Element element, TextView tv, View quantityContainer, CompoundButton view, boolean isChecked) {
        CheckBox dCheckBox = ((CheckBox) view);
        String elementTag = (String) dCheckBox.getTag();

        // When the option's count has already reached its max, the box is unchecked again. That
        // re-enters this method with isChecked false, and since the element was never stored, the
        // uncheck branch leaves the totals alone.
        if (isChecked) {
            //check if another item has max option quantity (in multiple open selection)
            if (optionQuantities.get(option.getOptionID()) != null && (optionQuantities.get(option.getOptionID())) >= option.getMaxQuantity()) {
                //refuse checkbox - can't get more
                dCheckBox.setChecked(false);
            } else {
                // Only a first check adds price and count, so a repeated checked event for an
                // element already stored does not charge it twice.
                if (selectedElements.get(elementTag) == null) {//if not yet selected
                    selectedElements.put(elementTag, element);
                    // Quantity restarts at 1 on each fresh selection; the increase and decrease
                    // buttons then move it.
                    selectedElements.get(elementTag).setQuantity(1);

                    //add the price to total
                    totalPrice += element.getPrice();
                    if (getContext() != null) {
                        tv.setText(getContext().getString(R.string.Integer, (short) 1));
                    }

                    // Example: with two units already chosen in this option, the count goes from 2
                    // to 3; the first selection creates the entry with 1.
                    if (optionQuantities.containsKey(option.getOptionID())) {
                        optionQuantities.put(option.getOptionID(), optionQuantities.get(option.getOptionID()) + 1);
                    } else {
                        optionQuantities.put(option.getOptionID(), 1);
                    }

                    // Keeps the cart-facing Option copy in step with selectedElements.
                    selectedOptions.get(option.getOptionID()).setSelectedElement(elementTag, selectedElements.get(elementTag));
                }

                option.getMaxQuantity().intValue();
                optionQuantities.get(option.getOptionID()).intValue();

                //Show quantity buttons if the element allows more than one
                if (element.getMax() != null && element.getMax() > 1) {
                    // The quantity row and the max_choice label appear only for elements allowing
                    // more than one unit; the uncheck branch hides the row and restores the plain
                    // name.
                    quantityContainer.setVisibility(View.VISIBLE);
                    dCheckBox.setText(getContext().getString(R.string.max_choice, element.getName(), element.getMax()));
                }
            }
        } else {
            //Remove checked item from lists:
            if (selectedElements.get(elementTag) != null) {
                //reset counter quantity:
                if (getContext() != null) {
                    tv.setText(getContext().getString(R.string.Integer, (short) 1));
                }
                //remove the price from total
                int quantity = 1;
                // A missing quantity counts as 1, matching the single unit added on check.
                if (selectedElements.get(elementTag).getQuantity() != null) {
                    quantity = selectedElements.get(elementTag).getQuantity();
                }
                //remove the price of this element times its quantity
                totalPrice -= (element.getPrice() * quantity);
                // Subtracting the same quantity keeps optionQuantities equal to the sum of the
                // element quantities still selected.
                optionQuantities.put(option.getOptionID(), optionQuantities.get(option.getOptionID()) - quantity);
                selectedElements.remove(elementTag);
                selectedOptions.get(option.getOptionID()).removeElementFromSelection(elementTag);
                quantityContainer.setVisibility(View.GONE);
                dCheckBox.setText(element.getName());
            }
        }

        // Both calls run after every change, so the price label and the gray or primary tint of
        // the button follow each click; passing false keeps the screen from scrolling.
        updateCartButton();
        validateOptions(false);
    }

    /**
     * Listener for the radio buttons of main and single-choice options. Each option's buttons
     * share one RadioGroup that is not added to any layout here; it only enforces a single choice.
     * Checking a new element therefore also unchecks the old button, and this method runs for
     * both, swapping their prices and counts. The visible checkbox is then set to match.
     */
    private void onRadioElementChecked(CheckBox dCheckBox, String optionTag, CompoundButton radioButton, boolean isChecked) {
        String elementTag = (String) dCheckBox.getTag();
        Element selectedElement;

        if (isChecked) {
            // The stored Element is the instance from the working options map, looked up by option
            // id and element id.
            selectedElements.put(elementTag, options.get(optionTag).getElements().get(elementTag));

            //add the price to total
            totalPrice += options.get(optionTag).getElements().get(elementTag).getPrice();
            selectedOptions.get(optionTag).setSelectedElement(elementTag, selectedElements.get(elementTag));
            // Unboxing needs the entry that addOptionsToLayout puts at 0 for every option with
            // elements.
            optionQuantities.put(optionTag, optionQuantities.get(optionTag) + 1);

            // Only the main option drives sub extras. Example: an element with minExtras 2 sets
            // subExtrasValid false, so validateOptions keeps the button gray until two sub-extra
            // units are picked. A minExtras of null or 0 sets it true.
            if (optionTag.equals(meal.getMainOptionId())) {
                if (selectedElements.get(elementTag).getMinExtras() != null && selectedElements.get(elementTag).getMinExtras() > 0) {
                    subExtrasValid = false;
                } else {
                    subExtrasValid = true;
                }
                // Rebuilds the sub-extras panel for the newly chosen element, which also drops the
                // charges for sub extras picked under the previous one.
                showSubExtras(optionTag, elementTag);
            }
        } else {
            // Falls back to the option's own element when nothing is stored, so the price to
            // subtract still comes from the same element.
            if (selectedElements.containsKey(elementTag)) {
                selectedElement = selectedElements.get(elementTag);
            } else {
                selectedElement = options.get(optionTag).getElements().get(elementTag);
            }

            //remove the price from total
            totalPrice -= selectedElement.getPrice();
            selectedElements.remove(elementTag);
            selectedOptions.get(optionTag).removeElementFromSelection(elementTag);
            optionQuantities.put(optionTag, optionQuantities.get(optionTag) - 1);
        }

        // The checkbox listener syncRadioChecked sees the state set below afterwards. Because the
        // element is already stored or removed by then, that listener does not loop back into this
        // method.
        updateCartButton();
        validateOptions(false);
        //keep the checkbox in sync with the radio button
        dCheckBox.setChecked(isChecked);
    }

    /**
     * Listener on the visible checkbox of a radio-style row. Unchecking a still-selected element
     * is undone, so a radio choice cannot be cleared by tapping it again. Any other change is
     * copied to the hidden radio button, which then runs onRadioElementChecked.
     */
    private void syncRadioChecked(RadioButton radioButton, CompoundButton view, boolean isChecked) {
        CheckBox dCheckBox = (CheckBox) view;

        String elementTag = null;
        // An empty or missing tag is treated as no element, so the state is only mirrored.
        if (!TextUtils.isEmpty((String) dCheckBox.getTag())) {
            elementTag = (String) dCheckBox.getTag();
        }

        if (elementTag != null && !isChecked) {//if the checkbox got unchecked
            if (selectedElements.containsKey(elementTag)) { //but the element is still selected
                dCheckBox.setChecked(true);
                return;
            }
        }
        //else mirror the state on the radio button
        radioButton.setChecked(isChecked);
    }

    /**
     * Listener for extra rows, both top-level extras and sub extras. Sub extras are capped by the
     * selected main element's maxExtras and top-level ones by the meal's maxExtras, each falling
     * back to 99 when unset; the cap is compared with the running unit count. Example: meal
     * maxExtras 3 with extrasCount 3 refuses a new check and shows cant_add_more.
     */
    private void onExtraChecked(Extra extra, String elementId, TextView tv, View quantityContainer, CompoundButton view, boolean isChecked) {
        CheckBox dCheckBox = ((CheckBox) view);
        String extraTag = (String) dCheckBox.getTag();

        if (isChecked) {
            int max, count;
            // elementId is null for top-level extras because addExtrasToLayout passes null when it
            // has no element.
            if (extra.isSubExtra() != null && extra.isSubExtra() && elementId != null) {
                max = (selectedElements.get(elementId) == null || selectedElements.get(elementId).getMaxExtras() == null) ? 99 : selectedElements.get(elementId).getMaxExtras();
                count = subExtrasCount;
            } else {
                max = (meal.getMaxExtras() == null) ? 99 : meal.getMaxExtras();
                count = extrasCount;
            }

            if (count < max) { // and still allowed to add
                if (extra.isSubExtra() != null && extra.isSubExtra()) {
                    selectedSubExtras.put(extraTag, extra);
                    selectedSubExtras.get(extraTag).setQuantity(1);

                    subExtrasCount += 1;

                    // A missing element or minExtras counts as a minimum of 0, caught here instead
                    // of failing the check. Example: with minExtras 2, the first sub extra brings
                    // subExtrasCount to 1 and nothing changes; the second makes it 2 and marks sub
                    // extras valid.
                    int minExtras;
                    try {
                        if (selectedElements.get(elementId).getMinExtras() != null) {
                            minExtras = selectedElements.get(elementId).getMinExtras();
                        } else {
                            minExtras = 0;
                        }
                    } catch (Exception e) {
                        minExtras = 0;
                    }

                    if (subExtrasCount >= minExtras && subExtrasCount <= max) {
                        subExtrasValid = true;
                        validateOptions(false);
                    }
                } else {
                    extras.put(extraTag, extra);
                    extras.get(extraTag).setQuantity(1);

                    extrasCount += 1;
                }

                //add the price to total
                totalPrice += extra.getPrice();
                if (getContext() != null) {
                    tv.setText(getContext().getString(R.string.Integer, (short) 1));
                }
                //Show quantity buttons if quantity selection is allowed: max is not 1
                if (extra.getMax() != null && extra.getMax() != 1) {
                    quantityContainer.setVisibility(View.VISIBLE);
                    dCheckBox.setText(getContext().getString(R.string.max_choice, extra.getName(), extra.getMax()));
                }
            } else {
                // Unchecking re-enters this method; because nothing was stored for this extra, the
                // uncheck branch skips all totals.
                dCheckBox.setChecked(false);
                if (getActivity() != null) {
                    ((BasicActivity) getActivity()).displayMessage(R.string.cant_add_more, R.color.yellow_message, 2000);
                }
            }
        } else {
            //Remove checked item from lists:
            if (extras.get(extraTag) != null || selectedSubExtras.get(extraTag) != null) {
                //reset counter quantity:
                if (getContext() != null) {
                    tv.setText(getContext().getString(R.string.Integer, (short) 1));
                }

                if (extra.isSubExtra() != null && extra.isSubExtra()) { //sub extras list
                    // The whole quantity leaves both the count and the price. Example: a sub extra
                    // at 0.5 with quantity 2 lowers subExtrasCount by 2 and totalPrice by 1.0.
                    subExtrasCount -= selectedSubExtras.get(extraTag).getQuantity();
                    //remove the price from total
                    totalPrice -= (extra.getPrice() * selectedSubExtras.get(extraTag).getQuantity());

                    selectedSubExtras.remove(extraTag);

                    // Dropping below the element's minExtras makes sub extras invalid again and
                    // re-tints the button.
                    if (selectedElements.get(elementId).getMinExtras() != null) {
                        if (subExtrasCount < selectedElements.get(elementId).getMinExtras()) {
                            subExtrasValid = false;
                            validateOptions(false);
                        }
                    }
                } else {
                    extrasCount -= extras.get(extraTag).getQuantity();
                    //remove the price from total
                    totalPrice -= (extra.getPrice() * extras.get(extraTag).getQuantity());

                    extras.remove(extraTag);
                }

                quantityContainer.setVisibility(View.GONE);
                dCheckBox.setText(extra.getName());
            }
        }

        // The price label is refreshed on every path; validity is re-checked only in the sub-extra
        // cases above.
        updateCartButton();
    }

    /**
     * Ingredient boxes start checked, so unchecking records the ingredient as removed and checking
     * it again takes it back out of selectedIngredients. Price and button are untouched, and a tag
     * missing from the meal's ingredients is ignored.
     */
    private void onIngredientChecked(CompoundButton view, boolean isChecked) {
        CheckBox dCheckBox = ((CheckBox) view);
        String ingredientTag = (String) dCheckBox.getTag();

        if (isChecked) {//if checkbox is clicked
            if (selectedIngredients.containsKey(ingredientTag)) {
                //remove the item from the list of removed ingredients
                selectedIngredients.remove(ingredientTag);
            }
        } else {
            //add the item to the list of removed ingredients
            if (meal.getIngredients() != null && meal.getIngredients().containsKey(ingredientTag)) {
                selectedIngredients.put(ingredientTag, meal.getIngredients().get(ingredientTag));
            }
        }
    }

    /**
     * Meal quantity is capped at 99 units; the button label then shows totalPrice times the new
     * quantity.
     */
    private void onIncreaseQuantity(View view) {
        if (meal.getQuantity() < 99) {
            meal.setQuantity(meal.getQuantity() + 1);
            mealQuantity.setText(getString(R.string.Integer, meal.getQuantity()));
            updateCartButton();
        }
    }

    /**
     * Quantity does not go below 1; the else branch also rewrites any value at or under 1 to
     * exactly 1.
     */
    private void onDecreaseQuantity(View view) {
        if (meal.getQuantity() > 1) {
            meal.setQuantity(meal.getQuantity() - 1);
            mealQuantity.setText(getString(R.string.Integer, meal.getQuantity()));
            updateCartButton();
        } else {
            meal.setQuantity(1);
            mealQuantity.setText(getString(R.string.Integer, meal.getQuantity()));
            updateCartButton();

        }
    }

    /**
     * Empties every selection map in place and zeroes the extra counters and totalPrice;
     * renderMeal sets totalPrice to the discount price again after building. Sub-extras containers
     * are hidden only when selectedOptions holds something. optionQuantities and optionValid are
     * reset by addOptionsToLayout, not here.
     */
    public final void clearSelections() {
        if (!AppUtils.isMapEmpty(selectedOptions)) {
            for (LinearLayout ll : optionLayouts.values()) {
                if (ll.findViewById(R.id.sub_extras_container) != null) {
                    ll.findViewById(R.id.sub_extras_container).setVisibility(View.GONE);
                }
            }
            selectedOptions.clear();
        }

        if (!AppUtils.isMapEmpty(selectedElements)) {
            selectedElements.clear();
        }

        if (!AppUtils.isMapEmpty(extras)) {
            extras.clear();
        }

        if (!AppUtils.isMapEmpty(selectedSubExtras)) {
            selectedSubExtras.clear();
        }

        extrasCount = 0;
        subExtrasCount = 0;

        if (!AppUtils.isMapEmpty(selectedIngredients)) {
            selectedIngredients.clear();
        }
        totalPrice = 0;
    }

    /**
     * Pops synchronously, so the add button's click handler leaves this screen right after
     * addToCart returns.
     */
    public final void popFragmentBackStack() {
        if (getActivity() != null) {
            getActivity().getSupportFragmentManager().popBackStackImmediate();
        }
    }

    /**
     * Shows the sub extras of the chosen main element inside that option's container, or returns
     * when the container has no sub-extras view. The element's extras are copied into a new
     * HashMap, but the copy is shallow, so marking them as sub extras marks the meal's own Extra
     * objects. addExtrasToLayout is then called with the element, which removes the charges of
     * earlier sub-extra choices.
     */
    public final void showSubExtras(String optionTag, String elementId) {
        LinearLayout containerLayout = optionLayouts.get(optionTag).findViewById(R.id.sub_extras_container);
        if (containerLayout == null) {
            return;
        }

        if (containerLayout.getChildCount() > 0) {
            containerLayout.removeAllViews();
        }

        containerLayout.setVisibility(View.VISIBLE);

        // The same subExtras map is reused and emptied, so it describes just the current element.
        if (subExtras == null) { subExtras = new HashMap<>(); } else { subExtras.clear(); }
        try {
            if (options.get(optionTag).getElements().get(elementId).getExtras() != null) {
                HashMap<String, Extra> _subExtras = new HashMap<>(meal.getOptions().get(optionTag).getElements().get(elementId).getExtras());

                for (String key : _subExtras.keySet()) {
                    _subExtras.get(key).setSubExtra(true);
                    subExtras.put(key, _subExtras.get(key));
                }

                addExtrasToLayout(subExtras, containerLayout, meal.getOptions().get(optionTag).getElements().get(elementId));
            } else if (selectedSubExtras != null && !selectedSubExtras.isEmpty()) {
                // An element without sub extras drops the previous element's choices and charges.
                for (Extra item : selectedSubExtras.values())
                    totalPrice -= item.getQuantity() > 0 ? item.getPrice() * item.getQuantity() : item.getPrice();
                // Each removed sub extra is charged back as price times quantity, or its price
                // alone when the quantity is 0 or below. Example: 0.5 at quantity 2 returns 1.0.
                selectedSubExtras.clear();
                subExtrasCount = 0;
                updateCartButton();
            }
        }catch (Exception e){
            // Any failure while building, such as a missing element, is recorded and leaves the
            // panel as far as it got.
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    /**
     * Builds the cart item from the unit totalPrice, the meal quantity, the selection maps, and a
     * variant made from the meal and its category in AppState.categoryMap. Exceptions are recorded
     * and reported with err_action_failed rather than thrown, so the caller's back-stack pop still
     * runs.
     */
    public final void addToCart() {
        try {
            CartProductItem cartProductItem = new CartProductItem(cartItemKey, totalPrice, meal.getQuantity(), extras, selectedSubExtras,
                    selectedOptions, selectedIngredients, new CartProductItemVariant(meal, AppState.categoryMap.get(meal.getCategory_id())));

            //If Global discount apply it here, check if global discount
            if(AppState.selectedStore.getInformation().getGlobalDiscount() > 0){
                // A store-wide discount above 0 zeroes the variant's own discount.
                cartProductItem.getVariant().setDiscount(0);
            }

            if (AppState.cart == null) {
                // Without a loaded cart, the write waits for the callback given to
                // runAfterTimestamp, and watchCart is registered with this item; addCartItemOnce
                // makes that callback add the item at most once.
                final AtomicBoolean isDateAdded = new AtomicBoolean(false);
                //make sure item saved to cart is only saved once, when the basket is initialized.
                StoreMenuFragment.runAfterTimestamp(() -> addCartItemOnce(isDateAdded, cartProductItem));
                //cart observer:
                StoreMenuFragment.watchCart(getActivity(), cartProductItem);
            } else {
                // With a cart in memory, the item is added and the whole cart is written back
                // right away.
                AppState.cart.putCartProductItem(cartProductItem);
                Constants.dbRef().child(String.format("users_carts/%s/%s", FirebaseAuthHelper.getCurrentUser().getUid(), AppState.selectedStore.getStoreId())).setValue(AppState.cart);
                if (getActivity() != null) {
                    ((BasicActivity) getActivity()).displayMessage(R.string.item_add_to_cart, R.color.green_message, 2000);
                }
            }
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            if (getActivity() != null) {
                ((BasicActivity) getActivity()).displayMessage(R.string.err_action_failed, R.color.red_message, 2000);
            }
        }
    }

    /**
     * The button tint is the validity signal: light_gray while choices are incomplete,
     * colorPrimaryDark once validateOptions passes. Any failure, such as a missing background or
     * color, is ignored and leaves the tint as it was.
     */
    public final void tintBackground(int colorID) {
        try {
            Drawable mDrawable = addToCartButton.getBackground();
            mDrawable = DrawableCompat.wrap(mDrawable);
            DrawableCompat.setTint(mDrawable, getResources().getColor(colorID));
        } catch (Exception e) {
            //Nothing
        }
    }

    /**
     * Builds a checkbox row for one element of a multi-quantity option, with a price label and a
     * quantity row. The quantity buttons are sized to half of Constants.extrasIconSize, measured
     * once in onViewCreated, and both buttons share one LayoutParams object.
     */
    public final View createOptionView(LayoutInflater inflater, final Option option, final Element element) {
        View ev = inflater.inflate(R.layout.option_item, null);

        TextView price = ev.findViewById(R.id.option_price);
        price.setText(AppUtils.displayPrice(element.getPrice(), true, Constants.country.getId()));

        final CheckBox dCheckBox = (ev.findViewById(R.id.option_radio));
        dCheckBox.setText(element.getName());
        final View quantityContainer = (ev.findViewById(R.id.quantity_container));
        final TextView quantityView = (quantityContainer.findViewById(R.id.text_quantity));
        // The element id as tag is what onOptionElementChecked uses as the key in
        // selectedElements.
        dCheckBox.setTag(element.getId());
        dCheckBox.setOnCheckedChangeListener((view, checked) -> {
            onOptionElementChecked(option, element, quantityView, quantityContainer, view, checked);
        });

        ImageView button_increase = (quantityContainer.findViewById(R.id.increase_btn));
        ImageView button_decrease = (quantityContainer.findViewById(R.id.decrease_btn));

        ViewGroup.LayoutParams params = button_increase.getLayoutParams();
        params.height = Constants.extrasIconSize / 2;
        params.width = Constants.extrasIconSize / 2;
        button_increase.setLayoutParams(params);
        button_decrease.setLayoutParams(params);

        //quantity buttons only when the element has no max or allows more than one
        if (element.getMax() == null || element.getMax() > 1) {
            //Increase quantity
            button_increase.setOnClickListener(new View.OnClickListener() {
                // Increase is guarded by two caps, the option's total and the element's own max,
                // using the smaller. Example: option max 5 and element max 3 give 3; element max
                // null gives 5. With the option count already at 5, the tap is refused even if
                // this element holds only 1.
                @Override
                public void onClick(View view) {
                    //the element must still be selected
                    if (!selectedElements.containsKey(element.getId())) {
                        // A row whose element is no longer selected is closed and unchecked; the
                        // uncheck finds nothing stored and changes no totals.
                        quantityContainer.setVisibility(View.GONE);
                        dCheckBox.setChecked(false);
                        return;
                    }

                    //Increase quantity of element but keep the sum of them under option's max-quantity
                    int maxChecked = (element.getMax() != null && element.getMax() <= option.getMaxQuantity() ? element.getMax() : option.getMaxQuantity());
                    // One tap adds one unit everywhere it is counted: the element, the option
                    // count, the cart-facing Option and one element price.
                    if ((optionQuantities.get(option.getOptionID()) < option.getMaxQuantity()) && (selectedElements.get(element.getId()).getQuantity() < maxChecked)) {
                        //increase quantity of element in selected elements
                        selectedElements.get(element.getId()).increaseQuantity();
                        //increase quantity of element in optionQuantities values
                        optionQuantities.put(option.getOptionID(), (optionQuantities.get(option.getOptionID())) + 1);
                        //update element in selectedOptions
                        selectedOptions.get(option.getOptionID()).setSelectedElement(element.getId(), selectedElements.get(element.getId()));
                        //add the price to total
                        totalPrice += element.getPrice();
                        //update quantity text
                        if (getContext() != null) {
                            quantityView.setText(getContext().getString(R.string.Integer, selectedElements.get(element.getId()).getQuantity()));
                        }
                        //update cart button
                        updateCartButton();
                        //validate for options quantities validation
                        validateOptions(false);
                    } else {
                        if (getActivity() != null) {
                            ((BasicActivity) getActivity()).displayMessage(R.string.cant_add_more, R.color.yellow_message, 2000);
                        }
                    }
                }
            });

            //Decrease quantity
            button_decrease.setOnClickListener(new View.OnClickListener() {
                // Decrease stops at 1; a count of zero is reached only by unchecking the box,
                // which also removes the element. Each step takes one unit and one element price
                // off.
                @Override
                public void onClick(View view) {
                    //the element must still be selected
                    if (!selectedElements.containsKey(element.getId())) {
                        // Same stale-row guard as the increase button.
                        quantityContainer.setVisibility(View.GONE);
                        dCheckBox.setChecked(false);
                        return;
                    }

                    //Decrease quantity of element, but not below 1
                    if (selectedElements.get(element.getId()).getQuantity() > 1) {
                        //decrease quantity of element in selected elements
                        selectedElements.get(element.getId()).decreaseQuantity();
                        //decrease quantity of element in optionQuantities values
                        optionQuantities.put(option.getOptionID(), (optionQuantities.get(option.getOptionID())) - 1);
                        //update element in selectedOptions
                        selectedOptions.get(option.getOptionID()).setSelectedElement(element.getId(), selectedElements.get(element.getId()));
                        //subtract the price from total
                        totalPrice -= element.getPrice();
                        //update quantity text
                        if (getContext() != null) {
                            quantityView.setText(getContext().getString(R.string.Integer, selectedElements.get(element.getId()).getQuantity()));
                        }
                        //update cart button
                        updateCartButton();
                        //validate for options quantities validation
                        validateOptions(false);
                    }
                }
            });
        }
        return ev;
    }

    /**
     * Builds a checkbox row for one extra, shared by top-level extras (elementId null) and sub
     * extras (elementId of the main element). The quantity buttons are always wired, but the row
     * is shown only when onExtraChecked allows more than one unit.
     */
    public final View createExtraView(LayoutInflater inflater, final Extra extra, final String elementId) {
        View ev = inflater.inflate(R.layout.extra_item, null);

        TextView price = ev.findViewById(R.id.extra_price);
        price.setText(AppUtils.displayPrice(extra.getPrice(), true, Constants.country.getId()));

        final CheckBox dCheckBox = (ev.findViewById(R.id.extra_checkbox));
        dCheckBox.setText(extra.getName());
        final View quantityContainer = (ev.findViewById(R.id.quantity_container));
        final TextView quantityView = (quantityContainer.findViewById(R.id.text_quantity));
        // The extra id tag is the key used in extras and selectedSubExtras.
        dCheckBox.setTag(extra.getId());
        dCheckBox.setOnCheckedChangeListener((view, checked) -> {
            onExtraChecked(extra, elementId, quantityView, quantityContainer, view, checked);
        });

        ImageView button_increase = (quantityContainer.findViewById(R.id.increase_btn));
        ImageView button_decrease = (quantityContainer.findViewById(R.id.decrease_btn));

        ViewGroup.LayoutParams params = button_increase.getLayoutParams();
        params.height = Constants.extrasIconSize / 2;
        params.width = Constants.extrasIconSize / 2;
        button_increase.setLayoutParams(params);
        button_decrease.setLayoutParams(params);

        //Increase quantity
        button_increase.setOnClickListener(new View.OnClickListener() {
            // Increase needs the extra to be stored, a non-null per-extra max, and the running
            // count below the group cap (meal or element maxExtras, else 99). A per-extra max of 0
            // or below means no per-extra limit. Example: extra max 2 at quantity 2 is refused,
            // and meal maxExtras 5 with extrasCount 5 is refused.
            @Override
            public void onClick(View view) {
                //the extra must still be selected
                if (!(extras.containsKey(extra.getId()) || selectedSubExtras.containsKey(extra.getId()))) {
                    quantityContainer.setVisibility(View.GONE);
                    dCheckBox.setChecked(false);
                    return;
                }

                // Errors such as a missing element for a sub extra are recorded and the tap is
                // ignored.
                try {
                    int max, storedCount, quantity;
                    if (extra.isSubExtra() != null && extra.isSubExtra() && elementId != null) {
                        max = (selectedElements.get(elementId) == null || selectedElements.get(elementId).getMaxExtras() == null) ? 99 : selectedElements.get(elementId).getMaxExtras();
                        storedCount = subExtrasCount;
                        quantity = selectedSubExtras.get(extra.getId()).getQuantity();
                    } else {
                        max = (meal.getMaxExtras() == null) ? 99 : meal.getMaxExtras();
                        storedCount = extrasCount;
                        quantity = extras.get(extra.getId()).getQuantity();
                    }

                    if (extra.getMax() != null && storedCount < max) { //and still allowed to add
                        if (extra.getMax() <= 0 || (extra.getMax() > 0 && quantity < extra.getMax())) {
                            if (extra.isSubExtra() != null && extra.isSubExtra()) {
                                selectedSubExtras.get(extra.getId()).increaseQuantity();
                                subExtrasCount += 1;

                                // Reaching the element's maxExtras marks sub extras valid; the min
                                // check below then validates and re-tints.
                                if (subExtrasCount == max) {
                                    subExtrasValid = true;
                                }

                                int minExtras;
                                if (selectedElements.get(elementId).getMinExtras() != null) {
                                    minExtras = selectedElements.get(elementId).getMinExtras();
                                } else {
                                    minExtras = 0;
                                }

                                if (subExtrasCount >= minExtras && subExtrasCount <= max) {
                                    subExtrasValid = true;
                                    validateOptions(false);
                                }
                            } else {
                                extras.get(extra.getId()).increaseQuantity();
                                extrasCount += 1;
                            }

                            if (getContext() != null) {
                                // quantity was read before the increase, so adding 1 gives the new
                                // value shown.
                                quantityView.setText(getContext().getString(R.string.Integer, quantity + 1));
                            }
                            //add the price to total
                            totalPrice += extra.getPrice();

                            updateCartButton();
                        } else {
                            if (getActivity() != null) {
                                ((BasicActivity) getActivity()).displayMessage(R.string.cant_add_more, R.color.yellow_message, 2000);
                            }
                        }
                    } else {
                        if (getActivity() != null) {
                            ((BasicActivity) getActivity()).displayMessage(R.string.cant_add_more, R.color.yellow_message, 2000);
                        }
                    }
                } catch (Exception e) {
                    FirebaseCrashlytics.getInstance().recordException(e);
                }
            }
        });

        //Decrease quantity
        button_decrease.setOnClickListener(new View.OnClickListener() {
            // Looks the extra up first among top-level choices, then among sub extras; if it is in
            // neither, the row is closed like a stale one.
            @Override
            public void onClick(View view) {
                //the extra must still be selected
                Extra currentExtra;
                if (extras.containsKey(extra.getId())) {
                    currentExtra = extras.get(extra.getId());
                } else if (selectedSubExtras.containsKey(extra.getId())) {
                    currentExtra = selectedSubExtras.get(extra.getId());
                } else {
                    currentExtra = null;
                }

                if (currentExtra == null) {
                    quantityContainer.setVisibility(View.GONE);
                    dCheckBox.setChecked(false);
                    return;
                }

                try {
                    int quantity = currentExtra.getQuantity();
                    // Decrease stops at 1, as for option elements; removing the last unit is done
                    // by unchecking.
                    if (quantity > 1) {
                        //decrease quantity of the selected extra
                        if (currentExtra.isSubExtra() != null && currentExtra.isSubExtra()) {
                            selectedSubExtras.get(currentExtra.getId()).decreaseQuantity();
                            subExtrasCount -= 1;

                            // Going below the element's minExtras makes sub extras invalid again.
                            if (selectedElements.get(elementId).getMinExtras() != null) {
                                if (subExtrasCount < selectedElements.get(elementId).getMinExtras()) {
                                    subExtrasValid = false;
                                    validateOptions(false);
                                }
                            }
                        } else {
                            extras.get(currentExtra.getId()).decreaseQuantity();

                            extrasCount -= 1;
                        }

                        if (getContext() != null) {
                            quantityView.setText(getContext().getString(R.string.Integer, quantity - 1));
                        }
                        //subtract the price from total
                        totalPrice -= currentExtra.getPrice();

                        updateCartButton();
                    }
                } catch (Exception ee) {
                    FirebaseCrashlytics.getInstance().recordException(ee);
                }
            }
        });
        return ev;
    }

    /**
     * Reuses the extra row layout with the price hidden. The box is checked before its listener is
     * attached, so that initial state records nothing in selectedIngredients.
     */
    public final View createIngredientView(LayoutInflater inflater, Ingredient ingredient) {
        View iv = inflater.inflate(R.layout.extra_item, null);
        TextView price = iv.findViewById(R.id.extra_price);
        price.setVisibility(View.GONE);
        final CheckBox dCheckBox = (iv.findViewById(R.id.extra_checkbox));
        dCheckBox.setText(ingredient.getName());
        dCheckBox.setTag(ingredient.getId());
        dCheckBox.setChecked(true);
        dCheckBox.setOnCheckedChangeListener((view, checked) -> {
            onIngredientChecked(view, checked);
        });
        return iv;
    }

    /**
     * Shows the progress bar, then asks Firebase Dynamic Links for a short link to this meal in
     * the selected store. The social preview uses the main image when it has a URL. Its
     * description is the meal description, or, when there is none, the discover_restaurant text
     * with the store name. The completion listener hides the progress bar again in both outcomes.
     */
    public final void shareProduct() {
        ((BasicActivity) getActivity()).progressBar.setVisibility(View.VISIBLE);

        FirebaseDynamicLinks.getInstance().createDynamicLink()
                .setLink(Uri.parse(String.format(getString(R.string.dynamic_link_products), AppState.selectedStore.getStoreId(), meal.getId())))
                .setDomainUriPrefix(getString(R.string.dynamic_link_base_url))
                .setAndroidParameters(new DynamicLink.AndroidParameters.Builder().setMinimumVersion(112).build())
                .setIosParameters(new DynamicLink.IosParameters.Builder("com.example.orderingapp").setAppStoreId("APP_STORE_ID").setMinimumVersion("4.2").build())
                .setSocialMetaTagParameters(meal.getMainImage() != null && meal.getMainImage().getUrl() != null ? new DynamicLink.SocialMetaTagParameters.Builder()
                        .setImageUrl(Uri.parse(meal.getMainImage().getUrl()))
                        .setTitle(meal.getName())
                        .setDescription(meal.getDescription() != null ? meal.getDescription() : String.format(getString(R.string.discover_restaurant), AppState.selectedStore.getInformation().getName()))
                        .build()
                        : new DynamicLink.SocialMetaTagParameters.Builder()
                        .setTitle(meal.getName())
                        .setDescription(meal.getDescription() != null ? meal.getDescription() : String.format(getString(R.string.discover_restaurant), AppState.selectedStore.getInformation().getName()))
                        .build()).buildShortDynamicLink()
                .addOnCompleteListener(new OnCompleteListener<ShortDynamicLink>() {
                    @Override
                    public void onComplete(@NonNull Task<ShortDynamicLink> task) {
                        // On success the short link is shared as plain text through a chooser;
                        // otherwise a Snackbar shows err_action_failed.
                        if (task.isSuccessful() && task.getResult() != null) {
                            // Short link created
                            Uri dynamicLinkUri = task.getResult().getShortLink();

                            //Share Event:
                            Intent sendIntent = new Intent();
                            //We're sending plain text to be shared.
                            sendIntent.setAction(Intent.ACTION_SEND);
                            sendIntent.putExtra(Intent.EXTRA_TEXT, dynamicLinkUri.toString());
                            sendIntent.setType("text/plain");
                            MenuDetailsFragment.this.startActivity(Intent.createChooser(sendIntent, getString(R.string.share_product)));
                        } else {
                            // Error
                            Snackbar.make(getActivity().findViewById(android.R.id.content), getResources().getString(R.string.err_action_failed), Snackbar.LENGTH_SHORT).show();
                        }
                        ((BasicActivity) getActivity()).progressBar.setVisibility(View.GONE);
                    }
                });
    }

    /**
     * Builds a row for an element of a main or single-choice option. A hidden RadioButton in the
     * option's RadioGroup carries the checked state, and the visible checkbox mirrors it. The
     * checkbox listener is attached only after the initial state is applied, so those setChecked
     * calls do not reach syncRadioChecked.
     */
    public final View createRadioElementView(LayoutInflater inflater, String name, double price, String optionId, final String elementId, RadioGroup rg) {
        View rv = inflater.inflate(R.layout.option_item, null);

        TextView priceTv = rv.findViewById(R.id.option_price);
        priceTv.setText(AppUtils.displayPrice(price, true, Constants.country.getId()));

        final CheckBox dCheckBox = (rv.findViewById(R.id.option_radio));
        RadioButton rb = new RadioButton(getContext());
        // The tag is the element id read by onRadioElementChecked and syncRadioChecked.
        dCheckBox.setTag(elementId);
        dCheckBox.setText(name);

        //radio button check listener
        rb.setOnCheckedChangeListener((view, checked) -> {
            onRadioElementChecked(dCheckBox, optionId, view, checked);
        });

        // Adding the button to the group is what makes choices within one option exclusive.
        rg.addView(rb);

        //Restore the checked state if the element is already selected
        if (selectedElements.containsKey(elementId)) {
            //set radio checked
            selectedOptions.get(optionId).setSelectedElement(elementId, selectedElements.get(elementId));
            //radio button
            rb.setChecked(true);
            updateCartButton();
        } else {
            //not checked
            rb.setChecked(false);
            dCheckBox.setChecked(false);
        }

        //apply layout checkbox listener check radio button
        dCheckBox.setOnCheckedChangeListener((view, checked) -> {
            syncRadioChecked(rb, view, checked);
        });

        return rv;
    }

    /**
     * Shows totalPrice times the meal quantity, or the plain add_to_cart text when the meal hides
     * its price. Example: a discount price of 8.0 plus an element at 2.0 taken twice gives
     * totalPrice 12.0, and a meal quantity of 3 shows the displayPrice form of 36.0.
     */
    @SuppressLint("StringFormatInvalid")
    public final void updateCartButton() {
        if (!meal.isPriceHidden()) {
            String p = AppUtils.displayPrice(totalPrice * meal.getQuantity(), true, Constants.country.getId());
            addToCartButton.setText(getString(R.string.command_btn, p));
        } else {
            addToCartButton.setText(getString(R.string.add_to_cart));
        }
    }

    /**
     * Renders an extras list into the container in one of two modes. With element null, these are
     * the meal's top-level extras: the chosen-extras map is emptied and selectedSubExtras is
     * created if missing. With an element, these are its sub extras: its title is kept, and
     * earlier sub-extra choices are charged back and cleared. An empty map just empties the
     * container.
     */
    public final void addExtrasToLayout(Map<String, Extra> _extras, LinearLayout containerLayout, Element element) {
        if (!AppUtils.isMapEmpty(_extras)) {
            LayoutInflater inflater = LayoutInflater.from(getContext());
            if (extras == null) extras = new HashMap<>();

            if (element == null) {//parent extras
                extras.clear();
                if (selectedSubExtras == null) {
                    selectedSubExtras = new HashMap<>();
                }
            } else { //sub extras, Element exists

                //Get custom title for sub extra title:
                extrasTitle = element.getExtrasTitle();

                if (selectedSubExtras != null && selectedSubExtras.size() > 0) {
                    for (String key : selectedSubExtras.keySet()) {
                        try {
                            Extra item = selectedSubExtras.get(key);
                            // Each earlier sub extra returns price times quantity, or its price
                            // alone when the quantity is 0 or below.
                            totalPrice -= item.getQuantity() > 0 ? item.getPrice() * item.getQuantity() : item.getPrice();
                        } catch (Exception e) {
                            FirebaseCrashlytics.getInstance().recordException(e);
                        }
                    }

                    selectedSubExtras.clear();
                    subExtrasCount = 0;
                    updateCartButton();
                } else {
                    // With no earlier choices, a new map replaces the old one and the count
                    // restarts at 0.
                    selectedSubExtras = new HashMap<>();
                    subExtrasCount = 0;
                }
            }

            if (containerLayout.getChildCount() > 0) {
                containerLayout.removeAllViews();
            }

            // add the separator with title
            View sv = inflater.inflate(R.layout.title_item, null);

            // The heading follows the container's tag. No tag means top-level extras, titled with
            // the meal's title or the default extras string; "sub_extras" uses the element's title
            // or supplements. Any other tag leaves the title text as inflated.
            if (containerLayout.getTag() == null) {
                ((TextView) sv.findViewById(R.id.title)).setText(meal.getExtrasTitle() != null ? meal.getExtrasTitle() : getString(R.string.extras));
            } else if (containerLayout.getTag().equals("sub_extras")) {
                ((TextView) sv.findViewById(R.id.title)).setText(extrasTitle == null ? getContext().getString(R.string.supplements) : extrasTitle);
            }

            //display limit message
            TextView requiredMessage = sv.findViewById(R.id.required_message);
            // The hint shows both bounds when min and max are above 0, only the max when just the
            // max is above 0, and otherwise the min. Example: min 1 and max 3 use
            // extra_max_min_title with 1 and 3; min 0 and max 2 use extra_max_title. The hint view
            // is stored in requiredMessages for scrollToHighlight to bounce.
            if (element != null) { // sub extras, Element exists
                if (element.getMinExtras() != null || element.getMaxExtras() != null) {
                    requiredMessage.setVisibility(View.VISIBLE);

                    if (element.getMinExtras() != null && element.getMinExtras() > 0 && element.getMaxExtras() != null && element.getMaxExtras() > 0) {
                        requiredMessage.setText(getContext().getString(R.string.extra_max_min_title, element.getMinExtras(), element.getMaxExtras()));
                    } else if (element.getMaxExtras() != null && element.getMaxExtras() > 0) {
                        requiredMessage.setText(getContext().getString(R.string.extra_max_title, element.getMaxExtras()));
                    } else {
                        requiredMessage.setText(getContext().getString(R.string.extra_min_title, element.getMinExtras()));
                    }

                    //update required message view
                    requiredMessages.put("sub_extras", (sv.findViewById(R.id.required_message)));
                } else {
                    requiredMessage.setVisibility(View.GONE);
                }
            } else {
                // Top-level extras state only a max, taken from the meal.
                if (meal.getMaxExtras() != null) {
                    requiredMessage.setVisibility(View.VISIBLE);
                    requiredMessage.setText(getContext().getString(R.string.extra_max_title, meal.getMaxExtras()));
                    requiredMessages.put("extras", (sv.findViewById(R.id.required_message)));
                } else {
                    requiredMessage.setVisibility(View.GONE);
                }
            }

            containerLayout.addView(sv);

            List<Extra> extrasList = new ArrayList<>();

            //set ids and collect extras for ordering
            for (String key : _extras.keySet()) {
                // Ids come from the map keys so the checkbox tags match the keys the selection
                // maps use.
                _extras.get(key).setId(key);
                extrasList.add(_extras.get(key));
            }

            // Sorted by row ascending, then cheaper first within a row.
            Collections.sort(extrasList, new Comparator<Extra>() {
                @Override
                public int compare(Extra o1, Extra o2) {
                    if (o1.getRow() < o2.getRow()) {
                        return -1;
                    } else if (o1.getRow() > o2.getRow()) {
                        return 1;
                    } else {
                        return Double.compare(o1.getPrice(), o2.getPrice());
                    }
                }
            });

            //create layout for each extra:
            for (Extra extra : extrasList) {
                // Sub-extra rows carry the element id so their listeners can find the element's
                // limits.
                containerLayout.addView(createExtraView(inflater, extra, element != null ? element.getId() : null));
            }

        } else {
            //clear the view
            if (containerLayout.getChildCount() > 0) {
                containerLayout.removeAllViews();
            }
        }
    }


    /**
     * Fills the ingredients container with one checked box per ingredient. This happens only when
     * the meal has ingredients, a context exists, and renderMeal created the "ingredients"
     * container. selectedIngredients is emptied first, so every ingredient starts as included.
     * Rows are sorted by row, then by name.
     */
    public final void addIngredientsToLayout() {
        if (!AppUtils.isMapEmpty(meal.getIngredients()) && getContext() != null && optionLayouts.containsKey("ingredients")) {
            LinearLayout containerLayout = optionLayouts.get("ingredients").findViewById(R.id.extras_ingredients_container);
            if (containerLayout == null) {
                return;
            }
            if (containerLayout.getChildCount() > 0) {
                containerLayout.removeAllViews();
            }

            if (selectedIngredients == null) selectedIngredients = new HashMap<>();
            else selectedIngredients.clear();


            LayoutInflater inflater = LayoutInflater.from(getContext());

            // add the separator with title
            View sv = inflater.inflate(R.layout.title_item, null);
            ((TextView) sv.findViewById(R.id.title)).setText(meal.getIngredientsTitle() != null ? meal.getIngredientsTitle() : getString(R.string.ingredients));
            TextView requiredMessage = sv.findViewById(R.id.required_message);
            requiredMessage.setVisibility(View.GONE);
            containerLayout.addView(sv);

            List<Ingredient> ingredientsList = new ArrayList<>();

            for (HashMap.Entry<String, Ingredient> entry : meal.getIngredients().entrySet()) {
                // The map key becomes the id, used as the checkbox tag and as the key of removed
                // ingredients.
                entry.getValue().setId(entry.getKey());
                ingredientsList.add(entry.getValue());
            }

            Collections.sort(ingredientsList, new Comparator<Ingredient>() {
                @Override
                public int compare(Ingredient o1, Ingredient o2) {

                    if (o1.getRow() < o2.getRow()) {
                        return -1;
                    } else if (o1.getRow() > o2.getRow()) {
                        return 1;
                    } else {
                        return o1.getName().compareTo(o2.getName());
                    }
                }
            });

            //create layout for each ingredient
            for (Ingredient i : ingredientsList) {
                containerLayout.addView(createIngredientView(inflater, i));
            }
        }
    }

    /**
     * Orders elements by row, then by price within a row. Example: rows 1 and 2 give a negative
     * result. Two elements in row 2 priced 1.0 and 0.5 give a positive result, so the 0.5 element
     * comes first.
     */
    public static int compareElementsByRow(Element o1, Element o2) {
        int rowComparison = Integer.compare(o1.getRow(), o2.getRow());
        if (rowComparison == 0) {
            // If rows are the same, compare by price
            return Double.compare(o1.getPrice(), o2.getPrice());
        }
        return rowComparison;
    }

    /**
     * Builds every option's container from meal.getOptions(). This requires renderMeal to have
     * created a layout in optionLayouts for each key and requiredMessages to exist. The main
     * option gets row -1 and is placed first before the list is sorted with Option's own ordering.
     * Each option with elements gets a fresh selectedOptions entry and a count of 0. Its rows are
     * radio rows for the main option and for options with max null or at most 1, and quantity rows
     * otherwise.
     */
    public final void addOptionsToLayout() {
        if (meal.getOptions() != null) {
            //Clear order quantities
            if (optionQuantities == null) {
                // The three working maps are created together on first use and emptied together
                // afterwards.
                optionQuantities = new HashMap<>();
                optionValid = new HashMap<>();
                options = new HashMap<>();
            } else {
                optionQuantities.clear();
                optionValid.clear();
                options.clear();
            }

            LayoutInflater inflater = LayoutInflater.from(getContext());
            // With options present, the button starts gray and turns primary only after
            // validateOptions passes.
            tintBackground(R.color.light_gray);

            //Processing and Manipulating data from product in a specific format
            options.putAll(meal.getOptions());

            List<Option> optionList = new ArrayList<>();

            for (String key : options.keySet()) {
                Option i = options.get(key);
                // The key becomes the option id used by every other map and by the element rows.
                i.setOptionID(key);
                if (key.equals(meal.getMainOptionId())) { //if it's the main option, put it first
                    i.setRow(-1);
                    optionList.add(0, i);
                } else {
                    optionList.add(i);
                }
            }

            //Order by row
            Collections.sort(optionList);

            //Create a copy of options before data gets manipulated, to be used in cart item.
            selectedOptions = new HashMap<>();
            // Both maps are replaced, so nothing chosen before a rebuild survives it.
            selectedElements = new HashMap<>();

            for (Option option : optionList) {
                //title setup
                LinearLayout optionContainer = optionLayouts.get(option.getOptionID()).findViewById(R.id.option_container);
                if (optionContainer.getChildCount() > 0) {
                    optionContainer.removeAllViews();
                }

                // add the separator with title
                View sv = inflater.inflate(R.layout.title_item, null);
                // The hint view is registered even when no hint text is set, so validateOptions
                // can still bounce it.
                requiredMessages.put(option.getOptionID(), (sv.findViewById(R.id.required_message)));
                // Hint text shows both bounds when both are above 0, the max alone when only the
                // max is above 0, and otherwise the min. Example: min 1 and max 2 read as
                // extra_max_min_title with 1 and 2.
                if (option.getMinQuantity() != null || option.getMaxQuantity() != null) {
                    if (option.getMinQuantity() != null && option.getMinQuantity() > 0 && option.getMaxQuantity() != null && option.getMaxQuantity() > 0) {
                        ((TextView) sv.findViewById(R.id.required_message)).setText(getContext().getString(R.string.extra_max_min_title, option.getMinQuantity(), option.getMaxQuantity()));
                    } else if (option.getMaxQuantity() != null && option.getMaxQuantity() > 0) {
                        ((TextView) sv.findViewById(R.id.required_message)).setText(getContext().getString(R.string.extra_max_title, option.getMaxQuantity()));
                    } else {
                        ((TextView) sv.findViewById(R.id.required_message)).setText(getContext().getString(R.string.extra_min_title, option.getMinQuantity()));
                    }
                }

                //elements setup
                if (option.getElements() != null) {
                    ((TextView) sv.findViewById(R.id.title)).setText(option.getName());
                    // The title is added only for options with elements. An option without
                    // elements gets no title, count or selectedOptions entry, so validateOptions
                    // sees no count for it.
                    optionContainer.addView(sv);

                    List<Element> elementList = new ArrayList<>();

                    for (String key : option.getElements().keySet()) {
                        option.getElements().get(key).setId(key);
                        elementList.add(option.getElements().get(key));
                    }

                    //order by row, then price
                    Collections.sort(elementList, (element1, element2) -> compareElementsByRow(element1, element2));

                    //Initialize selection maps (selected options and corresponding quantities).
                    selectedOptions.put(option.getOptionID(), new Option(option));
                    optionQuantities.put(option.getOptionID(), 0);

                    //Render Each element Item
                    RadioGroup currentRadioGroup = new RadioGroup(getContext());
                    // One RadioGroup per option, so exclusive choice holds only inside an option.
                    for (Element element : elementList) {
                        if (option.getOptionID().equals(meal.getMainOptionId())) {
                            //radio button for main option
                            optionContainer.addView(createRadioElementView(inflater, element.getName(), element.getPrice(),
                                    option.getOptionID(), element.getId(), currentRadioGroup));
                        } else if (option.getMaxQuantity() == null || option.getMaxQuantity() <= 1) {
                            //single choice layout, no quantity buttons
                            optionContainer.addView(createRadioElementView(inflater, element.getName(), element.getPrice(),
                                    option.getOptionID(), element.getId(), currentRadioGroup));
                        } else {
                            //check box layout for multiple choice with quantity (buttons)
                            optionContainer.addView(createOptionView(inflater, option, element));
                        }
                    }
                }
            }
        } else {
            // Without options, every container except extras and ingredients is emptied.
            for (Map.Entry<String, LinearLayout> entry : optionLayouts.entrySet()) {
                //this layout should remain if menu items has extras
                if (!entry.getKey().equals("extras") && !entry.getKey().equals("ingredients")) {
                    entry.getValue().removeAllViews();
                }
            }
        }
    }

    /**
     * Schedules the main image load 100 ms later and skips it if the fragment has lost its context
     * by then. The texts are written only while a context exists and the fragment is visible. A
     * store-wide discount takes precedence over the meal's own discount in the badge; for example,
     * a global discount of 10 shows "- 10 %". The price shows the discount price for meals without
     * options and AppUtils.calculateStartingPrice otherwise.
     */
    public final void updateMealDetails() {
        // Load the main image slightly delayed, unless the screen is gone by then
        new Handler().postDelayed(() -> {
            if (getContext() != null) loadMainImage();
        }, 100);

        try {
            if (getContext() != null && isVisible()) {

                mealName.setText(meal.getName());
                mealQuantity.setText(getContext().getString(R.string.Integer, meal.getQuantity()));
                mealDescription.setText(meal.getDescription());
                if (AppState.selectedStore != null && AppState.selectedStore.getInformation() != null && AppState.selectedStore.getInformation().getGlobalDiscount() > 0) {
                    mealDiscount.setText(String.format(Locale.getDefault(), "- %d %%", AppState.selectedStore.getInformation().getGlobalDiscount()));
                    mealDiscount.setVisibility(View.VISIBLE);
                }
                else if (meal.getDiscount() != null && meal.getDiscount() > 0) {
                    mealDiscount.setText(String.format(Locale.getDefault(), "- %d %%", meal.getDiscount()));
                    mealDiscount.setVisibility(View.VISIBLE);
                } else {
                    mealDiscount.setText("  ");
                    mealDiscount.setVisibility(View.INVISIBLE);
                }

                // A hidden price shows a blank label, matching the add button, which also hides
                // the total.
                if (meal.isPriceHidden()) {
                    mealPrice.setText("  ");
                } else {
                    if (AppUtils.isMapEmpty(meal.getOptions())) {
                        String mealPriceString = AppUtils.displayPrice(meal.getDiscount_price(), true, Constants.country.getId());
                        mealPrice.setText(mealPriceString);
                    } else {
                        try {
                            String mealPriceString = AppUtils.calculateStartingPrice(meal);
                            mealPrice.setText(mealPriceString);
                        } catch (Exception ee) {
                            ee.printStackTrace();
                            FirebaseCrashlytics.getInstance().recordException(ee);
                        }
                    }
                }
            }
        }catch (Exception e){
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    /**
     * Re-attaches a value listener on products/<storeId>/<mealId>, first removing any earlier one
     * so listeners do not pile up. The first non-null snapshot only sets dataLoaded, since the
     * screen was already built from the arguments; later snapshots re-render through
     * renderMeal(false). dataLoaded goes back to false only in onViewCreated and onDestroyView, so
     * after onPause empties the screen, the first snapshot after a resume rebuilds it.
     */
    public final void listenToProduct() {
        // Remove child if listener active prevent piling up
        if (valueListener != null) {
            try {
                Constants.dbRef()
                        .child("products")
                        .child(AppState.selectedStore.getStoreId())
                        .child(meal.getId()).removeEventListener(valueListener);
            } catch (Exception e) {
                FirebaseCrashlytics.getInstance().recordException(e);
            }
        }

        valueListener = Constants.dbRef()
                .child("products")
                .child(AppState.selectedStore.getStoreId())
                .child(meal.getId())
                .addValueEventListener(new ValueEventListener() {
                    @Override
                    public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                        if (dataSnapshot.getValue() != null) {
                            if (dataLoaded) {
                                // The snapshot is mapped to Meal and given its key as id before
                                // being merged.
                                Meal _meal = dataSnapshot.getValue(Meal.class);
                                if(_meal!=null) {
                                    _meal.setId(dataSnapshot.getKey());
                                    renderMeal(false, _meal);
                                }
                            } else { // ignore loading for the first time
                                dataLoaded = true;
                            }
                        } else {
                            // A missing product disables the button and shows
                            // product_no_longer_available.
                            errorMessage.setVisibility(View.VISIBLE);
                            errorMessage.setText(R.string.product_no_longer_available);
                            tintBackground(R.color.light_gray);
                            addToCartButton.setEnabled(false);
                        }
                    }

                    // Cancellation leaves the screen as it is.
                    @Override
                    public void onCancelled(@NonNull DatabaseError databaseError) {
                    }
                });
    }

    /**
     * Posts the work so it runs after layout. It scrolls the container into view, plays its
     * TransitionDrawable background forward over 1500 ms, and reverses it over 1000 ms after 1500
     * ms. A pending reverse from an earlier highlight is cancelled first, so overlapping
     * highlights do not cut each other short. When viewTag names a stored hint, that hint also
     * bounces with a DecayingCosineInterpolator. A background that is not a TransitionDrawable
     * fails the cast, which is recorded and ends the run.
     */
    public final void scrollToHighlight(LinearLayout containerLayout, String viewTag) {
        if (containerLayout != null) {
            scrollView.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        Rect textRect = new Rect();
                        containerLayout.getDrawingRect(textRect);
                        // Converts the container's bounds into the scroll view's coordinates so
                        // that its top becomes the scroll target.
                        scrollView.offsetDescendantRectToMyCoords(containerLayout, textRect);
                        scrollView.smoothScrollTo(0, textRect.top);
                        TransitionDrawable background = (TransitionDrawable) containerLayout.getBackground();
                        background.startTransition(1500);

                        if (handler != null) {
                            handler.removeCallbacksAndMessages(null);
                        }
                        handler = new Handler();
                        handler.postDelayed(() -> background.reverseTransition(1000), 1500);

                        // Play bounce animation on the hint message
                        if (viewTag != null && requiredMessages.containsKey(viewTag)) {
                            if (bounceAnimation == null) {
                                bounceAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.bounce);
                            } else {
                                bounceAnimation.reset();
                            }
                            DecayingCosineInterpolator interpolator = new DecayingCosineInterpolator(0.2, 20.0);
                            bounceAnimation.setInterpolator(interpolator);
                        }
                    }catch (Exception e){
                        FirebaseCrashlytics.getInstance().recordException(e);
                        return;
                    }

                    try {
                        // Failures here, for instance when viewTag has no stored hint, are
                        // ignored.
                        requiredMessages.get(viewTag).startAnimation(bounceAnimation);
                    }catch (Exception e2){
                        //Nothing on this
                    }
                }
            });
        }
    }

    /**
     * Rebuilds the whole screen from meal. For a live update (initialRender false), the new data
     * is first merged into meal with insertMeal, with a product_updated message when isMealUpdated
     * reports a change. Containers are then recreated and selections cleared. Each section is
     * built in its own try, so one failing section does not stop the others. totalPrice is set to
     * the discount price only after the sections are built, overriding anything they added.
     */
    public final void renderMeal(boolean initialRender, Meal _meal) {
        if (!initialRender) {
            if (getActivity() != null) {
                if (!TextUtils.isEmpty(meal.getName())) {
                    getActivity().setTitle(meal.getName());
                }
            }

            if (getActivity() != null) {
                if (!TextUtils.isEmpty(meal.getName())) {
                    getActivity().setTitle(meal.getName());
                }

                //notify the user of product updates
                if (meal.isMealUpdated(_meal)) {
                    ((BasicActivity) getActivity()).displayMessage(R.string.product_updated, R.color.green_message, 2000);
                }

                //save update before the layouts are built from it
                meal.insertMeal(_meal);
            }
        }

        // clear lists:
        if (mainContainer != null) {
            mainContainer.removeAllViews();
        }

        if (optionLayouts != null) {//prevent adding duplicates
            optionLayouts.clear();
        }

        // The main option's container is added first; the others follow in the map's key order.
        if (!AppUtils.isMapEmpty(meal.getOptions())) {
            //Create an optionLayout for each option (main & supplementaries):
            for (String key : meal.getOptions().keySet()) {
                //Element check item onClick listener will be assigned to each element in <addOptionsToLayout>
                LinearLayout optionLayout = (LinearLayout) View.inflate(getActivity(), R.layout.product_option_container, null);
                optionLayouts.put(key, optionLayout);

                //The main option is added first
                if (key.equals(meal.getMainOptionId())) {
                    mainContainer.addView(optionLayouts.get(key));
                }
            }

            for (String key : optionLayouts.keySet()) {
                if (!key.equals(meal.getMainOptionId())) {
                    mainContainer.addView(optionLayouts.get(key));
                }
            }
        }

        // Extras and then ingredients come after all options.
        if (!AppUtils.isMapEmpty(meal.getExtras())) {
            //extras layout
            LinearLayout optionLayout = (LinearLayout) View.inflate(getActivity(), R.layout.product_extras_ingredients_container, null);
            optionLayouts.put("extras", optionLayout);
            mainContainer.addView(optionLayouts.get("extras"));
        }

        if (!AppUtils.isMapEmpty(meal.getIngredients())) {
            LinearLayout optionLayout = (LinearLayout) View.inflate(getActivity(), R.layout.product_extras_ingredients_container, null);
            optionLayouts.put("ingredients", optionLayout);
            mainContainer.addView(optionLayouts.get("ingredients"));
        }

        //clear any selection in options, old selections are invalid
        clearSelections();

        // An unavailable meal keeps its empty containers, shows the error text and disables the
        // button.
        if (meal.isAvailable()) {
            //hide error view if already shown
            try {
                if (errorMessage.getVisibility() == View.VISIBLE) {
                    errorMessage.setVisibility(View.GONE);
                }
            }catch (Exception e){ FirebaseCrashlytics.getInstance().recordException(e); }

            try {
                updateMealDetails();
            }catch (Exception e){ FirebaseCrashlytics.getInstance().recordException(e); }

            //Create Elements and options layout
            try {
                addOptionsToLayout();
            }catch (Exception e){ FirebaseCrashlytics.getInstance().recordException(e); }

            //Create Extras layout
            try {
                if (optionLayouts.containsKey("extras")) {
                    addExtrasToLayout(meal.getExtras(), optionLayouts.get("extras").findViewById(R.id.extras_ingredients_container),
                            null);
                }
            } catch (Exception e){ FirebaseCrashlytics.getInstance().recordException(e); }

            //Create Ingredients layout
            try {
                if (optionLayouts.containsKey("ingredients")) {
                    addIngredientsToLayout();
                }
            } catch (Exception ee){ FirebaseCrashlytics.getInstance().recordException(ee); }

            try {
                totalPrice = meal.getDiscount_price();
                updateCartButton();
            } catch (Exception ee){ FirebaseCrashlytics.getInstance().recordException(ee); }
        } else {
            errorMessage.setVisibility(View.VISIBLE);
            errorMessage.setText(R.string.product_no_longer_available);
            tintBackground(R.color.light_gray);
            addToCartButton.setEnabled(false);
        }
    }

    /**
     * Checks sub extras first, then every option. On the first failure it grays the button and,
     * with bounceHint, scrolls to and bounces that section. An option with a min is valid when its
     * count reaches that min. An option without a min needs a count above 0 and a selectedOptions
     * entry with elements. Example: min 0 is valid with nothing chosen, but a null min with
     * nothing chosen is not. Without options, only subExtrasValid decides.
     */
    public final void validateOptions(boolean bounceHint) {
        if (!subExtrasValid) {
            tintBackground(R.color.light_gray);
            allOptionsValid = false;

            if (bounceHint) {
                // The sub-extras panel lives inside the main option's container.
                scrollToHighlight(optionLayouts.get(meal.getMainOptionId()).findViewById(R.id.sub_extras_container), "sub_extras");
            }
            return;
        }

        if (!AppUtils.isMapEmpty(options)) {
            //check for compulsory options:
            for (String key : options.keySet()) {//for each option check if selected correctly
                if (options.get(key) != null && options.get(key).getMinQuantity() != null) {
                    if (!(optionQuantities.get(key) != null && optionQuantities.get(key) >= options.get(key).getMinQuantity())) {
                        optionValid.put(key, false);
                        continue;
                    }

                    optionValid.put(key, true);
                } else if (!(optionQuantities.get(key) != null && optionQuantities.get(key) > 0
                        && selectedOptions.get(key) != null && selectedOptions.get(key).getElements() != null)) {
                    optionValid.put(key, false);
                    continue;
                }
                optionValid.put(key, true);
            }

            // The first invalid entry in the map's iteration order is the one highlighted.
            for (Map.Entry<String, Boolean> option : optionValid.entrySet()) {
                if (!option.getValue()) {
                    tintBackground(R.color.light_gray);
                    allOptionsValid = false;

                    if (bounceHint) {
                        scrollToHighlight(optionLayouts.get(option.getKey()).findViewById(R.id.option_container), option.getKey());
                    }

                    return;
                }
            }
        }

        tintBackground(R.color.colorPrimaryDark);
        allOptionsValid = true;
    }

    /**
     * Loads the main image with a placeholder and error drawable and a 1000 ms cross-fade. If the
     * request throws, the exception is recorded and the placeholder drawable is loaded instead.
     */
    private void loadMainImage() {
        if (meal != null && meal.getMainImage() != null && meal.getMainImage().getUrl() != null) {
            try {
                GlideApp.with(getContext())
                        .load(meal.getMainImage().getUrl())
                        .apply(Constants.getGlideRequestOptions(Constants.GlideQuality.HIGH).centerCrop().placeholder(R.drawable.loading_img).error(R.drawable.loading_img))
                        .transition(DrawableTransitionOptions.withCrossFade(1000))
                        .into(mealPicture);
            } catch (Exception e) {
                FirebaseCrashlytics.getInstance().recordException(e);
                GlideApp.with(getContext())
                        .load(R.drawable.loading_img)
                        .apply(Constants.getGlideRequestOptions(Constants.GlideQuality.HIGH).centerCrop())
                        .transition(DrawableTransitionOptions.withCrossFade(1000))
                        .into(mealPicture);
            }
        }
    }

    /**
     * Registers the cart badge watcher without an item, attaches the product listener and
     * refreshes the button label.
     */
    @Override
    public void onResume() {
        super.onResume();
        // listens to cart changes to notify for the number of items inside the cart:
        StoreMenuFragment.watchCart(getActivity(), null);
        //Attach valueListener to product for editing
        listenToProduct();
        updateCartButton();
    }

    @Override
    public void onPause() {
        // Views, containers and selections are torn down here, so after a resume the screen is
        // rebuilt by the product listener; failures are ignored.
        try {
            if (mainContainer != null) {
                mainContainer.removeAllViews();
            }

            if (optionLayouts != null) {//prevent adding duplicates
                optionLayouts.clear();
            }

            clearSelections();
        } catch (Exception e) {
            //Nothing
        }

        try {
            //Remove value valueListener to product
            Constants.dbRef()
                    .child("products")
                    .child(AppState.selectedStore.getStoreId())
                    .child(meal.getId())
                    .removeEventListener(valueListener);
            // valueListener is cleared even when removal fails, so the next listenToProduct does
            // not try to remove it again.
            valueListener = null;
        } catch (Exception e) {
            valueListener = null;
            FirebaseCrashlytics.getInstance().recordException(e);
        }
        super.onPause();
    }

    @Override
    public void onDestroyView() {
        // Resetting dataLoaded makes the listener skip its first snapshot once a new view is
        // created.
        dataLoaded = false;
        try {
            // Cleanup runs only while a listener handle is still held, which onPause normally
            // clears.
            if (valueListener != null) {
                try {
                    if (mainContainer != null) {
                        mainContainer.removeAllViews();
                    }

                    if (optionLayouts != null) {//prevent adding duplicates
                        optionLayouts.clear();
                    }

                    clearSelections();
                } catch (Exception e) {
                    //Nothing
                }

                //Remove value valueListener to product
                Constants.dbRef().child("products").child(AppState.selectedStore.getStoreId()).child(meal.getId()).removeEventListener(valueListener);
                valueListener = null;
            }
        } catch (Exception e) {
            valueListener = null;
            FirebaseCrashlytics.getInstance().recordException(e);
        }
        super.onDestroyView();
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.fragment_menu_details, container, false);
        // Kept in rootView for the lookups in onViewCreated.
        return rootView;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Lets this fragment supply its own menu through onCreateOptionsMenu.
        setHasOptionsMenu(true);
        //Clear intent listener;
        if (getActivity() != null && getActivity().getIntent() != null) {
            // Later reads of this activity's intent no longer see the product_id extra.
            getActivity().getIntent().removeExtra("product_id");
        }
        mealPicture = rootView.findViewById(R.id.meal_picture);
        //Init
        mealName = rootView.findViewById(R.id.meal_name);
        mealPrice = rootView.findViewById(R.id.meal_price_view);
        mealDiscount = rootView.findViewById(R.id.meal_discount_view);
        mealQuantity = rootView.findViewById(R.id.meal_quantity);
        mealDescription = rootView.findViewById(R.id.meal_description);
        errorMessage = rootView.findViewById(R.id.error_message);
        addToCartButton = rootView.findViewById(R.id.meal_add_to_cart);
        scrollView = rootView.findViewById(R.id.menu_details_scrollview);
        mainContainer = rootView.findViewById(R.id.main_container);
        // The meal is read from the arguments once per instance, so a recreated fragment reads
        // it again. Later calls keep the meal already in the field.
        if (meal == null && getArguments() != null && !getArguments().isEmpty()) {
            meal = (Meal) getArguments().getSerializable("Meal");
        }

        if (meal != null && getActivity() != null && !TextUtils.isEmpty(meal.getName())) {
            getActivity().setTitle(meal.getName());

            if (meal.getOptions() == null) {
                // A meal without options starts with the primary tint, since nothing needs
                // choosing. requiredMessages is created only when options or extras exist, the two
                // builders that store hints in it.
                tintBackground(R.color.colorPrimaryDark);
            } else {// prepare the required messages map, filled while rendering
                requiredMessages = new HashMap<>();
            }

            //Extras
            if (meal.getExtras() != null) {
                requiredMessages = new HashMap<>();
            }
        }

        //hide any message shown before
        if (getActivity() != null) {
            ((BasicActivity) getActivity()).hideMessage();
        }

        //local save and action for updating the cart
        addToCartButton.setOnClickListener(new DebouncedClickListener() {
            // The add flow: signed-out users get the sign-in screen, hidden-price meals are
            // refused, a cart item key is created once, and validateOptions(true) highlights the
            // first missing choice. addToCart and the back-stack pop run only with valid choices
            // and a cart of fewer than 30 items; a missing cart or a full one shows
            // reached_cart_max_quantity.
            @Override
            public void onSingleClick() {
                //Show SignIn/Up Screen for Not signed in users
                if (FirebaseAuthHelper.isUserSignedIn()) {
                    // Inside this branch, push().getKey() makes a unique key locally without
                    // writing data, and the key is kept for later adds.
                    if (!meal.isPriceHidden()) {
                        //Generate unique code only once in lifecycle
                        if (cartItemKey == null) {
                            //generate the key of the cart item
                            cartItemKey = Constants.dbRef()
                                    .child(String.format("users_carts/%s/%s", FirebaseAuthHelper.getCurrentUser().getUid(), AppState.selectedStore.getStoreId()))
                                    .push().getKey();
                        }

                        validateOptions(true);
                        if (allOptionsValid) {
                            if (AppState.cart != null && AppState.cart.getCartItemsCount() < 30) {
                                //Create Cartitem, add to cart and save:
                                try {
                                    addToCart();
                                    //Return to menu:
                                    popFragmentBackStack();
                                } catch (Exception e) {
                                    FirebaseCrashlytics.getInstance().recordException(e);
                                }
                            } else {
                                if (getActivity() != null) {
                                    ((BasicActivity) getActivity()).displayMessage(R.string.reached_cart_max_quantity, R.color.yellow_message, 3000);
                                }
                            }
                        }
                    } else {// cant add item
                        if (getActivity() != null) {
                            ((BasicActivity) getActivity()).displayMessage(R.string.cant_add_item, R.color.yellow_message, 2000);
                        }
                    }
                    //User not signed in:
                } else {
                    AppUtils.loadSignInFragment(getActivity().getSupportFragmentManager());
                }
            }
        });

        //Top margin to separator
        double ratio;
        ratio = 0.5625;//16:9

        // The image area height is the first value from widthAndHeightInDp times 0.5625; for
        // example, 360 gives 202, which becomes the separator's top margin.
        int viewPagerHeight = (int) (Constants.widthAndHeightInDp(getContext()).first * ratio);
        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) (rootView.findViewById(R.id.separator)).getLayoutParams();
        params.setMargins(0, viewPagerHeight, 0, 0); //substitute parameters for left, top, right, bottom

        ImageView increaseQuantity = rootView.findViewById(R.id.meal_increase), decreaseQuantity = rootView.findViewById(R.id.meal_decrease);
        // Measure the icon size once
        if (Constants.extrasIconSize <= 0) {
            increaseQuantity.measure(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            Constants.extrasIconSize = increaseQuantity.getMeasuredHeight();
        }

        //static quantity listener:
        increaseQuantity.setOnClickListener(view1 -> {
            onIncreaseQuantity(view1);
        });

        //static quantity listener:
        decreaseQuantity.setOnClickListener(view1 -> {
            onDecreaseQuantity(view1);
        });

        // Reset before rendering so the product listener treats its first snapshot as the data
        // just rendered.
        dataLoaded = false;
        //Render Meal
        renderMeal(true, null);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // cartMenuItem comes from onCreateOptionsMenu, which the framework runs first. The badge
        // is hidden at 0 or less, shows the number from 1 to 9, and shows 9+ above that; for
        // example, 12 items show 9+.
        cartMenuItem.setActionView(R.layout.actionbar_badge_layout);
        RelativeLayout notifCount = (RelativeLayout) cartMenuItem.getActionView();

        TextView actionbarCount = notifCount.findViewById(R.id.actionbar_notification_textView);

        if (BasicActivity.cartCount > 0) {
            actionbarCount.setVisibility(View.VISIBLE);
            if (BasicActivity.cartCount > 9) {
                actionbarCount.setText("9+");
            } else {
                actionbarCount.setText(BasicActivity.cartCount + "");
            }
        } else {
            actionbarCount.setVisibility(View.GONE);
        }

        notifCount.setOnClickListener(v -> {
            showCartFragment(v);
        });

        super.onPrepareOptionsMenu(menu);
    }

    private void showCartFragment(View view) {
        // Opens the cart over drawer_container with slide animations and a back-stack entry, so
        // going back returns here.
        CartFragment fragment = CartFragment.newInstance(BasicActivity.userOrder, "new");

        if (getActivity() != null) {
            getActivity().getSupportFragmentManager().beginTransaction()
                    .setCustomAnimations(R.anim.slide_in_appear, R.anim.slide_in_disappear, R.anim.slide_away_appear, R.anim.slide_away_disappear)
                    .replace(R.id.drawer_container, fragment)
                    .addToBackStack(null)
                    .commit();
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Clearing first replaces the activity's items with the cart badge menu. Search and phone
        // are hidden, and share is hidden unless the flavor check in AppUtils passes.
        menu.clear();
        //overrides BasicActivity for cart icon with notification count:
        inflater.inflate(R.menu.cart_badge, menu);
        cartMenuItem = menu.findItem(R.id.menu_cart);
        menu.findItem(R.id.menu_search).setVisible(false);
        menu.findItem(R.id.restaurant_phone).setVisible(false);

        if (!AppUtils.isMenutiumFlavor()) {
            menu.findItem(R.id.share).setVisible(false);
        }

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Share starts the link flow; the event still goes to super, whose result is returned.
        if (item.getItemId() == R.id.share) {
            shareProduct();
        }
        // Pass on the event to the parent method.
        return super.onOptionsItemSelected(item);
    }
}
