/*
 * Holds one country's settings: id, flag, active flag, localized name maps for the country and its
 * two subdivision levels, currency and number formatting, database name and map coordinates. Gson
 * maps the fields through @SerializedName, while Firebase Realtime Database maps the accessors
 * through @PropertyName, so the two formats keep separate key lists. Setting the name map also
 * fills displayedName, which drives sorting through compareTo; equality and hashing use only the
 * id.
 */
package project.iobird.menutiumandroid.models;

import androidx.annotation.NonNull;

import com.google.firebase.database.Exclude;
import com.google.firebase.database.PropertyName;
import com.google.gson.Gson;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import app.auth.AppUtils;

import java.io.Serializable;
import java.util.Map;
import java.util.Objects;

public class Country implements Serializable, Comparable<Country> {

    @SerializedName("id")
    @Expose
    private String id;
    @SerializedName("flag_url")
    @Expose
    private String flagUrl;
    /**
     * Gson reads and writes this under "is_Active", whereas the Firebase accessors below use
     * "is_active", so a rename has to be made in both places.
     */
    @SerializedName("is_Active")
    @Expose
    private boolean isActive;
    @SerializedName("name")
    @Expose
    private Map<String, String> name;
    @SerializedName("level_one_name")
    @Expose
    private Map<String, String> levelOneName;
    @SerializedName("level_two_name")
    @Expose
    private Map<String, String> levelTwoName;
    @SerializedName("currency")
    @Expose
    private String currency;
    /**
     * The Gson key "decimal_points_digits" differs from the Firebase key "decimal_point_digits"
     * used on the accessors.
     */
    @SerializedName("decimal_points_digits")
    @Expose
    private int decimalPointDigits;
    @SerializedName("decimal_separator")
    @Expose
    private String decimalSeparator;
    @SerializedName("thousands_separator")
    @Expose
    private String thousandsSeparator;
    @SerializedName("database_name")
    @Expose
    private String databaseName;
    @SerializedName("lat")
    @Expose
    private double latitude;
    @SerializedName("lng")
    @Expose
    private double longitude;
    @SerializedName("displayed_name")
    @Expose
    private String displayedName;

    /**
     * Assigns the name map directly instead of through setName, so displayedName stays null until
     * setName or setDisplayedName is called, and compareTo needs it set.
     */
    public Country(String id, String flagUrl, boolean isActive, Map<String, String> name, Map<String, String> levelOneName, Map<String, String> levelTwoName, String currency, int decimalPointDigits, String decimalSeparator, String thousandsSeparator, String databaseName, double latitude, double longitude) {
        this.id = id;
        this.flagUrl = flagUrl;
        this.isActive = isActive;
        this.name = name;
        this.levelOneName = levelOneName;
        this.levelTwoName = levelTwoName;
        this.currency = currency;
        this.decimalPointDigits = decimalPointDigits;
        this.decimalSeparator = decimalSeparator;
        this.thousandsSeparator = thousandsSeparator;
        this.databaseName = databaseName;
        this.latitude = latitude;
        this.longitude = longitude;
    }

    /**
     * No-argument constructor that Firebase uses before it fills the properties through the
     * setters.
     */
    public Country() {
    }

    @Exclude
    public String getDisplayedName() {
        return displayedName;
    }

    @Exclude
    public void setDisplayedName(String displayedName) {
        this.displayedName = displayedName;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    @PropertyName("flag_url")
    public String getFlagUrl() {
        return flagUrl;
    }

    @PropertyName("flag_url")
    public void setFlagUrl(String flagUrl) {
        this.flagUrl = flagUrl;
    }

    @PropertyName("is_active")
    public boolean isActive() {
        return isActive;
    }

    @PropertyName("is_active")
    public void setActive(boolean active) {
        isActive = active;
    }

    public Map<String, String> getName() {
        return name;
    }

    /**
     * Firebase calls this for the "name" property, so every Firebase-loaded Country gets
     * displayedName here. A map that AppUtils.isMapEmpty reports as empty yields "Unknown";
     * otherwise the label is the text that AppUtils.getPreferredLanguageText selects from the map.
     */
    public void setName(Map<String, String> name) {
        this.name = name;
        if (AppUtils.isMapEmpty(name)) {
            displayedName = "Unknown";
        } else
            displayedName = AppUtils.getPreferredLanguageText(name);
    }

    @PropertyName("level_one_name")
    public Map<String, String> getLevelOneName() {
        return levelOneName;
    }

    @PropertyName("level_one_name")
    public void setLevelOneName(Map<String, String> levelOneName) {
        this.levelOneName = levelOneName;
    }

    @PropertyName("level_two_name")
    public Map<String, String> getLevelTwoName() {
        return levelTwoName;
    }

    @PropertyName("level_two_name")
    public void setLevelTwoName(Map<String, String> levelTwoName) {
        this.levelTwoName = levelTwoName;
    }

    public String getCurrency() {
        return currency;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }

    @PropertyName("decimal_point_digits")
    public int getDecimalPointDigits() {
        return decimalPointDigits;
    }

    @PropertyName("decimal_point_digits")
    public void setDecimalPointDigits(int decimalPointDigits) {
        this.decimalPointDigits = decimalPointDigits;
    }

    @PropertyName("decimal_separator")
    public String getDecimalSeparator() {
        return decimalSeparator;
    }

    @PropertyName("decimal_separator")
    public void setDecimalSeparator(String decimalSeparator) {
        this.decimalSeparator = decimalSeparator;
    }

    @PropertyName("thousands_separator")
    public String getThousandsSeparator() {
        return thousandsSeparator;
    }

    @PropertyName("thousands_separator")
    public void setThousandsSeparator(String thousandsSeparator) {
        this.thousandsSeparator = thousandsSeparator;
    }

    @PropertyName("database_name")
    public String getDatabaseName() {
        return databaseName;
    }

    @PropertyName("database_name")
    public void setDatabaseName(String databaseName) {
        this.databaseName = databaseName;
    }

    @PropertyName("lat")
    public double getLatitude() {
        return latitude;
    }

    @PropertyName("lat")
    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    @PropertyName("lng")
    public double getLongitude() {
        return longitude;
    }

    @PropertyName("lng")
    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    @Override
    @NonNull
    public String toString() {
        // Builds a fresh Gson with default settings, so every non-transient field is written, not
        // only the @Expose ones; every field here carries @Expose anyway.
        return new Gson().toJson(this);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        Country country = (Country) o;
        // Compares only the id, so two instances with the same id but different names or flags are
        // equal; this matches hashCode below.
        return Objects.equals(id, country.id);
    }

    @Override
    public int hashCode() {
        return Objects.hash(id);
    }

    @Override
    public int compareTo(Country country) {
        // Orders by displayedName in String's natural order, which is case-sensitive, so "Zambia"
        // sorts before "albania". Both instances need a non-null displayedName or this throws
        // NullPointerException, and two different ids with the same label compare as 0.
        return displayedName.compareTo(country.displayedName);
    }
}
