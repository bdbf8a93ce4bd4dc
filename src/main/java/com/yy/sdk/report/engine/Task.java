/*
 * Base unit of work for the engine queue: subclasses supply execute(), and the engine stamps each
 * task with an order number.
 */
package com.yy.sdk.report.engine;

public abstract class Task implements Comparable<Task> {

	private int mOrder;
	/** 事件方法(执行的) */
	abstract public void execute();
	protected String eventName = "";
	public Task(){
		
	}
	
	public Task(String eventName){
		this.eventName = eventName;
	}
	/** 退出 */
	public void quit() {

	}

	@Override
	public int compareTo(Task reporter) {
		// Orders come from a counter that only rises, so earlier tasks compare lower and leave the
		// priority queue first.
		return mOrder - reporter.mOrder;

	}

	public void setOrder(int order) {
		mOrder = order;
	}

	public int getOrder() {
		return mOrder;
	}
	
	public String getEventName() {
		return eventName;
	}

	public void setEventName(String eventName) {
		this.eventName = eventName;
	}
	
	


}
