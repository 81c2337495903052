/*
 * Carries one driver's account record as a single mutable object. It is written to the Realtime
 * Database under taxinet/users/<userId>, repeated under taxinet/drivers/<userId> while the driver
 * is visible, and mirrored in the local store. The public no-arg constructor and the matching
 * getter and setter pairs are what the database's reflective mapping needs to rebuild it with
 * getValue(Agent::class.java). @Keep stops a minified build from stripping or renaming them.
 */
package com.fenmemex.taximeter;

import androidx.annotation.Keep;

/**
 * A driver's record: profile, vehicle, visibility and position.
 */
@Keep
public final class Agent {

    /**
     * The account's Firebase Auth uid, which is also the key of the record's database paths and of
     * the local lookup.
     */
    private String userId;
    private String name;
    private String mail;
    /**
     * Kept as a number, so the typed digits are stored as a long: "7700900123" becomes 7700900123.
     */
    private long phone;
    private String areaCode;
    private String group;
    /**
     * Matches the position in the taxi type spinner: position 3 on sign-up is stored as 3, and a
     * stored 2 is shown at position 2.
     */
    private int type;
    private String taxiNumber;
    private String imageUrl;
    private String vehicleUrl;
    private boolean status;
    /**
     * True while the driver is online. Going offline removes the taxinet/drivers entry and stores
     * false here.
     */
    private boolean visible;
    private boolean busy;
    private double latitude;
    private double longitude;
    private long created;
    private long modified;

    public Agent() {
    }

    public Agent(String userId) {
        this.userId = userId;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getMail() {
        return mail;
    }

    public void setMail(String mail) {
        this.mail = mail;
    }

    public long getPhone() {
        return phone;
    }

    public void setPhone(long phone) {
        this.phone = phone;
    }

    public String getAreaCode() {
        return areaCode;
    }

    public void setAreaCode(String areaCode) {
        this.areaCode = areaCode;
    }

    public String getGroup() {
        return group;
    }

    public void setGroup(String group) {
        this.group = group;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getTaxiNumber() {
        return taxiNumber;
    }

    public void setTaxiNumber(String taxiNumber) {
        this.taxiNumber = taxiNumber;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public String getVehicleUrl() {
        return vehicleUrl;
    }

    public void setVehicleUrl(String vehicleUrl) {
        this.vehicleUrl = vehicleUrl;
    }

    public boolean getStatus() {
        return status;
    }

    public void setStatus(boolean status) {
        this.status = status;
    }

    public boolean getVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public boolean getBusy() {
        return busy;
    }

    public void setBusy(boolean busy) {
        this.busy = busy;
    }

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public long getCreated() {
        return created;
    }

    public void setCreated(long created) {
        this.created = created;
    }

    public long getModified() {
        return modified;
    }

    public void setModified(long modified) {
        this.modified = modified;
    }
}
