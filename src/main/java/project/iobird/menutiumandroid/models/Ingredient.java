/*
 * Data holder for an ingredient's id, name and row, mapped by Gson through its Expose fields and
 * by the Firebase database through its getters and setters.
 */
package project.iobird.menutiumandroid.models;

import com.google.firebase.database.Exclude;
import com.google.gson.annotations.Expose;

import java.io.Serializable;

/**
 * A removable ingredient of a product, stored under products/<store>/<id>/ingredients/<id>.
 */
public class Ingredient implements Serializable {
    @Expose
    private String id;
    @Expose
    private String name;
    @Expose
    private int row;

    public Ingredient() {
    }

    /**
     * Exclude keeps id out of Firebase reads and writes, so it has to be set separately.
     */
    @Exclude
    public String getId() {
        return id;
    }

    @Exclude
    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getRow() {
        return row;
    }

    public void setRow(int row) {
        this.row = row;
    }
}
