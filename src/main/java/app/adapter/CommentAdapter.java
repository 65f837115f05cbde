/*
 * Shows a list of Comment objects as rows with the author's photo and name, the text, an optional
 * link preview and a time label measured against a server-corrected clock. Callers change the list
 * through addComment, prependComments, replaceComments and clearComments, which notify
 * RecyclerView; the first three create the list when it is null. onBindViewHolder stores the bound
 * comment in its holder, so the click listeners set once at creation open the profile of whichever
 * author the row currently shows. Link metadata fetched for a comment is stored back on it, so a
 * later binding of that comment skips the fetch.
 */
package app.adapter;

import org.apache.commons.lang3.time.DateUtils;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import app.imaging.GlideApp;
import com.bumptech.glide.request.RequestOptions;
import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.res.ResourcesCompat;
import androidx.recyclerview.widget.RecyclerView;

import de.hdodenhof.circleimageview.CircleImageView;

import app.auth.DebouncedClickListener;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import project.iobird.menutium.R;
import project.iobird.menutiumandroid.DrawerActivity;
import project.iobird.menutiumandroid.OtherUserProfileFragment;
import project.iobird.menutiumandroid.RichLinkPreview.RichLinkView;
import project.iobird.menutiumandroid.RichLinkPreview.ViewListener;
import project.iobird.menutiumandroid.controls.BasicActivity;
import project.iobird.menutiumandroid.controls.Constants;
import project.iobird.menutiumandroid.models.Comment;

