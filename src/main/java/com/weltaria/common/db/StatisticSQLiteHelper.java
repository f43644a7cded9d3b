package com.weltaria.common.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * The SQLite store of counted events. init must run before the other calls.
 */
public class StatisticSQLiteHelper extends SQLiteOpenHelper {

	public static final String DB_NAME = "dbt_statistics.db";
	public static final int DB_VERSION = 1;

	private SQLiteDatabase db;
	private StatisticsDao dao;

	public StatisticSQLiteHelper(Context context, SQLiteDatabase.CursorFactory factory) {
		super(context, DB_NAME, factory, DB_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// The table is made by init, with the dao that maps it.
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	/**
	 * The table is created if missing before db and dao are kept; any call made before init fails
	 * on the null db.
	 */
	public void init(SQLiteDatabase db, StatisticsDao dao) {
		dao.createTable(db);
		this.db = db;
		this.dao = dao;
	}

	public void insertOrReplaceInTx(Collection<StatisticsBean> beans) {
		// endTransaction rolls back unless setTransactionSuccessful was reached, so either every
		// bean is written or none is.
		db.beginTransaction();
		try {
			for (StatisticsBean bean : beans) {
				// A row with the same UUID is replaced, so saving a bean again overwrites its
				// counts instead of adding a second row.
				db.insertWithOnConflict(StatisticsDao.TABLE, null, dao.toValues(bean), SQLiteDatabase.CONFLICT_REPLACE);
			}
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}

	public void deleteInTx(List<StatisticsBean> beans) {
		db.beginTransaction();
		try {
			for (StatisticsBean bean : beans) {
				db.delete(StatisticsDao.TABLE, StatisticsDao.UUID + " = ?", new String[] { bean.getUuid() });
			}
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}

	/**
	 * Rows of that status that carry the upid of an upload that did not complete.
	 */
	public List<StatisticsBean> queryBuilderUpFail(int status) {
		// In SQL a NULL upid also fails the "<> ''" test, so rows that no upload has taken are
		// excluded.
		return query(StatisticsDao.STATUS + " = ? AND " + StatisticsDao.UPID + " <> ''", null,
				String.valueOf(status));
	}

	/**
	 * Rows of that status from an app version other than curVer, at most limit.
	 */
	public List<StatisticsBean> queryBuilderLastVer(int status, int limit, String curVer) {
		return query(StatisticsDao.STATUS + " = ? AND " + StatisticsDao.VER + " <> ?", String.valueOf(limit),
				String.valueOf(status), curVer);
	}

	/**
	 * Rows of that status, at most limit.
	 */
	public List<StatisticsBean> queryBuilder(int status, int limit) {
		return query(StatisticsDao.STATUS + " = ?", String.valueOf(limit), String.valueOf(status));
	}

	private List<StatisticsBean> query(String selection, String limit, String... args) {
		List<StatisticsBean> beans = new ArrayList<StatisticsBean>();
		// A null limit returns every matching row.
		Cursor cursor = db.query(StatisticsDao.TABLE, null, selection, args, null, null, null, limit);
		try {
			while (cursor.moveToNext()) {
				beans.add(dao.fromCursor(cursor));
			}
		} finally {
			cursor.close();
		}
		return beans;
	}
}
