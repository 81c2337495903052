/*
 * Holds one tariff's settings as a plain mutable record: weekday flags, on/off switches, rates,
 * ranges, increments, a position, two long values and two text fields, each behind a getter and
 * setter pair. Nothing in the class computes with these values or checks them. Setters store
 * whatever they are given, so any rule about ranges or consistency must be kept by callers. New
 * instances start with all seven weekdays enabled and the two increments set, and the id
 * constructor also sets an id and version. The Keep annotation stops code shrinking from removing
 * or renaming the class and its members.
 */
package com.fenmemex.taximeter;

import androidx.annotation.Keep;

@Keep
public final class Tariff {
    /**
     * Both long fields, activationTime and created, start at 0, and no code here fixes their unit
     * or origin.
     */
    private long activationTime;
    private boolean active;
    private boolean advancedSwitch;
    private boolean autoActivate;
    private long created;
    /**
     * The String fields description and name start null, and their getters return null until a
     * setter runs.
     */
    private String description;
    /**
     * The field default of 0 never survives construction: both constructors pass through the
     * no-argument one, which sets it to 100.
     */
    private int disIncrement;
    /**
     * distanceRange and its five numbered siblings are independent floats that default to 0.0f. No
     * code here orders them or ties them to the numbered rates or switches.
     */
    private float distanceRange;
    private float distanceRange1;
    private float distanceRange2;
    private float distanceRange3;
    private float distanceRange4;
    private float distanceRange5;
    /**
     * Seven distance rate fields, distanceRate and distanceRate0 through distanceRate5, all
     * default to 0.0f.
     */
    private float distanceRate;
    private float distanceRate0;
    private float distanceRate1;
    private float distanceRate2;
    private float distanceRate3;
    private float distanceRate4;
    private float distanceRate5;
    /**
     * All switch flags default to false because no constructor touches them.
     */
    private boolean distanceSwitch;
    private boolean extrasSwitch;
    /**
     * All seven weekday flags are set true by the no-argument constructor, so a new instance has
     * every day enabled until a setter clears one.
     */
    private boolean friday;
    /**
     * Stays 0 unless given to the id constructor or setId. The class does not check that ids are
     * unique.
     */
    private int id;
    private float initialRate;
    private boolean initialSwitch;
    /**
     * The position is held in doubles, unlike the float rates. Both values default to 0.0, and
     * their setters apply no range check.
     */
    private double latitude;
    private double longitude;
    private float maximumRate;
    private boolean maximumSwitch;
    private float minimumRate;
    private boolean minimumSwitch;
    private boolean monday;
    private String name;
    private boolean rangeSwitch1;
    private boolean rangeSwitch2;
    private boolean rangeSwitch3;
    private boolean rangeSwitch4;
    private boolean rangeSwitch5;
    private boolean saturday;
    private boolean sunday;
    private float taxRate;
    private boolean taxSwitch;
    private boolean thursday;
    /**
     * Replaced with 6 during construction, like disIncrement is replaced with 100.
     */
    private int timeIncrement;
    /**
     * The three time ranges are ints, while the distance ranges are floats, so fractional values
     * cannot be stored here.
     */
    private int timeRange;
    private int timeRange1;
    private int timeRange2;
    /**
     * The three time-range switches are separate from timeRange values and default to false.
     */
    private boolean timeRangeSwitch;
    private boolean timeRangeSwitch1;
    private boolean timeRangeSwitch2;
    private boolean tuesday;
    /**
     * Left at 0 by the no-argument constructor and set to 45 by the id constructor.
     */
    private int version;
    /**
     * Four waiting rate fields, waitingRate through waitingRate3, all default to 0.0f.
     */
    private float waitingRate;
    private float waitingRate1;
    private float waitingRate2;
    private float waitingRate3;
    private boolean waitingSwitch;
    private boolean wednesday;

    /**
     * Any field not set here keeps its Java default of false, 0, 0.0 or null. For example, new
     * Tariff() has disIncrement 100, timeIncrement 6, id 0, version 0, a null name and every
     * switch false.
     */
    public Tariff() {
        this.sunday = true;
        this.monday = true;
        this.tuesday = true;
        this.wednesday = true;
        this.thursday = true;
        this.friday = true;
        this.saturday = true;
        this.disIncrement = 100;
        this.timeIncrement = 6;
    }

