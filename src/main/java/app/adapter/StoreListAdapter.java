/*
 * Shows a searchable list of stores in a RecyclerView. Each row shows a photo, name, distance,
 * rating, delivery time and fee, discount, service icons, open state and a favourite toggle. Two
 * lists are kept: stores holds every store and filteredStores holds the rows on screen, and while
 * the search query is empty the two hold the same stores in the same order. The name filter, the
 * insert, update and remove methods and setStores keep both lists in step and send the matching
 * item notifications. Tapping a row opens the store's screen, and tapping the heart writes or
 * deletes a favourite record in the database, reverting the icon if that write fails.
 */
package app.adapter;

import app.screens.StoreFieldsFragment;
import app.screens.StoreMenuFragment;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import androidx.core.content.ContextCompat;

import com.google.android.gms.tasks.Task;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.willy.ratingbar.BaseRatingBar;

import app.auth.AppUtils;
import app.auth.DecayingCosineInterpolator;
import app.auth.DebouncedClickListener;
import app.auth.FirebaseAuthHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.regex.Pattern;

import project.iobird.menutium.R;
import project.iobird.menutiumandroid.controls.BasicActivity;
import project.iobird.menutiumandroid.controls.Constants;
import project.iobird.menutiumandroid.models.Coordinate;
import project.iobird.menutiumandroid.models.DeliveryZone;
import project.iobird.menutiumandroid.models.Restaurant;
import project.iobird.menutiumandroid.models.StoreList;

import app.data.StoreUser;

import app.imaging.GlideApp;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;

public class StoreListAdapter extends RecyclerView.Adapter<StoreListAdapter.StoreViewHolder> implements Filterable {

    private final Context context;
    /**
     * Created on the first onCreateViewHolder from the parent's context and reused for every later
     * row.
     */
    private LayoutInflater inflater;
    /**
     * Full set of stores; the filter always searches this list, never filteredStores.
     */
    private List<StoreList> stores = new ArrayList<>();
    /**
     * Rows actually shown; getItemCount, getItemId and onBindViewHolder index only into this list.
     */
    private List<StoreList> filteredStores = new ArrayList<>();

    /**
     * Row height from Constants, read once here and applied to every row layout in the view
     * holder.
     */
    private final int itemHeight;

    /**
     * User location for the distance label; onBindViewHolder calls locationAvailable() on it, so
     * it must not be null when rows are bound.
     */
    private Coordinate coordinate;

    /**
     * Scratch values for the multi-zone fee range, reset at the start of each such bind; -1 marks
     * that no fee has been seen yet.
     */
    private float minDeliveryFee = -1, maxDeliveryFee = 0;

    /**
     * Last non-empty filter constraint, or "" after an empty one; insertStore and setStores read
     * it to decide whether a new store must pass the filter first.
     */
    private CharSequence searchQuery = "";

    /**
     * Each list gets its own copy of the given references, so later changes to one list do not
     * touch the other or the caller's list; a null list leaves the adapter empty.
     */
    public StoreListAdapter(Context context, List<StoreList> storeList, Coordinate coordinate) {
        this.context = context;

        if(storeList != null){
            stores.addAll(storeList);
            filteredStores.addAll(storeList);
        }

        this.coordinate = coordinate;

        itemHeight = Constants.heightRestaurant(context);
    }

    /**
     * The stable id is the hash of the store id at that position. If the lookup or hash throws,
     * the failure is logged and the current time is returned, so that row gets a different id on
     * each call.
     */
    @Override
    public long getItemId(int position) {
        try {
            return filteredStores.get(position).getStoreId().hashCode();
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().log(StoreListAdapter.class.getName() +" -> getItemId("+ position +") Exception :\n"+ Arrays.toString(e.getStackTrace()));
            return System.currentTimeMillis();
        }
    }

    @Override
    public int getItemCount() {
        return filteredStores != null ? filteredStores.size() : 0;
    }

