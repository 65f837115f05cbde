/*
 * Shows the selectable countries as flag-and-name rows, or a single loading row while the list is
 * empty. setCountries copies and orders the incoming countries and refreshes the whole list.
 * getItemViewType picks the row type that onCreateViewHolder inflates. Tapping a row saves the
 * chosen country as JSON in the COUNTRY preference and clears the saved zones when the country
 * changed. It then reloads or opens LocationSelectionActivity.
 */
package app.adapter;

import com.bumptech.glide.GenericTransitionOptions;
import app.imaging.GlideApp;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;

import app.auth.AppUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import project.iobird.menutium.R;
import project.iobird.menutiumandroid.CountrySelection.LocationSelectionActivity;
import project.iobird.menutiumandroid.MyApplication;
import project.iobird.menutiumandroid.controls.Constants;
import project.iobird.menutiumandroid.models.Country;


public class CountryAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private final Context context;
    /**
     * Copy held by the adapter: setCountries replaces its contents instead of keeping the caller's
     * list, so later changes to that list do not reach the adapter.
     */
    private final List<Country> countries;

    public CountryAdapter(Context context) {
        this.context = context;
        this.countries = new ArrayList<>();
    }

    public void setCountries(List<Country> countries) {
        this.countries.clear();
        this.countries.addAll(countries);

        // Pins the ids "tn", "dz" and "ma" to the top in that order, then falls back to Country's
        // natural order. Example: ids fr, ma, be, tn sort to tn, ma, then be and fr in whatever
        // order compareTo gives.
        Collections.sort(this.countries, (country, other) -> {

            if (country.getId().equals("tn"))
                return -1;

            if (other.getId().equals("tn"))
                return 1;

            if (country.getId().equals("dz"))
                return -1;

            if (other.getId().equals("dz"))
                return 1;

            if (country.getId().equals("ma"))
                return -1;

            if (other.getId().equals("ma"))
                return 1;

            return country.compareTo(other);
        });

        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        // An empty list still reports one item so the loading row has a slot; getItemViewType
        // returns 1 for it.
        return countries.isEmpty() ? 1 : countries.size();
    }

    @Override
    public int getItemViewType(int position) {
        return countries != null && !countries.isEmpty() ? 2 : 1; // 1 = Loading // 2 = Content
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

        // Type 1 inflates the loading layout; the only other value getItemViewType returns is 2,
        // which falls to the country row.
        switch (viewType) {
            case 1:
                final View loadingView = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_loading, parent, false);
                return new LoadingViewHolder(loadingView);

            default:
                final View countryView = LayoutInflater.from(parent.getContext()).inflate(R.layout.fragment_countries_selection, parent, false);

                return new CountryViewHolder(countryView);
        }
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {

        // The loading holder has nothing to bind. The country holder keeps its Country so the
        // click listener knows which one was tapped.
        if (holder instanceof CountryViewHolder) {
            ((CountryViewHolder) holder).country = countries.get(position);

            ((CountryViewHolder) holder).nameText.setText(((CountryViewHolder) holder).country.getDisplayedName());

            // Loads the flag through the application context, cropped to a circle, with the same
            // drawable shown while loading and on failure.
            GlideApp.with(MyApplication.getAppContext())
                    .load(((CountryViewHolder) holder).country.getFlagUrl())
                    .apply(Constants.getGlideRequestOptions(Constants.GlideQuality.LOW)
                            .circleCrop()
                            .placeholder(R.drawable.circle_placeholder)
                            .error(R.drawable.circle_placeholder))
                    .transition(GenericTransitionOptions.with(R.anim.fade_in_animation))
                    .into(((CountryViewHolder) holder).flagImage);
        }
    }

    /**
     * Contains information about a country which is visible to the user
     */
    public class CountryViewHolder extends RecyclerView.ViewHolder {
        @NonNull
        private final ImageView flagImage;
        @NonNull
        private final TextView nameText;

        private Country country;

        public CountryViewHolder(@NonNull View itemView) {
            super(itemView);

            this.flagImage = itemView.findViewById(R.id.country_flag);
            this.nameText = itemView.findViewById(R.id.country_name);

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        Gson gson = new Gson();

                        // Reads the previously saved country, if any, from the JSON string in the
                        // COUNTRY preference.
                        final Country selectedCountry = gson.fromJson(
                                AppUtils.getPreference(
                                        CountryAdapter.this.context,
                                        "COUNTRY"
                                ), Country.class);

                        // Picking a different country, or the first one, clears both saved zone
                        // levels; picking the same country again, judged by Country.equals, keeps
                        // them.
                        if (selectedCountry == null || !selectedCountry.equals(country)) {
                            AppUtils.setPreference(MyApplication.getAppContext(), "LEVEL_ONE_ZONE", "");
                            AppUtils.setPreference(MyApplication.getAppContext(), "LEVEL_TWO_ZONE", "");
                        }

                        AppUtils.setPreference(
                                MyApplication.getAppContext(), "COUNTRY", gson.toJson(country)
                        );

                        // Inside LocationSelectionActivity, marks its own intent and reinitializes
                        // it in place. Otherwise starts that activity with the COUNTRY extra and
                        // FLAG_ACTIVITY_CLEAR_TOP, which removes activities above an existing
                        // instance.
                        if (context instanceof LocationSelectionActivity) {
                            ((LocationSelectionActivity) context).getIntent().putExtra("COUNTRY", true);
                            ((LocationSelectionActivity) context).initialize(new Bundle());
                        } else {
                            final Intent locationSelectionIntent = new Intent(
                                    CountryAdapter.this.context, LocationSelectionActivity.class);
                            locationSelectionIntent.putExtra("COUNTRY", true);
                            locationSelectionIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            CountryAdapter.this.context.startActivity(locationSelectionIntent);
                        }

                    } catch (Exception e) {
                        // Any failure while parsing, saving or navigating is only printed, and the
                        // remaining steps of the tap are skipped.
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    /**
     * Empty row shown as the single item while no countries are loaded.
     */
    public class LoadingViewHolder extends RecyclerView.ViewHolder {

        public LoadingViewHolder(@NonNull View itemView) {
            super(itemView);
        }
    }
}
