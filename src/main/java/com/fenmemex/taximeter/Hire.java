/*
 * Holds one hire's charges, distance, wait count, timestamps, coordinates, pay method and
 * free-text details as plain mutable fields, each with a getter and a setter. No method computes
 * anything: every value, including the total in charge, is whatever a caller last set. Keeping the
 * parts consistent with the total is therefore the job of the code that fills the object. The id
 * constructor is the only place that gives version a non-zero default.
 */
package com.fenmemex.taximeter;

import androidx.annotation.Keep;

/**
 * Class for a hire journey.
 */
@Keep
public final class Hire {

    /**
     * Each charge component is paired with an active flag, and the two are stored independently:
     * setting an amount does not switch its flag on, and a false flag does not clear the amount.
     */
    private float initialCharge;
    private boolean initialActive;

    private float distanceCharge;
    /**
     * distanceMes is an int stored next to distance; nothing here uses it to convert or scale
     * distance.
     */
    private int distanceMes;
    private float distance;
    /**
     * id is 0 after the no-argument constructor until setId is called.
     */
    private int id;
    private boolean distanceActive;

    private float waitCharge;
    /**
     * waitCount is a float, so fractional counts are kept exactly as given.
     */
    private float waitCount;
    private boolean waitActive;

    /**
     * Nothing here checks that minCharge is below maxCharge, and neither bound is applied to
     * charge.
     */
    private float maxCharge;
    private boolean maxActive;

    private float minCharge;
    private boolean minActive;

    private float extrasCharge;
    private boolean extrasActive;
    /**
     * extrasDetail, details and path are null until set, and their getters return null in that
     * case.
     */
    private String extrasDetail;

    private float taxCharge;
    private boolean taxActive;

    /**
     * charge is never derived from the component fields or their flags; it changes only through
     * setCharge.
     */
    private float charge;
    /**
     * payMethod is a bare int with no range check, so any value is accepted.
     */
    private int payMethod;

    /**
     * The four long fields default to 0 and are never compared with each other, so an end value
     * earlier than a start value is stored as given.
     */
    private long longStarted;
    private long longEnded;
    private long longModified;
    private long longCreated;
    private String details;
    private String path;
    /**
     * Both coordinate pairs default to 0.0 until they are set.
     */
    private double locationSLat;
    private double locationSLon;
    private double locationELat;
    private double locationELon;

    /**
     * version is 0 after the no-argument constructor and 45 after Hire(int); setVersion can
     * overwrite either value.
     */
    private int version;

    /**
     * Leaves every field at its Java default: 0 for numbers, false for flags and null for strings.
     */
    public Hire() {
    }

    /**
     * Sets only id and version; every charge, flag and timestamp starts at its default, as with
     * the no-argument constructor.
     */
    public Hire(int id) {
        this.id = id;
        this.version = 45;
    }

    public final void setInitialActive(boolean initialActive) {
        this.initialActive = initialActive;
    }

    public final void setInitialCharge(float initialCharge) {
        this.initialCharge = initialCharge;
    }

    public final void setWaitActive(boolean waitActive) {
        this.waitActive = waitActive;
    }

    public final void setWaitCharge(float waitCharge) {
        this.waitCharge = waitCharge;
    }

    public final void setWaitCount(float waitCount) {
        this.waitCount = waitCount;
    }

    public final void setDistanceActive(boolean distanceActive) {
        this.distanceActive = distanceActive;
    }

    public final void setDistance(float distance) {
        this.distance = distance;
    }

    public final void setDistanceMes(int distanceMes) {
        this.distanceMes = distanceMes;
    }

    public final void setDistanceCharge(float distanceCharge) {
        this.distanceCharge = distanceCharge;
    }

    public final void setLocationSLat(double locationSLat) {
        this.locationSLat = locationSLat;
    }

    public final void setLocationSLon(double locationSLon) {
        this.locationSLon = locationSLon;
    }

    public final void setLocationELat(double locationELat) {
        this.locationELat = locationELat;
    }

    public final void setLocationELon(double locationELon) {
        this.locationELon = locationELon;
    }

