/*
 * Chronometer that pauses and resumes, keeping elapsed milliseconds across stops in dateTimeTotal.
 * start shifts the base back by the total so the display continues, stop folds the running time
 * into the total, and getDateTimeTotal computes a live value while running.
 */
package jp.garlevio.pooh3.jogrecorder2.custom;

import android.content.Context;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.widget.Chronometer;

/**
 * ストップウォッチのクロノメータ
 */
public class StopwatchChronometer extends Chronometer {

    /** 計測累計（ミリ秒） */
    private long dateTimeTotal;
    /** 計測中 */
    private transient boolean measure;

    /** コンストラクタ */
    public StopwatchChronometer(Context context) {
        super(context);
        this.dateTimeTotal = 0;
        this.measure = false;
    }

    /** コンストラクタ */
    public StopwatchChronometer(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.dateTimeTotal = 0;
        this.measure = false;
    }

    /** コンストラクタ */
    public StopwatchChronometer(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.dateTimeTotal = 0;
        this.measure = false;
    }

    @Override
    public void start() {
        // Example: stopped at a total of 5000 ms and restarted when elapsedRealtime is 100000, the
        // base becomes 95000 and the display resumes at 0:05.
        super.setBase(SystemClock.elapsedRealtime() - dateTimeTotal);
        super.start();
        measure = true;
    }

    @Override
    public void stop() {
        super.stop();
        dateTimeTotal = SystemClock.elapsedRealtime() - super.getBase();
        measure = false;
    }

    /**
     * Base および
     * オブジェクトを初期状態に戻す
     */
    public void clear() {
        stop();
        dateTimeTotal = 0;
    }

    /**
     * 計測累計を取得する
     * @return 計測累計
     */
    public long getDateTimeTotal() {
        // 計測中の場合、累計をアップデート
        if (measure) {
            // While running, the stored total is stale, so it is recomputed from the base.
            dateTimeTotal = SystemClock.elapsedRealtime() - super.getBase();
        }
        return dateTimeTotal;
    }

    /**
     * 計測累計をセットする
     * @param dateTimeTotal 計測累計
     */
    public void setDateTimeTotal(long dateTimeTotal) {
        this.dateTimeTotal = dateTimeTotal;
        // Moving the base keeps the display, and a running count, consistent with the new total.
        super.setBase(SystemClock.elapsedRealtime() - dateTimeTotal);
    }

    /**
     * 計測中かどうか
     * @return 計測中の場合 true
     */
    public boolean isMeasure() {
        return measure;
    }
}
