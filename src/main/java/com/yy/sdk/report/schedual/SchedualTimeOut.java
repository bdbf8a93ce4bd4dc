/*
 * Detects a session timeout. onPause() arms one delayed message for SESSION_TIME_OUT seconds (30 ×
 * 1000 = 30000 ms), and onResume() cancels it. If the message fires while still paused, doAction()
 * calls the subclass's onTimeOut(). Nothing re-arms the timer, so it fires at most once per pause.
 */
package com.yy.sdk.report.schedual;

import android.content.Context;
import android.os.HandlerThread;

/**
 * fires onTimeOut() when the app stays paused longer than SESSION_TIME_OUT seconds.<br>
 */
public abstract class SchedualTimeOut extends SchedualHandler {
    public static long SESSION_TIME_OUT = 30l;

    public SchedualTimeOut(Context context) {
        super(context);

        // The handler is made here rather than in start(), because onPause() posts to mHandler
        // directly.
        HandlerThread ht = new HandlerThread("HeartBeatEvent");
        ht.start();
        mHandler = new TimerHandler(ht.getLooper());
    }

    @Override
    public void onResume() {
        workenable = true;
        mQuit = false;
        // The flag is cleared without the base class's restart of the chain.
        isSessionTimeOut = false;

        mHandler.removeMessages(0);
    }

    @Override
    public void onPause() {
        super.onPause();

        mHandler.removeMessages(0);
        mHandler.sendEmptyMessageDelayed(0, SESSION_TIME_OUT * UNIT_OF_TIME_SECONDS);
    }

    public abstract void onTimeOut();

    
    @Override
    public boolean doAction() {
        if (!workenable) {
            onTimeOut();
        }

        return true;
    }
}
