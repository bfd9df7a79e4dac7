/*
 * Mutable holder of a start time, a total time and a distance. createNew returns an instance with
 * all three at zero, and the setters store values unchecked, in whatever units callers use.
 */
package jp.garlevio.pooh3.jogrecorder2.bean;

/**
 * 履歴情報（1回の記録、または1か月分の合計）
 */
public class HistoryBean {
    private long startTime;
    private long totalTime;
    private double distance;

    public static HistoryBean createNew() {
        return new HistoryBean();
    }

    public long getStartTime() {
        return startTime;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public long getTotalTime() {
        return totalTime;
    }

    public void setTotalTime(long totalTime) {
        this.totalTime = totalTime;
    }

    public double getDistance() {
        return distance;
    }

    public void setDistance(double distance) {
        this.distance = distance;
    }
}
