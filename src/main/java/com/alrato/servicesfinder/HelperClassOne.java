/*
 * An immutable value holder for one service provider. The constructor takes all eleven values at
 * once, and the getters hand them back, which is how a Realtime Database write of this object
 * names its keys. There is no no-argument constructor and there are no setters, so the database
 * cannot map a snapshot back into this type; it is only written.
 */
package com.alrato.servicesfinder;

/**
 * A service provider's record under "<category>/<username>", stored by its getters.
 */
public class HelperClassOne {

    private double longitude, latitude;
    private String name, phone, description, shopName, userPassword, username, email, date, uid;

    /**
     * Argument order matters. Longitude comes before latitude, and a caller that swaps them stores
     * a wrong position without any error.
     */
    public HelperClassOne(double longitude, double latitude, String name, String phone, String description,
                          String shopName, String userPassword, String username, String email, String date, String uid) {
        this.longitude = longitude;
        this.latitude = latitude;
        this.name = name;
        this.phone = phone;
        this.description = description;
        this.shopName = shopName;
        this.userPassword = userPassword;
        this.username = username;
        this.email = email;
        this.date = date;
        this.uid = uid;
    }

    public double getLongitude() { return longitude; }
    public double getLatitude() { return latitude; }
    public String getName() { return name; }
    public String getPhone() { return phone; }
    public String getDescription() { return description; }
    public String getShopName() { return shopName; }
    public String getUserPassword() { return userPassword; }
    public String getUsername() { return username; }
    public String getEmail() { return email; }
    public String getDate() { return date; }
    public String getUid() { return uid; }
}