    /**
     * The no-argument constructor runs first, so weekday and increment defaults still apply.
     * Tariff(7) ends with id 7, version 45, disIncrement 100 and timeIncrement 6.
     */
    public Tariff(int id) {
        this();
        this.id = id;
        this.version = 45;
    }

    /**
     * Every getter returns its field directly without computing anything. Boolean getters also use
     * the get prefix, not is.
     */
    public final long getActivationTime() {
        return this.activationTime;
    }

    public final boolean getActive() {
        return this.active;
    }

    public final boolean getAdvancedSwitch() {
        return this.advancedSwitch;
    }

    public final boolean getAutoActivate() {
        return this.autoActivate;
    }

    public final long getCreated() {
        return this.created;
    }

    public final String getDescription() {
        return this.description;
    }

    /**
     * Reads back 100 for a new instance unless setDisIncrement has run.
     */
    public final int getDisIncrement() {
        return this.disIncrement;
    }

    public final float getDistanceRange() {
        return this.distanceRange;
    }

    public final float getDistanceRange1() {
        return this.distanceRange1;
    }

    public final float getDistanceRange2() {
        return this.distanceRange2;
    }

    public final float getDistanceRange3() {
        return this.distanceRange3;
    }

    public final float getDistanceRange4() {
        return this.distanceRange4;
    }

    public final float getDistanceRange5() {
        return this.distanceRange5;
    }

    public final float getDistanceRate() {
        return this.distanceRate;
    }

    public final float getDistanceRate0() {
        return this.distanceRate0;
    }

    public final float getDistanceRate1() {
        return this.distanceRate1;
    }

    public final float getDistanceRate2() {
        return this.distanceRate2;
    }

    public final float getDistanceRate3() {
        return this.distanceRate3;
    }

    public final float getDistanceRate4() {
        return this.distanceRate4;
    }

    public final float getDistanceRate5() {
        return this.distanceRate5;
    }

    public final boolean getDistanceSwitch() {
        return this.distanceSwitch;
    }

    public final boolean getExtrasSwitch() {
        return this.extrasSwitch;
    }

    public final boolean getFriday() {
        return this.friday;
    }

    public final int getId() {
        return this.id;
    }

    public final float getInitialRate() {
        return this.initialRate;
    }

    public final boolean getInitialSwitch() {
        return this.initialSwitch;
    }

    /**
     * Reads 0.0 until setLatitude runs, so 0.0 cannot tell an unset position from a real one.
     */
    public final double getLatitude() {
        return this.latitude;
    }

    public final double getLongitude() {
        return this.longitude;
    }

    public final float getMaximumRate() {
        return this.maximumRate;
    }

    public final boolean getMaximumSwitch() {
        return this.maximumSwitch;
    }

    public final float getMinimumRate() {
        return this.minimumRate;
    }

    public final boolean getMinimumSwitch() {
        return this.minimumSwitch;
    }

    public final boolean getMonday() {
        return this.monday;
    }

    /**
     * May return null, since neither constructor assigns a name.
     */
    public final String getName() {
        return this.name;
    }

    public final boolean getRangeSwitch1() {
        return this.rangeSwitch1;
    }

    public final boolean getRangeSwitch2() {
        return this.rangeSwitch2;
    }

    public final boolean getRangeSwitch3() {
        return this.rangeSwitch3;
    }

    public final boolean getRangeSwitch4() {
        return this.rangeSwitch4;
    }

    public final boolean getRangeSwitch5() {
        return this.rangeSwitch5;
    }

    public final boolean getSaturday() {
        return this.saturday;
    }

    public final boolean getSunday() {
        return this.sunday;
    }

    public final float getTaxRate() {
        return this.taxRate;
    }

    public final boolean getTaxSwitch() {
        return this.taxSwitch;
    }

    public final boolean getThursday() {
        return this.thursday;
    }

