/*
 * Runs queued tasks on one background worker. add() stamps each task with a rising sequence number
 * and puts it on a priority queue, which TaskExcutor drains in that order. Tasks therefore run one
 * at a time, in the order they were added. If a class cannot be loaded while queuing, add() hands
 * the task to an AlternateHandler on its own HandlerThread, created on first need. stop() flags
 * the workers, shuts the pool down and clears the queue.
 */
package com.yy.sdk.report.engine;

import android.os.HandlerThread;

import com.yy.sdk.common.ReportLog;
import com.yy.sdk.report.handler.AlternateHandler;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.atomic.AtomicInteger;

public class TaskEngine {
	private static TaskEngine mTaskEngine;

	/**
	 * The first call creates the shared instance and later calls return it. The public constructor
	 * can still create separate engines.
	 */
	public static TaskEngine buildEngine() {
		if (mTaskEngine == null) {
			mTaskEngine = new TaskEngine();
		}
		return mTaskEngine;
	}

	private PriorityBlockingQueue<Task> mTaskQueue;

	private ExecutorService mExecutorPool;

	/**
	 * One worker means tasks never overlap, so execution order matches the order numbers.
	 */
	private final int mThreadPoolSize = 1;

	private TaskExcutor[] mTaskExcutor = new TaskExcutor[mThreadPoolSize];

	private AtomicInteger creater = new AtomicInteger();

	private AlternateHandler mAlternateHandler;

	public TaskEngine() {
		try {
			mTaskQueue = new PriorityBlockingQueue<Task>();
			mExecutorPool = Executors.newFixedThreadPool(mThreadPoolSize);
			for (int i = 0; i < mThreadPoolSize; i++) {
				mTaskExcutor[i] = new TaskExcutor(mTaskQueue);
				mExecutorPool.execute(mTaskExcutor[i]);
			}
		} catch (NoClassDefFoundError ex) {
			ex.printStackTrace();
		}

	}

	/** 给线程池中加入任务 **/
	public boolean add(Task task) {
		try {
			// The counter starts at zero, so the first task gets order 1, the next 2, and so on.
			task.setOrder(creater.incrementAndGet());
			return mTaskQueue.add(task);
		} catch (NoClassDefFoundError ex) {
			ex.printStackTrace();
			ReportLog.e("report error:%s", ex.getMessage());
			if (mAlternateHandler == null) {
				HandlerThread handlerThread = new HandlerThread(
						"AlternateHandler");
				handlerThread.start();
				mAlternateHandler = new AlternateHandler(
						handlerThread.getLooper());
			}
			mAlternateHandler.addTask(task);
			// The empty message is delivered 50 ms later. Returning false tells the caller the
			// task did not go on the queue.
			mAlternateHandler.sendEmptyMessageDelayed(0, 50);
			return false;
		}

	}

	/** 退出任务线程池 */
	public void stop() {
		ReportLog.d("engine is stoped.");
		try {
			/*
			 * 清除线程池
			 */
			if (mExecutorPool != null && !mExecutorPool.isShutdown()) {
				// The workers quit first, so that the interrupt ends their wait on the queue.
				for (TaskExcutor excutor : mTaskExcutor) {
					excutor.quit();
				}
				mExecutorPool.shutdownNow();
				mExecutorPool = null;

			}
			/*
			 * 清除任务线程
			 */
			if (mTaskExcutor != null) {
				for (TaskExcutor excutor : mTaskExcutor) {
					excutor.quit();
					excutor = null;
				}
				mTaskExcutor = null;
			}
			/*
			 * 清除任务队列
			 */
			if (mTaskQueue != null) {
				for (Task task : mTaskQueue) {
					task.quit();
					mTaskQueue.remove();
				}
			}
		} catch (NoClassDefFoundError ex) {
			ex.printStackTrace();
		}
	}

}
