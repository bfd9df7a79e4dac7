/*
 * A save dialog over FileSelectDialog that writes location data as CSV into a "JogRecoder" folder
 * on external storage, and creates that folder when it is missing. The constructor used sets the
 * scope: all data, one run given by its start time, or runs whose start times fall in a from/to
 * range, with zero marking each unused time. On OK, an existing target file first prompts an
 * overwrite confirmation. exportCsv then picks the LocationDBAccess.exportCsv overload according
 * to which of the three times are zero.
 */
package jp.garlevio.pooh3.jogrecorder2.file;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Environment;

import java.io.File;

import jp.garlevio.pooh3.jogrecorder2.R;
import jp.garlevio.pooh3.jogrecorder2.db.LocationDBAccess;
import jp.garlevio.pooh3.jogrecorder2.util.LogUtil;

/**
 * CSV形式全位置情報エクスポートダイアログ
 *
 */
public class ExportCsvFileSelectDialog extends FileSelectDialog {

    /**
     * Zero means "not set"; exportCsv tells the three scopes apart only by which of startTime,
     * startTimeFrom and startTimeTo are non-zero.
     */
    private transient long startTime;
    private transient long startTimeFrom;
    private transient long startTimeTo;
    private transient Context context;

    /**
     * Resolved once, when the class is loaded.
     */
    private static final String DIRPATH =
            Environment.getExternalStorageDirectory().getPath() + "/JogRecoder";
    private static final String[] EXTENSIONS = {"csv"};

    /**
     * コンストラクタ
     *
     * @param context 親コンテキスト
     */
    public ExportCsvFileSelectDialog(Context context, String filename) {
        super(context, DIRPATH, filename, EXTENSIONS);
        // All three times zero selects the full export.
        init(context, 0L, 0L, 0L);
    }

    /**
     * コンストラクタ
     *
     * @param context    親コンテキスト
     * @param startTime  運動開始時刻
     */
    public ExportCsvFileSelectDialog(Context context, String filename, long startTime) {
        super(context, DIRPATH, filename, EXTENSIONS);
        init(context, startTime, 0L, 0L);
    }

    /**
     * コンストラクタ
     *
     * @param context    親コンテキスト
     * @param startTimeFrom 開始運動開始時刻
     * @param startTimeTo   終了運動開始時刻
     */
    public ExportCsvFileSelectDialog(Context context, String filename, long startTimeFrom, long startTimeTo) {
        super(context, DIRPATH, filename, EXTENSIONS);
        init(context, 0L, startTimeFrom, startTimeTo);

        LogUtil.d("startTimeFrom=%d, startTimeTo=%d", startTimeFrom, startTimeTo);
    }

    /**
     * 初期化
     * @param context 親コンテキスト
     * @param startTime エクスポート対象位置情報のみの場合はセットする。他はゼロを渡すこと。
     * @param startTimeFrom 開始運動開始時刻
     * @param startTimeTo 終了運動開始時刻
     */
    private void init(Context context, long startTime, long startTimeFrom, long startTimeTo) {
        this.context = context;
        this.startTime = startTime;
        this.startTimeFrom = startTimeFrom;
        this.startTimeTo = startTimeTo;

        // Created here so the listing opens inside the folder; a failure is only logged and the
        // dialog is still built.
        File file = new File(DIRPATH);
        if (!file.exists()) {
            if (!file.mkdirs()) {
                LogUtil.e("mkdirs() failure.");
            }
        }
    }

    @Override
    protected void onClickOk() {

        // The confirmation is shown only for an existing file; its negative button has no
        // listener, so cancelling writes nothing.
        if (super.getSelectedFile().exists()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setTitle(context.getString(R.string.lbl_file_overwrite_confirm));
            builder.setMessage(context.getString(R.string.msg_file_overwrite_confirm));
            builder.setPositiveButton(context.getString(R.string.lbl_ok), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    exportCsv();
                }
            })
            .setNegativeButton(context.getString(R.string.lbl_cancel), null);
            builder.create().show();
        } else {
            exportCsv();
        }
    }

    /**
     * CSVエクスポート
     */
    private void exportCsv() {
        LocationDBAccess db = new LocationDBAccess(context);
        // For example, startTime 0 with from 1000 and to 2000 takes the range call. Any other mix,
        // including a range with one end zero, reaches the single-run call with startTime as it
        // is.
        if (startTime == 0L && startTimeFrom == 0L && startTimeTo == 0L) {
            db.exportCsv(super.getSelectedFile().getPath());
        } else if (startTime == 0L && startTimeFrom != 0L && startTimeTo != 0L) {
            db.exportCsv(super.getSelectedFile().getPath(), startTimeFrom, startTimeTo);
        } else {
            db.exportCsv(super.getSelectedFile().getPath(), startTime);
        }
    }

    /**
     * Cancel does nothing beyond the dialog closing.
     */
    @Override
    protected void onClickCancel() {
    }
}
