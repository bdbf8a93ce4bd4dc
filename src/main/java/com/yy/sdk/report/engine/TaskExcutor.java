/*
 * Worker loop that blocks on the shared queue, logs each task's name and order and runs it on this
 * thread. An interrupt ends the loop only after quit() has set the flag; otherwise the loop keeps
 * waiting.
 */
package com.yy.sdk.report.engine;

import com.yy.sdk.common.ReportLog;

import java.util.concurrent.PriorityBlockingQueue;

public class TaskExcutor implements Runnable {
	 
	private  PriorityBlockingQueue<Task> mReportQueue;
	
	private boolean mQuit;
	
	public TaskExcutor(PriorityBlockingQueue<Task> reportQueue){
		mReportQueue = reportQueue;
	}
	
	@Override
	public void run() {
		while(true){
			try{
				Task task = mReportQueue.take();
				ReportLog.d("Task Name:%s  Task Order:%d", task.getEventName(), task.getOrder());
				task.execute();
			}catch(InterruptedException e){
				e.printStackTrace();
				if (mQuit){
					ReportLog.d("app exit,quit thread pooll.");
					return;
				}
			}
		}
	}
	
	public void quit(){
		mQuit = true;
	}

}
