package jp.garlevio.pooh3.jogrecorder2.ui.common;

import android.widget.TextView;

import jp.garlevio.pooh3.jogrecorder2.MainActivity;
import jp.garlevio.pooh3.jogrecorder2.R;
import jp.garlevio.pooh3.jogrecorder2.custom.StopwatchChronometer;
import jp.garlevio.pooh3.jogrecorder2.util.CalorieUtil;
import jp.garlevio.pooh3.jogrecorder2.util.Const;
import jp.garlevio.pooh3.jogrecorder2.util.StrUtil;

public class CommonRecordFragment extends CommonFragment {
    /**
     * viewDateTime is elapsed milliseconds. viewDistance is metres, shown as km.
     */
    protected void refreshMainData(long viewDateTime, double viewDistance) {
        StopwatchChronometer chronometer = root.findViewById(R.id.chronometer);
        chronometer.setDateTimeTotal(viewDateTime);

        TextView textView = root.findViewById(R.id.textViewDistance);
        textView.setText(getString(R.string.fmt_distance, viewDistance / 1000));

        textView = root.findViewById(R.id.textViewSpeed);
        if (MainActivity.config.isCalorieMode()) {
            double calorie = CalorieUtil.calcCalorie(viewDistance, viewDateTime, MainActivity.config.getBodyWeight());
            textView.setText(String.format(getString(R.string.fmt_calorie), calorie));
        } else {
            // Time per lap is elapsed time divided by laps covered. Example: 1,800,000 ms over
            // 5000 m with 1000 m laps gives 360,000 ms per lap. A distance of 0 gives 0. GMT
            // formats the duration without any zone offset.
            String strLapTime = StrUtil.formatDateTime(viewDistance > 0 ? (long)(viewDateTime / (viewDistance / MainActivity.config.getDistanceOfLap())) : 0, Const.TIMEZONE_GMT, MainActivity.config.getLapTimeFormat());
            textView.setText(strLapTime);
        }
    }

}
