/*
 * Shows each field of a restaurant as a row holding an image slider whose height depends on how
 * many fields there are. onBindViewHolder refills the row's FlipperLayout with one slide per field
 * image, or with a single fallback photo. Every slide opens StoreMenuFragment for that restaurant
 * at the tapped field. The shared fieldHeight is computed in the constructor and again in each
 * view holder, where it is applied to the slider. The context must be a BasicActivity for slide
 * clicks to navigate.
 */
package app.adapter;

import app.screens.StoreMenuFragment;
import app.slider.SlideItem;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import project.iobird.menutium.R;
import project.iobird.menutiumandroid.AutoImageFlipper.FlipperLayout;
import project.iobird.menutiumandroid.controls.BasicActivity;
import project.iobird.menutiumandroid.controls.Constants;
import project.iobird.menutiumandroid.models.Field;
import project.iobird.menutiumandroid.models.Image;
import project.iobird.menutiumandroid.models.Restaurant;

public class FieldAdapter extends RecyclerView.Adapter<FieldAdapter.FieldViewHolder> {

    private Context context;
    private Restaurant restaurant;
    private int fieldHeight;

    public FieldAdapter(Context context, Restaurant restaurant) {
        this.context = context;
        this.restaurant = restaurant;

        // Height is derived from the field count; if the count cannot be read, the variant without
        // a count is used.
        try{
            fieldHeight = Constants.heightField(context,restaurant.getFieldsList().size());
        }
        catch(Exception e){
            fieldHeight = Constants.heightField(context);
        }
    }

    @Override
    public int getItemCount() {
        return restaurant.getFieldsList().size();
    }

    @Override
    public long getItemId(int position) {
        // Item id is the field's hash code, so two equal fields give the same id.
        return restaurant.getFieldsList().get(position).hashCode();
    }

    @Override
    public void onBindViewHolder(@NonNull FieldViewHolder holder, int position) {
        holder.field = restaurant.getFieldsList().get(position);
        // Holders are recycled, so slides of the previously bound field are cleared before new
        // ones are added.
        holder.flipperLayout.removeAllSlides();

        try{
            holder.flipperLayout.setPagerLayoutTitle(holder.field.getName());
        } catch (Exception e){}

        // With images, one slide per image in the map's iteration order. Without, a single slide
        // uses the restaurant information photo, else the store list photo, else the bundled
        // splash drawable.
        if(holder.field.getImages() != null) {

            for (Image image : holder.field.getImages().values()) {

                final SlideItem slideItem = new SlideItem(context);
                slideItem.withImageUrl(image.getUrl())
                        .withScaleType(ImageView.ScaleType.CENTER_CROP)
                        .withTitle(holder.field.getName())
                        .withClickListener(clickedSlide -> openRestaurantPage(holder, clickedSlide));

                holder.flipperLayout.addSlide(slideItem);
            }
        } else {
            // Any failure while building the fallback slide is swallowed, leaving the row with no
            // slides.
            try {
                SlideItem slideItem = new SlideItem(context);

                if(restaurant.getInformation() != null && restaurant.getInformation().getPhoto() != null)
                    slideItem.withImageUrl(restaurant.getInformation().getPhoto().getUrl());

                else if(restaurant.getStoreList() != null && restaurant.getStoreList().getPhoto() != null)
                    slideItem.withImageUrl(restaurant.getStoreList().getPhoto().getUrl());

                else
                    slideItem.withImageRes(R.drawable.bg_splash);

                slideItem.withScaleType(ImageView.ScaleType.CENTER_CROP)
                        .withTitle(holder.field.getName())
                        .withClickListener(clickedSlide -> {
                            openRestaurantPageOnPhoto(holder, clickedSlide);
                        });
                holder.flipperLayout.addSlide(slideItem);
            } catch (Exception e){

            }

        }
    }

    @NonNull
    @Override
    public FieldViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {

        final View view = View.inflate(context, R.layout.field_item, null);

        return new FieldViewHolder(view);
    }

    /**
     * Contains information about a field which is visible to the user
     */
    public class FieldViewHolder extends RecyclerView.ViewHolder {
        @NonNull
        final FlipperLayout flipperLayout;

        Field field;

        FieldViewHolder(@NonNull View itemView) {
            super(itemView);
            this.flipperLayout = itemView.findViewById(R.id.field_flipper_layout);
            try {

                // Recomputes the shared fieldHeight with the same fallback as the constructor. If
                // both calls fail, the error is recorded and the slider keeps its layout height.
                fieldHeight = Constants.heightField(context,restaurant.getFieldsList().size());
            }
            catch(Exception e){
                try {
                    fieldHeight = Constants.heightField(context);
                }
                catch (Exception e1) {
                    FirebaseCrashlytics.getInstance().recordException(e1);
                    return;
                }
            }

            try {
                // Only the slider's height is changed, not the row's own layout parameters.
                ViewGroup.LayoutParams lp = flipperLayout.getLayoutParams();
                lp.height = fieldHeight;
                flipperLayout.setLayoutParams(lp);
            }
            catch (Exception e){
                FirebaseCrashlytics.getInstance().recordException(e);
            }
        }
    }

    /**
     * Replaces drawer_container with the store menu opened at this holder's field. The fragment is
     * tagged restaurantFragment and pushed on the back stack so Back returns to the field list.
     */
    private void openRestaurantPage(FieldViewHolder holder, SlideItem slideItem) {
        StoreMenuFragment newFragment = StoreMenuFragment.newInstance(
                restaurant,
                holder.field.getFieldId()
        );

        ((BasicActivity) context).getSupportFragmentManager().beginTransaction()
                .setCustomAnimations(R.anim.slide_in_appear, R.anim.slide_in_disappear,
                        R.anim.slide_away_appear, R.anim.slide_away_disappear)
                .replace(R.id.drawer_container, newFragment,"restaurantFragment")
                .addToBackStack("TAG_MENU_CONTAINER_FRAGMENT")
                .commit();
    }
    /**
     * Performs the same transaction as openRestaurantPage; the fallback photo slide uses this one.
     */
    private void openRestaurantPageOnPhoto(FieldViewHolder holder, SlideItem slideItem) {
        StoreMenuFragment newFragment = StoreMenuFragment.newInstance(
                restaurant,
                holder.field.getFieldId()
        );

        ((BasicActivity) context).getSupportFragmentManager().beginTransaction()
                .setCustomAnimations(R.anim.slide_in_appear, R.anim.slide_in_disappear,
                        R.anim.slide_away_appear, R.anim.slide_away_disappear)
                .replace(R.id.drawer_container, newFragment,"restaurantFragment")
                .addToBackStack("TAG_MENU_CONTAINER_FRAGMENT")
                .commit();
    }
}
