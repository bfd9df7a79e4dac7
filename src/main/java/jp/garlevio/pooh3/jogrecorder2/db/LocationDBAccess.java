/*
 * Stores GPS points in an SQLite table keyed by session start time and point time, and derives
 * views from them: map routes and bounds, laps cut at a configured distance, per-session history,
 * monthly totals, and CSV export and import. Each query method opens its own database handle and
 * closes it in finally. Errors are logged rather than thrown, so callers get empty lists, null or
 * 0 on failure. History reads go through a separate history cache table, which is refreshed from
 * the location rows when the newest start times differ and is cleared by delete and import. Export
 * and import run on background threads behind a progress dialog.
 */
package jp.garlevio.pooh3.jogrecorder2.db;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.os.Handler;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import jp.garlevio.pooh3.jogrecorder2.MainActivity;
import jp.garlevio.pooh3.jogrecorder2.R;
import jp.garlevio.pooh3.jogrecorder2.bean.HistoryBean;
import jp.garlevio.pooh3.jogrecorder2.bean.LapBean;
import jp.garlevio.pooh3.jogrecorder2.bean.LocationBean;
import jp.garlevio.pooh3.jogrecorder2.file.FileUtil;
import jp.garlevio.pooh3.jogrecorder2.map.Gps;
import jp.garlevio.pooh3.jogrecorder2.util.LogUtil;

/**
 * 位置情報用DB接続クラス
 * 
 */
public class LocationDBAccess extends DBAccessCommon{

	/** テーブル名 */
	private static final String TBL = "location";

	/** カラム：開始時間 */
	private static final String COL_ST = "start_time";
	/** カラム：時間 */
	private static final String COL_TIM = "time";
	/** カラム：緯度 */
	private static final String COL_LAT = "latitude";
	/** カラム：経度 */
	private static final String COL_LON = "longitude";
	/** カラム：標高 */
	private static final String COL_ALT = "altitude";
	/** カラム：精度 */
	private static final String COL_ACC = "accuracy";
	/** カラム：速度 */
	private static final String COL_SPD = "speed";
	/** カラム：方向 */
	private static final String COL_BEA = "bearing";
	/** カラム：距離 */
	private static final String COL_DIS = "distance";
	/** カラム：損失時間 */
	private static final String COL_LOS = "losstime";
	
	/** タイプ：整数 */
	private static final String TYP_INTEGER = "INTEGER";
	/** タイプ：実数 */
	private static final String TYP_REAL = "REAL";
	
	/** テーブル生成SQL */
	public static final String SQL_CREATE_TBL = "CREATE TABLE location ("
			+ "start_time INTEGER, "
			+ "time INTEGER, "
			+ "latitude REAL, "
			+ "longitude REAL, "
			+ "altitude REAL, "
			+ "accuracy REAL, "
			+ "speed REAL, "
			+ "bearing REAL, "
			+ "distance REAL, "
			+ "losstime REAL, "
			+ "PRIMARY KEY(start_time, time));";
	
	/** テーブル変更SQL */
	public static final String[] SQL_ALTER_TBL = new String[] {
			"CREATE INDEX index_start_time ON location(start_time);",
			"CREATE INDEX index_time ON location(time);"
	};
	
	/** インデックス名：開始時間 */
	private static final String IDX_ST = "index_start_time";
	/** インデックス名：時間 */
	private static final String IDX_TIM = "index_time";
	
	/** 関数名：最大 */
	private static final String FNC_MAX_ = "MAX(%s)";
	/** 関数名：最小 */
	private static final String FNC_MIN_ = "MIN(%s)";

	/** 選択SQL：最終開始時間 */
	private static final String SQL_S_LAST_STIME =
			"SELECT "
			+ String.format(FNC_MAX_, COL_ST)
			+ " FROM "
			+ TBL
			+ ";";

	/** 選択SQL：矩形 */
	private static final String SQL_SEL_RECT_S =
			"SELECT "
			+ String.format(FNC_MIN_, COL_LAT)
			+ ", "
			+ String.format(FNC_MIN_, COL_LON)
			+ ", "
			+ String.format(FNC_MAX_, COL_LAT)
			+ ", "
			+ String.format(FNC_MAX_, COL_LON)
			+ " FROM "
			+ TBL
			+ " WHERE "
			+ COL_ST
			+ "=?;";

	/** 選択SQL：範囲の矩形 */
	private static final String SQL_SEL_RECT_SE =
			"SELECT "
			+ String.format(FNC_MIN_, COL_LAT)
			+ ", "
			+ String.format(FNC_MIN_, COL_LON)
			+ ", "
			+ String.format(FNC_MAX_, COL_LAT)
			+ ", "
			+ String.format(FNC_MAX_, COL_LON)
			+ " FROM "
			+ TBL
			+ " WHERE "
			+ COL_TIM
			+ ">=? AND "
			+ COL_TIM
			+ "<=?;";
	
	/** 削除SQL */
	private static final String SQL_DELETE =
			"DELETE FROM "
			+ TBL
			+ " WHERE "
			+ COL_ST
			+ "=?;";
	
	/** 挿入SQL */
	private static final String SQL_INSERT =
			"INSERT INTO "
			+ TBL
			+ " ("
			+ COL_ST
			+ ", "
			+ COL_TIM
			+ ", "
			+ COL_LAT
			+ ", "
			+ COL_LON
			+ ", "
			+ COL_ALT
			+ ", "
			+ COL_ACC
			+ ", "
			+ COL_SPD
			+ ", "
			+ COL_BEA
			+ ", "
			+ COL_DIS
			+ ", "
			+ COL_LOS
			+ ") values("
			+ "?, ?, ?, ?, ?, ?, ?, ?, ?, ?"
			+ ");";
	
