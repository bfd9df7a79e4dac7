/*
 * Mutable record of one lap: its number, distance and time figures, loss-time figures, start and
 * end coordinates, start and end timestamps, and a last flag. createNew returns every field at
 * zero or false. JogFragmentTest's selectLap test shows how stored location rows fill the number,
 * distance, time and total time.
 */
package jp.garlevio.pooh3.jogrecorder2.bean;

/**
 * ラップ情報
 */
public class LapBean {
    /**
     * Counts from 1; in JogFragmentTest the second lap in the list has number 2.
     */
    private int number;
    /**
     * Sum of the step distances of the rows in the lap. In JogFragmentTest, steps of 600 and 600
     * pass a 1000 m lap, so the lap holds 1200.
     */
    private double distance;
    /**
     * Lap duration with the pauses inside the lap taken out. In JogFragmentTest, lap 2 runs from
     * 250,000 to 370,000 while cumulative loss grows from 7,000 to 9,000, giving 370,000 − 250,000
     * − 2,000 = 118,000.
     */
    private long time;
    /**
     * Time since the session start minus all loss so far. In JogFragmentTest this is 370,000 −
     * 1,000 − 9,000 = 360,000.
     */
    private long totalTime;
    private long beforeLossTime;
    private long lossTime;
    private double latLapStart;
    private double lonLapStart;
    private double latLapEnd;
    private double lonLapEnd;
    private boolean last;
    private long startTime;
    private long endTime;

    public static LapBean createNew() {
        return new LapBean();
    }

    public int getNumber() {
        return number;
    }

    public void setNumber(int number) {
        this.number = number;
    }

    public double getDistance() {
        return distance;
    }

    public void setDistance(double distance) {
        this.distance = distance;
    }

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public long getTotalTime() {
        return totalTime;
    }

    public void setTotalTime(long totalTime) {
        this.totalTime = totalTime;
    }

    public long getBeforeLossTime() {
        return beforeLossTime;
    }

    public void setBeforeLossTime(long beforeLossTime) {
        this.beforeLossTime = beforeLossTime;
    }

    public long getLossTime() {
        return lossTime;
    }

    public void setLossTime(long lossTime) {
        this.lossTime = lossTime;
    }

    public double getLatLapStart() {
        return latLapStart;
    }

    public void setLatLapStart(double latLapStart) {
        this.latLapStart = latLapStart;
    }

    public double getLonLapStart() {
        return lonLapStart;
    }

    public void setLonLapStart(double lonLapStart) {
        this.lonLapStart = lonLapStart;
    }

    public void setLatLapEnd(double latLapEnd) {
        this.latLapEnd = latLapEnd;
    }

    public void setLonLapEnd(double lonLapEnd) {
        this.lonLapEnd = lonLapEnd;
    }

    public void setLast(boolean last) {
        this.last = last;
    }

    public long getStartTime() {
        return startTime;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public long getEndTime() {
        return endTime;
    }

    public void setEndTime(long endTime) {
        this.endTime = endTime;
    }
}
