/*
 * Maps a user's profile between Firestore and the app. Firestore fills it through the no-argument
 * constructor and the setters, and writes it through the getters. @PropertyName gives snake_case
 * keys to the order-sharing scope, the last location and the last payment type, and @Exclude keeps
 * the uid out of the mapped data. The copy constructor gives a separate profile object whose
 * fields can be reassigned without touching the source.
 */
package project.iobird.menutiumandroid.models;

import com.google.firebase.firestore.Exclude;
import com.google.firebase.firestore.PropertyName;

import java.io.Serializable;
import java.util.Date;

/**
 * A user's profile, Firestore users_profiles/{uid}. The uid is the document id and is not stored.
 */
public class UserProfile implements Serializable {
    /**
     * Filled only through setUid or the copy constructor, because the Firestore mapping skips its
     * accessors.
     */
    private String uid;
    private String name;
    private String email;
    private String phone;
    private Image photo;
    private Date birthdate;
    private String gender;
    private String ordersShareScope;
    private String lastLocation;
    private String address;
    private String lastPaymentType;

    /**
     * Firestore's object mapping needs this public no-argument constructor.
     */
    public UserProfile() {
    }

    /**
     * A copy of the profile; an empty profile when there is none.
     */
    public UserProfile(UserProfile profile) {
        // A null source leaves every field null, the same as the no-argument constructor.
        if (profile == null) return;
        // Fields are copied by reference, so the copy and the source share the same photo Image
        // and birthdate Date objects, and a change made inside one of those shows in both.
        this.uid = profile.uid;
        this.name = profile.name;
        this.email = profile.email;
        this.phone = profile.phone;
        this.photo = profile.photo;
        this.birthdate = profile.birthdate;
        this.gender = profile.gender;
        this.ordersShareScope = profile.ordersShareScope;
        this.lastLocation = profile.lastLocation;
        this.address = profile.address;
        this.lastPaymentType = profile.lastPaymentType;
    }

    @Exclude
    public String getUid() { return uid; }

    @Exclude
    public void setUid(String uid) { this.uid = uid; }

    public String getName() { return name; }

    public void setName(String name) { this.name = name; }

    public String getEmail() { return email; }

    public void setEmail(String email) { this.email = email; }

    public String getPhone() { return phone; }

    public void setPhone(String phone) { this.phone = phone; }

    public Image getPhoto() { return photo; }

    public void setPhoto(Image photo) { this.photo = photo; }

    public Date getBirthdate() { return birthdate; }

    public void setBirthdate(Date birthdate) { this.birthdate = birthdate; }

    public String getGender() { return gender; }

    public void setGender(String gender) { this.gender = gender; }

    @PropertyName("orders_share_scope")
    public String getOrdersShareScope() { return ordersShareScope; }

    @PropertyName("orders_share_scope")
    public void setOrdersShareScope(String ordersShareScope) { this.ordersShareScope = ordersShareScope; }

    @PropertyName("last_location")
    public String getLastLocation() { return lastLocation; }

    @PropertyName("last_location")
    public void setLastLocation(String lastLocation) { this.lastLocation = lastLocation; }

    public String getAddress() { return address; }

    public void setAddress(String address) { this.address = address; }

    @PropertyName("last_payment_type")
    public String getLastPaymentType() { return lastPaymentType; }

    @PropertyName("last_payment_type")
    public void setLastPaymentType(String lastPaymentType) { this.lastPaymentType = lastPaymentType; }
}
