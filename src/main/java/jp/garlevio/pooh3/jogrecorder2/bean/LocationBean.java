/*
 * Mutable row of one stored position: session start time, fix time, coordinates, altitude,
 * accuracy, speed, bearing, step distance and loss time. createNew returns every field at zero.
 * clone copies the row field by field. Every field is a primitive, so a clone shares nothing with
 * its source.
 */
package jp.garlevio.pooh3.jogrecorder2.bean;

/**
 * 位置情報（locationテーブルの1行）
 */
public class LocationBean implements Cloneable {
    /**
     * Key of the session the row belongs to; rows are selected by this value, as in
     * JogFragmentTest, where rows inserted with 1000 are read back with 1000.
     */
    private long startTime;
    private long time;
    private double latitude;
    private double longitude;
    private double altitude;
    private float accuracy;
    private float speed;
    private float bearing;
    /**
     * Distance from the previous stored row, not a running total; JogFragmentTest reads the last
     * row's value as one step.
     */
    private double distance;
    /**
     * Cumulative paused time up to this row, in milliseconds. After a 15 s stop, later rows carry
     * 15000 and the first row carries 0.
     */
    private long lossTime;

    public static LocationBean createNew() {
        return new LocationBean();
    }

    @Override
    public LocationBean clone() throws CloneNotSupportedException {
        // A shallow copy is a full copy here, because no field refers to another object.
        return (LocationBean) super.clone();
    }

    public long getStartTime() {
        return startTime;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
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

    public double getAltitude() {
        return altitude;
    }

    public void setAltitude(double altitude) {
        this.altitude = altitude;
    }

    public float getAccuracy() {
        return accuracy;
    }

    public void setAccuracy(float accuracy) {
        this.accuracy = accuracy;
    }

    public float getSpeed() {
        return speed;
    }

    public void setSpeed(float speed) {
        this.speed = speed;
    }

    public float getBearing() {
        return bearing;
    }

    public void setBearing(float bearing) {
        this.bearing = bearing;
    }

    public double getDistance() {
        return distance;
    }

    public void setDistance(double distance) {
        this.distance = distance;
    }

    public long getLossTime() {
        return lossTime;
    }

    public void setLossTime(long lossTime) {
        this.lossTime = lossTime;
    }
}
