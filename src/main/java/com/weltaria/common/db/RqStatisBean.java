/*
 * Holds the request fields of one statistics upload. The class has setters only, so its values are
 * read back by field reflection, and the JSON keys are the field names as written, such as chnl
 * and devType.
 */
package com.weltaria.common.db;

import java.util.List;

/**
 * The report of one upload: the app and device fields and one batch of events, sent as Gson JSON.
 */
public class RqStatisBean {

	private String appId;
	private String pkg;
	private String chnl;
	private String devType;
	private String osVer;
	private String installVer;
	private String deviceId;
	/**
	 * The id of this upload; each event in data carries the same value as its upid, as the agent
	 * test checks.
	 */
	private String uuid;
	private String appVer;
	/**
	 * The batch itself; each element becomes one JSON object keyed by the StatisticsBean field
	 * names.
	 */
	private List<StatisticsBean> data;

	public void setAppId(String appId) {
		this.appId = appId;
	}

	public void setPkg(String pkg) {
		this.pkg = pkg;
	}

	public void setChnl(String chnl) {
		this.chnl = chnl;
	}

	public void setDevType(String devType) {
		this.devType = devType;
	}

	public void setOsVer(String osVer) {
		this.osVer = osVer;
	}

	public void setInstallVer(String installVer) {
		this.installVer = installVer;
	}

	public void setDeviceId(String deviceId) {
		this.deviceId = deviceId;
	}

	public void setUuid(String uuid) {
		this.uuid = uuid;
	}

	public void setAppVer(String appVer) {
		this.appVer = appVer;
	}

	public void setData(List<StatisticsBean> data) {
		this.data = data;
	}
}
