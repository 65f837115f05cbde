/*
 * Adds a table number to an order and stores it under table_number.
 */
package project.iobird.menutiumandroid.models;

import com.google.firebase.database.PropertyName;

public class InStoreOrder extends Order {

    private int tableNumber;

    /**
     * Both annotation types are present, so the Realtime Database and Firestore mappers use the
     * same key.
     */
    @PropertyName("table_number")
    @com.google.firebase.firestore.PropertyName("table_number")
    public int getTableNumber() {
        return this.tableNumber;
    }

    @PropertyName("table_number")
    @com.google.firebase.firestore.PropertyName("table_number")
    public void setTableNumber(int tableNumber) {
        this.tableNumber = tableNumber;
    }
}
