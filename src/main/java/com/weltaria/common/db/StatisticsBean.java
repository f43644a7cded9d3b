/*
 * A plain mutable record that is shared by the counting code, StatisticsDao's row mapping and the
 * upload JSON. Each field maps to the column of the same name in capitals.
 */
package com.weltaria.common.db;

/**
 * One event of one day, with its label, as counted in memory and kept as a row of StatisticsDao.TABLE.
 */
public class StatisticsBean {

	/**
	 * Primary key of the row, so writing a bean whose uuid already exists replaces that row
	 * instead of adding a second one.
	 */
	private String uuid;
	private String event;
	private String label;
	private long tstamp;
	private String date;
	private int status;
	private String ver;
	/**
	 * Boxed, like du, so that a NULL column reads back as null rather than 0.
	 */
	private Integer times;
	private Long du;
	/**
	 * Set once the bean joins an upload. The agent test shows that a failed upload keeps it, so
	 * the resend reuses the same value.
	 */
	private String upid;

	public String getUuid() {
		return uuid;
	}

	public void setUuid(String uuid) {
		this.uuid = uuid;
	}

	public String getEvent() {
		return event;
	}

	public void setEvent(String event) {
		this.event = event;
	}

	public String getLabel() {
		return label;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	public long getTstamp() {
		return tstamp;
	}

	public void setTstamp(long tstamp) {
		this.tstamp = tstamp;
	}

	public String getDate() {
		return date;
	}

	public void setDate(String date) {
		this.date = date;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public String getVer() {
		return ver;
	}

	public void setVer(String ver) {
		this.ver = ver;
	}

	public Integer getTimes() {
		return times;
	}

	public void setTimes(Integer times) {
		this.times = times;
	}

	public Long getDu() {
		return du;
	}

	public void setDu(Long du) {
		this.du = du;
	}

	public String getUpid() {
		return upid;
	}

	public void setUpid(String upid) {
		this.upid = upid;
	}
}
