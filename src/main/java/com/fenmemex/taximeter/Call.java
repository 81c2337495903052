/*
 * Holds one call record as plain mutable state: id, version, status, two timestamps, contact text,
 * pickup and drop coordinates, and a charge. The constructors pick starting values, then callers
 * fill or change each field through its setter in any order.
 */
package com.fenmemex.taximeter;

import androidx.annotation.Keep;

/**
 * The androidx Keep annotation marks this class to be kept by code shrinking.
 */
@Keep
public final class Call {
    private int version;
    private int id;
    private int status;
    /**
     * Nothing here sets or compares these two timestamps; changing another field does not touch
     * modified.
     */
    private long created;
    private long modified;
    private String name;
    private String phone;
    private String description;
    /**
     * Pickup and drop coordinates start at 0.0 and no range is enforced, so an unset point reads
     * as 0.0, 0.0.
     */
    private double pickLatitude;
    private double pickLongitude;
    private double dropLatitude;
    private double dropLongitude;
    private float charge;

    /**
     * Every field keeps its Java default: id, version and status 0, strings null, numbers zero.
     */
    public Call() {
    }

    /**
     * Only id and version are set, so new Call(7) has version 41 while new Call() has version 0;
     * the rest stay at defaults.
     */
    public Call(final int id) {
        super();

        this.id = id;
        this.version = 41;
    }

    public final float getCharge() {
        return this.charge;
    }

    public final long getCreated() {
        return this.created;
    }

    public final String getDescription() {
        return this.description;
    }

    public final double getDropLatitude() {
        return this.dropLatitude;
    }

    public final double getDropLongitude() {
        return this.dropLongitude;
    }

    public final int getId() {
        return this.id;
    }

    public final long getModified() {
        return this.modified;
    }

    public final String getName() {
        return this.name;
    }

    public final String getPhone() {
        return this.phone;
    }

    public final double getPickLatitude() {
        return this.pickLatitude;
    }

    public final double getPickLongitude() {
        return this.pickLongitude;
    }

    public final int getStatus() {
        return this.status;
    }

    public final int getVersion() {
        return this.version;
    }

    /**
     * No setter validates its argument: negative charges, any status int and null strings are all
     * stored as given.
     */
    public final void setCharge(final float charge) {
        this.charge = charge;
    }

    public final void setCreated(final long created) {
        this.created = created;
    }

    public final void setDescription(final String description) {
        this.description = description;
    }

    public final void setDropLatitude(final double dropLatitude) {
        this.dropLatitude = dropLatitude;
    }

    public final void setDropLongitude(final double dropLongitude) {
        this.dropLongitude = dropLongitude;
    }

    public final void setId(final int id) {
        this.id = id;
    }

    public final void setModified(final long modified) {
        this.modified = modified;
    }

    public final void setName(final String name) {
        this.name = name;
    }

    public final void setPhone(final String phone) {
        this.phone = phone;
    }

    public final void setPickLatitude(final double pickLatitude) {
        this.pickLatitude = pickLatitude;
    }

    public final void setPickLongitude(final double pickLongitude) {
        this.pickLongitude = pickLongitude;
    }

    public final void setStatus(final int status) {
        this.status = status;
    }

    public final void setVersion(final int version) {
        this.version = version;
    }
}
