/*
 * Keeps a search history in the SQLite table "history", with one row per kind and trimmed keyword
 * string holding how often it was added and when it was last added. addHistory first reads the
 * current count through getCount, then either inserts a row with count 1 or updates the existing
 * row to count plus one and the current time. getHistories returns the keywords of one kind newest
 * first, capped at 30, and getLastHistory takes the first of them. Each method opens the database
 * itself and closes it before returning, so no connection is held between calls.
 */
package jp.garlevio.pooh3.jogrecorder2.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import java.util.ArrayList;
import java.util.Date;

import jp.garlevio.pooh3.jogrecorder2.util.LogUtil;

/**
 * 検索履歴用DBアクセスクラス
 *
 */
public class SearchHistoryDBAccess extends DBAccessCommon {

    private static final String TBL = "history";

    private static final String COL_KIND = "kind";
    private static final String COL_KEYWORDS = "keywords";
    private static final String COL_COUNT = "count";
    private static final String COL_UPDATETIME = "updatetime";
    /**
     * Upper bound on how many keywords getHistories returns for one kind; older rows stay in the
     * table and are only left out of the list.
     */
    private static final int MAX_HISTORY_COUNT = 30;

    /**
     * The primary key on (kind, keywords) allows one row per pair, which is why addHistory has to
     * choose between INSERT and UPDATE from the count it read first.
     */
    public static final String SQL_CREATE_TBL =
            "CREATE TABLE history " +
                    "(" +
                    "kind TEXT" +
                    ", keywords TEXT" +
                    ", count INTEGER" +
                    ", updatetime INTEGER" +
                    ", PRIMARY KEY(kind, keywords)" +
                    ");";

    /**
     * コンストラクタ
     *
     * @param context アクティビティ
     */
    public SearchHistoryDBAccess(Context context) {
        super(context);
    }

    /**
     * 検索履歴追加
     *
     * @param kind
     * @param keywords
     */
    public void addHistory(String kind, String keywords) {
        // The keywords are trimmed both for this lookup and for the bound value, so "run " and
        // "run" count as the same entry.
        long currentCount = getCount(kind, keywords.trim());

        SQLiteDatabase db = getReadableDatabase();
        db.beginTransaction();

        SQLiteStatement stmt = null;
        try {
            // A count of 0 means no row was found, and getCount also returns 0 when its query
            // throws; a count of 2, for example, takes the UPDATE with 3 bound.
            if (currentCount == 0L) {
                stmt = db.compileStatement(
                        "INSERT INTO " + TBL + " (count, updatetime, kind, keywords) values(?, ?, ?, ?);");
            } else {
                stmt = db.compileStatement(
                        "UPDATE " + TBL + " SET count=?, updatetime=? WHERE kind=? AND keywords=?;");
            }
            // Both SQL texts take their parameters in the same order (count, time, kind,
            // keywords), so one set of binds serves either statement.
            stmt.bindLong(1, currentCount + 1);
            // Stored as epoch milliseconds, the value getHistories sorts by.
            stmt.bindLong(2, new Date().getTime());
            stmt.bindString(3, kind);
            stmt.bindString(4, keywords.trim());

            stmt.executeInsert();

            // Reached only when nothing threw; otherwise endTransaction rolls the change back and
            // the exception is only printed, so the caller gets no signal.
            db.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (stmt != null) {
                stmt.close();
            }
            db.endTransaction();
            db.close();
        }
    }

    /**
     * 対象の検索キーワードの回数取得
     * @param kind
     * @param keywords
     * @return
     */
    public long getCount(String kind, String keywords) {
        // Stays 0 when no row matches or when the query throws, because the catch block is empty.
        long count = 0L;

        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = null;
        try {
            cursor = db.query(TBL, new String[]{COL_COUNT},
                    COL_KIND + " = ? and " + COL_KEYWORDS + " = ?",
                    new String[]{kind, keywords},
                    null, null, null, null);

            // レコード取得
            if (cursor.getCount() > 0) {
                // The (kind, keywords) pair is the primary key, so the first row is the only one.
                cursor.moveToFirst();
                count = cursor.getInt(0);
            }
        } catch (Exception e) {
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            db.close();
        }

        return count;
    }

    /**
     * 指定種別の履歴取得
     *
     * @param kind
     * @return
     */
    public ArrayList<String> getHistories(String kind) {
        ArrayList<String> hist = new ArrayList<String>();

        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = null;
        try {
            // Descending updatetime puts the most recently added keyword at index 0, which
            // getLastHistory relies on.
            cursor = db.query(TBL, new String[]{COL_KEYWORDS},
                    COL_KIND + " = ?",
                    new String[]{kind},
                    null, null, COL_UPDATETIME + " desc", null);

            // 全レコード取得
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                // For example, 45 matching rows yield 30 entries and 5 rows yield 5.
                int count = Math.min(cursor.getCount(), MAX_HISTORY_COUNT);
                for (int i = 0; i < count; i++) {
                    String keywords = cursor.getString(0);
                    hist.add(keywords);
                    cursor.moveToNext();
                }
            }
        } catch (Exception e) {
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            db.close();
        }

        return hist;
    }

    /**
     * 指定種別の最新履歴を取得
     *
     * @param kind
     * @return
     */
    public String getLastHistory(String kind) {
        String hist;

        ArrayList<String> histories = getHistories(kind);
        // Returns an empty string, never null, when the kind has no history or when the query
        // failed.
        if (histories.size() < 1) {
            hist = "";
        } else {
            hist = histories.get(0);
        }

        return hist;
    }

    /**
     * 対象の検索キーワードの削除
     * @param kind
     * @param keywords
     */
    public void deleteHistory(String kind, String keywords) {

        // Matches kind and keywords exactly; unlike addHistory the keywords are not trimmed here,
        // so the stored trimmed form must be passed in. On an exception, the delete is rolled back
        // and the exception is logged.
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();

        try {

            db.delete(TBL, COL_KIND + "=? AND " + COL_KEYWORDS + "=?", new String[]{kind, keywords});

            db.setTransactionSuccessful();
        } catch (Exception e) {
            LogUtil.e(e);
        } finally {
            db.endTransaction();
            db.close();
        }
    }
}
