/*
 * Exports stored runs to CSV and imports them back through the record tab's menus and the app's
 * file dialogs, then reads the files from disk and the runs from the database. Each test starts
 * with an empty CSV folder. The folder's path is read by reflection from the export dialog's
 * static DIRPATH field, and the import dialog is pointed at that same folder. Exports and imports
 * run on a worker behind a progress dialog, so every OK that starts one has to be followed by
 * waitForWorker before the file or the database is checked. The last test browses folders in the
 * dialog and deletes a file from it.
 */
package jp.garlevio.pooh3.jogrecorder2.ui.record;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.ListView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.List;

import jp.garlevio.pooh3.jogrecorder2.AppDriver;
import jp.garlevio.pooh3.jogrecorder2.MainActivity;
import jp.garlevio.pooh3.jogrecorder2.R;
import jp.garlevio.pooh3.jogrecorder2.bean.HistoryBean;
import jp.garlevio.pooh3.jogrecorder2.db.LocationDBAccess;
import jp.garlevio.pooh3.jogrecorder2.file.ExportCsvFileSelectDialog;

@RunWith(RobolectricTestRunner.class)
public class CsvTest {
    /**
     * Two runs in different months, so a month export and the month list can tell them apart.
     */
    private static final long NOV = RecordTest.at(2026, 11, 10, 7);
    private static final long DEC = RecordTest.at(2026, 12, 5, 7);

    /**
     * Set by openRecordTab; every menu and list helper reads it, so openRecordTab must run before
     * any of them.
     */
    private MainActivity activity;

    private void openRecordTab() {
        activity = AppDriver.start();
        AppDriver.click(activity, R.id.navigation_record);
    }

    private void menu(int itemId) {
        shadowOf(activity).clickMenuItem(itemId);
        AppDriver.idle();
    }

    private static AlertDialog dialog() {
        // Returns whichever dialog was shown last, so each caller must act before another dialog
        // opens.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static void ok() {
        // Positive button on the latest dialog, followed by draining the main looper so that any
        // dialog or worker it starts is already shown.
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppDriver.idle();
    }

    /** Waits for the export or import thread: it closes its progress dialog when done. */
    private static void waitForWorker() throws InterruptedException {
        // Must be called right after the ok() that opened the progress dialog, since that dialog
        // has to be the latest one. Polls up to 500 times at 10 ms, about 5 s in all, and idles
        // the main looper each time so that a dismiss posted by the worker can run.
        Dialog progress = ShadowDialog.getLatestDialog();
        for (int i = 0; i < 500 && progress.isShowing(); i++) {
            Thread.sleep(10);
            AppDriver.idle();
        }
        assertFalse(progress.isShowing());
    }

    private static String fileName() {
        return ((EditText) dialog().findViewById(R.id.EditTextFileName)).getText().toString();
    }

    private static ListView files() {
        return dialog().findViewById(R.id.ListViewDirFile);
    }

    /**
     * Returns -1 when no entry has that name, which the tests use to assert that an entry is
     * absent.
     */
    private static int position(ListView list, String name) {
        for (int i = 0; i < list.getCount(); i++) {
            if (((File) list.getItemAtPosition(i)).getName().equals(name)) {
                return i;
            }
        }
        return -1;
    }

    /** The dialogs' folder, fixed when their class loads, in the first test of this JVM. */
    private static File csvDir() throws ReflectiveOperationException {
        // DIRPATH is a private static String, so it is read with setAccessible and get(null).
        Field dir = ExportCsvFileSelectDialog.class.getDeclaredField("DIRPATH");
        dir.setAccessible(true);
        return new File((String) dir.get(null));
    }

    @Before
    public void emptyTheCsvFolder() throws Exception {
        // listFiles returns null when the folder is missing or is not a directory, for example on
        // the first run or after the test that swaps it for a plain file. Only files and empty
        // folders are removed, since File.delete fails on a non-empty folder.
        File[] files = csvDir().listFiles();
        for (File file : files == null ? new File[0] : files) {
            file.delete();
        }
    }

    private File exportAll() throws Exception {
        menu(R.id.menu_export_all);
        // The file name is read before OK, while the file dialog is still the latest one and shows
        // the name it proposes.
        String name = fileName();
        ok();
        waitForWorker();
        return new File(csvDir(), name);
    }

