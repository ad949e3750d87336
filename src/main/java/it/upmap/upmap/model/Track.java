/*
 * Holds one ride's summary as a Sugar ORM record: fields are filled through setters and read back
 * through getters before or after the record is saved. Every field is a boxed type, so a field
 * that was never set reads as null. The rider fields, brand and model ids and temperature unit
 * have setters only, so this class cannot read them back.
 */
package it.upmap.upmap.model;

import com.orm.SugarRecord;

/**
 * A recorded ride (session): who rode which motorcycle, when, for how long, and its extremes.
 * Stored in table TRACK; its points are TrackPoint rows with this record's id as track id.
 */
public class Track extends SugarRecord {

    // seconds since the epoch
    private Long timestamp;
    private Integer userId;
    private String userName;
    private String userToken;
    private Integer brandId;
    private String brandName;
    private Integer modelId;
    private String modelName;
    private String speedUnit;
    private String tempUnit;
    private String startAddress;
    private String endAddress;
    // milliseconds
    private Long duration;
    private Long maxSpeed;
    // greatest lean to one side (positive angles) and to the other (negative angles), in degrees
    private Double maxSxAngle;
    private Double maxRxAngle;

    /**
     * Sugar ORM builds records through this public no-argument constructor when it loads rows.
     */
    public Track() {
    }

    public Long getTimestamp() {
        return timestamp;
    }

    /**
     * Takes a primitive long, so once set, the timestamp cannot be cleared back to null through
     * this setter.
     */
    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public Integer getUserId() {
        return userId;
    }

    public void setUserId(Integer userId) {
        this.userId = userId;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public void setUserToken(String userToken) {
        this.userToken = userToken;
    }

    public void setBrandId(Integer brandId) {
        this.brandId = brandId;
    }

    public String getBrandName() {
        return brandName;
    }

    public void setBrandName(String brandName) {
        this.brandName = brandName;
    }

    public void setModelId(Integer modelId) {
        this.modelId = modelId;
    }

    public String getModelName() {
        return modelName;
    }

    public void setModelName(String modelName) {
        this.modelName = modelName;
    }

    public String getSpeedUnit() {
        return speedUnit;
    }

    public void setSpeedUnit(String speedUnit) {
        this.speedUnit = speedUnit;
    }

    public void setTempUnit(String tempUnit) {
        this.tempUnit = tempUnit;
    }

    public String getStartAddress() {
        return startAddress;
    }

    public void setStartAddress(String startAddress) {
        this.startAddress = startAddress;
    }

    public String getEndAddress() {
        return endAddress;
    }

    public void setEndAddress(String endAddress) {
        this.endAddress = endAddress;
    }

    public Long getDuration() {
        return duration;
    }

    /**
     * Like setTimestamp, this takes a primitive long and so cannot reset the duration to null,
     * unlike setMaxSpeed, which accepts a Long.
     */
    public void setDuration(long duration) {
        this.duration = duration;
    }

    public Long getMaxSpeed() {
        return maxSpeed;
    }

    /**
     * A null argument is accepted and leaves the record with no maximum speed.
     */
    public void setMaxSpeed(Long maxSpeed) {
        this.maxSpeed = maxSpeed;
    }

    public Double getMaxSxAngle() {
        return maxSxAngle;
    }

    /**
     * The boxed Double lets null mean no lean recorded on this side yet, so it is not read as an
     * angle of zero.
     */
    public void setMaxSxAngle(Double maxSxAngle) {
        this.maxSxAngle = maxSxAngle;
    }

    public Double getMaxRxAngle() {
        return maxRxAngle;
    }

    public void setMaxRxAngle(Double maxRxAngle) {
        this.maxRxAngle = maxRxAngle;
    }
}
