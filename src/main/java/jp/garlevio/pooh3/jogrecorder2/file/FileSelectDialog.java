/*
 * Base for file pick dialogs: an AlertDialog with a directory listing, a path field with a Go
 * button and a file name field, leaving OK and Cancel behaviour to subclasses through onClickOk
 * and onClickCancel. show must run first, because it inflates the view that getSelectedFilePath
 * and getSelectedFile read. Navigation rewrites dirPath and rebuilds the list with makeFileList,
 * which calls getFileList; when a directory can't be listed, dirPath falls back to its parent or
 * to dirPathBefore, the last directory listed. Files are filtered to the given extensions while
 * directories are always shown, and a long press on a file offers deletion.
 */
package jp.garlevio.pooh3.jogrecorder2.file;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;

import java.io.File;
import java.io.FilenameFilter;
import java.util.Arrays;
import java.util.Locale;

import jp.garlevio.pooh3.jogrecorder2.R;
import jp.garlevio.pooh3.jogrecorder2.util.LogUtil;
import jp.garlevio.pooh3.jogrecorder2.util.StrUtil;

/**
 * ファイル選択ダイアログ
 *
 */
public abstract class FileSelectDialog {
    private final transient Context context;
    private final int resIdView;
    private View view;
    private AlertDialog dialog;
    /**
     * Directory currently shown; each navigation step rewrites it before the list is rebuilt.
     */
    private String dirPath;
    /**
     * Last directory that listed successfully; the path field is reset to it after a bad Go, and
     * makeFileList falls back to it.
     */
    private String dirPathBefore;
    private final String[] extensions;
    private final String fileName;
    /**
     * Set from the name field when OK is pressed and again on every getSelectedFile call.
     */
    private transient File selectedFile;

    public AlertDialog getDialog() {
        return dialog;
    }

    /**
     * コンストラクタ
     *
     * @param context    親コンテキスト
     * @param dirPath    選択ディレクトリパス
     * @param extensions 許可拡張子
     * @param fileName   表示名ファイル名
     */
    public FileSelectDialog(Context context, String dirPath, String fileName, String[] extensions) {
        this.context = context;
        this.dirPath = dirPath;
        this.dirPathBefore = dirPath;
        this.extensions = extensions;
        this.fileName = fileName;
        // With this default layout show adds OK and Cancel buttons; with any other layout it adds
        // neither.
        this.resIdView = R.layout.fileselect;
    }

    /**
     * コンストラクタ
     *
     * @param context    親コンテキスト
     * @param dirPath    選択ディレクトリパス
     * @param extensions 許可拡張子
     * @param fileName   表示名ファイル名
     * @param resIdView  ダイログViewのリソースID
     */
    public FileSelectDialog(Context context, String dirPath, String fileName, String[] extensions, int resIdView) {
        this.context = context;
        this.dirPath = dirPath;
        this.dirPathBefore = dirPath;
        this.extensions = extensions;
        this.fileName = fileName;
        // With a custom layout, onClickOk is never called from show, and only the back key reaches
        // onClickCancel.
        this.resIdView = resIdView;
    }

    /**
     * 表示
     *
     * @return 表示したView
     */
    public View show() {

        LayoutInflater inflater = LayoutInflater.from(context);
        // The view field is replaced on every call, so the handlers and getSelectedFilePath read
        // the latest inflated view.
        view = inflater.inflate(resIdView, null);
        final ListView lvFileList = makeFileList(view);

        // A null fileName leaves the name field as the layout defines it, which is how the import
        // dialog opens.
        if (fileName != null) {
            EditText inputFileName = view.findViewById(R.id.EditTextFileName);
            inputFileName.setText(fileName);
        }

        final AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setView(view);

        if (resIdView == R.layout.fileselect) {
            builder.setPositiveButton(R.string.lbl_ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    // A blank name yields the path "", so subclasses checking exists() see a file
                    // that does not exist.
                    String filepath = getSelectedFilePath();

                    selectedFile = new File(filepath);

                    onClickOk();
                }
            });