    /** Opens the import dialog on the export folder (the two dialogs' folders were fixed in different tests). */
    private void openImport() throws Exception {
        menu(R.id.menu_import);
        ((EditText) dialog().findViewById(R.id.EditTextDirPath)).setText(csvDir().getPath());
        dialog().findViewById(R.id.ButtonGo).performClick();
    }

    private void importFile(String name) throws Exception {
        openImport();
        ListView list = files();
        // Selecting the file by its list position fills in the name field, and the OK that follows
        // starts the import.
        list.performItemClick(null, position(list, name), 0);
        ok();
        waitForWorker();
    }

    private List<HistoryBean> shownMonths() {
        RecyclerView list = activity.findViewById(R.id.recyclerViewHistory);
        // The adapter's list holds one HistoryBean for each month, newest first.
        return ((HistoryDataRecycleViewAdapter) list.getAdapter()).getList();
    }

    @Test
    public void exportedRunsComeBackByImport() throws Exception {
        RecordTest.run(NOV);
        RecordTest.run(DEC);
        openRecordTab();

        File file = exportAll();
        // The proposed name carries the date of the newest run, 5 Dec 2026.
        assertEquals("jogrecorder_all_20261205.csv", file.getName());
        List<String> lines = Files.readAllLines(file.toPath());
        // Two runs of 5 points give 10 data rows plus one header line, 11 in all, and the header
        // starts with the row count.
        assertEquals(11, lines.size());
        assertTrue(lines.get(0).startsWith("rows=10,"));

        LocationDBAccess db = new LocationDBAccess(AppDriver.app());
        // Both runs are removed from the database first, so everything found after the import must
        // have come from the file.
        db.delete(NOV);
        db.delete(DEC);
        importFile(file.getName());

        List<HistoryBean> months = shownMonths();
        assertEquals(2, months.size());
        // Row 0 is December, one run of 4 × 500 m = 2000 m; row 1 is November, 4 × 150 s = 600,000
        // ms.
        assertEquals(2000, months.get(0).getDistance(), 1e-9);
        assertEquals(600_000, months.get(1).getTotalTime());
        assertEquals(5, db.select(NOV).size());
    }

    @Test
    public void monthExportWritesOnlyThatMonthInPagesOfAHundredRows() throws Exception {
        RecordTest.run(NOV);
        // 250 points, 1 s apart, so the export holds far more than a hundred rows.
        RecordTest.standingRun(DEC, 250, 1000);
        openRecordTab();
        RecordTest.clickRow(activity, DEC);
        menu(R.id.menu_export);
        // A month export proposes a name of year and month, not the full date used by export-all.
        assertEquals("jogrecorder_202612.csv", fileName());
        String name = fileName();
        ok();
        waitForWorker();

        List<String> lines = Files.readAllLines(new File(csvDir(), name).toPath());
        assertEquals(251, lines.size());
        assertTrue(lines.get(0).startsWith("rows=250,"));
        // Column 0 numbers the rows from 1, and column 2 is each point's time: row i is DEC + (i −
        // 1) × 1000 ms, so the rows must come out in time order.
        for (int i = 1; i <= 250; i++) {
            String[] col = lines.get(i).split(",");
            assertEquals(String.valueOf(i), col[0]);
            assertEquals(String.valueOf(DEC + (i - 1) * 1000L), col[2]);
        }
    }

    @Test
    public void exportAsksBeforeOverwritingAndNeedsData() throws Exception {
        openRecordTab();
        int dialogs = ShadowDialog.getShownDialogs().size();
        menu(R.id.menu_export_all);
        // With no runs stored, export-all shows only a toast and no file dialog, so the number of
        // shown dialogs stays the same.
        assertEquals(dialogs, ShadowDialog.getShownDialogs().size());
        assertEquals("There are no records.", ShadowToast.getTextOfLatestToast());

        RecordTest.run(DEC);
        File file = new File(csvDir(), "jogrecorder_all_20261205.csv");
        file.getParentFile().mkdirs();
        // A file already exists under the name the export will propose for a run on 5 Dec 2026.
        Files.write(file.toPath(), "old".getBytes());
        menu(R.id.menu_export_all);
        ok();
        // The first OK accepts the file dialog, which then asks whether to overwrite; answering no
        // must leave the old content in place.
        dialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertEquals("old", new String(Files.readAllBytes(file.toPath())));

        menu(R.id.menu_export_all);
        ok();
        // This time the overwrite question is answered yes, and the file is rewritten with one
        // header and 5 rows, 6 lines.
        ok();
        waitForWorker();
        assertEquals(6, Files.readAllLines(file.toPath()).size());
    }