    public final void setMaxActive(boolean maxActive) {
        this.maxActive = maxActive;
    }

    public final void setMaxCharge(float maxCharge) {
        this.maxCharge = maxCharge;
    }

    public final void setMinActive(boolean minActive) {
        this.minActive = minActive;
    }

    public final void setMinCharge(float minCharge) {
        this.minCharge = minCharge;
    }

    public final void setExtrasActive(boolean extrasActive) {
        this.extrasActive = extrasActive;
    }

    public final void setExtrasCharge(float extrasCharge) {
        this.extrasCharge = extrasCharge;
    }

    public final void setExtrasDetail(String extrasDetail) {
        this.extrasDetail = extrasDetail;
    }

    public final void setPayMethod(int payMethod) {
        this.payMethod = payMethod;
    }

    public final void setTaxActive(boolean taxActive) {
        this.taxActive = taxActive;
    }

    public final void setTaxCharge(float taxCharge) {
        this.taxCharge = taxCharge;
    }

    /**
     * Overwrites the stored total without checking it against minCharge, maxCharge or the active
     * flags.
     */
    public final void setCharge(float charge) {
        this.charge = charge;
    }

    public final void setLongStarted(long longStarted) {
        this.longStarted = longStarted;
    }

    public final void setLongEnded(long longEnded) {
        this.longEnded = longEnded;
    }

    public final void setLongCreated(long longCreated) {
        this.longCreated = longCreated;
    }

    public final void setLongModified(long longModified) {
        this.longModified = longModified;
    }

    public final void setDetails(String details) {
        this.details = details;
    }

    public final void setPath(String path) {
        this.path = path;
    }

    public final void setVersion(int version) {
        this.version = version;
    }

    public final void setId(int id) {
        this.id = id;
    }

    /**
     * Boolean accessors use the get prefix rather than is, so they match the setter names one to
     * one.
     */
    public final boolean getWaitActive() {
        return this.waitActive;
    }

    public final float getWaitCharge() {
        return this.waitCharge;
    }

    public final float getWaitCount() {
        return this.waitCount;
    }

    public final boolean getInitialActive() {
        return this.initialActive;
    }

    public final float getInitialCharge() {
        return this.initialCharge;
    }

    public final boolean getDistanceActive() {
        return this.distanceActive;
    }

    public final float getDistance() {
        return this.distance;
    }

    public final int getDistanceMes() {
        return this.distanceMes;
    }

    public final double getLocationSLat() {
        return this.locationSLat;
    }

    public final double getLocationSLon() {
        return this.locationSLon;
    }

    public final double getLocationELat() {
        return this.locationELat;
    }

    public final double getLocationELon() {
        return this.locationELon;
    }

    public final float getDistanceCharge() {
        return this.distanceCharge;
    }

    public final boolean getMaxActive() {
        return this.maxActive;
    }

    public final float getMaxCharge() {
        return this.maxCharge;
    }

    public final boolean getMinActive() {
        return this.minActive;
    }

    public final float getMinCharge() {
        return this.minCharge;
    }

    public final boolean getExtrasActive() {
        return this.extrasActive;
    }

    public final float getExtrasCharge() {
        return this.extrasCharge;
    }

    public final String getExtrasDetail() {
        return this.extrasDetail;
    }

    public final int getPayMethod() {
        return this.payMethod;
    }

    public final boolean getTaxActive() {
        return this.taxActive;
    }

    public final float getTaxCharge() {
        return this.taxCharge;
    }

    public final float getCharge() {
        return this.charge;
    }

    public final long getLongStarted() {
        return this.longStarted;
    }

    public final long getLongEnded() {
        return this.longEnded;
    }

    public final long getLongCreated() {
        return this.longCreated;
    }

    public final long getLongModified() {
        return this.longModified;
    }

    /**
     * May return null, since details has no default value.
     */
    public final String getDetails() {
        return this.details;
    }

    public final String getPath() {
        return this.path;
    }

    public final int getVersion() {
        return this.version;
    }

    public final int getId() {
        return this.id;
    }

}
