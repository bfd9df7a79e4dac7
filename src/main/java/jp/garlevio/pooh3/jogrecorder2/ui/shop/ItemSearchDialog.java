/*
 * Shows a dialog where the user types a shop search keyword and picks a shop from a radio group,
 * then passes the keyword and the checked radio button id to the subclass through onClickOk.
 * show() must run first, because it inflates the view that search() later reads. It prefills the
 * keyword from the last search history entry stored under KIND and restores the last chosen shop
 * from default shared preferences. The search button or the Enter key starts a search. When it
 * succeeds, search() saves the chosen shop's tag and records the keyword, and the dialog closes. A
 * history button opens a second list dialog backed by ShopHistoryArrayAdapter.
 */
package jp.garlevio.pooh3.jogrecorder2.ui.shop;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import java.util.ArrayList;

import jp.garlevio.pooh3.jogrecorder2.R;
import jp.garlevio.pooh3.jogrecorder2.db.SearchHistoryDBAccess;
import jp.garlevio.pooh3.jogrecorder2.util.LogUtil;
import jp.garlevio.pooh3.jogrecorder2.util.StrUtil;

/**
 * アイテム検索ダイアログ。<br>
 */
public abstract class ItemSearchDialog {

    /** 検索対象 */
    public final static String KIND = "item_search";
    /** コンテキスト */
    private final transient Context context;
    /** ビュー */
    private View view;

    /**
     * コンストラクタ
     *
     * @param context
     *            コンテキスト
     */
    public ItemSearchDialog(Context context) {
        this.context = context;
    }