	/** SELECT文 1回あたりの最大件数 */
	private static final int SELECT_MAX_COUNT = 100;
	
	// *************************************************************************
	// フィールド
	// *************************************************************************
	private final transient Context context;
	/**
	 * Set only by the import dialog's cancel listener on the UI thread, and polled by the import
	 * thread before each line.
	 */
	private transient boolean cancelFlag = false;
	
	/**
	 * コンストラクタ
	 * 
	 * @param context
	 */
	public LocationDBAccess(Context context) {
		// The context goes to the base class and is also kept here for the history cache, progress
		// dialogs and string resources.
		super(context);
		this.context = context;
	}

	/**
	 * 挿入
	 * 
	 * @param value
	 */
	public void insert(final LocationBean value) {
		// Each point is written in its own transaction on a fresh writable handle, which is closed
		// afterwards. The primary key is (start_time, time), so a second point with the same pair
		// makes executeInsert throw. The error is only logged, setTransactionSuccessful is skipped
		// and endTransaction rolls back, so nothing is stored and the caller is not told.
		SQLiteDatabase db = getWritableDatabase();
		db.beginTransaction();
		
		SQLiteStatement sql = null;
		try {
			sql = db.compileStatement(SQL_INSERT);
			// Bind indexes are 1-based and follow the column order in SQL_INSERT. lossTime is
			// bound as a long although its column is declared REAL.
			sql.bindLong(1, value.getStartTime());
			sql.bindLong(2, value.getTime());
			sql.bindDouble(3, value.getLatitude());
			sql.bindDouble(4, value.getLongitude());
			sql.bindDouble(5, value.getAltitude());
			sql.bindDouble(6, value.getAccuracy());
			sql.bindDouble(7, value.getSpeed());
			sql.bindDouble(8, value.getBearing());
			sql.bindDouble(9, value.getDistance());
			sql.bindLong(10, value.getLossTime());
			
			sql.executeInsert();
			
			// Reached only when the insert did not throw; without this call endTransaction below
			// discards the row.
			db.setTransactionSuccessful();
		} catch (Exception e) {
			LogUtil.e(e);
		} finally {
			if (sql != null) {
				try {
					sql.close();
				} catch (Exception e) {
					LogUtil.e(e);
				}
			}
			try {
				db.endTransaction();
			} catch (Exception e) {
				LogUtil.e(e);
			}
			try {
				db.close();
			} catch (Exception e) {
				LogUtil.e(e);
			}
		}
	}

	/**
	 * 
	 * @param startTime
	 * @return
	 */
	public List<LocationBean> select(long startTime) {
		// All points of one session, chosen by start_time and ordered by time.
		return select(COL_ST + " = ?",
				new String[]{String.valueOf(startTime)},
				COL_ST + " asc, " + COL_TIM + " asc",
				null);
	}
	
	/**
	 * 
	 * @param startTime
	 * @param endTime
	 * @return
	 */
	public List<LocationBean> select(long startTime, long endTime) {
		// Filters on each point's own time, not on start_time, so a range can take points from
		// several sessions. Both ends are inclusive, and the rows are grouped by session first.
		return select(COL_TIM + " >= ? AND " + COL_TIM + " <= ?",
				new String[]{String.valueOf(startTime), String.valueOf(endTime)},
				COL_ST + " asc, " + COL_TIM + " asc",
				null);
	}

	/**
	 * 最新の位置情報を取得する
	 * 
	 * @return
	 */
	public LocationBean selectLast() {
		LocationBean locationBean = null;
		// Sorting both keys descending with limit 1 yields the point with the largest time in the
		// session with the largest start time. The result is null when the table is empty or the
		// query fails.
		final List<LocationBean> beanList = select(null, null,
				COL_ST + " desc, " + COL_TIM + " desc",
				"1");
		if (beanList != null && beanList.size() > 0) {
			locationBean = beanList.get(0);
		}
		return locationBean;
	}
	
	/**
	 * 
	 * @param where
	 * @param param
	 * @param order
	 * @param limit
	 * @return
	 */
	private List<LocationBean> select(String where, String[] param, String order, String limit) {
		// Shared reader for the public select overloads. where, param, order and limit go straight
		// to SQLiteDatabase.query, and a null where selects every row. The list stays partly
		// filled if reading throws midway, because the exception is only logged.
		List<LocationBean> result = new ArrayList<LocationBean>();
		SQLiteDatabase db = getReadableDatabase();
		Cursor c = null;
		
		try {
			c = db.query(
					TBL,											// table
					new String[]{									// columns
							COL_ST,
							COL_TIM,
							COL_LAT,
							COL_LON,
							COL_ALT,
							COL_ACC,
							COL_SPD,
							COL_BEA,
							COL_DIS,
							COL_LOS,
					},
					where,											// selection
					param,											// selectionArgs
					null,											// groupBy
					null,											// having
					order,											// orderBy
					limit											// limit
			);
			
			// The loop is driven by the row count, with one moveToNext per pass, so each pass
			// reads the row the cursor is on.
			final int cnt = c.getCount();
			if (cnt > 0 && c.moveToFirst()) {
				for (int i = 0 ; i < cnt ; i++) {
					// Columns are read by position and must match the projection order above.
					// Accuracy, speed and bearing are read as float.
					final LocationBean record = LocationBean.createNew();
					int col = 0;
					record.setStartTime(c.getLong(col++));
					record.setTime(c.getLong(col++));
					record.setLatitude(c.getDouble(col++));
					record.setLongitude(c.getDouble(col++));
					record.setAltitude(c.getDouble(col++));
					record.setAccuracy(c.getFloat(col++));
					record.setSpeed(c.getFloat(col++));
					record.setBearing(c.getFloat(col++));
					record.setDistance(c.getDouble(col++));
					record.setLossTime(c.getLong(col++));
					result.add(record);
					c.moveToNext();
				}
			}
		} catch (Exception e) {
			LogUtil.e(e);
		} finally {
			if (c != null) {
				try {
					c.close();
				} catch (Exception e) {
					LogUtil.e(e);
				}
			}
			try {
				db.close();
			} catch (Exception e) {
				LogUtil.e(e);
			}
		}
		
		return result;
	}
	
