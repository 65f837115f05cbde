/*
 * Lists a store's meals as rows with name, price, discount badge and picture, and filters them by
 * a case-insensitive name search. meals holds every meal and filteredMeals holds the displayed
 * ones; filteredMeals starts empty, so nothing shows until resetFilter or the filter has run.
 * addMeal, removeMeal and updateMeal keep both lists in step and sorted by Meal's natural order.
 * Binding reads the selected store's global discount from AppState and the country from Constants.
 * Tapping a row logs an analytics event and opens MenuDetailsFragment.
 */
package app.adapter;

import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import app.imaging.GlideApp;
import app.screens.MenuDetailsFragment;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import app.auth.AppUtils;
import app.auth.AppState;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

import project.iobird.menutium.R;
import project.iobird.menutiumandroid.controls.BasicActivity;
import project.iobird.menutiumandroid.controls.Constants;
import project.iobird.menutiumandroid.models.Meal;


public class MenuAdapter extends RecyclerView.Adapter<MenuAdapter.MenuViewHolder> implements Filterable {

    private final Context context;
    private List<Meal> meals;
    private List<Meal> filteredMeals;
    /**
     * Computed once from the context and reapplied to every bound row.
     */
    private final int rowHeight;

    public MenuAdapter(Context context, List<Meal> meals) {
        this.context = context;

        // The caller's list is copied, so its later changes do not affect the adapter; null gives
        // an empty menu.
        this.meals = new ArrayList<>();
        if(meals != null) {
            this.meals.addAll(meals);
        }

        this.filteredMeals = new ArrayList<>();

        this.rowHeight = Constants.heightMenu(context);
    }

    @Override
    public Filter getFilter() {
        // A new Filter is built on each call. performFiltering runs on a background thread and
        // publishResults on the main thread, where its list becomes filteredMeals.
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence charSequence) {
                final FilterResults results = new FilterResults(); // Holds the results of a filtering operation in values

                if (charSequence != null && charSequence.length() != 0) {
                    final List<Meal> filterMeals = new ArrayList<>();

                    for (Meal meal : meals) {
                        //Check if product name contains the query
                        final String mealName = meal.getName().toUpperCase();
                        final String charName = ((String) charSequence).toUpperCase();

                        // Quoting makes regex characters in the query literal, so this is an
                        // upper-cased contains test. For example, query "piz" becomes PIZ and
                        // matches "Pizza Margherita" upper-cased to PIZZA MARGHERITA.
                        if (mealName.matches(".*" + Pattern.quote(charName) + ".*"))
                            filterMeals.add(meal);
                    }

                    results.values = filterMeals;
                    results.count = filterMeals.size();
                } else {
                    // No filter: return all the meals
                    try {
                        // A null or empty query yields a copy of all meals in their current order.
                        results.values = new ArrayList<>(meals);
                        results.count = meals.size();
                    } catch (Exception e) {
                        FirebaseCrashlytics.getInstance().recordException(e);
                    }
                }
                return results;
            }

