/*
 * Tests the jog screen by feeding it simulated GPS fixes, button clicks, accelerometer events and
 * clock advances, then checking the screen, the laps and the rows stored in the database. fix
 * advances the clock 5 s and delivers one location through the shadow LocationManager, then idles.
 * Because the step is fixed, every speed and pace is a known distance over a multiple of 5 s.
 * startRun first fills the three-fix averaging window at the start point, so averaged positions
 * begin there, and then presses START. rows reads the rows stored under the current session's
 * start time.
 */
package jp.garlevio.pooh3.jogrecorder2.ui.jog;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Vibrator;
import android.widget.TextView;

import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.List;

import jp.garlevio.pooh3.jogrecorder2.AppDriver;
import jp.garlevio.pooh3.jogrecorder2.MainActivity;
import jp.garlevio.pooh3.jogrecorder2.R;
import jp.garlevio.pooh3.jogrecorder2.bean.LocationBean;
import jp.garlevio.pooh3.jogrecorder2.custom.StopwatchChronometer;
import jp.garlevio.pooh3.jogrecorder2.db.LocationDBAccess;
import jp.garlevio.pooh3.jogrecorder2.map.Gps;

@RunWith(RobolectricTestRunner.class)
public class JogFragmentTest {
    /**
     * About 11 m of latitude per 0.0001 degree, the step most tests use.
     */
    private static final double LAT = 35.68;
    private static final double LON = 139.76;

    private MainActivity activity;

