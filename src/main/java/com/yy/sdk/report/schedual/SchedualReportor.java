/*
 * Sends queued report data on a timer. Each run calls ReportHandler.doReport() only while the app
 * is in the foreground. It then re-arms itself for reportFrequency seconds (30 × 1000 = 30000 ms)
 * unless quit() was called.
 */
package com.yy.sdk.report.schedual;

import android.content.Context;

import com.yy.sdk.common.ReportLog;
import com.yy.sdk.report.handler.ReportHandler;

/**
 * reports periodically.<br>
 * 
 */
public class SchedualReportor extends SchedualHandler {

    public SchedualReportor(Context context) {
        super(context);
    }

    // 30Second as the default report frequency
    public static int reportFrequency = 1 * 30;

    
    @Override
    public boolean doAction() {
        ReportLog.d("SchedualReportor:doAction()-workenable:" + workenable);

        // While paused, the upload is skipped but the timer still re-arms, so reporting resumes on
        // the next tick after onResume().
        if (workenable) {
            boolean result = ReportHandler.doReport();

            if (result) {
                ReportLog.d("schedual report success.");
            } else {
                ReportLog.d("no datas to report.");
            }
        }

        if (!mQuit) {
            mHandler.removeMessages(0);
            mHandler.sendEmptyMessageDelayed(0, reportFrequency * UNIT_OF_TIME_SECONDS);
        }

        return true;
    }
}
