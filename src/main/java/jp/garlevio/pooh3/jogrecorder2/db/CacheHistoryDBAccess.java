/*
 * Keeps one history record per run in the cache_history table, keyed by start time, with insert,
 * query, newest-start lookup, delete and vacuum. Each operation opens its own handle from
 * DBAccessCommon and closes it before returning, so no connection is held between calls. Writes
 * run in a transaction committed only when the statement succeeds; errors are logged and
 * swallowed, leaving callers with empty lists, a start time of 0 or unchanged rows.
 */
package jp.garlevio.pooh3.jogrecorder2.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import java.util.ArrayList;
import java.util.List;

import jp.garlevio.pooh3.jogrecorder2.bean.HistoryBean;
import jp.garlevio.pooh3.jogrecorder2.map.MapUtil;
import jp.garlevio.pooh3.jogrecorder2.util.LogUtil;

/**
 * キャッシュ履歴DBアクセスクラス
 */
public class CacheHistoryDBAccess extends DBAccessCommon {

    /** キャッシュ履歴テーブル名 */
    private static final String TBL = "cache_history";

    /** カラム：開始時間 */
    private static final String COL_ST = "start_time";
    /** カラム：総合時間 */
    private static final String COL_TIM = "total_time";
    /** カラム：距離 */
    private static final String COL_DIS = "distance";

    /** SELECT 処理最大件数 */
    private static final int SELECT_MAX_COUNT = 100;

    /** Function - MAX */
    private static final String FNC_MAX_ = "MAX(%s)";
    /** Function - MIN */
    private static final String FNC_MIN_ = "MIN(%s)";

    /** Type - INTEGER */
    private static final String TYP_INTEGER = "INTEGER";
    /** Type - REAL */
    private static final String TYP_REAL = "REAL";

    /** キャッシュ履歴テーブル作成SQL */
    public static final String SQL_CREATE_TBL =
            "CREATE TABLE " + TBL
            + " ("
            + COL_ST + " " + TYP_INTEGER + ", "
            + COL_TIM + " " + TYP_INTEGER + ", "
            + COL_DIS + " " + TYP_REAL + ", "
            + "PRIMARY KEY(" + COL_ST + ")"
            + ")"
            + ";";

    /** キャッシュ履歴INSERTSQL */
    private static final String SQL_INSERT =
            "INSERT INTO " + TBL + " (" + COL_ST + ", " + COL_TIM + ", " + COL_DIS + ") values(?, ?, ?)"
            + ";";

    /* キャッシュ履歴SELECTSQL */
    private static final String SQL_S_LAST_STIME =
            "SELECT " + String.format(FNC_MAX_, COL_ST) + " FROM " + TBL
            + ";";

    /** キャッシュ履歴DELETESQL */
    private static final String SQL_DELETE =
            "DELETE FROM " + TBL + " WHERE " + COL_ST + "=?"
            + ";";

    /** キャッシュ履歴DELETESQL（全削除） */
    private static final String SQL_DELETE_ALL =
            "DELETE FROM " + TBL
            + ";";

    /** DBバキューム */
    private static final String SQL_VACUUM =
            "VACUUM"
            + ";";

    /** キャンセルFlg */
    private transient boolean cancelFlag;
    /** コンテキスト */
    private final transient Context context;

    /** コンストラクタ */
    public CacheHistoryDBAccess(Context context) {
        super(context);
        this.cancelFlag = false;
        this.context = context;
    }

    /**
     * 履歴をINSERTする
     * @param bean インサート履歴
     */
    public void insert(HistoryBean bean) {
        // start_time is the primary key, so a second record with the same start time throws inside
        // the try; the transaction is then not marked successful and endTransaction rolls it back.
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();

        SQLiteStatement stmt = null;
        try {

            stmt = db.compileStatement(SQL_INSERT);
            stmt.bindLong(1, bean.getStartTime());
            stmt.bindLong(2, bean.getTotalTime());
            stmt.bindDouble(3, bean.getDistance());

            stmt.executeInsert();
            db.setTransactionSuccessful();
        } catch (Exception e1) {
            LogUtil.e(e1);
        } finally {
            if (stmt != null) {
                try {
                    stmt.close();
                } catch (Exception e2) {
                    LogUtil.e(e2);
                }
            }
            // endTransaction runs after the statement closes and before the handle closes.
            try {
                db.endTransaction();
            } catch (Exception e2) {
                LogUtil.e(e2);
            }
            try {
                db.close();
            } catch (Exception e2) {
                LogUtil.e(e2);
            }
        }
    }

    /**
     * 履歴をSELECTする
     * @param condition WHERE句
     * @param conditionArgs WHERE句の引数
     * @param sort ORDER句
     * @return キャッシュ履歴配列
     */
    public List<HistoryBean> select(String condition, String[] conditionArgs, String sort) {
        // sort is only a direction appended to start_time, e.g. ORDER_ASC gives "start_time ASC";
        // no row limit is applied.
        return select(condition, conditionArgs, COL_ST + " " + sort, null);
    }

