/*
 * One key/value extra of an event. With the no-argument constructor both fields stay null until
 * the setters fill them.
 */
package com.yy.sdk.report.entity;

/**
 * One key/value extra of an event.
 */
public class ExtraInfo {
	private String key;
	private String value;

	public ExtraInfo() {
	}

	public ExtraInfo(String key, String value) {
		this.key = key;
		this.value = value;
	}

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}
}
