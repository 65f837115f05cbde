/*
 * Lists users from Reaction entries with photo and name, filters them by name, and opens a profile
 * screen when a row is tapped. `allUsers` is the source list that every filter pass reads, and
 * `items` is what the RecyclerView shows. The filter's matches go through replaceItems, which
 * sorts them by user id and copies them into `items`. setSourceUsers reloads `allUsers` and resets
 * `items` to all of it. The click handler casts the context to BasicActivity to run its fragment
 * transaction.
 */
package app.adapter;

import com.bumptech.glide.request.RequestOptions;
import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import cn.gavinliu.android.lib.shapedimageview.ShapedImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import app.auth.DebouncedClickListener;
import app.data.Reaction;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Pattern;

import project.iobird.menutium.R;
import project.iobird.menutiumandroid.OtherUserProfileFragment;
import project.iobird.menutiumandroid.controls.BasicActivity;
import project.iobird.menutiumandroid.controls.Constants;

public class UserSearchAdapter extends RecyclerView.Adapter<UserSearchAdapter.UserViewHolder> implements Filterable {
    public Context context;
    public List<Reaction> allUsers; // This is always used as the full list
    public final LayoutInflater inflater;
    public List<Reaction> items = new ArrayList<>(); // This is always used as the current list to be displayed

    public UserSearchAdapter(Context context, List<Reaction> allUsers, String key) {
        this.context = context;
        inflater = LayoutInflater.from(context);
        // Stored by reference, so setSourceUsers clearing and refilling it also changes the list
        // passed here.
        this.allUsers = allUsers;

        if (allUsers != null) {
            // `items` starts as a separate copy, so filtering can clear it without touching
            // `allUsers`.
            this.items.addAll(allUsers);
        }
    }

    @Override
    public int getItemCount() {
        return items != null ? items.size() : 0;
    }

    @Override
    public long getItemId(int i) {
        if (items != null && items.size() > 0) {
            // Ids come from each Reaction's hashCode. With an empty list the default id is
            // returned.
            return items.get(i).hashCode();
        } else {
            return super.getItemId(i);
        }
    }

    @Override
    public void onBindViewHolder(@NonNull UserViewHolder viewHolder, int position) {
        Reaction user = items != null ? items.get(position) : null;
        viewHolder.user = user;
        if (user != null) {
            // Rows without a photo URL skip Glide and show the placeholder directly. Glide also
            // shows the placeholder while loading and on error, and cross-fades the image in over
            // 1000 ms.
            if (!TextUtils.isEmpty(user.getUserProfilePhoto())) {
                Glide.with(context)
                        .load(user.getUserProfilePhoto())
                        .apply(Constants.getGlideRequestOptions(Constants.GlideQuality.LOW)
                                .centerCrop()
                                .placeholder(R.drawable.profile_photo_placeholder)
                                .error(R.drawable.profile_photo_placeholder))
                        .transition(DrawableTransitionOptions.withCrossFade(1000))
                        .into(viewHolder.photo);

            } else {
                viewHolder.photo.setImageDrawable(context.getResources().getDrawable(R.drawable.profile_photo_placeholder));
            }
            // A null or empty name shows the unnamed string resource.
            viewHolder.nameView.setText(!TextUtils.isEmpty(user.getUserName()) ? user.getUserName() : context.getString(R.string.unnamed));
        } else {
            // A null entry gets the placeholder photo and the literal text "Unknown".
            viewHolder.photo.setImageDrawable(context.getResources().getDrawable(R.drawable.profile_photo_placeholder));
            viewHolder.nameView.setText("Unknown");
        }
    }

