/*
 * Describes one choice on a product with its quantity limits and elements, and also serves as the
 * per-line selection holder. The copy constructor takes the settings without any elements, and
 * setSelectedElement and removeElementFromSelection then grow and shrink the chosen elements. Gson
 * uses the SerializedName keys and Firebase the PropertyName accessors, both with the same
 * snake_case names.
 */
package project.iobird.menutiumandroid.models;

import androidx.annotation.NonNull;

import com.google.firebase.database.Exclude;
import com.google.firebase.database.PropertyName;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A choice to make on a product (size, side...). In a cart line it holds the chosen elements.
 */
public class Option implements Serializable, Comparable<Option> {
    @Expose
    @SerializedName("option_id")
    private String optionID;
    @Expose
    private String name;
    @Expose
    @SerializedName("min_quantity")
    private Integer minQuantity;
    @Expose
    @SerializedName("max_quantity")
    private Integer maxQuantity;
    @Expose
    private Map<String, Element> elements;
    /**
     * Single chosen element of orders made before elements became a map.
     */
    @Expose
    private Element element;
    @Expose
    private int row;

    public Option() {
    }

    /**
     * A selection holder for the option: same settings, no element chosen yet.
     */
    public Option(Option option) {
        // elements and element stay null, so the holder starts with nothing selected whatever the
        // source option contains.
        this.optionID = option.optionID;
        this.name = option.name;
        this.minQuantity = option.minQuantity;
        this.maxQuantity = option.maxQuantity;
        this.row = option.row;
    }

    @PropertyName("option_id")
    public String getOptionID() {
        return optionID;
    }

    @PropertyName("option_id")
    public void setOptionID(String optionID) {
        this.optionID = optionID;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @PropertyName("min_quantity")
    public Integer getMinQuantity() {
        return minQuantity;
    }

    @PropertyName("min_quantity")
    public void setMinQuantity(Integer minQuantity) {
        this.minQuantity = minQuantity;
    }

    @PropertyName("max_quantity")
    public Integer getMaxQuantity() {
        return maxQuantity;
    }

    @PropertyName("max_quantity")
    public void setMaxQuantity(Integer maxQuantity) {
        this.maxQuantity = maxQuantity;
    }

    public Map<String, Element> getElements() {
        return elements;
    }

    public void setElements(Map<String, Element> elements) {
        this.elements = elements;
    }

    public Element getElement() {
        return element;
    }

    public void setElement(Element element) {
        this.element = element;
    }

    public int getRow() {
        return row;
    }

    public void setRow(int row) {
        this.row = row;
    }

    @Exclude
    public void setSelectedElement(String elementId, Element element) {
        // Creates the map on first use; LinkedHashMap keeps elements in the order they were
        // picked, and a repeated elementId replaces the earlier element in its original place.
        if (elements == null) elements = new LinkedHashMap<>();
        elements.put(elementId, element);
    }

    /**
     * Drops the element from the selection; an empty selection becomes null again.
     */
    @Exclude
    public void removeElementFromSelection(String elementId) {
        if (elements == null) return;
        elements.remove(elementId);
        // Going back to null makes an option with nothing chosen look the same as a fresh copy,
        // which setSelectedElement later refills.
        if (elements.isEmpty()) elements = null;
    }

    @Override
    public int compareTo(@NonNull Option other) {
        // Ordered by row only; two options on the same row compare as equal whatever their names.
        return Integer.compare(row, other.row);
    }
}
