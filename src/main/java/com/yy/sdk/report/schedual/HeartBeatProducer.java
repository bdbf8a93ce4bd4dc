package com.yy.sdk.report.schedual;

import android.content.Context;

import com.yy.sdk.common.ReportLog;
import com.yy.sdk.report.YYBaseAnalyseAgent;
import com.yy.sdk.report.entity.ReportProtoc;
import com.yy.sdk.report.entity.StrategyEnum;
import com.yy.sdk.report.handler.ReportHandler;
import com.yy.sdk.report.utils.ConstDefine;

/**
 * Heartbeat of app will report to the backend when it turned to foreground. <br>
 *
 */
public class HeartBeatProducer extends SchedualHandler {

    // 1minute as the default report frequency
    public static int heartbeatFrequencey = 3 * 20;

    /**
     * 
     * @param context
     * @param agent
     */
    public HeartBeatProducer(Context context, YYBaseAnalyseAgent agent) {
        super(context, agent);
    }

    @Override
    public boolean doAction() {
        ReportLog.d("HeartBeatReportor:doAction()-workenable:" + workenable);
        if (workenable) {
            // Milliseconds elapsed since mAgent.mStart; this is sent as the heartbeat's duration.
            long dur = System.currentTimeMillis() - mAgent.mStart;

            ReportProtoc.Event event = ReportHandler.buildEvent(mAgent.session, mContext, ConstDefine.EVENTID_HEARTBEAT, null, dur, 0);
            ReportHandler.update(mAgent.session, event);

            // Under the immediate strategy, the heartbeat is sent right away rather than waiting
            // for the periodic reporter.
            if (mAgent.getStrategy() == StrategyEnum.STRATEGY_OF_IMMEDITALY) {
                boolean result = ReportHandler.doReport();
                if (result) {
                    ReportLog.d("SchedualHandler:heart beat envet produced. report success.[STRATEGY_OF_IMMEDITALY]");
                }
            }
        }

        if (!mQuit) {
            // Re-arms the timer with 60 s * 1000 = 60000 ms; once quit() is called, the chain ends
            // after the current run. Removing pending messages first keeps one chain, even if
            // start() posted another.
            mHandler.removeMessages(0);
            mHandler.sendEmptyMessageDelayed(0, heartbeatFrequencey * UNIT_OF_TIME_SECONDS);
        }
        return true;
    }

}
