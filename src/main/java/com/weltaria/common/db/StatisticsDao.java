/*
 * Defines the STATISTICS_BEAN schema and converts in both directions: beans become ContentValues
 * for writes, and cursor rows become beans for reads. StatisticSQLiteHelper calls createTable from
 * its init and uses the two converters inside its transactions and queries. The column names are
 * shared constants, so the CREATE statement and both mappings have to change together.
 */
package com.weltaria.common.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

/**
 * The table of counted events and the mapping between a StatisticsBean and its row.
 */
public class StatisticsDao {

	public static final String TABLE = "STATISTICS_BEAN";
	public static final String UUID = "UUID";
	public static final String EVENT = "EVENT";
	public static final String LABEL = "LABEL";
	public static final String TSTAMP = "TSTAMP";
	public static final String DATE = "DATE";
	public static final String STATUS = "STATUS";
	public static final String VER = "VER";
	public static final String TIMES = "TIMES";
	public static final String DU = "DU";
	public static final String UPID = "UPID";

	/**
	 * IF NOT EXISTS lets init run on every start without failing on a table that already exists. A
	 * second insert with the same UUID conflicts on the primary key, and the helper's
	 * CONFLICT_REPLACE turns that into a replace.
	 */
	public void createTable(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE + " (" + UUID + " TEXT PRIMARY KEY NOT NULL, " + EVENT
				+ " TEXT, " + LABEL + " TEXT, " + TSTAMP + " INTEGER, " + DATE + " TEXT, " + STATUS + " INTEGER, "
				+ VER + " TEXT, " + TIMES + " INTEGER, " + DU + " INTEGER, " + UPID + " TEXT)");
	}

	public ContentValues toValues(StatisticsBean bean) {
		ContentValues values = new ContentValues();
		values.put(UUID, bean.getUuid());
		values.put(EVENT, bean.getEvent());
		values.put(LABEL, bean.getLabel());
		values.put(TSTAMP, bean.getTstamp());
		values.put(DATE, bean.getDate());
		values.put(STATUS, bean.getStatus());
		values.put(VER, bean.getVer());
		// ContentValues.put with a null Integer or Long stores SQL NULL, which fromCursor maps
		// back to null.
		values.put(TIMES, bean.getTimes());
		values.put(DU, bean.getDu());
		values.put(UPID, bean.getUpid());
		return values;
	}

	/**
	 * Columns are looked up by name, so the query may return them in any order, but a missing
	 * column throws IllegalArgumentException.
	 */
	public StatisticsBean fromCursor(Cursor cursor) {
		StatisticsBean bean = new StatisticsBean();
		bean.setUuid(cursor.getString(cursor.getColumnIndexOrThrow(UUID)));
		bean.setEvent(cursor.getString(cursor.getColumnIndexOrThrow(EVENT)));
		bean.setLabel(cursor.getString(cursor.getColumnIndexOrThrow(LABEL)));
		bean.setTstamp(cursor.getLong(cursor.getColumnIndexOrThrow(TSTAMP)));
		bean.setDate(cursor.getString(cursor.getColumnIndexOrThrow(DATE)));
		bean.setStatus(cursor.getInt(cursor.getColumnIndexOrThrow(STATUS)));
		bean.setVer(cursor.getString(cursor.getColumnIndexOrThrow(VER)));
		int times = cursor.getColumnIndexOrThrow(TIMES);
		// isNull is checked first because getInt on NULL yields 0, which would turn an unset count
		// into a count of zero.
		bean.setTimes(cursor.isNull(times) ? null : cursor.getInt(times));
		int du = cursor.getColumnIndexOrThrow(DU);
		bean.setDu(cursor.isNull(du) ? null : cursor.getLong(du));
		bean.setUpid(cursor.getString(cursor.getColumnIndexOrThrow(UPID)));
		return bean;
	}
}
