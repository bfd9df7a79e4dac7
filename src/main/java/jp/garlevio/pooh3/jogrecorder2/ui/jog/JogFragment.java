/*
 * Drives the jogging screen: a stopwatch, a start/stop button, a clear button, a lock button and a
 * newest-first lap list loaded from LocationDBAccess. Location updates arrive through a
 * GpsBroadcastReceiver that is registered in onCreateView and unregistered in onDestroyView, and
 * it calls back into the GpsEvent methods. showGpsData passes each point through updateLapList and
 * then refreshMainData. The Gps singleton holds run state across the view's lifetime: onPause
 * stores the stopwatch total and the pause time there, and onResume reads them back. A manual
 * start/stop records the click time, so auto start/stop events within five seconds of it are
 * ignored.
 */
package jp.garlevio.pooh3.jogrecorder2.ui.jog;

import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.navigation.Navigation;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.snackbar.Snackbar;

import java.util.Comparator;
import java.util.List;

import jp.garlevio.pooh3.jogrecorder2.MainActivity;
import jp.garlevio.pooh3.jogrecorder2.R;
import jp.garlevio.pooh3.jogrecorder2.bean.LapBean;
import jp.garlevio.pooh3.jogrecorder2.bean.LocationBean;
import jp.garlevio.pooh3.jogrecorder2.custom.StopwatchChronometer;
import jp.garlevio.pooh3.jogrecorder2.db.LocationDBAccess;
import jp.garlevio.pooh3.jogrecorder2.map.Gps;
import jp.garlevio.pooh3.jogrecorder2.map.GpsBroadcastReceiver;
import jp.garlevio.pooh3.jogrecorder2.map.GpsEvent;
import jp.garlevio.pooh3.jogrecorder2.map.MapUtil;
import jp.garlevio.pooh3.jogrecorder2.ui.common.CommonRecordFragment;
import jp.garlevio.pooh3.jogrecorder2.util.LogUtil;
import jp.garlevio.pooh3.jogrecorder2.util.MediaUtil;
import jp.garlevio.pooh3.jogrecorder2.util.VibratorUtil;

public class JogFragment extends CommonRecordFragment implements GpsEvent {

    //--- データ(一時データ) ---
    /** 最終のSTART/STOPのクリック時間 */
    private transient long lastStartStopClick = 0;
    /** 記録再生フラグ */
    private transient boolean replayFlag = false;
    /** 画面ロックフラグ */
    private transient boolean lock = false;

    /** GPSブロードキャストレシーバ */
    private transient GpsBroadcastReceiver receiver;
    /** インテントフィルタ */
    private transient IntentFilter intentFilter;
    /** ラップデータアダプタ */
    private transient LapDataRecycleViewAdapter adapter;

    /** ストップウォッチ */
    protected transient StopwatchChronometer chronometer;

    /** 自動スタート・ストップ連続停止・再開無効化時間 */
    private static final long AUTOSTOPRESTART_OFF_INTERVAL = 5000;