    public final int getTimeIncrement() {
        return this.timeIncrement;
    }

    public final int getTimeRange() {
        return this.timeRange;
    }

    public final int getTimeRange1() {
        return this.timeRange1;
    }

    public final int getTimeRange2() {
        return this.timeRange2;
    }

    public final boolean getTimeRangeSwitch() {
        return this.timeRangeSwitch;
    }

    public final boolean getTimeRangeSwitch1() {
        return this.timeRangeSwitch1;
    }

    public final boolean getTimeRangeSwitch2() {
        return this.timeRangeSwitch2;
    }

    public final boolean getTuesday() {
        return this.tuesday;
    }

    /**
     * Reads 45 after Tariff(int) and 0 after Tariff() unless setVersion has changed it.
     */
    public final int getVersion() {
        return this.version;
    }

    public final float getWaitingRate() {
        return this.waitingRate;
    }

    public final float getWaitingRate1() {
        return this.waitingRate1;
    }

    public final float getWaitingRate2() {
        return this.waitingRate2;
    }

    public final float getWaitingRate3() {
        return this.waitingRate3;
    }

    public final boolean getWaitingSwitch() {
        return this.waitingSwitch;
    }

    public final boolean getWednesday() {
        return this.wednesday;
    }

    /**
     * Every setter assigns its argument unchanged. Negative numbers, zero, NaN floats and null
     * strings are all stored as given; setDisIncrement(0) stores 0, and getDisIncrement then
     * returns 0.
     */
    public final void setActivationTime(long activationTime) {
        this.activationTime = activationTime;
    }

    public final void setActive(boolean active) {
        this.active = active;
    }

    public final void setAdvancedSwitch(boolean advancedSwitch) {
        this.advancedSwitch = advancedSwitch;
    }

    public final void setAutoActivate(boolean autoActivate) {
        this.autoActivate = autoActivate;
    }

    public final void setCreated(long created) {
        this.created = created;
    }

    public final void setDescription(String description) {
        this.description = description;
    }

    /**
     * Overwrites the constructor default of 100 with no lower bound.
     */
    public final void setDisIncrement(int disIncrement) {
        this.disIncrement = disIncrement;
    }

    public final void setDistanceRange(float distanceRange) {
        this.distanceRange = distanceRange;
    }

    public final void setDistanceRange1(float distanceRange1) {
        this.distanceRange1 = distanceRange1;
    }

    public final void setDistanceRange2(float distanceRange2) {
        this.distanceRange2 = distanceRange2;
    }

    public final void setDistanceRange3(float distanceRange3) {
        this.distanceRange3 = distanceRange3;
    }

    public final void setDistanceRange4(float distanceRange4) {
        this.distanceRange4 = distanceRange4;
    }

    public final void setDistanceRange5(float distanceRange5) {
        this.distanceRange5 = distanceRange5;
    }

    public final void setDistanceRate(float distanceRate) {
        this.distanceRate = distanceRate;
    }

    public final void setDistanceRate0(float distanceRate0) {
        this.distanceRate0 = distanceRate0;
    }

    public final void setDistanceRate1(float distanceRate1) {
        this.distanceRate1 = distanceRate1;
    }

    public final void setDistanceRate2(float distanceRate2) {
        this.distanceRate2 = distanceRate2;
    }

    public final void setDistanceRate3(float distanceRate3) {
        this.distanceRate3 = distanceRate3;
    }

    public final void setDistanceRate4(float distanceRate4) {
        this.distanceRate4 = distanceRate4;
    }

    public final void setDistanceRate5(float distanceRate5) {
        this.distanceRate5 = distanceRate5;
    }

    public final void setDistanceSwitch(boolean distanceSwitch) {
        this.distanceSwitch = distanceSwitch;
    }

    public final void setExtrasSwitch(boolean extrasSwitch) {
        this.extrasSwitch = extrasSwitch;
    }

    public final void setFriday(boolean friday) {
        this.friday = friday;
    }

    /**
     * Changes the id after construction. Nothing here keeps it stable or matches it to any other
     * record.
     */
    public final void setId(int id) {
        this.id = id;
    }

