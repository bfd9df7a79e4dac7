/*
 * Base fragment that starts CSV export and import of run records through file selection dialogs.
 * exportRecordCsv checks the location database for data, builds a default file name from a
 * record's start time and opens the export dialog, either for all data or for a range of start
 * times. importRecordCsv hands this fragment, as a Runnable, to the import dialog along with the
 * handler. run then calls the subclass's onCompleteImport so it can redraw.
 */
package jp.garlevio.pooh3.jogrecorder2.ui.record;

import android.os.Handler;

import java.util.List;

import jp.garlevio.pooh3.jogrecorder2.R;
import jp.garlevio.pooh3.jogrecorder2.bean.HistoryBean;
import jp.garlevio.pooh3.jogrecorder2.db.LocationDBAccess;
import jp.garlevio.pooh3.jogrecorder2.file.ExportCsvFileSelectDialog;
import jp.garlevio.pooh3.jogrecorder2.file.ImportCsvFileSelectDialog;
import jp.garlevio.pooh3.jogrecorder2.ui.common.CommonFragment;
import jp.garlevio.pooh3.jogrecorder2.util.LogUtil;
import jp.garlevio.pooh3.jogrecorder2.util.StrUtil;

public abstract class CsvImportExportFragment extends CommonFragment implements Runnable {

    /**
     * 処理結果を返却するハンドラ
     */
    private final transient Handler handler = new Handler();

    /**
     * 記録データをCSVでエクスポートする
     *
     * @param startTime スタート時刻
     */
    protected void exportRecordCsv(long startTime) {
        LocationDBAccess db = new LocationDBAccess(getContext());
        long lastStartTime = db.selectLastStartTime();
        List<HistoryBean> histories = db.selectHistory(startTime);
        // Zero means all data, which needs a positive last start time. Any other start time needs
        // at least one history row. If either check fails, the no-data message is shown and no
        // dialog opens.
        if ((startTime == 0 && lastStartTime <= 0) || (startTime != 0 && histories.isEmpty())) {
            LogUtil.showMsg(getContext(), getString(R.string.msg_data_nothing));
        } else if (startTime == 0) {
            // 全データ
            String defaultFileNameFormat = StrUtil.formatDateTime(lastStartTime, getString(R.string.fmt_csv_all));
            new ExportCsvFileSelectDialog(getContext(), defaultFileNameFormat).show();
        } else if (startTime != 0) {
            long firstStartTime = histories.get(0).getStartTime();
            long lastHistoryStartTime = histories.get(histories.size() - 1).getStartTime();
            // Using min and max makes the range independent of the order the histories come back
            // in. The file name uses the earlier of the two times.
            long startMonth = Math.min(firstStartTime, lastHistoryStartTime);
            long endMonth = Math.max(firstStartTime, lastHistoryStartTime);
            String defaultFileNameFormat = StrUtil.formatDateTime(startMonth, getString(R.string.fmt_csv_month));
            new ExportCsvFileSelectDialog(getContext(), defaultFileNameFormat, startMonth, endMonth).show();
        }
    }

    /**
     * CSVから記録データをインポートする
     */
    protected void importRecordCsv() {
        // This fragment is passed as the Runnable together with the handler, which is how run and
        // onCompleteImport are reached after importing.
        new ImportCsvFileSelectDialog(getContext(), handler, this).show();
    }

    /* (非 Javadoc)
     * @see java.lang.Runnable#run()
     */
    @Override
    public void run() {
        // インポート処理後
        // UI再描画する
        onCompleteImport();
    }

    /**
     * インポート処理後処理
     */
    public abstract void onCompleteImport();
}