    /*
     * (非 Javadoc)
     * @see androidx.fragment.app.Fragment#onCreateView(android.view.LayoutInflater,
     * android.view.ViewGroup, android.os.Bundle)
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        // Config is reloaded each time the view is created, before any lap, sound, vibration or
        // auto-lock setting is read from MainActivity.config below.
        MainActivity.config.load(getActivity());

        root = inflater.inflate(R.layout.jog_fragment, container, false);

        // Camera state follows the lock flag: it is enabled only while locked, which is also what
        // lock() sets.
        setCameraEnabled(lock);

        // ストップウォッチ
        chronometer = root.findViewById(R.id.chronometer);

        // ラップデータリストビュー
        RecyclerView recyclerViewLapData = root.findViewById(R.id.recyclerViewLapData);
        // Laps come newest first, so index 0 is the lap being run; updateLapList depends on that
        // order.
        List<LapBean> latestRecordList = getLatestRecordList();
        // Taps on a lap row do nothing on this screen.
        adapter = new LapDataRecycleViewAdapter(getContext(), R.layout.jog_row_lap, latestRecordList) {
            @Override
            public void onClickListItem(View view, LapBean item) {
            }
        };
        LinearLayoutManager layoutManager = new LinearLayoutManager(root.getContext());
        recyclerViewLapData.setHasFixedSize(true);
        recyclerViewLapData.setLayoutManager(layoutManager);
        recyclerViewLapData.setAdapter(adapter);

        // GPS初期化
        initGps();

        // ボタンなどのイベント登録
        {
            ImageButton imageButtonStartStop = root
                    .findViewById(R.id.imageButtonStartStop);
            imageButtonStartStop.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Recorded before toggling so that onAutoStart and onAutoStop ignore GPS auto
                    // events for AUTOSTOPRESTART_OFF_INTERVAL ms after a manual press.
                    lastStartStopClick = System.currentTimeMillis();
                    // Toggles on the stopwatch's own running state, not on the lock flag or the
                    // Gps state.
                    if (chronometer.isMeasure()) {
                        stopChronometer();
                        vibrate(VibratorUtil.MODE_STOP);
                    } else {
                        startChronometer();
                        vibrate(VibratorUtil.MODE_START);
                    }
                }
            });

            ImageButton imageButtonClear = root
                    .findViewById(R.id.imageButtonClear);
            imageButtonClear.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Resets the stopwatch and Gps logging but leaves the lap list on screen;
                    // startChronometer clears the list only when Gps reports a start time of 0.
                    clearChronometer();
                    vibrate(VibratorUtil.MODE_FINISH);
                }
            });

            FloatingActionButton fab = root.findViewById(R.id.fabLock);
            fab.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // lock() flips the flag, so the Snackbar below reads the new state.
                    lock();

                    Snackbar.make(view, lock ? getString(R.string.msg_screen_locked) : getString(R.string.msg_screen_unlocked),
                            Snackbar.LENGTH_LONG).setAction("Action", null).show();
                }
            });
        }

        // Without this, onCreateOptionsMenu is not called and the preference item never appears.
        setHasOptionsMenu(true);

        return root;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.preference, menu);

        getActivity().getWindow().getDecorView();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the settings item navigates; every item still returns the superclass result.
        if (item.getItemId() == R.id.menu_preference) {
            Navigation.findNavController(getActivity(), R.id.nav_host_fragment)
                    .navigate(R.id.action_navigation_jog_to_navigation_settings);
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Forces a known state whatever the current one is: the flag is set to the opposite of the
     * target before the toggle, so lock(true) always ends locked and lock(false) always ends
     * unlocked.
     */
    private void lock(boolean autoStartFlag) {
        lock = !autoStartFlag;
        lock();
    }

    /**
     * 画面ロックを切り替える
     */
    private void lock() {
        // Controls are enabled from the value before the flip: if it was false (unlocked), the
        // buttons and the four bottom-navigation items are disabled; if it was true, they are
        // re-enabled.
        ImageButton imageButtonStartStop = root
                .findViewById(R.id.imageButtonStartStop);
        imageButtonStartStop.setEnabled(lock);
        ImageButton imageButtonClear = root
                .findViewById(R.id.imageButtonClear);
        imageButtonClear.setEnabled(lock);
        BottomNavigationView navView = getActivity().findViewById(R.id.nav_view);
        navView.findViewById(R.id.navigation_jog).setEnabled(lock);
        navView.findViewById(R.id.navigation_record).setEnabled(lock);
        navView.findViewById(R.id.navigation_map).setEnabled(lock);
        navView.findViewById(R.id.navigation_shop).setEnabled(lock);

        // Camera is enabled exactly when the screen becomes locked, and the icon set below shows
        // the new state.
        setCameraEnabled(!lock);
        lock = !lock;

        FloatingActionButton fab = root.findViewById(R.id.fabLock);
        if (lock) {
            fab.setImageResource(R.drawable.ic_lock_white_24dp);
        } else {
            fab.setImageResource(R.drawable.ic_lock_open_white_24dp);
        }
    }

    private List<LapBean> getLatestRecordList() {
        // A new DB access object is made on each call; the returned list is sorted in place by lap
        // number, descending, so laps 1, 2, 3 become 3, 2, 1.
        LocationDBAccess access = new LocationDBAccess(getContext());
        List<LapBean> list = access.selectLap();
        list.sort(Comparator.comparing(LapBean::getNumber, Comparator.reverseOrder()));
        return list;
    }