    /**
     * ダイアログ表示。<br>
     */
    public void show() {
        // Kept in the field so search() can read the keyword and radio state after show() returns;
        // each call replaces it with a new layout.
        view = LayoutInflater.from(context).inflate(R.layout.shop_serach_dialog, null);

        final EditText textKeyword = view.findViewById(R.id.editTextViewKeyword);

        // 最終入力キーワードを表示
        SearchHistoryDBAccess dbAccess = new SearchHistoryDBAccess(context);
        String lastKeyword = dbAccess.getLastHistory(KIND);
        // With no previous keyword, the box gets the search label text plus a trailing space, so
        // the user's typing follows after that space.
        if (StrUtil.isNullOrEmpty(lastKeyword)) {
            textKeyword.setText(context.getText(R.string.txt_search) + " ");

        } else {
            textKeyword.setText(lastKeyword);
        }
        // Moves the cursor to the end of the prefilled text so new input is appended to it.
        textKeyword.setSelection(textKeyword.getText().length());

        // 最後に選択されたネットショップを選択
        String lastSite = PreferenceManager.getDefaultSharedPreferences(context).getString(
                context.getString(R.string.pref_key_item_search_site), context.getString(R.string.key_rakuten));
        RadioGroup radioGroup = view.findViewById(R.id.radioGroupShopping);
        // Each radio button's tag must equal a site key value, because search() saves the checked
        // button's tag under this same preference key and it is read back here.
        radioGroup.check(view.findViewWithTag(lastSite).getId());

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setView(view);
        builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
            /*
             * (非 Javadoc)
             * @see android.content.DialogInterface.OnKeyListener#onKey(android.content.DialogInterface, int,
             * android.view.KeyEvent)
             */
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // Runs once for a back press, on its key-up. Returning false lets the dialog's
                // default back handling still close it.
                if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
                    onClickCancel();
                }
                return false;
            }
        });
        builder.create();
        // show() creates and displays the dialog; the buttons below need this instance to close it.
        final AlertDialog dialog = builder.show();

        // クリアボタン
        ImageButton imageButtonDelete = view.findViewById(R.id.imageButtonClear);
        imageButtonDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                textKeyword.setText("");
            }
        });

        // 検索ボタン
        ImageButton imageButtonSearch = view.findViewById(R.id.imageButtonSearch);
        imageButtonSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // The dialog closes only when search() returns true, so a blank keyword leaves it
                // open with the message shown.
                if (search()) {
                    dialog.dismiss();
                }
            }
        });

        // 履歴ボタン
        ImageButton imageButtonHistory = view.findViewById(R.id.imageButtonHistory);
        imageButtonHistory.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {

                SearchHistoryDBAccess dbHistory = new SearchHistoryDBAccess(context);
                ArrayList<String> histories = dbHistory.getHistories(KIND);
                // With at least one saved keyword, this opens a second dialog listing them. The
                // adapter receives that dialog so that picking an entry can fill the keyword box
                // and dismiss the list.
                if (histories.size() > 0) {
                    View viewHistory = LayoutInflater.from(context).inflate(R.layout.shop_historylist, null);
                    AlertDialog.Builder builderHistory = new AlertDialog.Builder(context);
                    ListView listHistory = viewHistory.findViewById(R.id.ListViewHistory);
                    builderHistory.setView(viewHistory);
                    AlertDialog dialogHistory = builderHistory.show();

                    // This is the same EditText as textKeyword, looked up again from the stored
                    // view.
                    EditText textHistoryKeyword = view.findViewById(R.id.editTextViewKeyword);
                    listHistory.setAdapter(new ShopHistoryArrayAdapter(context, R.layout.shop_historyitem, histories,
                            textHistoryKeyword, dialogHistory));

                } else {
                    LogUtil.showMsg(context, context.getString(R.string.msg_history_empty));
                }
            }
        });

        // Asks for the soft keyboard to stay visible while the dialog is showing, so the keyword
        // can be typed at once.
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        textKeyword.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Reacts only to the key-down of Enter, so one press starts one search instead of
                // one for down and one for up.
                if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_ENTER)) {
                    if (search()) {
                        dialog.dismiss();
                    }
                }
                // Returning false leaves the key event unconsumed, so the EditText still handles
                // it normally.
                return false;
            }
        });

    }

    /**
     * 検索実行。<br>
     *
     * @return true - 正常終了
     */
    private boolean search() {

        // 入力キーワードをチェック
        String strKeyword = ((EditText) view.findViewById(R.id.editTextViewKeyword)).getText().toString();
        // Full-width spaces (U+3000) become ASCII spaces before trim, so a keyword of only
        // full-width or normal spaces counts as empty. The untrimmed text is what gets passed on
        // and recorded.
        if (strKeyword.replaceAll("　", " ").trim().length() == 0) {
            LogUtil.showMsg(context, context.getString(R.string.msg_keyword_empty));
            return false;
        }

        // 選択されているネットショップを選択
        int shopId = ((RadioGroup) view.findViewById(R.id.radioGroupShopping)).getCheckedRadioButtonId();

        // The subclass callback runs before the shop choice and the keyword are saved.
        this.onClickOk(strKeyword, shopId);

        // 最終選択ネットショップを記憶
        RadioGroup radioGroup = view.findViewById(R.id.radioGroupShopping);
        // The checked button is looked up again to read its tag, which is the value show() uses
        // next time to restore the selection.
        RadioButton radioButton = view.findViewById(radioGroup.getCheckedRadioButtonId());
        String tag = (String) radioButton.getTag();
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.putString(context.getString(R.string.pref_key_item_search_site), tag);
        // commit() writes synchronously, so the next show() reads the newly chosen site.
        editor.commit();

        // 入力キーワードを記録
        SearchHistoryDBAccess dbHistory = new SearchHistoryDBAccess(context);
        // Recorded under KIND, the same key that show() reads for the prefill and that the history
        // button lists.
        dbHistory.addHistory(KIND, strKeyword);

        return true;
    }

    /**
     * 検索ボタン押下。<br>
     *
     * @param strKeyword 入力キーワード
     * @param shopId ショップID
     */
    abstract protected void onClickOk(String strKeyword, int shopId);

    /**
     * 戻るボタン押下。<br>
     */
    abstract protected void onClickCancel();
}