    @Test
    public void importReplacesTheSessionsItNamesAndNeedsAnExistingFile() throws Exception {
        RecordTest.run(DEC);
        openRecordTab();
        File file = exportAll();
        importFile(file.getName());
        // Importing the same file a second time must not add the points again; the run still has
        // exactly 5 rows.
        importFile(file.getName());
        assertEquals(5, new LocationDBAccess(AppDriver.app()).select(DEC).size());

        openImport();
        ((EditText) dialog().findViewById(R.id.EditTextFileName)).setText("missing.csv");
        ok();
        // The missing name is caught before any worker starts, so there is no progress dialog to
        // wait for here.
        assertEquals("The file was not found.", ShadowToast.getTextOfLatestToast());

        // A name that can't be opened as a file: the import ends and changes nothing.
        new File(csvDir(), "folder.csv").mkdirs();
        openImport();
        ((EditText) dialog().findViewById(R.id.EditTextFileName)).setText("folder.csv");
        ok();
        waitForWorker();
        // Opening a folder as a file makes the worker end with nothing changed, and the run keeps
        // its 5 rows.
        assertEquals(5, new LocationDBAccess(AppDriver.app()).select(DEC).size());
    }

    @Test
    public void aStartFolderThatCannotBeListedGivesWayToItsParent() throws Exception {
        RecordTest.run(DEC);
        openRecordTab();
        File dir = csvDir();
        // The CSV folder is swapped for an ordinary file of the same path, so the dialog cannot
        // list its start folder.
        dir.delete();
        dir.getParentFile().mkdirs();
        dir.createNewFile();
        try {
            menu(R.id.menu_export_all);
            assertEquals(dir.getParent(), ((EditText) dialog().findViewById(R.id.EditTextDirPath)).getText().toString());
        } finally {
            // Removes the plain file so that the next test's cleanup and exports find no file in
            // the folder's place.
            dir.delete();
        }
    }

    @Test
    public void fileDialogBrowsesGoesToATypedFolderAndDeletesAFile() throws Exception {
        RecordTest.run(DEC);
        openRecordTab();
        File file = exportAll();
        new File(csvDir(), "sub").mkdirs();

        openImport();
        ListView list = files();
        // Entry 0 is ".." because the folder has a parent; the subfolder comes next, before the
        // exported file.
        assertEquals("..", ((File) list.getItemAtPosition(0)).getName());
        assertEquals("sub", ((File) list.getItemAtPosition(1)).getName());   // folders first
        EditText path = dialog().findViewById(R.id.EditTextDirPath);

        // ".." goes up; at a folder whose parent is the root there is no "..".
        list.performItemClick(null, 0, 0);
        assertEquals(csvDir().getParent(), path.getText().toString());
        path.setText("/tmp");
        dialog().findViewById(R.id.ButtonGo).performClick();
        // position returns -1, so no ".." is listed directly under the root.
        assertEquals(-1, position(files(), ".."));

        // Go with a bad path: a message, and the last folder comes back.
        path.setText("/no/such/folder");
        dialog().findViewById(R.id.ButtonGo).performClick();
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Cannot open the folder."));
        // The bad path is not kept: the field goes back to the last folder that opened.
        assertEquals("/tmp", path.getText().toString());

        // The root itself, typed with its separator.
        path.setText("/");
        dialog().findViewById(R.id.ButtonGo).performClick();
        assertEquals("/", path.getText().toString());
        assertEquals(-1, position(files(), ".."));
        assertTrue(position(files(), "tmp") >= 0);

        // Long press a file, Delete, OK.
        path.setText(csvDir().getPath());
        dialog().findViewById(R.id.ButtonGo).performClick();
        AppDriver.idle();
        // Kept because the long-press menu and the confirm dialog that follow become the latest
        // dialogs.
        Dialog fileDialog = dialog();
        list = files();
        // Child index equals list position here because the short folder list is shown from its
        // first entry.
        list.getChildAt(position(list, file.getName())).performLongClick();
        AppDriver.idle();
        ListView menu = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // Item 0 of the long-press menu is Delete; the ok() after it answers the confirm dialog.
        menu.performItemClick(menu.getChildAt(0), 0, 0);
        AppDriver.idle();
        ok();
        assertFalse(file.exists());
        // The file dialog's list is refreshed after the delete, so the name is gone from it as
        // well as from disk.
        assertEquals(-1, position(fileDialog.findViewById(R.id.ListViewDirFile), file.getName()));
    }
}
