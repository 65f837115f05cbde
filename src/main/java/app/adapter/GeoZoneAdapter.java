/*
 * Shows a list of regions by their displayed names, lets the user narrow it with a
 * case-insensitive substring filter, and saves a tapped region as JSON under the adapter's
 * preference key before running a callback. The filter always searches the snapshot `allZones` and
 * writes its result into `zones`, which is the list the caller passed in. Choosing a different
 * level-one zone also blanks the stored level-two zone.
 */
package app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;

import app.auth.AppUtils;
import app.data.Region;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import project.iobird.menutium.R;

public class GeoZoneAdapter extends RecyclerView.Adapter<GeoZoneAdapter.ZoneViewHolder> implements Filterable {

    /**
     * Held by reference and not copied, so publishResults clears and refills the very list the
     * caller passed in.
     */
    public List<Region> zones;
    /**
     * Copied once in the constructor, so filtering only ever searches the zones present at
     * construction.
     */
    public List<Region> allZones;

    public String preferenceKey; // preference key under which the selected zone is saved

    public Context context;
    /**
     * Runs after the new selection has been written, so the callback can read it from preferences.
     */
    public Callable<Void> onZoneSelected;

    public GeoZoneAdapter(List<Region> zones, String preferenceKey, Context context, Callable<Void> onZoneSelected) {
        this.zones = zones;
        this.allZones = new ArrayList<>(zones);
        this.preferenceKey = preferenceKey;
        this.context = context;
        this.onZoneSelected = onZoneSelected;
    }

    @Override
    public Filter getFilter() {
        return nameFilter;
    }

    @NonNull
    @Override
    public ZoneViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

        //Inflate our list-item view
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.list_item_geo_zone, parent, false);
        return new ZoneViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(@NonNull ZoneViewHolder holder, int position) {

        //Get the zone for this row
        Region zone = zones.get(position);
        // The click listener is created once per holder, so it reads this field to save whichever
        // region the row shows after recycling.
        holder.selectedZone = zone;

        holder.nameView.setText(zone.getDisplayedName(context));
    }

    @Override
    public int getItemCount() {
        return zones.size();
    }


    public class ZoneViewHolder extends RecyclerView.ViewHolder {

        public final TextView nameView;

        public Region selectedZone; // the zone associated with this list row

        public ZoneViewHolder(View itemView) {

            super(itemView);
            // Obtain view references
            nameView = itemView.findViewById(R.id.text_geo_zone_name);

            // Add on-click listening
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        // Update our preferences
                        Gson gson = new Gson();
                        // The stored level-one value is read before it is overwritten below. If
                        // nothing was stored it parses to null and the level-two zone is cleared
                        // too. Equality is decided by Region.equals.
                        if (preferenceKey.equals("LEVEL_ONE_ZONE")) {
                            Region selectedLevelOneZone = gson.fromJson(AppUtils.getPreference(context, "LEVEL_ONE_ZONE"), Region.class);
                            if (selectedLevelOneZone == null || !selectedLevelOneZone.equals(selectedZone)) {
                                AppUtils.setPreference(context, "LEVEL_TWO_ZONE", "");
                            }
                        }


                        AppUtils.setPreference(context, preferenceKey, gson.toJson(selectedZone));

                        onZoneSelected.call();
                    } catch (Exception ex) {
                    }
                }
            });
        }
    }

    public Filter nameFilter = new Filter() {
        @Override
        public FilterResults performFiltering(CharSequence constraint) {
            List<Region> filteredList = new ArrayList<>();

            if (constraint == null || constraint.length() == 0) {
                //If no constraint only take all the zones
                filteredList.addAll(allZones);
            } else {
                // If constraint contains text then filter particular items from list
                String filterPattern = constraint.toString().toLowerCase().trim();

                for (Region item : allZones) {
                    if (item.getDisplayedName(GeoZoneAdapter.this.context).toLowerCase().contains(filterPattern)) {
                        //match
                        filteredList.add(item);
                    }
                }
            }

            //Create a filterresults object and return it
            FilterResults results = new FilterResults();
            results.values = filteredList;
            return results;
        }

        @Override
        public void publishResults(CharSequence constraint, FilterResults results) {
            // The contents are replaced rather than the reference, so the adapter keeps working on
            // the same list object.
            zones.clear();
            zones.addAll((List) results.values);
            notifyDataSetChanged();
        }
    };
}
