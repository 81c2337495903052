/*
 * Holds one taxi booking as a plain mutable record: pick-up and drop-off points, tariff, charge,
 * vehicle and driver details, timestamps, status, and the user and driver tokens. Each field has a
 * getter and setter with no checks. BookingFragment builds instances from cloud snapshots with
 * DataSnapshot.getValue(Booking.class), which needs the public no-argument constructor. @Keep
 * stops code shrinking from renaming or removing the class, so its getters and setters still match
 * the property names stored in the database.
 */
package com.fenmemex.taximeter;

import androidx.annotation.Keep;

@Keep
public final class Booking {

    private String id;
    private String userName;
    private int bookingReference;
    private String userId;
    private String userPhone;
    private double pickLatitude;
    private double pickLongitude;
    private String pickAddress;
    private double dropLatitude;
    private double dropLongitude;
    private String dropAddress;
    private String tariffName;
    private int tariffId;
    private String estimate;
    /**
     * Plain float, so fractional amounts carry binary rounding; nothing here fixes a currency or
     * scale.
     */
    private float charge;
    private double vehicleLat;
    private double vehicleLon;
    private String vehicleReg;
    private String driverNumber;
    private String vehicleDesc;
    private String driverId;
    /**
     * BookingFragment passes this to Calendar.setTimeInMillis and shows it as the "Booked on" date
     * and time, so it is read as epoch milliseconds.
     */
    private long fromTime;
    private String comment;
    private String request;
    /**
     * BookingFragment sorts by this value, newest first; a booking left at 0 sorts after every
     * booking with a positive value.
     */
    private long created;
    private long modified;
    /**
     * BookingFragment turns 0 to 5 into the labels failed, success, not dispatched, on route, on
     * board and cancelled, and any other value into not available. An unset int is 0, so a booking
     * whose status was never set shows as failed.
     */
    private int bookingStatus;
    private String extraMessage;
    private String description;
    private String userToken;
    /**
     * BookingFragment compares this with the device's stored message token to decide which cloud
     * bookings it keeps, stores and lists.
     */
    private String driverToken;
    private int version;

    /**
     * Every String field starts as "" instead of null, so getters on a fresh booking return empty
     * text. Numeric fields stay 0, except the vehicle position, which gets a fixed default
     * coordinate; version also stays 0.
     */
    public Booking() {
        this.id = "";
        this.userName = "";
        this.userId = "";
        this.userPhone = "";
        this.pickAddress = "";
        this.dropAddress = "";
        this.tariffName="";
        this.estimate = "";
        this.comment = "";
        this.driverId = "";
        this.driverNumber = "";
        this.vehicleReg = "";
        this.vehicleDesc = "";
        this.vehicleLat = 52.513415;
        this.vehicleLon = 13.319140;
        this.request = "";
        this.extraMessage = "";
        this.description="";
        this.userToken = "";
        this.driverToken = "";
    }

    /**
     * Runs the no-argument constructor first for the empty-string defaults, then sets the id and a
     * version of 45. A booking made through the no-argument path keeps version 0 until setVersion
     * is called.
     */
    public Booking(final String id) {
        this();
        this.id = id;
        this.version = 45;
    }

public final int getBookingReference() {
return bookingReference;
}

public final int getBookingStatus() {
return bookingStatus;
}

public final float getCharge() {
return charge;
}

public final String getComment() {
return comment;
}

public final long getCreated() {
return created;
}

public final String getDescription() {
return description;
}

public final String getDriverId() {
return driverId;
}

public final String getDriverNumber() {
return driverNumber;
}

public final String getDriverToken() {
return driverToken;
}

public final String getDropAddress() {
return dropAddress;
}

public final double getDropLatitude() {
return dropLatitude;
}

public final double getDropLongitude() {
return dropLongitude;
}

public final String getEstimate() {
return estimate;
}

public final String getExtraMessage() {
return extraMessage;
}

public final long getFromTime() {
return fromTime;
}

public final String getId() {
return id;
}

public final long getModified() {
return modified;
}

public final String getPickAddress() {
return pickAddress;
}

public final double getPickLatitude() {
return pickLatitude;
}

public final double getPickLongitude() {
return pickLongitude;
}

public final String getRequest() {
return request;
}

public final int getTariffId() {
return tariffId;
}

public final String getTariffName() {
return tariffName;
}

public final String getUserId() {
return userId;
}

public final String getUserName() {
return userName;
}

public final String getUserPhone() {
return userPhone;
}

public final String getUserToken() {
return userToken;
}

public final String getVehicleDesc() {
return vehicleDesc;
}

public final double getVehicleLat() {
return vehicleLat;
}

public final double getVehicleLon() {
return vehicleLon;
}

public final String getVehicleReg() {
return vehicleReg;
}

public final int getVersion() {
return version;
}

public final void setBookingReference(int bookingReference) {
this.bookingReference = bookingReference;
}

public final void setBookingStatus(int bookingStatus) {
this.bookingStatus = bookingStatus;
}

public final void setCharge(float charge) {
this.charge = charge;
}

public final void setComment(String comment) {
this.comment = comment;
}

public final void setCreated(long created) {
this.created = created;
}

public final void setDescription(String description) {
this.description = description;
}

public final void setDriverId(String driverId) {
this.driverId = driverId;
}

public final void setDriverNumber(String driverNumber) {
this.driverNumber = driverNumber;
}

public final void setDriverToken(String driverToken) {
this.driverToken = driverToken;
}

public final void setDropAddress(String dropAddress) {
this.dropAddress = dropAddress;
}

public final void setDropLatitude(double dropLatitude) {
this.dropLatitude = dropLatitude;
}

public final void setDropLongitude(double dropLongitude) {
this.dropLongitude = dropLongitude;
}

public final void setEstimate(String estimate) {
this.estimate = estimate;
}

public final void setExtraMessage(String extraMessage) {
this.extraMessage = extraMessage;
}

public final void setFromTime(long fromTime) {
this.fromTime = fromTime;
}

/**
 * Like every setter here, this stores the argument as given, so passing null replaces the
 * empty-string default with null.
 */
public final void setId(String id) {
this.id = id;
}

public final void setModified(long modified) {
this.modified = modified;
}

public final void setPickAddress(String pickAddress) {
this.pickAddress = pickAddress;
}

public final void setPickLatitude(double pickLatitude) {
this.pickLatitude = pickLatitude;
}

public final void setPickLongitude(double pickLongitude) {
this.pickLongitude = pickLongitude;
}

public final void setRequest(String request) {
this.request = request;
}

public final void setTariffId(int tariffId) {
this.tariffId = tariffId;
}

public final void setTariffName(String tariffName) {
this.tariffName = tariffName;
}

public final void setUserId(String userId) {
this.userId = userId;
}

public final void setUserName(String userName) {
this.userName = userName;
}

public final void setUserPhone(String userPhone) {
this.userPhone = userPhone;
}

public final void setUserToken(String userToken) {
this.userToken = userToken;
}

public final void setVehicleDesc(String vehicleDesc) {
this.vehicleDesc = vehicleDesc;
}

public final void setVehicleLat(double vehicleLat) {
this.vehicleLat = vehicleLat;
}

public final void setVehicleLon(double vehicleLon) {
this.vehicleLon = vehicleLon;
}

public final void setVehicleReg(String vehicleReg) {
this.vehicleReg = vehicleReg;
}

public final void setVersion(int version) {
this.version = version;
}
}