    @Override
    public Filter getFilter() {
        // A fresh Filter is built on each call; under the Android Filter contract performFiltering
        // runs on a worker thread and publishResults on the main thread, where the visible list is
        // replaced.
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {

                FilterResults filterResults = new FilterResults();

                // An empty or null constraint clears searchQuery and hands back the stores list
                // itself; replaceVisibleStores copies its elements, so filteredStores never
                // becomes the same list object as stores.
                if(constraint == null || constraint.length() == 0){
                    searchQuery = "";

                    filterResults.values = stores;
                    filterResults.count = stores.size();
                }
                else {
                    // Stored before matching so that later insertStore and setStores calls apply
                    // the same query.
                    searchQuery = constraint;

                    List<StoreList> foundStores = new ArrayList<>();
                    for (StoreList store : stores) {
                        try {
                            // Case-insensitive substring match: both sides are upper-cased and the
                            // query is quoted, so characters such as "." or "(" match literally.
                            // For "piz" the pattern is .*\QPIZ\E.* and "Pizza Roma" matches. The
                            // cast needs a String constraint, and a throw here only drops this one
                            // store after recording it.
                            if (store.getName().toUpperCase().matches(".*"+ Pattern.quote(((String) constraint).toUpperCase()) +".*")) {
                                foundStores.add(store);
                            }

                        } catch (Exception e) {
                            FirebaseCrashlytics.getInstance().recordException(e);
                        }
                    }
                    filterResults.values = foundStores;
                    filterResults.count = foundStores.size();
                }

                return filterResults;
            }

            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                try {
                    // results.values is the ArrayList built above or stores, itself an ArrayList,
                    // so the cast holds; any exception here is swallowed.
                    replaceVisibleStores((ArrayList<StoreList>) results.values);

                } catch (Exception ignored) {}
            }
        };
    }

    @NonNull
    @Override
    public StoreViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        if(inflater == null)
            inflater = LayoutInflater.from(parent.getContext());

        // attachToRoot is false so RecyclerView adds the row itself while the parent's layout
        // params still apply.
        View view = inflater.inflate(R.layout.storeslist_item, parent, false);

        return new StoreViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull StoreViewHolder holder, int position) {
        try {
            // A position outside filteredStores leaves the holder unbound rather than throwing.
            // The holder's store field set here is also what the row and heart click handlers act
            // on.
            holder.store = filteredStores.get(position);
        } catch (Exception e) {
            return;
        }

        try {
            // Loads the photo URL, or null when there is no photo, in which case Glide shows the
            // error drawable; the same loading image serves as placeholder and error. If building
            // the request throws, a second request loads only the loading image.
            GlideApp.with(context)
                    .load(holder.store.getPhoto() != null ? holder.store.getPhoto().getUrl() : null)
                    .apply(Constants.getGlideRequestOptions(Constants.GlideQuality.HIGH).centerCrop()
                            .placeholder(R.drawable.loading_img)
                            .error(R.drawable.loading_img)
                    )
                    .transition(DrawableTransitionOptions.withCrossFade(1000))
                    .into(holder.photoView);

        } catch (Exception e) {
            e.printStackTrace();
            try {
                GlideApp.with(context)
                        .load(R.drawable.loading_img)
                        .apply(Constants.getGlideRequestOptions(Constants.GlideQuality.HIGH).centerCrop())
                        .transition(DrawableTransitionOptions.withCrossFade(1000))
                        .into(holder.photoView);

            } catch (Exception e2) {
                e2.printStackTrace();
                FirebaseCrashlytics.getInstance().recordException(e2);
            }
        }

        // An empty name is replaced on the store object itself, so the " - " persists in both
        // lists, not only on screen.
        if(TextUtils.isEmpty(holder.store.getName()))
            holder.store.setName(" - ");

        holder.nameView.setText(holder.store.getName());


        // Distance is shown only when the user location is known and the store has a coordinate.
        // getDistance returning -1 shows "-"; otherwise the value is truncated, so 3.8 shows "3
        // Km".
        if(coordinate.locationAvailable() && holder.store.getCoordinate() != null) {
            double dist = holder.store.getDistance(coordinate);
            if(dist == -1)
                holder.distanceView.setText("-");
            else {
                String distStr = (int) dist +" Km";
                holder.distanceView.setText(distStr);
            }
        }
        else{
            try {
                holder.distanceView.setText(" - ");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        try {
            // A null review count shows an empty bar and "( - )"; 12 reviews show "(12)".
            if(holder.store.getReviewsCount() == null) {
                holder.ratingBar.setRating(0);
                holder.ratingsCountView.setText(String.format("(%s)", " - "));
            }
            else {
                // With a review count but no rating, the bar shows 0.
                holder.ratingBar.setRating(holder.store.getRating() != null ? holder.store.getRating().floatValue() : 0);
                holder.ratingsCountView.setText(String.format("(%s)", holder.store.getReviewsCount()));
            }
        } catch (Exception e) {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
        }

        try {
            holder.favouriteIcon.setImageDrawable(
                    AppUtils.getUserFavouriteStoreId(holder.store.getStoreId()) == null ?
                            ContextCompat.getDrawable(context, R.drawable.heart_empty) :
                            ContextCompat.getDrawable(context, R.drawable.heart_full)
            );
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }

        // Delivery time appears only when the store delivers, has zones and one of them is active.
        // A positive time such as 30 shows "30 min", a null or non-positive time falls back to "45
        // min", and a store without delivery shows " - ".
        if(holder.store.isDelivery() && holder.store.getDeliveryZones() != null && holder.store.thereIsOneActiveDeliveryZone)
            if(holder.store.getDeliveryTime() != null)
                if(holder.store.getDeliveryTime() > 0)
                    holder.deliveryTimeView.setText(String.format(Locale.FRANCE, "%d min", holder.store.getDeliveryTime()));
                else
                    holder.deliveryTimeView.setText("45 min");
            else
                holder.deliveryTimeView.setText("45 min");
        else
            holder.deliveryTimeView.setText(" - ");

        // Only zones whose type equals the store's delivery zone type count toward the fee, with
        // two null types counted as equal.
        String zoneType = holder.store.getDeliveryZoneType();

        if(holder.store.getDeliveryZones() != null && holder.store.thereIsOneActiveDeliveryZone) {
            // With exactly one zone, the fee is shown only if that zone is enabled. A fee of 0
            // shows the free-delivery string, any other fee the formatted price, and a type
            // mismatch shows " - ".
            if(holder.store.getDeliveryZones().size() == 1) {
                DeliveryZone zone = holder.store.getDeliveryZones().values().iterator().next();
                if(zone.isZoneEnabled()) {
                    if((zoneType == null && zone.getDeliveryZoneType() == null) || (zoneType != null && zoneType.equals(zone.getDeliveryZoneType())))
                        holder.deliveryFeeView.setText( zone.getFee() == 0 ? context.getString(R.string.free_delivery) :
                                AppUtils.displayPrice(zone.getFee(), true, Constants.country.getId()));

                    else
                        holder.deliveryFeeView.setText(" - ");
                }
            }
            else {
                // The reset is needed because these fields are shared by every bind, so values
                // from the previously bound row would otherwise carry over.
                minDeliveryFee = -1;
                maxDeliveryFee = 0;

                for (DeliveryZone zone : holder.store.getDeliveryZones().values()) {

                    // Disabled zones are skipped; this branch is reached only when
                    // thereIsOneActiveDeliveryZone is true, so only the enabled check decides.
                    if(holder.store.thereIsOneActiveDeliveryZone && !zone.isZoneEnabled())
                        continue;

                    if((zoneType == null && zone.getDeliveryZoneType() == null) || (zoneType != null && zoneType.equals(zone.getDeliveryZoneType()))) {

                        if (zone.getFee() < minDeliveryFee || minDeliveryFee == -1)
                            minDeliveryFee = (float) zone.getFee();

                        if (zone.getFee() > maxDeliveryFee)
                            maxDeliveryFee = (float) zone.getFee();
                    }
                }

                // Fees 3 and 3 give min = max = 3 and a single price. Fees 0, 2.5 and 4 give the
                // free-delivery string ~ price of 4, and fees 2 and 5 give "2 ~ 5". All-zero fees
                // make min = max = 0 and show displayPrice(0). If no zone matches the type, min
                // stays -1 and max 0, so the free-delivery string is shown.
                if(minDeliveryFee == maxDeliveryFee)
                    holder.deliveryFeeView.setText(AppUtils.displayPrice(maxDeliveryFee, true, Constants.country.getId()));

                else
                    holder.deliveryFeeView.setText(
                            maxDeliveryFee == 0 ? context.getString(R.string.free_delivery) :
                                    minDeliveryFee <= 0 ? String.format("%s ~ %s",
                                            context.getString(R.string.free_delivery), AppUtils.displayPrice(maxDeliveryFee, true, Constants.country.getId())) :
                                            String.format("%s ~ %s", AppUtils.displayPrice(minDeliveryFee, true, Constants.country.getId()), AppUtils.displayPrice(maxDeliveryFee, true, Constants.country.getId())));
            }
        }
        else
            holder.deliveryFeeView.setText(" - ");

        // A discount of 15 shows "- 15 %"; zero or less hides the label, which must be done
        // explicitly because the view is recycled.
        if(holder.store.getGlobalDiscount() > 0) {
            holder.discountView.setText(String.format(Locale.getDefault(), "- %d %%", holder.store.getGlobalDiscount()));
            holder.discountView.setVisibility(View.VISIBLE);
        }
        else
            holder.discountView.setVisibility(View.GONE);


        // Each service icon picks an enabled or disabled drawable. When delivery is unavailable
        // the closed label shows the delivery-unavailable text; the schedule check below runs
        // afterwards and can overwrite that text with the closed string.
        try{
            holder.instoreIcon.setImageDrawable(holder.store.isInStore() ? ContextCompat.getDrawable(context, R.drawable.service_instore_enabled) : ContextCompat.getDrawable(context, R.drawable.service_instore_disabled));
            holder.togoIcon.setImageDrawable(holder.store.isTogo() ? ContextCompat.getDrawable(context, R.drawable.service_togo_enabled) : ContextCompat.getDrawable(context, R.drawable.service_togo_disabled));
            if(holder.store.isDelivery() && holder.store.getDeliveryZones() != null && holder.store.thereIsOneActiveDeliveryZone) {
                holder.deliveryIcon.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.service_delivery_enabled));
                holder.closedView.setVisibility(View.GONE);
            }
            else {
                holder.deliveryIcon.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.service_delivery_disabled));
                holder.closedView.setVisibility(View.VISIBLE);
                holder.closedView.setText(context.getResources().getString(R.string.delivery_unavailable));
            }
            holder.loyaltyIcon.setImageDrawable(holder.store.isLoyalty() ? ContextCompat.getDrawable(context, R.drawable.service_loyalty_enabled) : ContextCompat.getDrawable(context, R.drawable.service_loyalty_disabled));

        }catch (Exception e){
            FirebaseCrashlytics.getInstance().recordException(e);
        }

        try {
            if(holder.store.getSchedules() != null){
                // The current time is shifted by BasicActivity.timeDifferenceFromServer so opening
                // hours are checked against server time rather than the device clock. Only a
                // closed store changes the label; an open store keeps whatever the delivery step
                // set.
                if(!AppUtils.isStoreOpen(holder.store.getSchedules(), System.currentTimeMillis() - BasicActivity.timeDifferenceFromServer)) {
                    holder.closedView.setText(context.getResources().getString(R.string.closed));
                    holder.closedView.setVisibility(View.VISIBLE);
                }
            }
        } catch (Exception ignored) {}
    }

    /**
     * Holds the row's views and the store last bound to it. It is an inner class so it can read
     * context and itemHeight and call the adapter's openStore.
     */
    public class StoreViewHolder extends RecyclerView.ViewHolder{

        RelativeLayout layout;

        final ImageView photoView;
        final ImageView favouriteIcon;
        final ImageView instoreIcon;
        final ImageView togoIcon;
        final ImageView deliveryIcon;
        final ImageView loyaltyIcon;

        final TextView nameView;
        final TextView distanceView;
        final BaseRatingBar ratingBar;
        final TextView ratingsCountView;
        final TextView deliveryTimeView;
        final TextView deliveryFeeView;
        final TextView closedView;
        final TextView discountView;

        /**
         * Set by onBindViewHolder; both click handlers read it at click time, so they act on
         * whichever store the recycled row shows at that moment.
         */
        StoreList store;

        /**
         * Loaded once per holder and reused for every heart tap on this row.
         */
        final Animation heartAnimation;

        StoreViewHolder(View itemView) {
            super(itemView);

            layout = itemView.findViewById(R.id.layout1);

            photoView = itemView.findViewById(R.id.store_photo);
            favouriteIcon = itemView.findViewById(R.id.store_favourite);
            instoreIcon = itemView.findViewById(R.id.service_instore);
            togoIcon = itemView.findViewById(R.id.service_togo);
            deliveryIcon = itemView.findViewById(R.id.service_delivery);
            loyaltyIcon = itemView.findViewById(R.id.service_loyalty);

            nameView = itemView.findViewById(R.id.store_name);
            distanceView = itemView.findViewById(R.id.store_distance);
            ratingBar = itemView.findViewById(R.id.store_rating);
            ratingsCountView = itemView.findViewById(R.id.store_ratings_count);
            deliveryTimeView = itemView.findViewById(R.id.delivery_time);
            deliveryFeeView = itemView.findViewById(R.id.delivery_fee_text);
            closedView = itemView.findViewById(R.id.store_closed);
            discountView = itemView.findViewById(R.id.global_discount_view);

            heartAnimation = AnimationUtils.loadAnimation(context, R.anim.bounce);

            try {
                // Forces the row to the height from Constants; if the layout or its params are
                // missing, the exception is ignored and the row keeps its XML height.
                ViewGroup.LayoutParams params = layout.getLayoutParams();
                params.height = itemHeight;
                layout.setLayoutParams(params);

            } catch (Exception ignored) {}

            try {
                // DebouncedClickListener passes taps to onSingleClick. Signed-in users get an
                // immediate icon swap and bounce before the database call finishes, and the
                // completion listener reverts the icon on failure. Users who are not signed in get
                // a message through BasicActivity, so context must be a BasicActivity.
                favouriteIcon.setOnClickListener(new DebouncedClickListener() {
                    @Override
                    public void onSingleClick() {

                        if(FirebaseAuthHelper.isUserSignedIn()) {

                            if (store != null && store.getStoreId() != null) {

                                // A null favourite lookup means the store is not a favourite yet,
                                // so a new record is created.
                                if (AppUtils.getUserFavouriteStoreId(store.getStoreId()) == null) {

                                    favouriteIcon.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.heart_full));
                                    DecayingCosineInterpolator heartAnimInterpolator = new DecayingCosineInterpolator(0.2d, 20.0d);
                                    heartAnimation.setInterpolator(heartAnimInterpolator);
                                    favouriteIcon.startAnimation(heartAnimation);

                                    // push() generates a new unique key locally without a network
                                    // round trip; the record holds the store id and the current
                                    // user's uid.
                                    String key = Constants.dbRef().child("users_favourite_stores").push().getKey();
                                    StoreUser storeUser;

                                    if (key != null) {
                                        storeUser = new StoreUser(store.getStoreId(), FirebaseAuth.getInstance().getUid());

                                        Constants.dbRef().child("users_favourite_stores").child(key).setValue(storeUser)
                                                .addOnCompleteListener(task -> addFavouriteFailed(task));
                                    }

                                }
                                else {
                                    favouriteIcon.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.heart_empty));
                                    DecayingCosineInterpolator heartAnimInterpolator = new DecayingCosineInterpolator(0.2d, 20.0d);
                                    heartAnimation.setInterpolator(heartAnimInterpolator);
                                    favouriteIcon.startAnimation(heartAnimation);

                                    // The value AppUtils.getUserFavouriteStoreId returns for this
                                    // store is used as the key of the record to delete;
                                    // requireNonNull throws if it is null by the time of this
                                    // call.
                                    Constants.dbRef().child("users_favourite_stores").child(
                                                    Objects.requireNonNull(AppUtils.getUserFavouriteStoreId(store.getStoreId()))).removeValue()
                                                    .addOnCompleteListener(task -> removeFavouriteFailed(task));
                                }

                            }
                        }
                        else
                            ((BasicActivity) context).displayMessage(R.string.must_sign_in_before_using_favourite_feature, R.color.yellow_message, 4000);
                    }


                    // Reverts the heart icon when saving the favourite failed
                    private void addFavouriteFailed(Task<Void> task) {
                        if(!task.isSuccessful()) {
                            try {
                                favouriteIcon.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.heart_empty));
                            }
                            catch (Exception ignored) {}
                        }
                    }

                    // Reverts the heart icon when removing the favourite failed
                    private void removeFavouriteFailed(Task<Void> task) {
                        if(!task.isSuccessful())
                            favouriteIcon.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.heart_full));
                    }

                });

            } catch (Exception ignored) {}

            try {
                // A row tap opens the store this holder currently shows.
                itemView.setOnClickListener(view1 -> onItemClick(view1));

            } catch (Exception e) {
                e.printStackTrace();
                FirebaseCrashlytics.getInstance().recordException(e);
            }
        }

        private void onItemClick(View view) {
            openStore(store);
        }
    }

    /**
     * Adds to stores at position. With a search active, the store is appended to the end of the
     * visible list only if its name matches the query. Without one, it goes to the same position
     * in both lists, which relies on the two lists being identical then. If the visible insert
     * throws, a full refresh is requested instead.
     */
    public void insertStore(int position, StoreList store){
        try {
            stores.add(position, store);
            try {
                if(!TextUtils.isEmpty(searchQuery)) {
                    if (store.getName().toUpperCase().matches(".*" + Pattern.quote(((String) searchQuery).toUpperCase()) + ".*")) {
                        filteredStores.add(store);
                        notifyItemInserted(filteredStores.size()-1);
                    }
                }
                else {
                    filteredStores.add(position, store);
                    notifyItemInserted(position);
                }

            }  catch (Exception e) {
                FirebaseCrashlytics.getInstance().recordException(e);
                notifyDataSetChanged();
            }

        } catch (Exception e) {
            Log.d("StoreList", "StoreListAdapter updateItem crash :\n"+ e.getMessage());
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    public void addStore(StoreList store){
        // Inserting at the current size of stores appends the store to the end.
        insertStore(stores.size(), store);
    }

    /**
     * Fast path: the given position holds a store with the same id. If both lists have equal
     * length they are taken to share order and the same position is updated; otherwise the store
     * is found in the visible list with indexOf, which depends on StoreList.equals. Slow path:
     * both lists are searched with indexOf. Only visible changes are notified.
     */
    public void updateStore(int position, StoreList store){
        try {
            if(stores.size() > position && stores.get(position).getStoreId().equals(store.getStoreId())) {

                if (filteredStores.size() == stores.size()) {
                    filteredStores.set(position, store);
                    notifyItemChanged(position);

                } else {
                    int filteredPosition = filteredStores.indexOf(store);
                    if (filteredPosition >= 0) {
                        filteredStores.set(filteredPosition, store);
                        notifyItemChanged(filteredPosition);
                    }
                }
                stores.set(position, store);

            }
            else {
                int storePosition = stores.indexOf(store);
                if (storePosition >= 0)
                    stores.set(storePosition, store);

                int filteredPosition = filteredStores.indexOf(store);
                if (filteredPosition >= 0) {
                    filteredStores.set(filteredPosition, store);
                    notifyItemChanged(filteredPosition);
                }
            }

        } catch (Exception e) {
            Log.d("StoreList", "StoreListAdapter updateItem crash :\n"+ e.getMessage());
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    /**
     * Mirrors updateStore: it removes by position when that position holds the same id, otherwise
     * by indexOf in each list, and notifies only for a visible row. On the fast path, stores
     * shrinks after the length comparison, so both lists are compared before either loses an item.
     */
    public void removeStore(int position, StoreList store){
        try {
            if (stores.size() > position && stores.get(position).getStoreId().equals(store.getStoreId())) {

                if(filteredStores.size() == stores.size()) {
                    filteredStores.remove(position);
                    notifyItemRemoved(position);
                } else if (filteredStores.indexOf(store) >= 0) {
                    int filteredPosition = filteredStores.indexOf(store);
                    filteredStores.remove(filteredPosition);
                    notifyItemRemoved(filteredPosition);
                }
                stores.remove(position);
            }
            else {
                int storePosition = stores.indexOf(store);
                if (storePosition >= 0)
                    stores.remove(storePosition);

                int filteredPosition = filteredStores.indexOf(store);
                if (filteredPosition >= 0) {
                    filteredStores.remove(filteredPosition);
                    notifyItemRemoved(filteredPosition);
                }
            }

        } catch (Exception e) {
            Log.d("StoreList", "StoreListAdapter updateItem crash :\n"+ e.getMessage());
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    public void clearStores(){
        if(stores != null)
            stores.clear();

        // The size is read before clearing so the removal notification covers every row that was
        // on screen.
        int itemCount = 0;
        if(filteredStores != null) {
            itemCount = filteredStores.size();
            filteredStores.clear();
        }

        notifyItemRangeRemoved(0, itemCount);
    }

    /**
     * After clearing, the new stores either go through the filter, which replaces the visible rows
     * later on the main thread, or are copied straight into the visible list when no search is
     * active. storeList must not be null.
     */
    public void setStores(List<StoreList> storeList){
        clearStores();
        stores.addAll(storeList);

        try {
            if(!TextUtils.isEmpty(searchQuery))
                getFilter().filter(searchQuery);
            else {
                filteredStores.addAll(storeList);
                notifyItemRangeInserted(0, storeList.size());
            }

        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            notifyDataSetChanged();
        }
    }

    /**
     * Notifies removal of every old row, then insertion of the new ones, instead of a full
     * refresh; for example, 10 rows replaced by 3 send remove(0, 10) then insert(0, 3).
     */
    private void replaceVisibleStores(List<StoreList> storeList){
        int itemCount = 0;

        if(filteredStores != null) {
            itemCount = filteredStores.size();
            filteredStores.clear();
        }
        notifyItemRangeRemoved(0, itemCount);

        filteredStores.addAll(storeList);
        try {
            notifyItemRangeInserted(0, filteredStores.size());
        } catch(Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            notifyDataSetChanged();
        }
    }

    /**
     * Logs a store_visit analytics event with the store name and adds 1 to visit_count under
     * stores_profiles/<id> before navigating.
     */
    public void openStore(StoreList store) {

        Bundle params = new Bundle();
        params.putString("store_name", store.getName());
        FirebaseAnalytics.getInstance(context).logEvent("store_visit", params);

        AppUtils.incrementCounter("stores_profiles/"+ store.getStoreId(), "visit_count", 1, null);
        Restaurant r = new Restaurant();
        r.setStoreId(store.getStoreId());
        r.setStoreList(store);
        // Stores with isFields() open StoreFieldsFragment and the others StoreMenuFragment. Both
        // replace drawer_container under the tag "restaurantFragment" and go on the back stack
        // under different names, so back navigation returns to the list. context must be a
        // BasicActivity for the fragment manager cast.
        if (store.isFields()) {

            StoreFieldsFragment storeFieldsFragment = StoreFieldsFragment.newInstance(r);
            ((BasicActivity) context).getSupportFragmentManager()
                    .beginTransaction()
                    .setCustomAnimations(R.anim.slide_in_appear, R.anim.slide_in_disappear, R.anim.slide_away_appear, R.anim.slide_away_disappear)
                    .replace(R.id.drawer_container, storeFieldsFragment, "restaurantFragment")
                    .addToBackStack("TAG_FIELD_FRAGMENT")
                    .commit();
        }

        else {

            StoreMenuFragment menuFragment = StoreMenuFragment.newInstance(r, null);
            ((BasicActivity) context).getSupportFragmentManager()
                    .beginTransaction()
                    .setCustomAnimations(R.anim.slide_in_appear, R.anim.slide_in_disappear, R.anim.slide_away_appear, R.anim.slide_away_disappear)
                    .replace(R.id.drawer_container, menuFragment, "restaurantFragment")
                    .addToBackStack("TAG_MENU_CONTAINER_FRAGMENT")
                    .commit();
        }

    }
}
