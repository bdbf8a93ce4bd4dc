/*
 * Turns an uncaught crash into a report event. It renders the full stack with its causes and
 * prefixes the machine and version from the agent's session. The event ID ends in an MD5 of a
 * normalized stack, and the event value is the milliseconds since this handler was constructed.
 * fillDefaultHandler() captures the previous default handler, which still receives the crash after
 * the report is sent.
 */
package com.yy.sdk.report.handler;

import android.content.Context;

import com.yy.sdk.report.YYBaseAnalyseAgent;
import com.yy.sdk.report.entity.ExtraInfo;
import com.yy.sdk.report.utils.Md5;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;

/**
 * 全局异常捕获
 * 
 */
public class CrashCatchHandler implements Thread.UncaughtExceptionHandler {

	private Context mContext;
	/**
	 * 默认的异常捕获方法，对各个线程的异常进行捕获，包括主线程和子线程
	 */
	private Thread.UncaughtExceptionHandler mDefaultExceptionHandler;
	/**
	 * EventId
	 */
	private String mErrorId = "error/crash";
	/**
	 * 异常捕获进行初始化的时间
	 */
	private long mBeginTime;
	/**
	 * 空栈
	 */
	private static String mEmptyStack = "empty-stack";
	/**
	 * 报告工具实例
	 */
	private YYBaseAnalyseAgent mAgent;
	
	public CrashCatchHandler(Context context, YYBaseAnalyseAgent analyseAgent) {
		this.mContext = context;
		this.mAgent = analyseAgent;
		mBeginTime = System.currentTimeMillis();
	}

	@Override
	public void uncaughtException(Thread thread, Throwable ex) {
		// The machine and version lines go into the content only; the event ID hashes the stack
		// alone, so one error keeps one ID on every machine and version.
		String stack = getExceptionStack(ex);
		String content = "machine:" + mAgent.session.getMachine() + "\n"
				+ "verName:" + mAgent.session.getIve() + ";\n"
				+ stack;
		/*
		 * 构建新的eventId,eventId = mErrorId+"/"+Md5
		 */
		String eventId = mErrorId + "/" + getErrorCode(stack);
		// A failure while reporting is swallowed so that the default handler below still gets the
		// crash.
		try {
			ExtraInfo ext = new ExtraInfo("content", content);
			// A crash 90 seconds after construction gives a value of 90000.
			long value = System.currentTimeMillis() - mBeginTime;
			/*
			 * 构建crash事件对象
			 */
			ReportHandler.update(mAgent.session, ReportHandler.buildEvent(
					mAgent.session, mContext, eventId, null, value, 0, ext));

		} catch (Exception e) {
			e.printStackTrace();
		}
		/*
		 * 系统默认或原始异常捕获
		 */
		if (mDefaultExceptionHandler != null) {
			mDefaultExceptionHandler.uncaughtException(thread, ex);
		}

	}

	/**
	 * 获得异常栈内容
	 */
	public static String getExceptionStack(Throwable ex) {

		// A null throwable yields a fixed message instead of an exception, so hashing and
		// reporting still get a string.
		if (ex == null) {
			return "uncaughtException(Thread thread, Throwable ex)'s param ex is null value.";

		}
		PrintWriter printWriter = null;
		String result = "";

		try {
			Writer writer = new StringWriter();
			printWriter = new PrintWriter(writer);
			ex.printStackTrace(printWriter);
			Throwable cause = ex.getCause();
			if (cause != null) {
				// One newline separates the main trace from the cause traces appended after it.
				printWriter.append("\n");
			}
			while (cause != null) {
				cause.printStackTrace(printWriter);
				cause = cause.getCause();
			}
			result = writer.toString();

		} catch (Exception e) {
			e.printStackTrace();
			return mEmptyStack;
		} catch (OutOfMemoryError e) {
			e.printStackTrace();
			return mEmptyStack;
		} finally {
			// The writer is closed on every path, including the early placeholder returns.
			if (printWriter != null) {
				printWriter.close();
			}

		}
		return result;
	}

	/**
	 * 为每一个错误生成唯一md5值，用来标志错误
	 */
	private String getErrorCode(String log_content) {

		String packName = mContext.getPackageName();
		String[] logs = log_content.split("\n");
		String MD5Content = "";
		for (int i = 0; i < logs.length; i++) {
			String new_log = logs[i];
			// Lines that mention the app's package are kept whole, so frames from the app's own
			// code stay exact in the hash.
			if (new_log.contains(packName)) {
				MD5Content += new_log;
				MD5Content += "\n";
				continue;
			}
			int index = new_log.indexOf("(");
			if (index < 0) {
				MD5Content += new_log;
				MD5Content += "\n";
				continue;
			}
			// Other frames are cut at the first "(", which drops file names and line numbers. For
			// example "\tat java.lang.Thread.run(Thread.java:100)" becomes "\tat
			// java.lang.Thread.run".
			new_log = new_log.substring(0, index);
			MD5Content += new_log;
			MD5Content += "\n";
		}
		return Md5.encode(MD5Content);
	}

	/**
	 * 填充系统默认的全局异常捕获类
	 */
	public void fillDefaultHandler() {
		// This captures whatever handler is the default at call time. Call it before installing
		// this handler, or this handler would capture itself.
		mDefaultExceptionHandler = Thread.getDefaultUncaughtExceptionHandler();

	}

}
