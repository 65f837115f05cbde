/*
 * Firebase database bean linking a store id and a user uid under store_id and user_uid; the empty
 * constructor supports deserialization and the two-argument one builds new links.
 */
package app.data;

import com.google.firebase.database.PropertyName;

public class StoreUser {
    private String storeId;
    private String userUid;

    public StoreUser() {
    }

    @PropertyName("store_id")
    public String getStoreId() {
        return storeId;
    }

    @PropertyName("user_uid")
    public String getUserUid() {
        return userUid;
    }

    @PropertyName("store_id")
    public void setStoreId(String storeId) {
        this.storeId = storeId;
    }

    @PropertyName("user_uid")
    public void setUserUid(String userUid) {
        this.userUid = userUid;
    }

    public StoreUser(String storeId, String userUid) {
        this.storeId = storeId;
        this.userUid = userUid;
    }
}
