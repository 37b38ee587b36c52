/*
 * A mutable record that the database fills from each customer child. FirebaseUI needs the empty
 * constructor and a getter and setter per field, matched by name to the stored keys. A key missing
 * from a record stays null here, which is how rows without a status, date or uid reach the
 * adapter.
 */
package com.alrato.servicesfinder;

/**
 * A customer record under "Registered Customers/<uid>", read back by property name.
 */
public class ModelClass {

    private String name, phone, city, bio, status, date, time, thumbUrl, imageUrl, userUid, username;

    /**
     * Required so the database can create an instance before it calls the setters.
     */
    public ModelClass() {
    }

    public String getName() { return name; }
    public void setName(String name) { this.name = name; }

    public String getPhone() { return phone; }
    public void setPhone(String phone) { this.phone = phone; }

    public String getCity() { return city; }
    public void setCity(String city) { this.city = city; }

    public String getBio() { return bio; }
    public void setBio(String bio) { this.bio = bio; }

    public String getStatus() { return status; }
    public void setStatus(String status) { this.status = status; }

    public String getDate() { return date; }
    public void setDate(String date) { this.date = date; }

    public String getTime() { return time; }
    public void setTime(String time) { this.time = time; }

    public String getThumbUrl() { return thumbUrl; }
    public void setThumbUrl(String thumbUrl) { this.thumbUrl = thumbUrl; }

    public String getImageUrl() { return imageUrl; }
    public void setImageUrl(String imageUrl) { this.imageUrl = imageUrl; }

    public String getUserUid() { return userUid; }
    public void setUserUid(String userUid) { this.userUid = userUid; }

    public String getUsername() { return username; }
    public void setUsername(String username) { this.username = username; }
}