    /**
     * GPSの初期設定
     */
    private void initGps() {
        LogUtil.d("******************** registerReceiver ********************");
        // GPSの状態を受診するためのブロードキャストレシーバを生成し、登録する
        receiver = new GpsBroadcastReceiver(this);
        // Five Gps actions reach this fragment through the receiver; RECEIVER_NOT_EXPORTED keeps
        // other apps from delivering to it.
        intentFilter = new IntentFilter();
        intentFilter.addAction(Gps.ACTION_ONCHANGED);
        intentFilter.addAction(Gps.ACTION_ONREADY);
        intentFilter.addAction(Gps.ACTION_ONPLAY);
        intentFilter.addAction(Gps.ACTION_ONAUTOSTOP);
        intentFilter.addAction(Gps.ACTION_ONAUTOSTART);
        ContextCompat.registerReceiver(getContext(), receiver, intentFilter,
                ContextCompat.RECEIVER_NOT_EXPORTED);
        Gps gps = Gps.getInstance();
        // The shared Gps instance is marked not ready each time a new view is created.
        gps.setReady(false);
    }

    /**
     * バイブレーションを鳴らす
     *
     * @param type
     */
    private void vibrate(int type) {
        VibratorUtil.vibrate(getContext(), type);
    }

    /**
     * ストップウォッチを開始する
     */
    private void startChronometer() {

        // START/STOPボタンのアイコンの変更
        setImageButtonIcon(R.drawable.ic_pause_black_24dp);

        Gps gps = Gps.getInstance();
        // A start time of 0 means no run is under way, so a fresh run wipes Gps logging, the
        // stopwatch total and the lap list; otherwise the paused run resumes with all of them
        // kept.
        if (gps.getStartTime() == 0) {
            // START/STOPボタンが押された直後は初期化する
            gps.clearLogging();
            // ストップウォッチ値のクリア
            chronometer.setDateTimeTotal(0);
            // ラップタイムのクリア
            adapter.clear();
            // adapter.clear does not notify the RecyclerView, so this refresh is required.
            adapter.notifyDataSetChanged();
        }
        gps.startLogging();
        chronometer.start();
    }

    /*
     * (非 Javadoc)
     * @see androidx.fragment.app.Fragment#onResume()
     */
    @Override
    public void onResume() {
        super.onResume();

        // GPSを復元
        Gps gps = Gps.getInstance();
        // This is the wall-clock time that onPause stored.
        long dtActivityPause = gps.getDtActivityPause();

        // Gps keeps logging while the view is paused, so on return the stopwatch is rebuilt from
        // the saved total.
        if (gps.isLogging()) {

            // 計測中の場合

            long dtTotal = gps.getDtTotal();

            setImageButtonIcon(R.drawable.ic_pause_black_24dp);

            // ストップウォッチが動いていた場合は一時停止から再開までの時間分を加算する
            if (dtActivityPause != 0) {
                // Adds the time spent away; for example, a saved total of 60000 ms, paused at
                // 1000000 and resumed at 1005000, gives 65000 ms.
                chronometer.setDateTimeTotal(dtTotal + System.currentTimeMillis()
                        - dtActivityPause);
            }
            chronometer.start();
        } else if (!replayFlag) {

            // 計測中でない場合、ラップデータを再表示する

            setImageButtonIcon(R.drawable.ic_play_arrow_black_24dp);

            // ラップデータリストを更新
            List<LapBean> latestRecordList = getLatestRecordList();
            // replaceList swaps the list in and notifies; the stored laps are then summed into the
            // main time and distance, so laps of 1000 m and 520 m show 1520 m.
            adapter.replaceList(latestRecordList);

            // 表示データを更新
            refreshMainData(
                    latestRecordList.stream()
                            .mapToLong(LapBean::getTime)
                            .sum()
                    , latestRecordList.stream()
                            .mapToDouble(LapBean::getDistance)
                            .sum()
            );
        }
    }

    /*
     * (非 Javadoc)
     * @see androidx.fragment.app.Fragment#onPause()
     */
    @Override
    public void onPause() {
        super.onPause();

        // Saved to the singleton because the chronometer is recreated with the view while Gps
        // outlives it; onResume reads both values back.
        Gps gps = Gps.getInstance();
        // ストップウォッチ値をGPSに保存
        gps.setDtTotal(chronometer.getDateTimeTotal());
        // 一時停止時間を保存
        gps.setDtActivityPause(System.currentTimeMillis());
    }