            @SuppressWarnings("unchecked")
            @Override
            protected void publishResults(CharSequence charSequence, FilterResults filterResults) {
                try {
                    // Update search result
                    filteredMeals = (List<Meal>) filterResults.values;
                    // notify the adapter about the new list created
                    notifyDataSetChanged();
                } catch (Exception e) {
                    FirebaseCrashlytics.getInstance().recordException(e);
                }
            }
        };
    }

    @Override
    public int getItemCount() {
        // Counts only displayed meals, so this is 0 until the filter or resetFilter has filled
        // filteredMeals.
        return filteredMeals.size();
    }

    @Override
    public long getItemId(int position) {
        return filteredMeals.get(position).hashCode();
    }

    public Meal getMeal(int position) {
        return this.filteredMeals.get(position);
    }

    public int getMealCount(){
        // Unlike getItemCount, falls back to the full menu when nothing is displayed; with 12
        // meals and an empty filteredMeals it returns 12.
        if(!this.filteredMeals.isEmpty()){return this.filteredMeals.size();}
        else if(!this.meals.isEmpty()){return this.meals.size();}
        return 0;
    }
    @Override
    public void onBindViewHolder(@NonNull MenuViewHolder menuViewHolder, int i) {
        // Rows are recycled, so the fixed height is set again on each bind.
        final FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, rowHeight);
        menuViewHolder.layout.setLayoutParams(layoutParams);

        menuViewHolder.meal = getMeal(i);

        menuViewHolder.nameText.setText(menuViewHolder.meal.getName());


        // The badge is reset to blank and invisible so it keeps its space. A store-wide discount
        // takes precedence over the meal's own; with a global discount of 15 the badge reads "- 15
        // %" even if the meal has a discount of its own.
        menuViewHolder.discountText.setText("  ");
        menuViewHolder.discountText.setVisibility(View.INVISIBLE);
        if(AppState.selectedStore != null && AppState.selectedStore.getInformation() != null && AppState.selectedStore.getInformation().getGlobalDiscount() > 0){
            menuViewHolder.discountText.setText(String.format(Locale.getDefault(), "- %d %%", AppState.selectedStore.getInformation().getGlobalDiscount()));
            menuViewHolder.discountText.setVisibility(View.VISIBLE);
        } else {
            if(menuViewHolder.meal.getDiscount() != null && menuViewHolder.meal.getDiscount() > 0){
                menuViewHolder.discountText.setText(String.format(Locale.getDefault(), "- %d %%", menuViewHolder.meal.getDiscount()));
                menuViewHolder.discountText.setVisibility(View.VISIBLE);
            } else {
                menuViewHolder.discountText.setText("  ");
                menuViewHolder.discountText.setVisibility(View.INVISIBLE);
            }
        }
        // Hidden prices show a blank. Meals without options show their discount price for the
        // current country. Meals with options show a starting price computed from them; if that
        // throws, the text from the previous bind stays.
        if(menuViewHolder.meal.isPriceHidden())
            menuViewHolder.priceText.setText("  ");

        else if(AppUtils.isMapEmpty(menuViewHolder.meal.getOptions())) {
            menuViewHolder.priceText.setText(
                    AppUtils.displayPrice(
                            menuViewHolder.meal.getDiscount_price(), true, Constants.country.getId()));
        } else {
            //Starting price computed from the meal's options
            try {
                menuViewHolder.priceText.setText(AppUtils.calculateStartingPrice(menuViewHolder.meal));
            } catch (Exception e){
                e.printStackTrace();
                FirebaseCrashlytics.getInstance().recordException(e);
            }
        }

        // A missing image or empty URL loads the placeholder drawable instead, and so does a
        // request that throws while being built.
        if(menuViewHolder.meal.getMainImage() != null && !TextUtils.isEmpty(menuViewHolder.meal.getMainImage().getUrl())) {
            try {
                GlideApp.with(context)
                        .load(menuViewHolder.meal.getMainImage() != null ? menuViewHolder.meal.getMainImage().getUrl() : null)
                        .apply(Constants.getGlideRequestOptions(Constants.GlideQuality.HIGH).centerCrop()
                                .placeholder(R.drawable.loading_img)
                                .error(R.drawable.loading_img))
                        .transition(DrawableTransitionOptions.withCrossFade(1000))
                        .into(menuViewHolder.pictureView);
            } catch (Exception e){
                GlideApp.with(context)
                        .load(R.drawable.loading_img)
                        .apply(Constants.getGlideRequestOptions(Constants.GlideQuality.HIGH).centerCrop())
                        .transition(DrawableTransitionOptions.withCrossFade(1000))
                        .into(menuViewHolder.pictureView);
            }
        } else {
            GlideApp.with(context)
                    .load(R.drawable.loading_img)
                    .apply(Constants.getGlideRequestOptions(Constants.GlideQuality.HIGH).centerCrop())
                    .transition(DrawableTransitionOptions.withCrossFade(1000))
                    .into(menuViewHolder.pictureView);
        }
    }

    @NonNull
    @Override
    public MenuViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {

        final View view = View.inflate(context, R.layout.menu_row, null);

        return new MenuViewHolder(view);
    }

    /**
     * Resets filter state
     */
    public void resetFilter() {
        // Shows every meal again; both lists are sorted so they share one order.
        this.filteredMeals.clear();
        this.filteredMeals.addAll(meals);
        Collections.sort(this.meals);
        Collections.sort(this.filteredMeals);
        notifyDataSetChanged();
    }

    public void addMeal(Meal meal) {
        // Meals equal to one already present are ignored. A new meal is displayed at once,
        // whatever the current search query.
        if(!this.meals.contains(meal)) {
            this.meals.add(meal);
            this.filteredMeals.add(meal);
            Collections.sort(this.meals);
            Collections.sort(this.filteredMeals);
            notifyDataSetChanged();
        }
    }

    /**
     * The meal must be in meals: indexOf returns -1 otherwise, and remove(-1) throws. A meal that
     * the query hides is only removed from meals. The notified index is the position before removal.
     */
    public void removeMeal(Meal meal) {
        final int currentIndex = this.meals.indexOf(meal);
        this.meals.remove(currentIndex);
        final int filteredIndex = this.filteredMeals.indexOf(meal);
        if (filteredIndex >= 0)
            this.filteredMeals.remove(filteredIndex);

        Collections.sort(this.meals);
        Collections.sort(this.filteredMeals);

        if (filteredIndex >= 0)
            notifyItemRemoved(filteredIndex);
    }

    public void updateMeal(Meal meal) {
        try {
            // The old entry is found through Meal.equals, so the updated meal must be equal to the
            // one it replaces; a meal not found is added instead.
            final int currentIndex = this.meals.indexOf(meal);
            if(currentIndex < 0) {
                addMeal(meal);
            } else {
                // Only a displayed meal is replaced in filteredMeals. Sorting may move it, so
                // every displayed row is marked changed rather than one position.
                if(this.filteredMeals.contains(this.meals.get(currentIndex))) {
                    this.filteredMeals.set(this.filteredMeals.indexOf(this.meals.get(currentIndex)), meal);
                    Collections.sort(this.filteredMeals);
                    notifyItemRangeChanged(0, this.filteredMeals.size());
                }
                // The full list is updated whether or not the meal is displayed.
                this.meals.set(currentIndex, meal);
                Collections.sort(this.meals);
            }
        } catch (Exception e){
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    /**
     * Contains information about a meal which is visible to the user
     */
    public class MenuViewHolder extends RecyclerView.ViewHolder {
        @NonNull
        final LinearLayout layout;
        @NonNull
        final TextView nameText, priceText, discountText;
        @NonNull
        final ImageView pictureView;

        Meal meal;

        MenuViewHolder(@NonNull View itemView) {
            super(itemView);

            this.layout = itemView.findViewById(R.id.menu_item_layout);
            this.nameText = itemView.findViewById(R.id.menu_item_name);
            this.priceText = itemView.findViewById(R.id.menu_item_price);
            this.discountText = itemView.findViewById(R.id.menu_item_discount);
            this.pictureView = itemView.findViewById(R.id.menu_item_picture);

            itemView.setOnClickListener(this::onMealClicked);
        }

        private void onMealClicked(View view) {
            // Log the product click event to Firebase Analytics
            try{
                Bundle param = new Bundle();
                // Each parameter has its own try, so a missing name, category or store drops only
                // that parameter and the event is still logged.
                try{param.putString("product_name",meal.getName());}catch (Exception ex){}
                try{param.putString("category",AppState.categoryMap.get(meal.getCategory_id()).getName());}catch (Exception ex){}
                try{param.putString("store_name",AppState.selectedStore.getInformation().getName());}catch (Exception ex){}
                FirebaseAnalytics.getInstance(context).logEvent("product_click",param);
            }
            catch(Exception ex){}

            // Requires context to be a BasicActivity; otherwise the cast fails, the error is
            // recorded and the list stays on screen.
            try {
                // The details screen receives a new Meal built from this one, not the instance
                // this row is bound to.
                final Meal mealCopy = new Meal(this.meal);
                final MenuDetailsFragment mealDetailsFragment = MenuDetailsFragment.newInstance(mealCopy);

                ((BasicActivity) context).getSupportFragmentManager().beginTransaction()
                        .setCustomAnimations(R.anim.slide_in_appear, R.anim.slide_in_disappear,
                                R.anim.slide_away_appear, R.anim.slide_away_disappear)
                        .replace(R.id.drawer_container, mealDetailsFragment)
                        .addToBackStack(null).commit();

                AppUtils.hideSoftKeyboard((BasicActivity) context);
            } catch (Exception e){
                FirebaseCrashlytics.getInstance().recordException(e);
            }
        }
    }
}