            builder.setNegativeButton(R.string.lbl_cancel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    onClickCancel();
                }
            });
        }

        builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // Back also counts as cancel, once on its key-up. Returning false lets the dialog
                // still handle the key and close.
                if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
                    onClickCancel();
                }
                return false;
            }
        });

        builder.create();
        dialog = builder.show();

        // Long press on a list row opens a menu built only for plain files; directories and the
        // ".." entry get none.
        dialog.registerForContextMenu(lvFileList);
        lvFileList.setOnCreateContextMenuListener(
                new View.OnCreateContextMenuListener() {
                    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
                        ListView lv = view.findViewById(R.id.ListViewDirFile);
                        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
                        final File file = (File) lv.getItemAtPosition(info.position);
                        if (file.isFile()) {
                            MenuInflater inflater = new MenuInflater(context);
                            inflater.inflate(R.menu.list, menu);
                            menu.setHeaderTitle(file.getName());
                            int count = menu.size();

                            for (int index = 0; index < count; index++) {
                                MenuItem item = menu.getItem(index);
                                item.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                                    public boolean onMenuItemClick(MenuItem item) {
                                        // Every menu item is routed to action with its id, where
                                        // only the delete item has an effect.
                                        action(item.getItemId(), view, file);
                                        return false;
                                    }
                                });
                            }
                        }
                    }
                }
        );

        ImageButton btn = view.findViewById(R.id.ButtonGo);
        btn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                EditText inputDirPath = view.findViewById(R.id.EditTextDirPath);
                String inputDirPathStr = inputDirPath.getText().toString();

                File dirfile = new File(inputDirPathStr);
                // A path is taken only if it exists and is a directory.
                if (dirfile.exists() && dirfile.isDirectory()) {
                    // One trailing separator is dropped, e.g. "/sdcard/" becomes "/sdcard", so
                    // later joins don't double it. The root "/" stays as it is.
                    if (inputDirPathStr.length() > 1 && inputDirPathStr.endsWith(File.separator)) {
                        dirPath = inputDirPathStr.substring(0, inputDirPathStr.length() - 1);
                    } else {
                        dirPath = inputDirPathStr;
                    }
                    makeFileList(view);
                } else {
                    // On a bad path a message is shown and the field is reset to dirPathBefore,
                    // while dirPath stays unchanged.
                    LogUtil.showMsg(context, context.getString(R.string.msg_access_failed) + "\r\n" + inputDirPathStr);
                    inputDirPath.setText(dirPathBefore);
                }
            }
        });

        return view;
    }

    public String getSelectedFilePath() {
        // Reads the view inflated by show, so it must not be called before show.
        EditText inputFileName = view.findViewById(R.id.EditTextFileName);
        String name = inputFileName.getText().toString().trim();
        String filepath;
        if (StrUtil.isNullOrEmpty(name)) {
            filepath = "";
        } else {
            // For example, dirPath "/sdcard/JogRecoder" and name "a.csv" give
            // "/sdcard/JogRecoder/a.csv", while a blank name gives "".
            filepath = dirPath + File.separator + name;
        }

        return filepath;
    }

    /**
     * "Ok" ボタン押下時の動作
     */
    protected abstract void onClickOk();

    /**
     * "Cancel" ボタン押下時の動作
     */
    protected abstract void onClickCancel();

    /**
     * Handles context menu choices; only the delete item does anything, after a confirmation.
     */
    private void action(int id, final View view, final File file) {
        switch (id) {
            case R.id.menu_delete:
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setTitle(context.getString(R.string.lbl_delete_confirm));
                builder.setMessage(context.getString(R.string.msg_delete_confirm, file.getName()));
                builder.setPositiveButton(context.getString(R.string.lbl_ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // The list is rebuilt whether or not the delete succeeded; the completion
                        // message appears only on success.
                        if (file.delete()) {
                            LogUtil.showMsg(context, context.getString(R.string.msg_delete_complete, file.getName()));
                        }
                        makeFileList(view);
                    }
                })
                        .setNegativeButton(context.getString(R.string.lbl_cancel), null);
                builder.create().show();
                break;
            default:
                break;
        }
    }

    /**
     * ファイルリスト作成
     *
     * @param view 基底view
     * @return 作成したリスト
     */
    private ListView makeFileList(View view) {
        ListView listView;
        // Keeps the directory that was asked for, since getFileList may move dirPath to its
        // parent.
        String failedPath = dirPath;
        File[] fileList = getFileList();

        // getFileList has already moved dirPath to the parent. If that differs from the last good
        // directory, listing retries at the last good one, or at the parent when the last good one
        // is what failed (a start directory that was never listed); otherwise the result is null.
        if (fileList == null) {
            // The message shows the parent, because dirPath has already been moved there.
            LogUtil.showMsg(context, context.getString(R.string.msg_access_failed) + "\r\n" + dirPath);
            if (!dirPath.equals(dirPathBefore)) {
                // For example, starting at an unreadable "/a/b" with dirPathBefore also "/a/b":
                // dirPath is now "/a", failedPath equals dirPathBefore, so dirPathBefore becomes
                // "/a" and the retry lists "/a".
                if (failedPath.equals(dirPathBefore)) {
                    dirPathBefore = dirPath;
                } else {
                    dirPath = dirPathBefore;
                }
                listView = makeFileList(view);
            } else {
                listView = null;
            }
        } else {
            EditText inputDirPath = view.findViewById(R.id.EditTextDirPath);
            inputDirPath.setText(dirPath);
            // Puts the cursor at the end of the shown path.
            inputDirPath.setSelection(dirPath.length());

            FileArrayAdapter adapter = new FileArrayAdapter(context, R.layout.fileitem, fileList);

            final ListView lvFileList = view.findViewById(R.id.ListViewDirFile);
            lvFileList.setAdapter(adapter);

            lvFileList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(android.widget.AdapterView<?> listView, View arg1, int position, long id) {
                    File file = (File) lvFileList.getItemAtPosition(position);
                    // The ".." entry's path is the current directory plus "/..", so getParentFile
                    // is the current directory and getParent is one level up;
                    // "/sdcard/JogRecoder/.." gives "/sdcard".
                    if (file.getName().equals("..")) {
                        dirPath = file.getParentFile().getParent();
                        makeFileList(view);

                    } else if (file.isDirectory()) {
                        // The path is built by appending the entry name to dirPath, which keeps it
                        // free of "..", rather than taken from the File.
                        dirPath = dirPath + File.separator + file.getName();
                        makeFileList(view);

                    } else {
                        // ファイルの場合はファイル名フィールドにファイル名を設定
                        EditText inputFileName = view.findViewById(R.id.EditTextFileName);
                        inputFileName.setText(file.getName());
                    }
                }
            });

            lvFileList.requestFocus();
            listView = lvFileList;

            // Set only after a successful listing, which makes this directory the fallback for
            // later failures.
            dirPathBefore = dirPath;
        }

        return listView;
    }

    /**
     * ファイルリスト取得
     *
     * @return ファイルリスト
     */
    private File[] getFileList() {
        File file = new File(dirPath);
        File[] fileList = file.listFiles(getFilenameFilter());

        if (fileList == null) {
            // The parent becomes the next candidate, and makeFileList decides whether to retry
            // there; for the root, getParent is null.
            dirPath = file.getParent();
        } else {
            Arrays.sort(fileList, new FileComparator());

            // No ".." entry when the parent is the root, e.g. listing "/sdcard" shows none, nor
            // for the root itself, which has no parent.
            if (file.getParent() != null && !file.getParent().equals(File.separator)) {
                // Not a real directory entry; its name ".." is what the click handler and the icon
                // choice recognise.
                File parentDir = new File(dirPath + File.separator + "..");

                File[] fileListAdd = new File[fileList.length + 1];
                fileListAdd[0] = parentDir;

                System.arraycopy(fileList, 0, fileListAdd, 1, fileList.length);

                fileList = fileListAdd;
            }
        }
        return fileList;
    }

    /**
     * ファイル拡張子フィルタ
     *
     * @return ファイル拡張子フィルタ
     */
    private FilenameFilter getFilenameFilter() {
        return new FilenameFilter() {
            public boolean accept(File dir, String filename) {
                File file = new File(dir.getPath() + File.separator + filename);

                // Directories are accepted whatever their name, so navigation is never filtered.
                if (file.isDirectory()) {
                    return true;
                }

                // Lowercased so "RUN.CSV" matches "csv"; the extensions themselves are not
                // lowercased and must be given in lower case.
                filename = filename.toLowerCase(Locale.JAPAN);
                return checkExtension(filename);
            }
        };
    }

    /**
     * ファイル拡張子チェック
     *
     * @param fileName ファイル名
     * @return ファイル名の拡張子が extensions のいずれかと合致すれば true
     */
    private boolean checkExtension(String fileName) {
        boolean ret = false;

        // Stops at the first match; an empty extensions array leaves ret false, so only
        // directories are listed.
        for (String item : this.extensions) {
            ret = fileName.endsWith("." + item);
            if (ret) {
                break;
            }
        }

        return ret;
    }

    /**
     * 選択ファイル取得
     *
     * @return 選択ファイル
     */
    public File getSelectedFile() {
        // Rereads the name field on each call, so the result follows the current text, not what
        // was there when OK was pressed.
        String filepath = getSelectedFilePath();
        selectedFile = new File(filepath);
        return selectedFile;
    }
}