    /**
     * Stops logging and the stopwatch but leaves laps and totals in place for a later resume or
     * clear.
     */
    private void stopChronometer() {
        setImageButtonIcon(R.drawable.ic_play_arrow_black_24dp);
        // GPSをストップ
        Gps gps = Gps.getInstance();
        gps.stopLogging();
        // ストップウォッチ停止
        chronometer.stop();
    }

    /**
     * ストップウォッチを初期化して再生ボタンも再生ボタンに変更する
     */
    private void clearChronometer() {
        // START/STOPボタンのアイコンの変更
        setImageButtonIcon(R.drawable.ic_play_arrow_black_24dp);

        // GPSの初期化
        Gps gps = Gps.getInstance();
        gps.clearLogging();

        // ストップウォッチの初期化
        chronometer.clear();
    }

    /**
     * START／STOPのアイコンを変更する。
     *
     * @param drawableId
     */
    private void setImageButtonIcon(int drawableId) {
        // START/STOPボタンのアイコンの変更
        ImageButton imageButtonStartStop = root
                .findViewById(R.id.imageButtonStartStop);
        imageButtonStartStop.setImageResource(drawableId);
    }

    /**
     * ラップデータを設定し、総距離を返却する。 → (ラップデータ数 - 1) ×
     * ラップ距離 + 現在のラップの距離を返却する
     *
     * @param gpsData GPSデータ(1座標)
     * @return 総距離
     */
    private double updateLapList(LocationBean gpsData) {
        LapBean currentLap;

        // リストが空の場合
        if (adapter.getItemCount() == 0) {
            // First point with no laps: lap 1 starts at the run's start time, with no loss carried
            // from earlier laps.
            currentLap = new LapBean();

            currentLap.setNumber(1);
            currentLap.setStartTime(gpsData.getStartTime());
            currentLap.setBeforeLossTime(0);

            adapter.add(currentLap);
        } else {
            // Index 0 is the newest lap, because the list is kept in descending order and new laps
            // are inserted at 0.
            currentLap = adapter.getItem(0);
        }

        // The new distance is the stored lap distance plus the adjusted increment, but the
        // rollover test checks the stored distance, so a lap closes on the point after it reached
        // the lap length; for example, with a 1000 m lap, 1005 m stored and 10 m added, 1015
        // becomes 15 m in the new lap.
        double totalDist = currentLap.getDistance();
        // 現在のラップ情報に距離を加算する(メートル)
        totalDist += MapUtil.getAdjustDist(getContext(), gpsData.getDistance());
        // ラップ距離を超えたらラップ情報を新しく作る
        if (currentLap.getDistance() >= MainActivity.config.getDistanceOfLap()) {
            // ラップを刻む
            if (MainActivity.config.isVibrationOfEachLaps()) {
                vibrate(VibratorUtil.MODE_LAP);
            }
            if (MainActivity.config.isSoundOfEachLaps()) {
                MediaUtil.play(getContext());
            }

            // The new lap carries all loss charged before the closing lap plus that lap's own
            // loss, and it starts where the previous lap ended.
            long beforeLossTime = currentLap.getBeforeLossTime()
                    + currentLap.getLossTime();
            long startTime = currentLap.getEndTime();

            int number = currentLap.getNumber();
            currentLap = new LapBean();

            currentLap.setNumber(number + 1);
            currentLap.setStartTime(startTime);
            currentLap.setBeforeLossTime(beforeLossTime);

            // Inserted at 0 to keep the list newest first.
            adapter.add(0, currentLap);

            // The new lap starts with what the last one ran past the lap distance, this point
            // included, so the total goes on from where it was.
            totalDist -= MainActivity.config.getDistanceOfLap();
        }
        // 差分ロスを算出する
        long lossTime = gpsData.getLossTime() - currentLap.getBeforeLossTime();
        // ラップ情報に引数の情報を設定する
        currentLap.setDistance(totalDist);
        // The point's loss time is treated as a run total: subtracting the loss already charged to
        // earlier laps leaves this lap's share. Lap time is end minus start minus that share, and
        // total time removes both shares from the run's elapsed time.
        currentLap.setEndTime(gpsData.getTime());
        currentLap.setTime(currentLap.getEndTime() - currentLap.getStartTime()
                - lossTime);
        currentLap.setTotalTime(gpsData.getTime() - gpsData.getStartTime()
                - lossTime - currentLap.getBeforeLossTime());
        currentLap.setLossTime(lossTime);

        // Clamped to 0 so that a loss larger than the elapsed span never shows as a negative time.
        if (currentLap.getTime() < 0) {
            currentLap.setTime(0L);
        }

        if (currentLap.getTotalTime() < 0) {
            currentLap.setTotalTime(0L);
        }

        // The adapter's add calls do not notify, so this one refresh covers both a new lap and the
        // updated one.
        adapter.notifyDataSetChanged();

        // Each finished lap counts as exactly one lap length, so three laps of 1000 m with 15 m in
        // the current one return 2015 m.
        return (adapter.getItemCount() - 1) * MainActivity.config.getDistanceOfLap()
                + totalDist;
    }

