/*
 * Firebase model for a delivery agent, holding a name, a phone number, a picture and the id of the
 * agent's employer.
 */
package project.iobird.menutiumandroid.models;

import com.google.firebase.database.PropertyName;

import java.io.Serializable;

public class DeliveryAgent implements Serializable {
    private String name;
    private String phone;
    private Image image;
    private String employerId;

    public DeliveryAgent() {
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public Image getImage() {
        return image;
    }

    public void setImage(Image image) {
        this.image = image;
    }

    /**
     * Only employerId is renamed for Firebase, to "employer_id"; the other properties keep their
     * bean names, such as "phone" and "image".
     */
    @PropertyName("employer_id")
    public String getEmployerId() {
        return employerId;
    }

    @PropertyName("employer_id")
    public void setEmployerId(String employerId) {
        this.employerId = employerId;
    }
}
