/*
 * Holds a store's service flags as mapped by Firebase Realtime Database, with in_store and
 * online_payment under snake_case keys. From the three ordering flags (in store, to go, delivery)
 * it works out whether the store takes orders at all, or only in one way. The loyalty and
 * onlinePayment flags are stored and read back but take part in no check here.
 */
package project.iobird.menutiumandroid.models;

import com.google.firebase.database.PropertyName;

import java.io.Serializable;

public class Services implements Serializable {

    /**
     * Each flag stays false until its setter runs.
     */
    private boolean inStore, togo, delivery, loyalty, onlinePayment;

    /**
     * Equality looks only at inStore, togo and delivery, so two objects that differ only in
     * loyalty or onlinePayment are equal.
     */
    @Override
    public boolean equals(Object obj) {
        if(obj instanceof Services) {
            Services services = (Services)obj;
            return this.inStore == services.isInStore() && this.togo == services.isTogo() &&
                    this.delivery == services.isDelivery();
        } else {
            return false;
        }
    }

    public Services() {}

    public boolean isDelivery() {
        return delivery;
    }

    @PropertyName("in_store")
    public boolean isInStore() {
        return inStore;
    }

    public boolean isLoyalty() {
        return loyalty;
    }

    @PropertyName("online_payment")
    public boolean isOnlinePayment() {
        return onlinePayment;
    }

    /**
     * True only when delivery is the one enabled ordering mode. Example: in store false, to go
     * false, delivery true gives true; turning to go on as well gives false.
     */
    public boolean isSupportingDeliveryOnly() {
        return !isInStore() && !isTogo() && isDelivery();
    }

    public boolean isSupportingInStoreOnly() {
        return isInStore() && !isTogo() && !isDelivery();
    }

    /**
     * It checks if any of the ordering (inStore, toGo, delivery) is supported in a store.
     *
     * @return false if all (inStore, toGo, delivery) are not supported, true otherwise.
     */
    public boolean isSupportingOrders() {
        return this.inStore || this.togo || this.delivery;
    }

    public boolean isSupportingTogoOnly() {
        return !isInStore() && isTogo() && !isDelivery();
    }

    public boolean isTogo() {
        return togo;
    }

    public void setDelivery(boolean delivery) {
        this.delivery = delivery;
    }

    @PropertyName("in_store")
    public void setInStore(boolean inStore) {
        this.inStore = inStore;
    }

    public void setLoyalty(boolean loyalty) {
        this.loyalty = loyalty;
    }

    @PropertyName("online_payment")
    public void setOnlinePayment(boolean onlinePayment) {
        this.onlinePayment = onlinePayment;
    }

    public void setTogo(boolean togo) {
        this.togo = togo;
    }

}
