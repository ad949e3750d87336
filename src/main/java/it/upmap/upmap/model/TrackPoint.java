package it.upmap.upmap.model;

import com.orm.SugarRecord;

import java.io.Serializable;

/**
 * One sample of a recorded ride. Serializable because TrackManager stores a deep copy of the
 * working point (Utility.deepClone); the copy has no id, so saving it inserts a new row.
 * Stored in table TRACK_POINT, linked to its Track by the column TRACK_ID.
 */
public class TrackPoint extends SugarRecord implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long trackId;
    private Long speed;
    // lean angle (roll) in degrees
    private Double angle;
    private Long rpm;
    private Integer tps;
    private Integer gear;
    private Long temp;
    private Float volt;

    public TrackPoint() {
    }

    public void setTrackId(Long trackId) {
        this.trackId = trackId;
    }

    public Long getSpeed() {
        return speed;
    }

    public void setSpeed(long speed) {
        this.speed = speed;
    }

    public Double getAngle() {
        return angle;
    }

    public void setAngle(double angle) {
        this.angle = angle;
    }

    public Long getRpm() {
        return rpm;
    }

    public void setRpm(long rpm) {
        this.rpm = rpm;
    }

    public Integer getTps() {
        return tps;
    }

    public void setTps(int tps) {
        this.tps = tps;
    }

    public Integer getGear() {
        return gear;
    }

    public void setGear(int gear) {
        this.gear = gear;
    }

    public Long getTemp() {
        return temp;
    }

    public void setTemp(long temp) {
        this.temp = temp;
    }

    public void setVolt(float volt) {
        this.volt = volt;
    }
}