    @Override
    public void onDestroyView() {

        LogUtil.d("******************** unregisterReceiver ********************");
        // The receiver is registered once per view in initGps; a failed unregister is only logged,
        // so teardown still reaches super.
        try {
            getContext().unregisterReceiver(receiver);
        } catch (Exception ex) {
            LogUtil.e(ex);
        }

        super.onDestroyView();
    }

    @Override
    public void showGpsData(LocationBean gpsData) {
        // The shown time is the run's elapsed time minus all loss time; updateLapList is evaluated
        // as an argument, so the laps are updated before the display refresh.
        refreshMainData(gpsData.getTime()
                        - gpsData.getStartTime() - gpsData.getLossTime()
                , updateLapList(gpsData));
    }

    @Override
    public void showGpsPlayData(LocationBean gpsData) {
    }

    @Override
    public void onGpsReady() {

        // 色の設定を取得
        String colorCode = getString(R.string.col_gps_ready);
        // The ready colour comes from a string resource; Color.parseColor throws
        // IllegalArgumentException if it is malformed.
        int color = Color.parseColor(colorCode);

        // Recolours the stopwatch, distance and speed text to mark the GPS as ready.
        StopwatchChronometer chronometer = root
                .findViewById(R.id.chronometer);

        TextView textViewDistance = root
                .findViewById(R.id.textViewDistance);

        TextView textViewSpeed = root
                .findViewById(R.id.textViewSpeed);

        chronometer.setTextColor(color);
        textViewDistance.setTextColor(color);
        textViewSpeed.setTextColor(color);
    }

    @Override
    public void onAutoStart() {
        // Synchronized on the fragment because this method and onAutoStop both check and then
        // change the stopwatch state.
        synchronized (this) {
            // 連続でスタート・ストップ発生した場合はイベントを無視する。
            Gps gps = Gps.getInstance();
            // Acts only when the stopwatch is stopped, a run has begun (start time not 0), and
            // more than 5000 ms have passed since the last manual press; a press at 10000 ms
            // blocks auto start until after 15000 ms.
            if (!chronometer.isMeasure()
                    && gps.getStartTime() != 0
                    && (lastStartStopClick + AUTOSTOPRESTART_OFF_INTERVAL < System
                    .currentTimeMillis())) {
                startChronometer();
                if (MainActivity.config.isAutoRecordVibration()) {
                    vibrate(VibratorUtil.MODE_START);
                }
                if (MainActivity.config.isAutoLockEnabled()) {
                    // lock(true) forces the locked state whatever it was.
                    lock(true);
                }
            }
        }
    }

    @Override
    public void onAutoStop() {
        synchronized (this) {
            // 連続でスタート・ストップ発生した場合はイベントを無視する。
            Gps gps = Gps.getInstance();
            // Mirror of onAutoStart: acts only while measuring, within a started run, and outside
            // the manual-press window.
            if (chronometer.isMeasure()
                    && gps.getStartTime() != 0
                    && (lastStartStopClick + AUTOSTOPRESTART_OFF_INTERVAL < System
                    .currentTimeMillis())) {
                stopChronometer();
                if (MainActivity.config.isAutoRecordVibration()) {
                    vibrate(VibratorUtil.MODE_STOP);
                }
                if (MainActivity.config.isAutoLockEnabled()) {
                    // lock(false) forces the unlocked state, so the controls work again after an
                    // auto stop.
                    lock(false);
                }
            }
        }
    }
}
