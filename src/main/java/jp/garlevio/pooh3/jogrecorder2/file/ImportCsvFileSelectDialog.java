/*
 * An open dialog over FileSelectDialog for loading location data from a CSV file in a "JogRecoder"
 * folder on external storage, creating the folder when it is missing. On OK it passes the selected
 * path, together with the caller's Handler and Runnable, to LocationDBAccess.importCsv, or shows a
 * not-found message when the file doesn't exist.
 */
package jp.garlevio.pooh3.jogrecorder2.file;

import android.content.Context;
import android.os.Environment;
import android.os.Handler;

import java.io.File;

import jp.garlevio.pooh3.jogrecorder2.R;
import jp.garlevio.pooh3.jogrecorder2.db.LocationDBAccess;
import jp.garlevio.pooh3.jogrecorder2.util.LogUtil;

/**
 * CSV形式全位置情報インポートダイアログ
 *
 */
public class ImportCsvFileSelectDialog extends FileSelectDialog {

    private final transient Handler handler;
    private final transient Runnable runnable;
    private final transient Context context;

    private static final String DIRPATH =
            Environment.getExternalStorageDirectory().getPath() + "/JogRecoder";
    private static final String[] EXTENSIONS = {"csv"};

    /**
     * コンストラクタ
     *
     * @param context
     * @param handler
     * @param runnable
     */
    public ImportCsvFileSelectDialog(Context context, Handler handler, Runnable runnable) {
        // A null file name leaves the name field as the layout sets it until a file in the list is
        // tapped.
        super(context, DIRPATH, null, EXTENSIONS);
        this.context = context;
        this.handler = handler;
        this.runnable = runnable;

        File file = new File(DIRPATH);
        if (!file.exists()) {
            if (!file.mkdirs()) {
                LogUtil.e("mkdirs() failure.");
            }
        }
    }

    @Override
    protected void onClickOk() {
        // A blank name gives the path "", which does not exist, so it also ends in the not-found
        // message.
        if (super.getSelectedFile().exists()) {
            importCsv();
        } else {
            LogUtil.showMsg(context, context.getString(R.string.msg_file_not_found));
        }
    }

    /**
     * CSVインポート
     */
    private void importCsv() {
        LocationDBAccess db = new LocationDBAccess(context);
        // The path is read from the name field again here; the handler and runnable are passed
        // through unchanged, and how they are used is left to importCsv.
        db.importCsv(super.getSelectedFile().getPath(), handler, runnable);
    }

    @Override
    protected void onClickCancel() {
    }
}
