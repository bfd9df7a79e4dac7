/*
 * Exercises the record tab and the run storage behind it: the per-month list, a month's runs, a
 * run's detail screen, and LocationDBAccess's history and monthly queries. The static helpers at,
 * run, standingRun and clickRow store runs and tap rows, and MapTest and CsvTest use them too.
 * Times are built with Calendar in the default time zone, so one test changes the zone and
 * restoreTheTimeZone puts it back after each test. Runs must be stored before AppDriver.start so
 * that the first screen lists them; the cache test stores them after start and checks the cache
 * directly.
 */
package jp.garlevio.pooh3.jogrecorder2.ui.record;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.navigation.Navigation;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

import jp.garlevio.pooh3.jogrecorder2.AppDriver;
import jp.garlevio.pooh3.jogrecorder2.MainActivity;
import jp.garlevio.pooh3.jogrecorder2.R;
import jp.garlevio.pooh3.jogrecorder2.bean.HistoryBean;
import jp.garlevio.pooh3.jogrecorder2.bean.LocationBean;
import jp.garlevio.pooh3.jogrecorder2.db.LocationDBAccess;
import jp.garlevio.pooh3.jogrecorder2.map.Gps;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RecordTest {
    private MainActivity activity;
    private final TimeZone zone = TimeZone.getDefault();

    @After
    public void restoreTheTimeZone() {
        TimeZone.setDefault(zone);
    }

    public static long at(int year, int month, int day, int hour) {
        // clear() resets every field, including seconds and milliseconds, so the result is an
        // exact hour; Calendar months are 0-based, hence month − 1.
        Calendar cal = Calendar.getInstance();
        cal.clear();
        cal.set(year, month - 1, day, hour, 0);
        return cal.getTimeInMillis();
    }

    /** Stores a run of 5 points, 500 m and 150 s apart: 2 km in 10 min, laps of 1 km. */
    public static void run(long startTime) {
        LocationDBAccess db = new LocationDBAccess(AppDriver.app());
        // Point i is at time start + i × 150 s and latitude 35.68 + i × 0.0045. Point 0 carries
        // distance 0 and each later one 500 m, so the run totals 4 × 500 = 2000 m in 600 s, a pace
        // of 5:00/km.
        for (int i = 0; i < 5; i++) {
            LocationBean row = LocationBean.createNew();
            row.setStartTime(startTime);
            row.setTime(startTime + i * 150_000L);
            row.setLatitude(35.68 + i * 0.0045);
            row.setLongitude(139.76);
            // Distance is stored for each point as the step from the previous point, not as a
            // running total.
            row.setDistance(i == 0 ? 0 : 500);
            db.insert(row);
        }
    }

    /** Stores a run of points that don't move, stepMillis apart. */
    public static void standingRun(long startTime, int points, long stepMillis) {
        LocationDBAccess db = new LocationDBAccess(AppDriver.app());
        // Only start time and time are set; every other field keeps the value
        // LocationBean.createNew gives it.
        for (int i = 0; i < points; i++) {
            LocationBean row = LocationBean.createNew();
            row.setStartTime(startTime);
            row.setTime(startTime + i * stepMillis);
            db.insert(row);
        }
    }

    /** Taps the row of the run that started at startTime in the month's list. */
    public static void clickRow(MainActivity activity, long startTime) {
        RecyclerView list = activity.findViewById(R.id.recyclerViewHistory);
        List<HistoryBean> runs = ((HistoryDataRecycleViewAdapter) list.getAdapter()).getList();
        for (int i = 0; i < runs.size(); i++) {
            if (runs.get(i).getStartTime() == startTime) {
                // findViewHolderForAdapterPosition returns null for a row that has no view yet, so
                // the row must already be laid out. Runs with no match are skipped without
                // failing.
                list.findViewHolderForAdapterPosition(i).itemView.performClick();
            }
        }
        AppDriver.idle();
    }

    private RecyclerView list() {
        RecyclerView view = activity.findViewById(R.id.recyclerViewHistory);
        // A measure and a forced 1080 × 1920 layout make the RecyclerView create its child views;
        // getChildAt relies on them.
        view.measure(0, 0);
        view.layout(0, 0, 1080, 1920);
        return view;
    }

    private String text(int row, int id) {
        return ((TextView) list().getChildAt(row).findViewById(id)).getText().toString();
    }

    private void openRecordTab() {
        activity = AppDriver.start();
        AppDriver.click(activity, R.id.navigation_record);
    }

    @Test
    public void recordTabListsOneRowPerMonthNewestFirst() {
        run(at(2026, 11, 10, 7));
        run(at(2026, 12, 5, 7));
        run(at(2026, 12, 20, 7));
        openRecordTab();
        // Three runs in two months give two rows, December first.
        assertEquals(2, list().getAdapter().getItemCount());
        assertEquals("2026/12", text(0, R.id.textViewStartDate));
        // Two December runs of 2 km each give 4 km in 2 × 10 min, which keeps the 5:00/km pace.
        assertEquals("4.00 km", text(0, R.id.textViewTotalDistance));
        assertEquals("05:00/km", text(0, R.id.textViewLapTime));
        assertEquals("00:20:00", text(0, R.id.textViewTotalTime));
        assertEquals("2026/11", text(1, R.id.textViewStartDate));
    }

    @Test
    public void monthListNamesTheMonthAndDeletesARunAfterConfirm() {
        run(at(2026, 12, 5, 7));
        run(at(2026, 12, 20, 7));
        openRecordTab();
        list().getChildAt(0).performClick();
        AppDriver.idle();
        // Tapping a month row opens that month's runs and names the month in the action bar.
        assertEquals("Records of 2026/12", activity.getSupportActionBar().getTitle().toString());
        assertEquals(2, list().getAdapter().getItemCount());
        // Within the month the runs are listed newest first, so the 20 Dec run is row 0.
        assertEquals("2026/12/20 07:00", text(0, R.id.textViewStartDate));

        list().getChildAt(0).performLongClick();
        PopupWindow popup = shadowOf(AppDriver.app()).getLatestPopupWindow();
        ListView items = (ListView) popup.getContentView();
        // Position 0 of the long-press popup is the Delete item; a confirm dialog follows.
        items.performItemClick(null, 0, 0);   // Delete
        AppDriver.idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppDriver.idle();

        assertEquals(1, list().getAdapter().getItemCount());
        // Only the run that was deleted is removed; the other December run keeps all 5 points.
        assertEquals(5, new LocationDBAccess(AppDriver.app()).select(at(2026, 12, 5, 7)).size());
        assertTrue(new LocationDBAccess(AppDriver.app()).select(at(2026, 12, 20, 7)).isEmpty());
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Deleted 2026/12/20 07:00"));
    }

    @Test
    public void runDetailShowsLapsNewestFirstOpensTheMapAndShares() {
        // The zone is set before at() is called, so start is 07:00 local time in that zone and the
        // formatted times below must match it.
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Kolkata"));   // half an hour off GMT
        long start = at(2026, 12, 5, 7);
        run(start);
        openRecordTab();
        // The first tap opens the month and the second opens the run's detail.
        list().getChildAt(0).performClick();
        AppDriver.idle();
        list().getChildAt(0).performClick();
        AppDriver.idle();

        assertEquals(2, list().getAdapter().getItemCount());
        // Two lap rows, newest first; the two cells show different fields in this view.
        assertEquals("500 m", text(0, R.id.textViewTotalDistance));
        assertEquals("Lap 1", text(1, R.id.textViewTotalDistance));
        assertEquals("2.00 km", ((TextView) activity.findViewById(R.id.textViewDistance)).getText().toString());

        shadowOf(activity).clickMenuItem(R.id.menu_share);
        AppDriver.idle();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        // 2 km in 10 min gives 00:10:00 and 05:00/km; the end time 07:10 is the last point, 4 ×
        // 150 s after the start.
        assertEquals("Run 2026/12/05 07:00 – 07:10, 2.00 km in 00:10:00 (05:00/km) #JogRecorder",
                send.getStringExtra(Intent.EXTRA_TEXT));
        // The subject is the start time formatted as year, month, day, underscore, hour, minute
        // and second.
        assertEquals("20261205_070000", send.getStringExtra(Intent.EXTRA_SUBJECT));

        shadowOf(activity).clickMenuItem(R.id.menu_map);
        AppDriver.idle();
        assertEquals(R.id.navigation_record_map, Navigation.findNavController(activity, R.id.nav_host_fragment)
                .getCurrentDestination().getId());
    }

    @Test
    public void aRunWithoutDistanceShowsZeroLapTimes() {
        // Two points 60 s apart with no distance set: the run takes time but covers no ground.
        standingRun(at(2026, 12, 5, 7), 2, 60_000);
        openRecordTab();
        // With no distance to divide by, the pace shows as 00:00/km on the month list, on the
        // month's runs, and on the detail screen's lap row and speed field.
        assertEquals("00:00/km", text(0, R.id.textViewLapTime));
        list().getChildAt(0).performClick();
        AppDriver.idle();
        assertEquals("00:00/km", text(0, R.id.textViewLapTime));
        list().getChildAt(0).performClick();
        AppDriver.idle();
        assertEquals("00:00/km", text(0, R.id.textViewLapTime));
        assertEquals("00:00/km", ((TextView) activity.findViewById(R.id.textViewSpeed)).getText().toString());
    }

    @Test
    public void historyCacheFollowsInsertAndDeleteAndLeavesOutTheRunBeingRecorded() {
        activity = AppDriver.start();
        LocationDBAccess db = new LocationDBAccess(AppDriver.app());
        run(at(2026, 12, 5, 7));
        // selectHistory reflects each insert and delete at once.
        assertEquals(1, db.selectHistory().size());
        run(at(2026, 12, 6, 7));
        assertEquals(2, db.selectHistory().size());
        db.delete(at(2026, 12, 6, 7));
        assertEquals(1, db.selectHistory().size());

        // A run being recorded now is not cached.
        AppDriver.click(activity, R.id.imageButtonStartStop);
        // Points stored for the run being recorded must not show up in the history.
        run(Gps.getInstance().getStartTime());
        List<HistoryBean> history = db.selectHistory();
        assertEquals(1, history.size());
        assertEquals(at(2026, 12, 5, 7), history.get(0).getStartTime());
    }

    @Test
    public void monthsSplitAtTheTurnOfTheYear() {
        activity = AppDriver.start();
        run(at(2026, 12, 31, 23));
        // Only an hour apart, but in different years, so they fall into two months.
        run(at(2027, 1, 1, 0));
        LocationDBAccess db = new LocationDBAccess(AppDriver.app());
        assertEquals(2, db.selectMonthlyReport().size());
        // selectHistory(time) returns the runs of the month that the given time falls in; the 15th
        // is just a day inside each month.
        assertEquals(1, db.selectHistory(at(2026, 12, 15, 0)).size());
        assertEquals(at(2027, 1, 1, 0), db.selectHistory(at(2027, 1, 15, 0)).get(0).getStartTime());
    }
}