	/**
	 * 履歴情報を全件取得する
	 * 
	 * @return
	 */
	public List<HistoryBean> selectHistory() {
		// Every cached session, in the direction named by ORDER_DESC.
		return selectHistory(null, null, ORDER_DESC);
	}
	
	/**
	 * 履歴情報を取得する
	 * 
	 * @param date
	 * @return
	 */
	public List<HistoryBean> selectHistory(long date) {
		List<HistoryBean> result;
		// Zero means no month filter. Otherwise the bounds are the start of the calendar month
		// that contains date and the start of the next month, in the default time zone. For
		// example, any time on 15 March gives start = 1 March 00:00:00.000 and end = 1 April
		// 00:00:00.000. The half-open test keeps a session that starts exactly at midnight on 1
		// April out.
		if (date == 0) {
			result = selectHistory(null, null, ORDER_DESC);
		} else {
			Calendar cal = Calendar.getInstance();
			cal.setTimeInMillis(date);
			// Resets the day to 1 and the time to midnight. Milliseconds need their own call
			// because set(year, month, day, hour, minute, second) leaves them unchanged.
			cal.set(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), 1, 0, 0, 0);
			cal.set(Calendar.MILLISECOND, 0);
		    long start = cal.getTimeInMillis();
			// Calendar.add rolls December over into January of the next year.
			cal.add(Calendar.MONTH, 1);
		    long end = cal.getTimeInMillis();
			result = selectHistory("? <= " + COL_ST + " AND " + COL_ST + " < ?",
					new String[]{String.valueOf(start), String.valueOf(end)}, ORDER_DESC);
		}
		return result;
	}
	
	/**
	 * 履歴情報を取得する
	 * 
	 * @param where
	 * @param param
	 * @param order
	 * @return
	 */
	private List<HistoryBean> selectHistory(String where, String[] param, String order) {
		
		//HISTORYのキャッシュを使用
		
		//最終時間
		long locationLastTime = selectLastStartTime();
		
		//キャッシュの最終時間
		CacheHistoryDBAccess dba = new CacheHistoryDBAccess(context);
		// The refresh runs only when the newest start_time in the location table differs from the
		// newest one in the cache. It then reads only sessions whose start_time is greater than
		// the cache's newest, so sessions already cached are not recomputed. delete and importCsv
		// empty the whole cache through deleteCache.
		long cacheLastTime = dba.selectLastStartTime();
		// Start time reported by Gps. The loop below leaves the session with this start time out
		// of the cache; its inline comment marks that session as the one still being measured.
		long startTime = Gps.getInstance().getStartTime();

		//最終時間が異なればキャッシュ更新
		if (locationLastTime != cacheLastTime) {
			SQLiteDatabase db = getReadableDatabase();
			Cursor c = null;
			try {
				// Returns one row per session. The second column is its total time: the last
				// point's time minus start_time minus the largest loss time. For example, start
				// 1000, last time 4600 and max loss 600 give 3000. The SUM column is selected but
				// not read.
				c = db.query(
						TBL,										// table
						new String[]{
								COL_ST,
								"MAX(" + COL_TIM + ")" + " - " + COL_ST + " - " + "MAX(" + COL_LOS + ")",
								"SUM(" + COL_DIS + ") ",
						},											// columns
						
						COL_ST + " > ?",							// selection
						new String[]{String.valueOf(cacheLastTime)},// selectionArgs
						COL_ST,										// groupBy
						null,										// having
						COL_ST + " " + order						// orderBy
				);
				final int cnt = c.getCount();
				if (cnt > 0 && c.moveToFirst()) {
					for (int i = 0 ; i < cnt ; i++) {
						final HistoryBean record = HistoryBean.createNew();
						int col = 0;
						long historyStartTime = c.getLong(col++);
						if (historyStartTime != startTime) {									//測定中のデータ以外
							record.setStartTime(historyStartTime);
							record.setTotalTime(c.getLong(col++));
							// The distance is the sum of the laps from selectLap with
							// usePausedDate false, not the SUM column. selectLap opens its own
							// handle and runs its own query for each session.
							List<LapBean> setTimeList = selectLap(historyStartTime, false);	//再計算
							double totalDis = setTimeList.stream().mapToDouble(lap -> lap.getDistance()).sum();
							record.setDistance(totalDis);
							
							//DBに登録
							dba.delete(record.getStartTime());
							// The delete by start time just above keeps a single cache entry per
							// session when that session is recomputed.
							dba.insert(record);
						}
						c.moveToNext();
					}
				}
			} catch (Exception e) {
				// The failure is logged and also shown to the user; the cached list is still read
				// below.
				LogUtil.e(e);
				LogUtil.showMsg(context, e.getMessage());
			} finally {
				if (c != null) {
					try {
						c.close();
					} catch (Exception e) {
						LogUtil.e(e);
					}
				}
				try {
					db.close();
				} catch (Exception e) {
					LogUtil.e(e);
				}
				try {
					dba.close();
				} catch (Exception e) {
					LogUtil.e(e);
				}
			}
		}
		
		// The answer always comes from the cache table, so the where and order strings built by
		// callers are applied to that table.
		List<HistoryBean> historyList = dba.select(where, param, order);
		
		try {
			dba.close();
		} catch (Exception e) {
			LogUtil.e(e);
		}
		
		return historyList;
	}
	
	/**
	 * ラップ情報を取得する
	 * 
	 * @param date
	 * @return
	 */
	public List<LapBean> selectLap(long date) {
		return selectLap(date, true);
	}

	/**
	 * ラップ情報を取得する
	 * 
	 * @return
	 */
	public List<LapBean> selectLap(long date, boolean usePausedDate) {
		// Splits one session's points into laps. Distances add up row by row, and a lap closes on
		// the first row where the running sum exceeds the configured lap distance, or on the last
		// row. Loss time is stored as a running value per point, so a lap's own loss is the
		// difference between its closing row and the previous lap's closing row.
		List<LapBean> result = new ArrayList<LapBean>();
		SQLiteDatabase db = getReadableDatabase();
		Cursor c = null;

		try {
			c = db.query(
					TBL,											// table
					new String[]{									// columns
							COL_ST,
							COL_TIM,
							COL_DIS,
							COL_LOS,
							COL_LAT,
							COL_LON,
					},
					COL_ST + " = ?",							// selection
					new String[]{String.valueOf(date)},			// selectionArgs
					null,											// groupBy
					null,											// having
					COL_ST + " asc, " + COL_TIM + " asc",		// orderBy
					null											// limit
			);
			
			double distanceTotal = 0;
			long loss = 0;
			
			//ラップ用の位置
			double latLapStart = 0;
			double lonLapStart = 0;
			
			final int cnt = c.getCount();
			if (cnt > 0 && c.moveToFirst()) {
				int lapNo = 1;
				// oldTime starts at column 0, the session start_time, so the first lap is timed
				// from the session start rather than from the first point.
				long oldTime = c.getLong(0);
				// loss holds the running loss time at the last lap boundary, seeded from the first
				// row.
				loss = c.getLong(3);				//逐次計算
				for (int i = 0 ; i < cnt ; i++) {
					distanceTotal += c.getDouble(2);

					//ラップ開始位置
					if (latLapStart == 0 && lonLapStart == 0) {
						// The lap start position is the first point read after a reset to zero:
						// the first row of the session, or the row after the one that closed the
						// previous lap.
						latLapStart = c.getDouble(4);
						lonLapStart = c.getDouble(5);
					}
					
					// Example with lap distance 1000, start 1000 and rows (time, distance, loss)
					// of (1000,0,0), (1300,600,0), (1600,500,100), (1900,300,100). At 1600 the sum
					// is 1100, so lap 1 gets distance 1100, lossCur 100, time 1600-1000-100=500
					// and totalTime 500. The last row closes lap 2 with distance 300, lossCur 0,
					// time 300 and totalTime 1900-1000-100=800. A sum exactly equal to the lap
					// distance does not close a lap.
					if (distanceTotal > MainActivity.config.getDistanceOfLap()
							|| i == cnt - 1) {
						long lossCur = c.getLong(3) - loss;
						long time = c.getLong(1);
						
						LapBean record = LapBean.createNew();
						record.setNumber(lapNo);
						record.setDistance(distanceTotal);
						record.setTime(time - oldTime - lossCur);
						// Total time is the time elapsed since start_time minus all loss up to
						// this row, which is the previous loss plus this lap's.
						record.setTotalTime(time - c.getLong(0) - loss - lossCur);
						record.setBeforeLossTime(loss);
						record.setLossTime(lossCur);
						record.setLatLapStart(latLapStart);
						record.setLonLapStart(lonLapStart);
						record.setLatLapEnd(c.getDouble(4));
						record.setLonLapEnd(c.getDouble(5));
						record.setLast(i == cnt - 1);							//最終ラップ判定
						record.setStartTime(oldTime);
						record.setEndTime(time);
						
						// Moves the boundary, so the next lap's loss is measured from this row.
						loss = c.getLong(3);									//逐次計算
						
						lapNo++;
						distanceTotal = 0;
						oldTime = time;
						
						result.add(record);

						
						//ラップ開始位置を初期化
						latLapStart = 0;
						lonLapStart = 0;
					}
					c.moveToNext();
				}
			}
		} catch (Exception e) {
			LogUtil.e(e);
		} finally {
			if (c != null) {
				c.close();
			}
			db.close();
		}
		return result;
	}

	/**
	 * 最終ラップ情報を取得する
	 * 
	 * @return
	 */
	public List<LapBean> selectLap() {
		// Laps of the session with the newest start_time. With an empty table, 0 is passed on as
		// the start time.
		long date = selectLastStartTime();
		return selectLap(date);
	}
	
	/**
	 * 選択：最終開始時間
	 * 
	 * @return long
	 */
	public long selectLastStartTime() {
		// Result stays 0 when the query fails or gives no row, and selectLap() and selectRoute()
		// pass that 0 on as a start time.
		SQLiteDatabase db = getReadableDatabase();
		Cursor c = null;
		long result = 0;
		
		try {
			c = db.rawQuery(SQL_S_LAST_STIME, null);
			if (c.getCount() > 0 && c.moveToFirst()) {
				result = c.getLong(0);
			}
		} catch (Exception e) {
			LogUtil.e(e);
		} finally {
			if (c != null) {
				c.close();
			}
			db.close();
		}
		return result;
	}
	
	/**
	 * 距離合計の取得
	 * 
	 * @param startTime
	 * @return double
	 */
	public double getDistanceTotal(long startTime) {
		// Sum of the per-point distances of one session; 0 when the query fails.
		SQLiteDatabase db = getReadableDatabase();
		Cursor c = null;
		double result = 0;
		
		try {
			c = db.query(
					TBL,												// table
					new String[]{"SUM(" + COL_DIS + ")"},				// columns
					COL_ST + " = ?",									// selection
					new String[]{String.valueOf(startTime)},			// selection Args
					null,												// group by
					null,												// having
					null,												// order by
					null												// limit
			);
			if (c.moveToFirst()) {
				result = c.getDouble(0);
			}
		} catch (Exception e) {
			LogUtil.e(e);
		} finally {
			if (c != null) {
				try {
					c.close();
				} catch (Exception e) {
					LogUtil.e(e);
				}
			}
			db.close();
		}
		return result;
	}
	
	/**
	 * 選択：矩形
	 * 
	 * @param startTime
	 * @return LatLngBounds
	 */
	public LatLngBounds selectRect(long startTime) {
		return selectRect(SQL_SEL_RECT_S,
				new String[]{String.valueOf(startTime)});
	}
	
	/**
	 * 選択：矩形
	 * 
	 * @param startTime
	 * @param endTime
	 * @return LatLngBounds
	 */
	public LatLngBounds selectRect(long startTime, long endTime) {
		// Bounds over the points whose own time lies inside [startTime, endTime], across sessions.
		return selectRect(SQL_SEL_RECT_SE,
				new String[]{
						String.valueOf(startTime),
						String.valueOf(endTime)});
	}
	
	/**
	 * 選択：矩形
	 * 
	 * @param stmt
	 * @param params
	 * @return LatLngBounds
	 */
	public LatLngBounds selectRect(String stmt, String[] params) {
		// stmt must select min latitude, min longitude, max latitude and max longitude in that
		// order, as both constants do. The two corners are included in a builder, so the result
		// spans them. The result is null when the query fails or has no row.
		SQLiteDatabase db = getReadableDatabase();
		Cursor c = null;
		LatLngBounds result = null;
		LatLngBounds.Builder builder;
		
		try {
			c = db.rawQuery(stmt, params);
			if (c.getCount() > 0 && c.moveToFirst()) {
				builder = new LatLngBounds.Builder();
				builder.include(new LatLng(c.getDouble(0), c.getDouble(1)));
				builder.include(new LatLng(c.getDouble(2), c.getDouble(3)));
				result = builder.build();
			}
		} catch (Exception e) {
			LogUtil.e(e);
		} finally {
			if (c != null) {
				c.close();
			}
			db.close();
		}
		return result;
	}
	
	/**
	 * 月ごとの履歴を取得する
	 * 
	 * @return List<HistoryBean>
	 */
	public List<HistoryBean> selectMonthlyReport() {
		// Folds the history list, in its returned order, into one bean per run of entries that
		// share a year and month, summing distance and total time; each bean keeps the start time
		// of its run's first entry. Each month yields one bean only when its entries are adjacent,
		// as in a list sorted by start time. Date.getYear and getMonth use the default time zone,
		// counting years from 1900 and months from 0.
		List<HistoryBean> monthly = new ArrayList<HistoryBean>();
		int oldYear = 0;
		int oldMonth = 0;
		HistoryBean bean = null;
		
		for (HistoryBean h : selectHistory(null, null, ORDER_DESC)) {
			Date date = new Date(h.getStartTime());
			int year = date.getYear();
			int month = date.getMonth();
			// bean == null covers the first entry, where oldYear and oldMonth are still 0.
			if (oldYear != year || oldMonth != month || bean == null) {
				if (bean != null) {
					monthly.add(bean);
				}
				bean = HistoryBean.createNew();
				bean.setStartTime(h.getStartTime());
				bean.setDistance(h.getDistance());
				bean.setTotalTime(h.getTotalTime());
				oldMonth = month;
				oldYear = year;
			} else {
				bean.setDistance(bean.getDistance() + h.getDistance());
				bean.setTotalTime(bean.getTotalTime() + h.getTotalTime());
			}
		}
		// Adds the last open month, which the loop only adds when a new month starts. An empty
		// history gives an empty list.
		if (bean != null) {
			monthly.add(bean);
		}
		
		return monthly;
	}
	
	/**
	 * 削除
	 * 
	 * @param startTime
	 */
	public void delete(final long startTime) {
		// Removes every point of one session in one transaction; on failure nothing is deleted.
		// Afterwards the whole history cache is cleared, even if the delete failed.
		SQLiteDatabase db = getWritableDatabase();
		db.beginTransaction();
		
		SQLiteStatement sql = null;
		try {
			sql = db.compileStatement(SQL_DELETE);
			sql.bindLong(1, startTime);
			sql.execute();
			
			db.setTransactionSuccessful();
		} catch (Exception e) {
			LogUtil.e(e);
		} finally {
			if (sql != null) {
				try {
					sql.close();
				} catch (Exception e) {
					LogUtil.e(e);
				}
			}
			db.endTransaction();
			db.close();
		}
		
		//Historyの変化があった場合も更新
		deleteCache();
	}

	/**
	 * CSVエクスポート
	 * 
	 * @param fileName
	 */
	public void exportCsv(final String fileName) {
		// No where clause, so every row is exported.
		exportCsv(fileName, null, null);
	}
	
	/**
	 * CSVエクスポート
	 * 
	 * @param fileName
	 * @param startTime
	 */
	public void exportCsv(final String fileName, long startTime) {
		exportCsv(fileName, COL_ST + "=?", new String[]{String.valueOf(startTime)});
	}
	
	/**
	 * CSVエクスポート
	 * 
	 * @param fileName
	 * @param startTime
	 * @param endTime
	 */
	public void exportCsv(final String fileName, long startTime, long endTime) {
		// The range filter is on start_time and inclusive at both ends, so whole sessions are
		// exported, unlike the time-based select overloads.
		exportCsv(fileName, "? <= " + COL_ST + " AND " + COL_ST + " <= ?",
				new String[]{String.valueOf(startTime), String.valueOf(endTime)});
	}
	
	/**
	 * CSVエクスポート
	 * 
	 * @param fileName
	 */
	private void exportCsv(final String fileName, final String where, final String[] param) {
		// プログレスバーの準備
    	final ProgressDialog progress = new ProgressDialog(context);
    	// Counts the matching rows on the calling thread to size the dialog, shows it, then writes
    	// the file on a new thread. The method returns before the file is written. The dialog is
    	// built and shown here, so the caller must run on a thread with a Looper, normally the UI
    	// thread.
    	progress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
    	int cnt = 0;
		
		//件数を取得
		SQLiteDatabase db = getReadableDatabase();
		Cursor c = null;
		
		try {
			c = db.query(
					TBL,											// table
					new String[]{"count(*)"},						// columns
					where,											// selection
					param,											// selectionArgs
					null,											// groupBy
					null,											// having
					null											// orderBy
			);
			
			if (c.getCount() > 0 && c.moveToFirst()) {
				cnt = c.getInt(0);
				progress.setMax(cnt);
			}
		} catch (Exception e) {
			LogUtil.e(e);
		} finally {
			if (c != null) {
				c.close();
			}
			db.close();
		}
		progress.show();
		// The count is fixed here, and the thread exports at most this many rows, so rows added
		// after counting are left out.
		final int max = cnt;
		
    	// エクスポート処理開始
		new Thread() {
			public void run() {
				final SQLiteDatabase db = getReadableDatabase();
				Cursor c = null;
				BufferedWriter writer = null;
				
				try {
					final File file = new File(fileName);
					writer = new BufferedWriter(new OutputStreamWriter(
							new FileOutputStream(file),
							context.getString(R.string.csv_encoding)
					));
		    		// The extra last column repeats the point time as yyyy/MM/dd HH:mm:ss in the
		    		// default time zone.
		    		SimpleDateFormat fmt = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.JAPAN);
					// This cnt belongs to the thread and holds the size of the current page; the
					// total is max.
					int cnt = 1;
					boolean header = false;
					// Pages through the rows 100 at a time, using LIMIT offset,count with a fixed
					// order by start_time then time. For example, max 250 gives pages at offsets
					// 0, 100 and 200, and the last page returns 50 rows. Row numbers continue
					// across pages as pos + i + 1.
					for (int pos = 0 ; pos < max ; ) {
						try {
							c = db.query(
									TBL,										// table
									new String[]{									// columns
											COL_ST,
											COL_TIM,
											COL_LAT,
											COL_LON,
											COL_ALT,
											COL_ACC,
											COL_SPD,
											COL_BEA,
											COL_DIS,
											COL_LOS,
									},
									where,											// selection
									param,											// selectionArgs
									null,											// groupBy
									null,											// having
									COL_ST + ", " + COL_TIM + " asc",				// orderBy
									pos + "," + SELECT_MAX_COUNT					// limit
							);
							
							cnt = c != null ? c.getCount() : 0;
							if (cnt > 0 && c.moveToFirst()) {
								// The header is written once, before the first data row, with max
								// as its format argument. importCsv reads the digits of its first
								// field back as its progress maximum. If the first page is empty,
								// neither header nor rows are written.
								if (!header) {							// ヘッダー行
									writer.write(context.getString(R.string.csv_header, max));
									writer.newLine();
									header = true;
								}
								for (int i = 0 ; i < cnt ; i++) {
									// Column layout: row number, the ten table columns in table
									// order, then the formatted time. importCsv depends on this
									// and reads the start time from the second field.
									writer.write(String.valueOf(pos + i + 1));// 行番号
									writer.write(",");
									writer.write(String.valueOf(c.getLong(0)));// 開始時間
									writer.write(",");
									writer.write(String.valueOf(c.getLong(1)));// 時間
									writer.write(",");
									writer.write(String.valueOf(c.getDouble(2)));// 緯度
									writer.write(",");
									writer.write(String.valueOf(c.getDouble(3)));// 経度
									writer.write(",");
									writer.write(String.valueOf(c.getDouble(4)));// 標高
									writer.write(",");
									writer.write(String.valueOf(c.getFloat(5)));// 精度
									writer.write(",");
									writer.write(String.valueOf(c.getFloat(6)));// 速度
									writer.write(",");
									writer.write(String.valueOf(c.getFloat(7)));// 方向
									writer.write(",");
									writer.write(String.valueOf(c.getDouble(8)));// 距離
									writer.write(",");
									writer.write(String.valueOf(c.getLong(9)));// 損失時間
									writer.write(",");
									writer.write(fmt.format(new Date(c.getLong(1))));// 時刻
									writer.newLine();
									c.moveToNext();
									progress.setProgress(pos + i + 1);
								}
							}
							pos += SELECT_MAX_COUNT;
						} finally {
							if (c != null) {
								try {
									c.close();
								} catch (Exception e) {
									LogUtil.e(e);
								}
							}
						}
					}
				} catch (IOException e) {
					// Only IOException is caught here. Any other exception still runs the cleanup
					// below, then leaves run and skips scanFile.
					LogUtil.e(e);
				} finally {
					if (c != null) {
						try {
							c.close();
						} catch (Exception e) {
							LogUtil.e(e);
						}
					}
					if (db != null) {
						try {
							db.close();
						} catch (Exception e) {
							LogUtil.e(e);
						}
					}
					if (writer != null) {
						try {
							writer.close();
						} catch (Exception e) {
							LogUtil.e(e);
						}
					}
					try {
						progress.dismiss();
					} catch (Exception e) {
						LogUtil.e(e);
					}
				}
				// Reached only when writing ended normally or with an IOException, after the
				// writer has been closed.
				FileUtil.scanFile(context, fileName);
			}
		}.start();
	}

	/**
	 * CSVインポート
	 * 
	 * @param fileName
	 */
	public void importCsv(final String fileName, final Handler handler, final Runnable onFinishImport) {

		// プログレスバーの準備
    	final ProgressDialog progress = new ProgressDialog(context);
    	// Works in two passes. A short read on the calling thread takes the header to size the
    	// dialog, then a background thread replaces the stored sessions with the file's rows. Like
    	// exportCsv, it creates and shows a dialog, so it needs a Looper thread. It returns before
    	// the import finishes.
    	progress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
    	BufferedReader reader = null;
		try {
			final File file = new File(fileName);
			reader = new BufferedReader(new InputStreamReader(
						new FileInputStream(file),
						context.getString(R.string.csv_encoding)
			));
			if (reader.ready()) {					// ヘッダー行
				String line = reader.readLine();
				if (line != null) {
					String[] col = line.split(",");
					if (col.length > 0) {
						// Keeps only the digits of the header's first field; for example, a field
						// "count:250" gives 250. A field with no digits makes parseInt throw,
						// which is logged and leaves the default maximum.
						progress.setMax(Integer.parseInt(col[0].replaceAll("[^0-9]*", "")));
					}
				}
			}
		} catch (Exception e) {
			LogUtil.e(e);
		} finally {
			if (reader != null) {
				try {
					reader.close();
				} catch (IOException e) {
					LogUtil.e(e);
				}
			}
		}
		
		// Cancelling the dialog sets the flag that the import thread polls before each line.
		progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				LogUtil.d("********** onCancel **********");
				setCancelFlag(true);
			}
		});
		progress.show();
		
		// インポート処理開始
		new Thread() {
			public void run() {
				final SQLiteDatabase db = getWritableDatabase();
				SQLiteStatement delStmt = null;
				SQLiteStatement insStmt = null;
				BufferedReader reader = null;
				long startTime = 0;

				try {
					// Both statements are compiled once and rebound for each line. If compiling
					// fails they stay null, and their first use throws inside the main try, where
					// the error is logged and the transaction rolled back.
					delStmt = db.compileStatement(SQL_DELETE);
					insStmt = db.compileStatement(LocationDBAccess.SQL_INSERT);
				} catch (Exception e) {
					LogUtil.e(e);
				}
				
				//キャッシュのクリア
				deleteCache();
				
				// The history cache was cleared just above, outside the transaction, so it stays
				// empty even if the import rolls back.
				try {
					// The whole file is one transaction, so a parse error on any line rolls back
					// every delete and insert. Cancelling only stops reading, and the rows read so
					// far are committed. It is begun before the file is opened, so that a file
					// that cannot be opened still ends it in finally.
					db.beginTransaction();
					File file = new File(fileName);
					reader = new BufferedReader(new InputStreamReader(
							new FileInputStream(file),
							context.getString(R.string.csv_encoding)
					));
					int row = 0;
					while (reader.ready()) {
						if (isCancel()) {
							break;
						}
						String line = reader.readLine();
						if (row == 0) {						// ヘッダー行
							row++;
							continue;
						}
						String[] col = line.split(",");
						
						//開始時刻が異なる場合は既存データを削除
						long newTime = Long.parseLong(col[1]);
						// Field 0 is the export row number, so field 1 is start_time. When it
						// differs from the previous line's, the stored points of that session are
						// deleted before its first row is inserted, so an imported session
						// replaces the stored one. Each session's rows must be contiguous in the
						// file, as export writes them.
						if (startTime != newTime) {
							delStmt.bindLong(1, newTime);
							delStmt.execute();
							startTime = newTime;
						}
						
						int i = 1;
						// Fields 1 to 10 map to the ten insert parameters in table order; field
						// 11, the formatted time, is ignored.
						insStmt.bindLong(i++, Long.parseLong(col[1]));
						insStmt.bindLong(i++, Long.parseLong(col[2]));
						insStmt.bindDouble(i++, Double.parseDouble(col[3]));
						insStmt.bindDouble(i++, Double.parseDouble(col[4]));
						insStmt.bindDouble(i++, Double.parseDouble(col[5]));
						insStmt.bindDouble(i++, Double.parseDouble(col[6]));
						insStmt.bindDouble(i++, Double.parseDouble(col[7]));
						insStmt.bindDouble(i++, Double.parseDouble(col[8]));
						insStmt.bindDouble(i++, Double.parseDouble(col[9]));
						insStmt.bindLong(i++, Long.parseLong(col[10]));
						insStmt.executeInsert();
						progress.setProgress(row + 1);
						row++;
					}
					
					db.setTransactionSuccessful();
				} catch (IOException e) {
					LogUtil.e(e);
				} catch (Exception e) {
					LogUtil.e(e);
				} finally {
					if (reader != null) {
						try {
							reader.close();
						} catch (IOException e) {
							LogUtil.e(e);
						}
					}
					if (delStmt != null) {
						try {
							delStmt.close();
						} catch (Exception e) {
							LogUtil.e(e);
						}
					}
					if (insStmt != null) {
						try {
							insStmt.close();
						} catch (Exception e) {
							LogUtil.e(e);
						}
					}
					// Runs on every exit path, including a failed statement compile or a file that
					// could not be opened.
					db.endTransaction();
					db.close();
					
					// The dialog is dismissed and onFinishImport posted from finally, so both
					// happen on success, failure and cancel alike.
					progress.dismiss();
					//スレッドなのでディスプレイの更新ができない→ハンドラにpost
					handler.post(onFinishImport);
				}
			}
		}.start();
	}

	/**
	 * キャンセルフラグを設定する
	 * 
	 * @param cancelFlag
	 */
	private void setCancelFlag(boolean cancelFlag) {
		this.cancelFlag = cancelFlag;
	}
	
	/**
	 * キャンセルフラグを取得する
	 * 
	 * @return boolean
	 */
	private boolean isCancel() {
		return cancelFlag;
	}
	
	/**
	 * Historyのキャッシュクリア
	 */
	private void deleteCache() {
		// Empties the whole history cache through its own handle. Called after a delete and at the
		// start of an import, so the cache keeps nothing derived from rows that changed.
		CacheHistoryDBAccess dba = new CacheHistoryDBAccess(context);
		dba.deleteAll();
		
		try {
			dba.close();
		} catch (Exception e) {
			LogUtil.e(e);
		}
	}
	
	/**
	 * 直前行動のルートを取得する
	 * 
	 * @return
	 */
	public List<LatLng> selectRoute() {
		// Route of the session with the newest start_time; with an empty table the list is empty.
		long date = selectLastStartTime();
		return selectRoute(date);
	}
	
	/**
	 * ルートを取得する
	 * 
	 * @return routePoints
	 */
	public List<LatLng> selectRoute(long date) {
		return selectRoute(date, null);
	}

	/**
	 * ルートを取得する
	 * 
	 * @return routePoints, locationBeans
	 */
	public List<LatLng> selectRoute(long date, List<LocationBean> locationBeans) {
		return selectRoute(COL_ST + " = ?", new String[]{String.valueOf(date)}, COL_ST + " asc, " + COL_TIM + " asc", null, locationBeans);
	}
	
	/**
	 * ルートを取得する
	 * 
	 * @param startTime
	 * @param endTime
	 * @return routePoints
	 */
	public List<LatLng> selectRoute(long startTime, long endTime) {
		return selectRoute(startTime, endTime, null);
	}

	/**
	 * ルートを取得する
	 * 
	 * @param startTime
	 * @param endTime
	 * @return routePoints, locationBeans
	 */
	public List<LatLng> selectRoute(long startTime, long endTime, List<LocationBean> locationBeans) {
		// Selects by each point's own time, inclusive, so the route can join points of several
		// sessions in start_time then time order.
		return selectRoute(COL_TIM + " >= ? AND " + COL_TIM + " <= ?",
				new String[]{String.valueOf(startTime), String.valueOf(endTime)},
				COL_ST + " asc, " + COL_TIM + " asc",
				null,
				locationBeans);
	}
	
	/**
	 * ルートを取得する
	 * 
	 * @param where
	 * @param param
	 * @param order
	 * @param limit
	 * @return routePoints, locationBeans
	 */
	private List<LatLng> selectRoute(String where, String[] param, String order, String limit, List<LocationBean> locationBeans) {
		// Each matching point becomes a LatLng, in query order. When locationBeans is non-null it
		// also gets a full bean per point, so it serves as a second output and keeps its existing
		// contents. Both lists stay partly filled if reading fails midway.
		List<LatLng> routePoints = new ArrayList<LatLng>();
		SQLiteDatabase db = getReadableDatabase();
		Cursor c = null;
		
		try {
			c = db.query(
					TBL,											// table
					new String[]{									// columns
							COL_ST,
							COL_TIM,
							COL_LAT,
							COL_LON,
							COL_ALT,
							COL_ACC,
							COL_SPD,
							COL_BEA,
							COL_DIS,
							COL_LOS,
					},
					where,											// selection
					param,											// selectionArgs
					null,											// groupBy
					null,											// having
					order,											// orderBy
					limit											// limit
			);
			
			final int cnt = c.getCount();
			if (cnt > 0 && c.moveToFirst()) {
				for (int i = 0 ; i < cnt ; i++) {
					//routePointsにはLatLng型のlatitude,longitudeをセット
					routePoints.add(new LatLng(c.getDouble(2), c.getDouble(3)));

					//リストが渡された場合は位置情報も格納
					if (locationBeans != null) {
						final LocationBean record = LocationBean.createNew();
						int col = 0;
						record.setStartTime(c.getLong(col++));
						record.setTime(c.getLong(col++));
						record.setLatitude(c.getDouble(col++));
						record.setLongitude(c.getDouble(col++));
						record.setAltitude(c.getDouble(col++));
						record.setAccuracy(c.getFloat(col++));
						record.setSpeed(c.getFloat(col++));
						record.setBearing(c.getFloat(col++));
						record.setDistance(c.getDouble(col++));
						record.setLossTime(c.getLong(col++));
						locationBeans.add(record);
					}
					c.moveToNext();
				}
			}
		} catch (Exception e) {
			LogUtil.e(e);
		} finally {
			if (c != null) {
				try {
					c.close();
				} catch (Exception e) {
					LogUtil.e(e);
				}
			}
			try {
				db.close();
			} catch (Exception e) {
				LogUtil.e(e);
			}
		}
		
		return routePoints;
	}
	
}
