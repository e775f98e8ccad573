package com.galrazo.carclub.model;

/**
 * The newest published version of the app, as the version file describes it. forceUpdate 0
 * means the update may be put off.
 */
public class AppVersion {

	private int version;
	private String apkUrl;
	private String description;
	private int forceUpdate;

	public AppVersion(int version, String apkUrl, String description, int forceUpdate) {
		this.version = version;
		this.apkUrl = apkUrl;
		this.description = description;
		this.forceUpdate = forceUpdate;
	}

	public int getVersion() {
		return version;
	}

	public String getApkUrl() {
		return apkUrl;
	}

	public String getDescription() {
		return description;
	}

	public int getForceUpdate() {
		return forceUpdate;
	}
}
