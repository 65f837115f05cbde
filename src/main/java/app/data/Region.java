/*
 * Region record from the Firebase database. Equality and hashing use only the id. displayedName is
 * derived from the name map by AppUtils whenever setName runs. Ordering puts "all" placeholder
 * regions first and sorts the rest by displayed name. The two-argument constructor builds such a
 * placeholder for a country or parent zone.
 */
package app.data;

import android.content.Context;

import com.google.firebase.database.Exclude;
import com.google.firebase.database.PropertyName;

import app.auth.AppUtils;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import project.iobird.menutium.R;

public class Region implements Comparable<Region>, java.io.Serializable {

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null || Region.class != obj.getClass()) {
            return false;
        }
        Region strObj = (Region) obj;
        // Only ids are compared, so regions with the same id and different names are equal, and
        // two null ids are equal.
        return Objects.equals(id, strObj.id);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(id);
    }

    private String id;
    private String countryId;
    private String parentId;
    private Map<String, String> name;
    private boolean isActive;
    private String displayedName;

    public Region() {
    }

    @PropertyName("country_id")
    public String getCountryId() {
        return countryId;
    }

    @Exclude
    public String getDisplayedName(Context context) {
        // displayedName must have been set by setName, setDisplayedName or the two-argument
        // constructor first, or this throws NullPointerException; the "all" marker is shown
        // through the R.string.all resource.
        if (displayedName.equals("all")) {
            return context.getString(R.string.all);
        }
        return displayedName;
    }

    public String getId() {
        return id;
    }

    public Map<String, String> getName() {
        return name;
    }

    @PropertyName("level_one_zone_id")
    public String getParentId() {
        return parentId;
    }

    /**
     * Example: countryId "fr" with parentId null gives "fr_all", with parentId "p1" gives
     * "fr_p1_all"; any other region returns its id.
     */
    public String getTopicName() {
        if (displayedName.equals("all")) {
            if (parentId == null) {
                return countryId + "_" + "all";
            } else {
                return countryId + "_" + parentId + "_" + "all";
            }
        } else {
            return id;
        }
    }

    @PropertyName("is_active")
    public boolean isActive() {
        return isActive;
    }

    @PropertyName("is_active")
    public void setActive(boolean active) {
        isActive = active;
    }

    @PropertyName("country_id")
    public void setCountryId(String countryId) {
        this.countryId = countryId;
    }

    @Exclude
    public void setDisplayedName(String displayedName) {
        this.displayedName = displayedName;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setName(Map<String, String> name) {
        this.name = name;
        // Recomputing here keeps displayedName in step with each name map the database supplies.
        this.displayedName = AppUtils.getPreferredLanguageText(name);
    }

    @PropertyName("level_one_zone_id")
    public void setParentId(String parentId) {
        this.parentId = parentId;
    }

    /**
     * Builds a placeholder: active, named {"default": "all"}, with a null parentId, so
     * getTopicName uses the country-wide form.
     */
    public Region(String id, String countryId) {
        this.id = id;
        this.countryId = countryId;
        this.isActive = true;
        this.displayedName = "all";
        Map<String, String> name = new HashMap<>();
        name.put("default", this.displayedName);
        this.name = name;
    }

    @Override
    public int compareTo(Region region) {
        // "all" sorts before everything else. Example: "all" against "Paris" gives -1, and
        // "Berlin" against "Paris" falls through to a case-sensitive String.compareTo, which is
        // negative.
        if (this.displayedName.equals("all")) {
            return region.displayedName.equals("all") ? 0 : -1;
        }
        if (region.displayedName.equals("all")) {
            return 1;
        }
        return this.displayedName.compareTo(region.displayedName);
    }
}
