/*
 * SQLiteOpenHelper base for the app's tables: the constructor names the database from a string
 * resource at version 1, and on first open onCreate builds every table, so any subclass that opens
 * the database creates all of them.
 */
package jp.garlevio.pooh3.jogrecorder2.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import jp.garlevio.pooh3.jogrecorder2.R;
import jp.garlevio.pooh3.jogrecorder2.util.LogUtil;

/**
 * DBアクセス共通クラス
 */
public class DBAccessCommon extends SQLiteOpenHelper {

    /** DBバージョン */
    private static final int DATABASE_VERSION = 1;

    /** オーダー句 昇順 */
    protected static final String ORDER_ASC = "ASC";
    /** オーダー句 降順 */
    protected static final String ORDER_DESC = "DESC";

    /** コンストラクタ */
    public DBAccessCommon(Context context) {
        super(context, context.getResources().getString(R.string.db_name), null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {

        // Table creation and the LocationDBAccess ALTER statements share one transaction; if any
        // fails, the error is logged and all of them roll back.
        db.beginTransaction();
        try {

            // 各種テーブル作成
            db.execSQL(LocationDBAccess.SQL_CREATE_TBL);
            db.execSQL(CacheHistoryDBAccess.SQL_CREATE_TBL);
            db.execSQL(SearchHistoryDBAccess.SQL_CREATE_TBL);
            for (String sql : LocationDBAccess.SQL_ALTER_TBL) {
                db.execSQL(sql);
            }

            db.setTransactionSuccessful();
        } catch (Exception e) {
            LogUtil.e(e);
        } finally {
            db.endTransaction();
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // 今回は使わない
    }

}