    @NonNull
    @Override
    public UserViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int viewType) {
        final View view = inflater.inflate(R.layout.adapter_user_item, viewGroup, false);
        return new UserViewHolder(view);
    }

    @Override
    public Filter getFilter() {
        return new Filter() {
            @Override
            public FilterResults performFiltering(CharSequence constraint) {
                FilterResults results = new FilterResults();
                // Always start from the full list rather than the filtered list
                ArrayList<Reaction> matches = new ArrayList<>();

                // An empty constraint returns a copy of allUsers, which replaceItems then sorts by
                // user id.
                if (constraint == null || constraint.length() == 0) {
                    results.values = new ArrayList<>(allUsers);
                    results.count = allUsers.size();
                } else {
                    for (Reaction user : allUsers) {
                        try {
                            // The search text is matched literally, not as a pattern
                            if (user.getUserName().toUpperCase().matches(".*" + Pattern.quote(((String) constraint).toUpperCase()) + ".*")) {
                                matches.add(user);
                            }
                        } catch (Exception e) {
                            FirebaseCrashlytics.getInstance().recordException(e);
                        }
                    }
                    results.values = matches;
                    results.count = matches.size();
                }

                return results;
            }

            @Override
            public void publishResults(CharSequence constraint, FilterResults results) {
                try {
                    replaceItems((ArrayList<Reaction>) results.values);
                } catch (Exception ex) {

                }
            }
        };
    }

    /**
     * Case-insensitive ordering by user id: "alice" sorts before "Bob", and "bob" and "BOB"
     * compare equal.
     */
    public static int compareByUserId(Reaction o1, Reaction o2) {
        String s1 = o1.getUserId();
        String s2 = o2.getUserId();
        return s1.toUpperCase().compareTo(s2.toUpperCase());
    }

    /**
     * Orders by the uppercased user id like compareByUserId, except that a null or empty id is
     * replaced by the localized unnamed string and sorts where that string would.
     */
    private int compareByDisplayName(Reaction o1, Reaction o2) {
        // Get names
        String name1 = o1.getUserId() == null || o1.getUserId().equals("")? context.getString(R.string.unnamed) : o1.getUserId();
        String name2 = o2.getUserId() == null || o2.getUserId().equals("")? context.getString(R.string.unnamed) : o2.getUserId();

        return name1.toUpperCase().compareTo(name2.toUpperCase());
    }


    public class UserViewHolder extends RecyclerView.ViewHolder {
        public ShapedImageView photo;
        public TextView nameView;
        public Reaction user;

        public UserViewHolder(@NonNull View itemView) {
            super(itemView);

            photo = itemView.findViewById(R.id.search_user_photo);
            nameView = itemView.findViewById(R.id.search_user_name);
            itemView.setOnClickListener(new DebouncedClickListener() {
                @Override
                public void onSingleClick() {
                    // `user` is whatever was last bound to this holder, so the tapped row opens
                    // that user's profile. The fragment replaces the drawer container and is added
                    // to the back stack, so Back returns to the search list.
                    OtherUserProfileFragment fragment = OtherUserProfileFragment.newInstance("me", user.getUserId());

                    ((BasicActivity) context)
                            .getSupportFragmentManager()
                            .beginTransaction()
                            .setCustomAnimations(R.anim.slide_in_appear, R.anim.slide_in_disappear, R.anim.slide_away_appear, R.anim.slide_away_disappear)
                            .replace(R.id.drawer_container, fragment)
                            .addToBackStack(null)
                            .commit();
                }
            });
        }
    }

    public void replaceItems(List<Reaction> newItems) {
        if (newItems == null) {
            return;
        }
        try {
            // The incoming list is sorted in place before copying, so filter results always appear
            // in user-id order whatever the source order.
            Collections.sort(newItems, (o1, o2) -> compareByUserId(o1, o2));
            items.clear();
            items.addAll(newItems);
            notifyDataSetChanged();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public void setSourceUsers(List<Reaction> newItems) {
        if (newItems == null) {
            return;
        }
        try {
            // Update our main list of users (never used in UI, only for
            // initializing filtered lists)
            if (allUsers != null) {
                // Refilled in place so the list object shared with the constructor's caller holds
                // the new users.
                allUsers.clear();
                allUsers.addAll(newItems);
            } else {
                allUsers = new ArrayList<>();
                allUsers.addAll(newItems);
            }

            // Sort all
            Collections.sort(allUsers, (o1, o2) -> compareByDisplayName(o1, o2));

            // `items` is reset to the full sorted source, which discards any filter result
            // currently shown.
            items.clear();
            items.addAll(allUsers);

            notifyDataSetChanged();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
