/*
 * Holds one extra charge as a plain mutable record with a no-arg constructor and getter and setter
 * pairs. @Keep stops a minified build from stripping or renaming them, so code that maps the class
 * by reflection still finds them.
 */
package com.fenmemex.taximeter;

import androidx.annotation.Keep;

/**
 * An extra charge that can be added to a hire.
 */
@Keep
public final class Extra {

    private int id;
    private boolean active;
    private String name;
    private String description;
    /**
     * Stored as a float, unlike the double coordinates below.
     */
    private float charge;
    private double latitude;
    private double longitude;

    public Extra() {
    }

    /**
     * Sets only the id; the other fields keep their defaults of false, null or 0 until set.
     */
    public Extra(int id) {
        this.id = id;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public boolean getActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public float getCharge() {
        return charge;
    }

    public void setCharge(float charge) {
        this.charge = charge;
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
}
