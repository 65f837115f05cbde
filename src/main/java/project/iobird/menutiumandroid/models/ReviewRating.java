/*
 * Holds one rating entry, an id with an optional comment and an Integer score. It also gives
 * entries a sort order: entries with a non-empty id come before empty ones, then "order" comes
 * before "delivery", which comes before any other id.
 */
package project.iobird.menutiumandroid.models;

import android.text.TextUtils;

import java.io.Serializable;

public class ReviewRating implements Serializable, Comparable<ReviewRating>{

    private String id, comment;
    private Integer rating;

    @Override
    public int compareTo(ReviewRating otherReviewRating) {

        // TextUtils.isEmpty treats null and "" alike. Example: this id "delivery" against "order":
        // both are non-empty and this one is not "order", but the other is, so 1 puts "order"
        // first. Two other non-empty ids tie at 0.
        if(TextUtils.isEmpty(otherReviewRating.getId()) && TextUtils.isEmpty(id)) {
            return 0;
        } else if (TextUtils.isEmpty(otherReviewRating.getId()) && !TextUtils.isEmpty(id)) {
            return -1;
        } else if (!TextUtils.isEmpty(otherReviewRating.getId()) && TextUtils.isEmpty(id)) {
            return 1;
        } else if (id.equals("order")) {
            return -1;
        } else if (otherReviewRating.getId().equals("order")) {
            return 1;
        } else if (id.equals("delivery")) {
            return -1;
        } else if (otherReviewRating.getId().equals("delivery")) {
            return 1;
        } else {
            return 0;
        }

    }

    public String getComment() {
        return comment;
    }

    public String getId() {
        return id;
    }

    public Integer getRating() {
        return rating;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setRating(Integer rating) {
        this.rating = rating;
    }
}