public class CommentAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * A profile tap casts this to DrawerActivity, so that is the context expected.
     */
    public Context context;
    /**
     * May be null; the mutating methods create it on demand, and rows follow its order.
     */
    public List<Comment> comments;
    public LayoutInflater inflater;


    public CommentAdapter(Context context, List<Comment> comments) {
        this.context = context;
        this.comments = comments;
        this.inflater = LayoutInflater.from(context);
    }

    /**
     * Appends at the end and notifies that single index, e.g. a list of 4 gets the new comment at
     * index 4.
     */
    public void addComment(Comment comment) {
        if (this.comments == null) {
            this.comments = new ArrayList<>();
        }
        this.comments.add(comment);

        notifyItemInserted(comments.size() - 1);
    }

    /**
     * Reverses the caller's list in place, then puts it before the existing comments: [c3, c2, c1]
     * becomes [c1, c2, c3, old…]. A null this.comments is created first.
     */
    public void prependComments(List<Comment> newComments) {
        try {
            if (this.comments == null) {
                this.comments = new ArrayList<>();
            }
            Collections.reverse(newComments);
            this.comments.addAll(0, newComments);
            // A full refresh rather than a range insert, so every visible row is rebound.
            notifyDataSetChanged();
        }catch (Exception e){
        }
    }

    /**
     * Does nothing while the list is null.
     */
    public void clearComments(){
        try{
            if(this.comments != null) {
                this.comments.clear();
                notifyDataSetChanged();
            }
        }catch (Exception e){
        }
    }

    /**
     * Its comment field is replaced at every bind and read by the click listeners at tap time.
     */
    public class CommentViewHolder extends RecyclerView.ViewHolder {
        public CircleImageView profilePhoto;
        public TextView authorName, timeText, commentText;
        public RichLinkView linkPreview;
        public Comment comment;

        public CommentViewHolder(@NonNull View itemView) {
            super(itemView);
            profilePhoto = itemView.findViewById(R.id.image_comment_profile_photo);
            authorName = itemView.findViewById(R.id.text_comment_name);
            timeText = itemView.findViewById(R.id.text_comment_time);
            commentText = itemView.findViewById(R.id.text_comment_text);
            linkPreview = itemView.findViewById(R.id.commentLinkPreview);

            profilePhoto.setOnClickListener(new DebouncedClickListener() {
                @Override
                public void onSingleClick() {
                    // Replaces drawer_container with the author's profile and adds the transaction
                    // to the back stack, so Back returns to the comments.
                    if(context != null){
                        OtherUserProfileFragment userProfileFragment = OtherUserProfileFragment.newInstance("me",comment.getAuthorId());
                            ((DrawerActivity) context).getSupportFragmentManager()
                                    .beginTransaction()
                                    .setCustomAnimations(
                                            R.anim.slide_in_appear,
                                            R.anim.slide_in_disappear,
                                            R.anim.slide_away_appear,
                                            R.anim.slide_away_disappear
                                    )
                                    .replace(R.id.drawer_container, userProfileFragment)
                                    .addToBackStack(null)
                                    .commit();
                    }
                }
            });

            authorName.setOnClickListener(new DebouncedClickListener() {
                @Override
                public void onSingleClick() {
                // Routes through the photo's listener, so both views share one handler.
                profilePhoto.performClick();
                }
            });
        }
    }

    @Override
    public int getItemCount() {
        // A null or empty list counts as zero rows.
        if(this.comments != null && !this.comments.isEmpty()) {
            return this.comments.size();
        }
        else{
            return 0;
        }
    }

    @Override
    public long getItemId(int position) {
        // The id comes from the comment's hashCode, so comments with equal hashes share an id.
        return comments.get(position).hashCode();
    }

    /**
     * A null argument leaves the list untouched. The input is copied and then the adapter's own
     * list is reversed, not the caller's: [c3, c2, c1] becomes [c1, c2, c3].
     */
    public void replaceComments(List<Comment> comments) {
        if(comments == null){
            return;
        }
        try {
            if(this.comments != null) {
                this.comments.clear();
            }
            else {
                this.comments = new ArrayList<>();
            }
            this.comments.addAll(0, comments);
            Collections.reverse(this.comments);
            notifyDataSetChanged();
        }catch (Exception e){
        }
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        CommentViewHolder commentViewHolder = (CommentViewHolder) holder;

        Comment comment = null;

        // With a null list, comment stays null and the row is left as it was.
        if(comments != null){
            comment = comments.get(position);
        }

        commentViewHolder.comment = comment;

        if(commentViewHolder.comment != null) {

            // Set profile photo
            if(!TextUtils.isEmpty(commentViewHolder.comment.getAuthorProfilePhoto())) {

                // Center-cropped low-quality load, with the profile placeholder shown during
                // loading and on error.
                GlideApp.with(context).load(commentViewHolder.comment.getAuthorProfilePhoto())
                .apply(Constants.getGlideRequestOptions(Constants.GlideQuality.LOW)
                    .centerCrop()
                .placeholder(R.drawable.profile_photo_placeholder)
                .error(R.drawable.profile_photo_placeholder))
                .transition(DrawableTransitionOptions.withCrossFade(1000))
                .into(commentViewHolder.profilePhoto);

            } else {
                // Without a URL the placeholder is set directly, which also replaces a photo left
                // from the holder's previous binding.
                commentViewHolder.profilePhoto.setImageDrawable(ResourcesCompat.getDrawable(context.getResources(), R.drawable.profile_photo_placeholder, null));
            }

            // Set link preview
            if (commentViewHolder.comment.getLink() != null) {

                commentViewHolder.linkPreview.setVisibility(View.VISIBLE);

                // Metadata already cached on the comment and marked loaded is reused without
                // fetching.
                if (commentViewHolder.comment.getLinkData() != null && commentViewHolder.comment.getLinkData().isLoaded()) {

                    commentViewHolder.linkPreview.setMetaData(commentViewHolder.comment.getLinkData());
                    commentViewHolder.linkPreview.initView();

                } else {

                    commentViewHolder.linkPreview.inflateView();
                    // The comment bound at request time is captured, so the fetched metadata is
                    // stored on that comment.
                    final Comment linkedComment = commentViewHolder.comment;
                    commentViewHolder.linkPreview.setLink(commentViewHolder.comment.getLink(), new ViewListener() {
                        @Override
                        public void onSuccess(boolean status) {
                            linkedComment.setLinkData(commentViewHolder.linkPreview.getMetaData());
                        }

                        @Override
                        public void onError(Exception e) {
                            // A failed fetch hides the preview.
                            commentViewHolder.linkPreview.setVisibility(View.GONE);
                        }
                    });

                }
            } else {
                commentViewHolder.linkPreview.setVisibility(View.GONE);
            }

            // Set author name
            if(!TextUtils.isEmpty(commentViewHolder.comment.getAuthorName())) {
                commentViewHolder.authorName.setText(commentViewHolder.comment.getAuthorName());
            } else {
                commentViewHolder.authorName.setText("  ");
            }

            // Set comment text
            if (!TextUtils.isEmpty(commentViewHolder.comment.getText())){
                commentViewHolder.commentText.setVisibility(View.VISIBLE);
                commentViewHolder.commentText.setText(commentViewHolder.comment.getText());
            } else {
                commentViewHolder.commentText.setVisibility(View.GONE);
            }

            // Set comment time
            Date now = new Date(System.currentTimeMillis() - BasicActivity.timeDifferenceFromServer);
            Date thisDate = commentViewHolder.comment.getCreatedAt();

            if (DateUtils.isSameDay(now, thisDate)) {

                long diff = now.getTime() - thisDate.getTime();
                // Examples: 30 s gives just_now, 150000 ms gives 2 minutes, and 7500000 ms gives 2
                // hours; a negative difference also gives just_now.
                if (diff < 60000L) {
                    commentViewHolder.timeText.setText(context.getString(R.string.just_now));
                } else if (diff < 3600000L) {
                    int minutes = (int)(diff / 60000);
                    commentViewHolder.timeText.setText(
                            context.getResources()
                                    .getQuantityString(R.plurals.minutes, minutes, minutes));
                } else if (diff < 86400000L) {
                    int hours = (int) (diff / 3600000);
                    commentViewHolder.timeText.setText(
                            context.getResources()
                                    .getQuantityString(R.plurals.hours, hours, hours));
                }

            } else if (DateUtils.isSameDay(DateUtils.addDays(thisDate, 1), now)) {

                // created the day before
                CharSequence time = SimpleDateFormat.getTimeInstance(SimpleDateFormat.SHORT).format(thisDate);
                commentViewHolder.timeText.setText(context.getString(R.string.date_header_yesterday, time));

            } else {

                // Older comments show a short date and time in the default locale.
                CharSequence dateTimeText = SimpleDateFormat.getDateTimeInstance(SimpleDateFormat.SHORT, SimpleDateFormat.SHORT).format(thisDate);
                commentViewHolder.timeText.setText(dateTimeText);
            }
        }
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches the row itself.
        View view = this.inflater.inflate(R.layout.adapter_comment_item, parent, false);
        return new CommentViewHolder(view);
    }
}
