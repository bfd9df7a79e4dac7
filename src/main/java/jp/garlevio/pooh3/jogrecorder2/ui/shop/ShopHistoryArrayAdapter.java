/*
 * Fills the search history dialog's list with one row per saved keyword. Tapping a row's text
 * writes that keyword into the search dialog's EditText, puts the cursor at its end and dismisses
 * the history dialog. Each row's checkbox adds or removes its keyword in checkedHistories, a list
 * of marks shared by all rows that survives view reuse. The delete icon asks for confirmation,
 * then removes keywords from both the adapter list and the SearchHistoryDBAccess store. If that
 * row is ticked, it removes every ticked keyword; otherwise it removes only that row's keyword.
 */
package jp.garlevio.pooh3.jogrecorder2.ui.shop;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import java.text.MessageFormat;
import java.util.ArrayList;

import jp.garlevio.pooh3.jogrecorder2.R;
import jp.garlevio.pooh3.jogrecorder2.db.SearchHistoryDBAccess;

/**
 * ショップ履歴アレイアダプタ。<br>
 */
public class ShopHistoryArrayAdapter extends ArrayAdapter<String> {
    private Context context;
    private LayoutInflater inflater;
    /**
     * This is the same list object given to the ArrayAdapter, so remove() on the adapter also
     * changes what histories.get reads.
     */
    private ArrayList<String> histories;
    private EditText textKeyword;
    private AlertDialog alertHistory;
    /**
     * Keywords currently ticked for deletion. They are held by text, not by view, so a recycled
     * row restores its tick from this list.
     */
    private ArrayList<String> checkedHistories = new ArrayList<>();

    /**
     * コンストラクタ。<br>
     * 
     * @param context
     *            コンテキスト
     * @param layoutId
     *            レイアウトID
     * @param histories
     *            ショップ履歴
     * @param textKeyword
     *            キーワードテキストボックス
     * @param alertHistory
     *            ショップ履歴アラート
     */
    public ShopHistoryArrayAdapter(Context context, int layoutId, ArrayList<String> histories, EditText textKeyword,
            AlertDialog alertHistory) {
        super(context, layoutId, histories);
        this.context = context;
        this.histories = histories;
        this.textKeyword = textKeyword;
        this.alertHistory = alertHistory;
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * 1行あたりのビューを取得。<br>
     * 
     * @see android.widget.Adapter#getView(int, android.view.View, android.view.ViewGroup)
     */
    @Override
    public View getView(int position, View view, ViewGroup parent) {
        // A recycled row view is reused; a new one is inflated only when none is passed in.
        if (view == null) {
            view = inflater.inflate(R.layout.shop_historyitem, null);
        }

        // Captured as final so every listener below acts on this row's keyword, even after the
        // view is rebound to another row.
        final String history = histories.get(position);

        ((TextView) view.findViewById(R.id.TextViewHistory)).setText(history);

        (view.findViewById(R.id.TextViewHistory)).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // キーワードにセットし閉じる
                        setKeyword(history);
                        alertHistory.dismiss();
                    }
                });

        final CheckBox checkBoxDelete = view.findViewById(R.id.checkBoxDelete);
        // 再利用されたビューで既存リスナーが反応しないよう、一旦リスナーを外してからチェック状態を設定し、リスナーを再設定
        checkBoxDelete.setOnCheckedChangeListener(null);
        // A reused row would otherwise keep the previous row's tick; the state comes only from
        // checkedHistories.
        checkBoxDelete.setChecked(checkedHistories.contains(history));
        checkBoxDelete.setOnCheckedChangeListener(
                new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        // Ticking appends the keyword and unticking removes its first occurrence,
                        // so checkedHistories follows the ticked rows.
                        if (checkBoxDelete.isChecked()) {
                            checkedHistories.add(history);
                        } else {
                            checkedHistories.remove(history);
                        }

                    }
                });

        ImageView delImageView = view.findViewById(R.id.ImageViewDelete);

        delImageView.setOnClickListener(new
                View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        StringBuilder sb = new StringBuilder();
                        // If this row is ticked, the message lists every ticked keyword, one per
                        // line. If it is not, the message shows only this row's keyword, whatever
                        // other rows are ticked.
                        if (checkBoxDelete.isChecked()) {
                            // チェック済リストの履歴をループ
                            for (String history : checkedHistories) {
                                sb.append(history);
                                sb.append("\n");
                            }
                        } else {
                            sb.append(history);
                            sb.append("\n");

                        }
                        // Drops the trailing newline; for example, ticked "a" and "b" give "a\nb".
                        // sb is not empty here, because a ticked row's keyword is in
                        // checkedHistories.
                        sb.deleteCharAt(sb.length() - 1);

                        // 削除確認
                        final AlertDialog.Builder builder = new AlertDialog.Builder(context);
                        // The joined text is the first MessageFormat argument for the confirmation
                        // string.
                        builder.setMessage(
                                MessageFormat.format(context.getString(R.string.msg_history_delete), sb.toString())
                        );
                        builder.setPositiveButton(context.getString(R.string.lbl_ok),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        SearchHistoryDBAccess dbAccess
                                                = new SearchHistoryDBAccess(context);

                                        // The box is read again when OK is pressed, so the branch
                                        // follows its state at confirmation time.
                                        if (checkBoxDelete.isChecked()) {
                                            // チェック済リストの履歴をループ
                                            for (String history : checkedHistories) {
                                                // ArrayAdapter.remove drops the first matching entry
                                                // and refreshes the list; the database delete is
                                                // keyed by KIND and the keyword text.
                                                remove(history);
                                                dbAccess.deleteHistory(ItemSearchDialog.KIND, history);
                                            }
                                            // Cleared after the loop so no marks remain for
                                            // keywords that are gone.
                                            checkedHistories.clear();
                                        } else {
                                            // 抹消
                                            remove(history);
                                            dbAccess.deleteHistory(ItemSearchDialog.KIND, history);
                                        }

                                    }
                                });
                        builder.setNegativeButton(context.getString(R.string.lbl_cancel),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Cancel only closes the confirmation, leaving the list
                                        // and the ticks as they were.
                                        dialog.cancel();
                                    }
                                });
                        builder.show();
                    }
                });

        return view;
    }

    /**
     * キーワードを設定。<br>
     * 
     * @param strKeyword
     *            キーワード
     */
    private void setKeyword(String strKeyword) {
        // Puts the cursor after the last character so further typing is appended to the chosen
        // keyword.
        textKeyword.setText(strKeyword);
        int pos = strKeyword.length();
        textKeyword.setSelection(pos, pos);
    }
}