    /** One GPS fix, 5 s after the one before. */
    private static void fix(double lat, double lon) {
        // The fixed 5 s gap is what the pace, jump and auto-stop checks count on.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(5));
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lon);
        location.setAccuracy(5f);
        LocationManager lm = (LocationManager) AppDriver.app().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).simulateLocation(location);
        AppDriver.idle();
    }

    /** Fills the 3-fix window at the start point, then presses START. */
    private void startRun() {
        activity = AppDriver.start();
        // No rows are stored for these fixes; they only prime the averaging window.
        for (int i = 0; i < 3; i++) {
            fix(LAT, LON);
        }
        AppDriver.click(activity, R.id.imageButtonStartStop);
    }

    private static List<LocationBean> rows() {
        // Uses the session's start time as the key, so after CLEAR, which resets it to 0, this
        // would select another key.
        return new LocationDBAccess(AppDriver.app()).select(Gps.getInstance().getStartTime());
    }

    private RecyclerView.Adapter<?> laps() {
        return ((RecyclerView) activity.findViewById(R.id.recyclerViewLapData)).getAdapter();
    }

    private StopwatchChronometer chronometer() {
        return activity.findViewById(R.id.chronometer);
    }

    @Test
    public void recordingShowsTimeDistanceLapsAndStoresRows() {
        startRun();
        for (int i = 1; i <= 6; i++) {
            fix(LAT + i * 0.0001, LON);
        }
        // One row for each fix after START; the three priming fixes store none.
        assertEquals(6, rows().size());
        assertTrue(chronometer().isMeasure());
        assertNotEquals("0.00 km", ((TextView) activity.findViewById(R.id.textViewDistance)).getText().toString());
        assertTrue(((TextView) activity.findViewById(R.id.textViewSpeed)).getText().toString().endsWith("/km"));
        // Still a single lap: about 67 m is short of the default lap distance of 1000 m.
        assertEquals(1, laps().getItemCount());

        // STOP pauses: no rows while stopped. CLEAR ends the session.
        AppDriver.click(activity, R.id.imageButtonStartStop);
        assertFalse(Gps.getInstance().isLogging());
        // A fix arriving while stopped must not add a row, so the count stays at 6.
        fix(LAT + 0.0008, LON);
        assertEquals(6, rows().size());
        AppDriver.click(activity, R.id.imageButtonClear);
        assertEquals(0, Gps.getInstance().getStartTime());
    }

    @Test
    public void calorieModeShowsCaloriesInsteadOfPace() {
        AppDriver.setting(R.string.pref_key_calorie_mode, true);
        startRun();
        fix(LAT + 0.0001, LON);
        assertTrue(((TextView) activity.findViewById(R.id.textViewSpeed)).getText().toString().endsWith("kcal"));
    }

    /** Runs past a 10 m lap with the built-in sound playable; returns the last player created. */
    private ShadowMediaPlayer runPastALap() {
        // A 10 m lap closes within the six fixes of about 11 m each.
        AppDriver.setting(R.string.pref_key_distance_of_lap, "10");
        // Registers the built-in sound as playable, lasting 60,000 ms; without this,
        // ShadowMediaPlayer cannot prepare it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://"
                + AppDriver.app().getPackageName() + "/" + R.raw.sound), new ShadowMediaPlayer.MediaInfo(60000, 0));
        ShadowMediaPlayer[] players = new ShadowMediaPlayer[1];
        // Keeps the shadow of the most recently created player, which is the one the lap alert
        // played.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players[0] = shadow);
        startRun();
        for (int i = 1; i <= 6; i++) {
            fix(LAT + i * 0.0001, LON);
        }
        assertTrue(laps().getItemCount() > 1);
        return players[0];
    }

    @Test
    public void lapAlertVibratesWithLapPatternAndPlaysSound() {
        ShadowMediaPlayer player = runPastALap();
        Vibrator vibrator = (Vibrator) AppDriver.app().getSystemService(Context.VIBRATOR_SERVICE);
        // No initial delay, then five 700 ms pulses with 300 ms pauses between them.
        assertArrayEquals(new long[]{0, 700, 300, 700, 300, 700, 300, 700, 300, 700},
                shadowOf(vibrator).getPattern());
        assertEquals(ShadowMediaPlayer.State.STARTED, player.getState());
    }

    @Test
    public void anUnplayableLapSoundFileFallsBackToTheBuiltInSound() {
        // The file does not exist, yet a player still ends up STARTED, the built-in sound.
        AppDriver.setting(R.string.pref_key_sound_of_each_lap_media_file, "/no/such/lap.mp3");
        assertEquals(ShadowMediaPlayer.State.STARTED, runPastALap().getState());
    }

    @Test
    public void aStandingStartShowsAZeroLapTime() {
        startRun();
        // A fix at the same point adds no distance; the pace is shown as 00:00/km.
        fix(LAT, LON);
        assertEquals("0.00 km", ((TextView) activity.findViewById(R.id.textViewDistance)).getText().toString());
        assertEquals("00:00/km", ((TextView) activity.findViewById(R.id.textViewSpeed)).getText().toString());
    }

    @Test
    public void autoStopStopsTheStopwatchAfterStillness() {
        AppDriver.setting(R.string.pref_key_auto_record, true);
        // Auto record needs an accelerometer to listen to; Robolectric has none until one is
        // added.
        SensorManager sm = (SensorManager) AppDriver.app().getSystemService(Context.SENSOR_SERVICE);
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadowOf(sm).addSensor(accelerometer);
        startRun();
        // These two fixes advance the clock by 10 s after START.
        fix(LAT + 0.0001, LON);
        fix(LAT + 0.0002, LON);
        // Still (gravity only) for more than 1.5 s, and over 5 s after the manual START.
        shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(accelerometer).setValues(new float[]{0f, 0f, 9.8f}).build());
        AppDriver.idle();
        assertFalse(chronometer().isMeasure());
        assertFalse(Gps.getInstance().isLogging());

        // A strong reading restarts it.
        shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(accelerometer).setValues(new float[]{0f, 0f, 20f}).build());
        AppDriver.idle();
        assertTrue(chronometer().isMeasure());
    }

    @Test
    public void lockDisablesAndUnlockEnablesTheControls() {
        activity = AppDriver.start();
        AppDriver.click(activity, R.id.fabLock);
        assertFalse(activity.findViewById(R.id.imageButtonStartStop).isEnabled());
        assertFalse(activity.findViewById(R.id.imageButtonClear).isEnabled());
        // The bottom-navigation item is locked too, not only the jog controls.
        assertFalse(activity.findViewById(R.id.navigation_record).isEnabled());
        AppDriver.click(activity, R.id.fabLock);
        assertTrue(activity.findViewById(R.id.imageButtonStartStop).isEnabled());
        assertTrue(activity.findViewById(R.id.navigation_record).isEnabled());
    }

    @Test
    public void startRecoversTheSessionLeftRunning() {
        // A stored row and the "logging" flag together make up a session left running; start
        // should resume it with start time 1000.
        LocationBean row = LocationBean.createNew();
        row.setStartTime(1000);
        row.setTime(2000);
        row.setLatitude(LAT);
        row.setLongitude(LON);
        new LocationDBAccess(AppDriver.app()).insert(row);
        PreferenceManager.getDefaultSharedPreferences(AppDriver.app()).edit().putBoolean("logging", true).commit();

        activity = AppDriver.start();
        assertTrue(Gps.getInstance().isLogging());
        assertEquals(1000, Gps.getInstance().getStartTime());
        assertTrue(chronometer().isMeasure());
        fix(LAT + 0.0001, LON);
        // The recovered row plus the new fix.
        assertEquals(2, rows().size());
    }

    @Test
    public void eachStoredFixIsTheAverageOfTheLastThree() {
        startRun();
        fix(LAT + 0.0003, LON);
        fix(LAT + 0.0006, LON);
        List<LocationBean> rows = rows();
        // The window holds LAT, LAT + 0.0003 and LAT + 0.0006, whose mean is LAT + 0.0003.
        assertEquals(LAT + 0.0003, rows.get(rows.size() - 1).getLatitude(), 1e-9);
    }

    @Test
    public void aStepFasterThanEightMetresPerSecondIsReplacedByTheRunningPace() {
        startRun();
        for (int i = 1; i <= 3; i++) {
            fix(LAT + i * 0.0001, LON);
        }
        double before = Gps.getInstance().getDistanceTotal();
        // Raw, this jump is about 3.3 km, and averaged over three fixes about 1.1 km, in 5 s. That
        // is far above 8 m/s.
        fix(LAT + 0.03, LON);   // a jump of about 1 km averaged, in 5 s
        List<LocationBean> rows = rows();
        double step = rows.get(rows.size() - 1).getDistance();
        // The running pace so far (distance over 20 s) times the 5 s of this step.
        assertEquals(before / 20 * 5, step, 0.01);
    }

    @Test
    public void thePauseBetweenStopAndStartBecomesLossTime() {
        startRun();
        fix(LAT + 0.0001, LON);
        AppDriver.click(activity, R.id.imageButtonStartStop);
        // The only time that passes between STOP and START, so it becomes the loss time.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(15));
        AppDriver.click(activity, R.id.imageButtonStartStop);
        fix(LAT + 0.0002, LON);
        List<LocationBean> rows = rows();
        assertEquals(0, rows.get(0).getLossTime());
        assertEquals(15000, rows.get(rows.size() - 1).getLossTime());
    }

    @Test
    public void selectLapClosesALapOnTheRowThatPassesTheLapDistance() {
        // Started only so that the lap distance is loaded; no run is recorded.
        activity = AppDriver.start();   // loads the lap distance of 1000 m
        LocationDBAccess db = new LocationDBAccess(AppDriver.app());
        // Each entry is a time, a step distance and a cumulative loss time. Distance reaches 0,
        // 600 and then 1200, passing 1000 m at the third row, which closes lap 1. The last two
        // rows, 300 m each, form lap 2 of 600 m at the end of the data.
        long[][] rows = {{10_000, 0, 0}, {130_000, 600, 0}, {250_000, 600, 7_000}, {310_000, 300, 7_000}, {370_000, 300, 9_000}};
        for (long[] r : rows) {
            LocationBean row = LocationBean.createNew();
            row.setStartTime(1000);
            row.setTime(r[0]);
            row.setDistance(r[1]);
            row.setLossTime(r[2]);
            db.insert(row);
        }
        List<jp.garlevio.pooh3.jogrecorder2.bean.LapBean> laps = db.selectLap(1000);
        assertEquals(2, laps.size());
        assertEquals(1200, laps.get(0).getDistance(), 0);
        // Lap 1 time: its end time minus the session start minus the loss time so far, 250,000 −
        // 1,000 − 7,000 = 242,000.
        assertEquals(250_000 - 1000 - 7_000, laps.get(0).getTime());
        assertEquals(2, laps.get(1).getNumber());
        assertEquals(600, laps.get(1).getDistance(), 0);
        // Only the 2,000 ms of loss time added during lap 2 is subtracted.
        assertEquals(370_000 - 250_000 - 2_000, laps.get(1).getTime());
        assertEquals(370_000 - 1000 - 9_000, laps.get(1).getTotalTime());
    }
}
