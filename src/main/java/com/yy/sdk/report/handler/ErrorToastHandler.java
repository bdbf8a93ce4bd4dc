/*
 * Shows toasts on the main thread naming a missing report field. toast() stores the context and
 * posts the field code. handleMessage() later runs on the main looper and does nothing unless
 * ReportLog.DEBUG is on. It shows the message for the matching code, and unknown codes show
 * nothing.
 */
package com.yy.sdk.report.handler;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.widget.Toast;

import com.yy.sdk.common.ReportLog;

public class ErrorToastHandler extends Handler {

	public final static int PRODUCT = 1;
	public final static int EVENTID = 2;
	public final static int SESSIONID = 3;
	public final static int DATATYPE = 4;
	public final static int CHANNEL = 5;
	public final static int REFERRENCE = 6;
	

	private Context mContext;

	public ErrorToastHandler() {
		// Binding to the main looper lets toast() be called from any thread while the toast is
		// shown on the UI thread.
		super(Looper.getMainLooper());
	}
	

	public void handleMessage(Message msg) {
		super.handleMessage(msg);
		if (!ReportLog.DEBUG) {
			return;
		}
		switch (msg.what) {
		case PRODUCT:
			Toast.makeText(mContext, "Product cannot be null",
					Toast.LENGTH_LONG).show();
			break;
		
		case EVENTID:
			Toast.makeText(mContext, "EventId cannot be null",
					Toast.LENGTH_LONG).show();
			break;
		case SESSIONID:
			Toast.makeText(mContext, "SessionId cannot be null",
					Toast.LENGTH_LONG).show();
			break;

		case DATATYPE:
			Toast.makeText(mContext, "DataType cannot be null",
					Toast.LENGTH_LONG).show();
			break;
		
		case CHANNEL:
			Toast.makeText(mContext, "Channel cannot be null",
					Toast.LENGTH_LONG).show();
			break;
		case REFERRENCE:
			Toast.makeText(mContext, "ExternalResource cannot be null",
					Toast.LENGTH_LONG).show();
			break;
		}
	}

	public void toast(Context context, int mode) {
		// The context is replaced on each call, so a message still pending shows with the context
		// passed most recently.
		mContext = context;
		sendEmptyMessage(mode);
	}
}
