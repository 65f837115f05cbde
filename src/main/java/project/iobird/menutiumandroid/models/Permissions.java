/*
 * Holds a store's on/off feature flags, three of them stored under snake_case keys through
 * Firebase Realtime Database annotations. A new instance starts with every flag false, and the
 * mapper or callers then fill the flags through the setters. The acquired helpers combine the
 * three ordering flags inStore, togo and delivery into single-mode and any-mode checks. Equality
 * compares flag values rather than identity.
 */
package project.iobird.menutiumandroid.models;

import com.google.firebase.database.PropertyName;

import java.io.Serializable;

public class Permissions implements Serializable {
    private boolean inStore, togo, delivery;
    private boolean loyalty, notifications;
    private boolean publish, appOwner;
    private boolean fields;
    private boolean onlinePayment;

    /**
     * The explicit false assignments match Java's defaults; a public no-argument constructor is
     * what the Firebase mapper needs before it applies the setters.
     */
    public Permissions() {
        inStore = false;
        togo = false;
        delivery = false;
        loyalty = false;
        notifications = false;
        publish = false;
        appOwner = false;
        fields = false;
        onlinePayment = false;
    }

    /**
     * True only for inStore=false, togo=false, delivery=true; adding any second ordering flag
     * makes it false.
     */
    public boolean acquiredDeliveryPermissionOnly() {
        return !isInStore() && !isTogo() && isDelivery();
    }

    public boolean acquiredInStorePermissionOnly() {
        return isInStore() && !isTogo() && !isDelivery();
    }

    /**
     * True when at least one of the three ordering flags is set; it reads the fields directly
     * where the sibling checks use getters, with the same result.
     */
    public boolean acquiredOnlineOrdersPermissions() {
        return (inStore || togo || delivery);
    }

    public boolean acquiredTogoPermissionOnly() {
        return !isInStore() && isTogo() && !isDelivery();
    }

    /**
     * Equal when the eight flags inStore through fields all match; onlinePayment takes no part,
     * and a null or non-Permissions argument gives false.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj instanceof Permissions) {
            return ((inStore == ((Permissions) obj).isInStore()) &&
                    (togo == ((Permissions) obj).isTogo()) &&
                    (delivery == ((Permissions) obj).isDelivery()) &&
                    (loyalty == ((Permissions) obj).isLoyalty()) &&
                    (notifications == ((Permissions) obj).isNotifications()) &&
                    (publish == ((Permissions) obj).isPublish()) &&
                    (appOwner == ((Permissions) obj).isAppOwner()) &&
                    (fields == ((Permissions) obj).isFields()));
        }
        return false;
    }

    /**
     * The same key on both getter and setter keeps reads and writes of this flag on "app_owner"
     * instead of the name derived from the method.
     */
    @PropertyName("app_owner")
    public boolean isAppOwner() {
        return appOwner;
    }

    public boolean isDelivery() {
        return delivery;
    }

    public boolean isFields() {
        return fields;
    }

    @PropertyName("in_store")
    public boolean isInStore() {
        return inStore;
    }

    public boolean isLoyalty() {
        return loyalty;
    }

    public boolean isNotifications() {
        return notifications;
    }

    @PropertyName("online_payment")
    public boolean isOnlinePayment() {
        return onlinePayment;
    }

    public boolean isPublish() {
        return publish;
    }

    public boolean isTogo() {
        return togo;
    }

    @PropertyName("app_owner")
    public void setAppOwner(boolean appOwner) {
        this.appOwner = appOwner;
    }

    public void setDelivery(boolean delivery) {
        this.delivery = delivery;
    }

    public void setFields(boolean fields) {
        this.fields = fields;
    }

    @PropertyName("in_store")
    public void setInStore(boolean inStore) {
        this.inStore = inStore;
    }

    public void setLoyalty(boolean loyalty) {
        this.loyalty = loyalty;
    }

    public void setNotifications(boolean notifications) {
        this.notifications = notifications;
    }

    @PropertyName("online_payment")
    public void setOnlinePayment(boolean onlinePayment) {
        this.onlinePayment = onlinePayment;
    }

    public void setPublish(boolean publish) {
        this.publish = publish;
    }

    public void setTogo(boolean togo) {
        this.togo = togo;
    }

}
