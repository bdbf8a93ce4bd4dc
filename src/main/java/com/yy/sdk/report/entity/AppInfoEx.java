package com.yy.sdk.report.entity;

/**
 * An installed application: its label, its package and whether it is a system app.
 */
public class AppInfoEx {
	private String appName;
	private String packageName;
	private boolean system;

	public String getAppName() {
		return appName;
	}

	public void setAppName(String appName) {
		this.appName = appName;
	}

	public String getPackageName() {
		return packageName;
	}

	public void setPackageName(String packageName) {
		this.packageName = packageName;
	}

	public boolean isSystem() {
		return system;
	}

	public void setSystem(boolean system) {
		this.system = system;
	}
}