    /**
     * 履歴をSELECTする
     * @param condition WHERE句
     * @param conditionArgs WHERE句の引数
     * @param sort ORDER句
     * @param limit 取得件数制限
     * @return キャッシュ履歴配列
     */
    private List<HistoryBean> select(String condition, String[] conditionArgs, String sort, String limit) {
        List<HistoryBean> histories = new ArrayList<>();

        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = null;
        try {

            // キャッシュ履歴を取得
            cursor = db.query(
                    TBL,
                    new String[] {COL_ST, COL_TIM, COL_DIS},
                    condition,
                    conditionArgs,
                    null, // group
                    null, // having
                    sort,
                    limit); // limit

            // 結果を取得する
            int countCursor = cursor.getCount();
            if (countCursor > 0 && cursor.moveToFirst()) {

                // Runs getCount times, advancing once per row; columns are read by position in the
                // projection's order, and the distance passes through MapUtil.getAdjustDist with
                // the stored context instead of being returned as stored.
                for (int i = 0; i < countCursor; i++) {

                    HistoryBean bean = HistoryBean.createNew();

                    // カラムindex=0(開始時間)
                    bean.setStartTime(cursor.getLong(0));
                    // カラムindex=1(総合時間)
                    bean.setTotalTime(cursor.getLong(1));
                    // カラムindex=2(距離)
                    bean.setDistance(MapUtil.getAdjustDist(context, cursor.getDouble(2)));

                    histories.add(bean);

                    cursor.moveToNext();
                }
            }

        } catch (Exception e1) {
            // On an error, the rows read before it are still returned.
            LogUtil.e(e1);
        } finally {
            if (cursor != null) {
                try {
                    cursor.close();
                } catch (Exception e2) {
                    LogUtil.e(e2);
                }
            }
            try {
                db.close();
            } catch (Exception e2) {
                LogUtil.e(e2);
            }
        }
        return histories;
    }

    /**
     * 直近のキャッシュ履歴の開始時間をSELECTする
     * @return キャッシュ履歴の開始時間
     */
    public long selectLastStartTime() {
        // Stays 0 when no row is read or the query fails.
        long lastStartTime = 0;
        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = null;
        try {

            // 直近の開始時間を表示
            cursor = db.rawQuery(
                    SQL_S_LAST_STIME,
                    null);

            // 結果を取得する
            int countCursor = cursor.getCount();
            // MAX over an empty table still returns one row, holding NULL, so this check alone
            // does not detect an empty table.
            if (countCursor > 0 && cursor.moveToFirst()) {

                // カラムindex=0(開始時間)
                lastStartTime = cursor.getLong(0);
            }

        } catch (Exception e1) {
            LogUtil.e(e1);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            db.close();
        }
        return lastStartTime;
    }

    /**
     * 条件指定でキャッシュ履歴DELETESQLを実行する
     * @param sttime 開始時間
     */
    public void delete(long sttime) {
        // A start time of 0 or below takes the delete-all path in deleteExec.
        deleteExec(sttime);
    }

    /**
     * キャッシュ履歴DELETESQLを実行する（全削除）
     */
    public void deleteAll() {
        deleteExec(0);
    }

    /**
     * 履歴をDELETEする
     * @param sttime 開始時間
     */
    public void deleteExec(long sttime) {
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();

        SQLiteStatement stmt = null;
        try {

            // Only a positive start time selects the single-row delete; 0, as passed by deleteAll,
            // or any negative value empties the table. A start time with no matching row deletes
            // nothing.
            if (sttime > 0) {
                stmt = db.compileStatement(SQL_DELETE);
                stmt.bindLong(1, sttime);
            } else {
                stmt = db.compileStatement(SQL_DELETE_ALL);
            }

            stmt.execute();
            db.setTransactionSuccessful();
        } catch (Exception e1) {
            LogUtil.e(e1);
        } finally {
            if (stmt != null) {
                try {
                    stmt.close();
                } catch (Exception e2) {
                    LogUtil.e(e2);
                }
            }
            db.endTransaction();
            db.close();
        }
    }

    /**
     * DBバキュームを実行する
     */
    public void vacuum() {
        SQLiteDatabase db = getWritableDatabase();
        // vacuum(db) closes the handle in its own finally block before this close runs.
        vacuum(db);

        db.close();
    }

    /**
     * DBバキュームを実行する
     * @param db データベース
     */
    private void vacuum(SQLiteDatabase db) {
        // VACUUM runs with no beginTransaction, since SQLite refuses to vacuum inside a
        // transaction; it rebuilds the file to reclaim space freed by deletes.
        try {
            db.execSQL(SQL_VACUUM);
        } catch (Exception e1) {
            LogUtil.e(e1);
        } finally {
            db.close();
        }
    }
}
