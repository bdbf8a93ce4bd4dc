/*
 * Holds tasks in a synchronized list. On any message, it runs every queued task in order on its
 * looper's thread.
 */
package com.yy.sdk.report.handler;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.yy.sdk.report.engine.Task;

import java.util.LinkedList;

/**
 * TaskEngine's fallback: runs the queued tasks, in order, on its looper's thread.
 */
public class AlternateHandler extends Handler {

	private final LinkedList<Task> mTasks = new LinkedList<Task>();

	public AlternateHandler(Looper looper) {
		super(looper);
	}

	public synchronized void addTask(Task task) {
		mTasks.add(task);
	}

	private synchronized Task next() {
		return mTasks.poll();
	}

	@Override
	public void handleMessage(Message msg) {
		super.handleMessage(msg);
		Task task;
		// next polls until the list is empty, so a task added during the loop runs in the same
		// pass.
		while ((task = next()) != null) {
			task.execute();
		}
	}
}