    public final void setInitialRate(float initialRate) {
        this.initialRate = initialRate;
    }

    public final void setInitialSwitch(boolean initialSwitch) {
        this.initialSwitch = initialSwitch;
    }

    /**
     * Accepts any double, including values outside the usual latitude bounds.
     */
    public final void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public final void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public final void setMaximumRate(float maximumRate) {
        this.maximumRate = maximumRate;
    }

    public final void setMaximumSwitch(boolean maximumSwitch) {
        this.maximumSwitch = maximumSwitch;
    }

    public final void setMinimumRate(float minimumRate) {
        this.minimumRate = minimumRate;
    }

    public final void setMinimumSwitch(boolean minimumSwitch) {
        this.minimumSwitch = minimumSwitch;
    }

    public final void setMonday(boolean monday) {
        this.monday = monday;
    }

    /**
     * Accepts null, which restores the state of a new instance.
     */
    public final void setName(String name) {
        this.name = name;
    }

    public final void setRangeSwitch1(boolean rangeSwitch1) {
        this.rangeSwitch1 = rangeSwitch1;
    }

    public final void setRangeSwitch2(boolean rangeSwitch2) {
        this.rangeSwitch2 = rangeSwitch2;
    }

    public final void setRangeSwitch3(boolean rangeSwitch3) {
        this.rangeSwitch3 = rangeSwitch3;
    }

    public final void setRangeSwitch4(boolean rangeSwitch4) {
        this.rangeSwitch4 = rangeSwitch4;
    }

    public final void setRangeSwitch5(boolean rangeSwitch5) {
        this.rangeSwitch5 = rangeSwitch5;
    }

    public final void setSaturday(boolean saturday) {
        this.saturday = saturday;
    }

    public final void setSunday(boolean sunday) {
        this.sunday = sunday;
    }

    public final void setTaxRate(float taxRate) {
        this.taxRate = taxRate;
    }

    public final void setTaxSwitch(boolean taxSwitch) {
        this.taxSwitch = taxSwitch;
    }

    public final void setThursday(boolean thursday) {
        this.thursday = thursday;
    }

    /**
     * Overwrites the constructor default of 6 with no lower bound.
     */
    public final void setTimeIncrement(int timeIncrement) {
        this.timeIncrement = timeIncrement;
    }

    public final void setTimeRange(int timeRange) {
        this.timeRange = timeRange;
    }

    public final void setTimeRange1(int timeRange1) {
        this.timeRange1 = timeRange1;
    }

    public final void setTimeRange2(int timeRange2) {
        this.timeRange2 = timeRange2;
    }

    public final void setTimeRangeSwitch(boolean timeRangeSwitch) {
        this.timeRangeSwitch = timeRangeSwitch;
    }

    public final void setTimeRangeSwitch1(boolean timeRangeSwitch1) {
        this.timeRangeSwitch1 = timeRangeSwitch1;
    }

    public final void setTimeRangeSwitch2(boolean timeRangeSwitch2) {
        this.timeRangeSwitch2 = timeRangeSwitch2;
    }

    public final void setTuesday(boolean tuesday) {
        this.tuesday = tuesday;
    }

    /**
     * Replaces the 45 set by the id constructor. Nothing here compares or checks versions.
     */
    public final void setVersion(int version) {
        this.version = version;
    }

    public final void setWaitingRate(float waitingRate) {
        this.waitingRate = waitingRate;
    }

    public final void setWaitingRate1(float waitingRate1) {
        this.waitingRate1 = waitingRate1;
    }

    public final void setWaitingRate2(float waitingRate2) {
        this.waitingRate2 = waitingRate2;
    }

    public final void setWaitingRate3(float waitingRate3) {
        this.waitingRate3 = waitingRate3;
    }

    public final void setWaitingSwitch(boolean waitingSwitch) {
        this.waitingSwitch = waitingSwitch;
    }

    /**
     * Clearing this and the other six weekday setters leaves every day disabled; the class does
     * not require at least one to stay true.
     */
    public final void setWednesday(boolean wednesday) {
        this.wednesday = wednesday;
    }
}
