/*
 * Base for timer-driven jobs. Each instance owns a Handler on its own HandlerThread, and every
 * message with what 0 runs the subclass's doAction(). start() creates the thread on first use and
 * posts the first run after 500 ms. Subclasses re-post from doAction() unless quit() has set
 * mQuit. onPause() and onResume() toggle workenable, so doAction() can skip work while the timer
 * keeps running. A timeout flagged with setSessionTimeOut(true) makes the next onResume() restart
 * the chain.
 */
package com.yy.sdk.report.schedual;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import com.yy.sdk.report.YYBaseAnalyseAgent;

/**
 * abstract class for scheduled job.<br>
 * 
 * include work with timer.<br>
 * 
 */
public abstract class SchedualHandler {
    protected Context mContext;
    protected TimerHandler mHandler;

    protected boolean workenable = true;
    protected boolean isSessionTimeOut;

    // Second
    public static int UNIT_OF_TIME_SECONDS = 1000 * 1;
    protected boolean mQuit;
    protected YYBaseAnalyseAgent mAgent;

    public SchedualHandler(Context context) {
        this.mContext = context;
    }

    public SchedualHandler(Context context, YYBaseAnalyseAgent agent) {
        this.mContext = context;
        this.mAgent = agent;
    }

    public void onResume() {
        workenable = true;
        mQuit = false;

        if (isSessionTimeOut) {
            start();
        }
        isSessionTimeOut = false;
    }

    public void onPause() {
        workenable = false;
    }

    public void start() {
        mQuit = false;

        // The thread is made once, and later start() calls reuse it and its looper.
        if (mHandler == null) {
            HandlerThread ht = new HandlerThread("HeartBeatEvent");
            ht.start();
            mHandler = new TimerHandler(ht.getLooper());
        }

        // Dropping any pending message first keeps a single chain when start() is called again.
        mHandler.removeMessages(0);
        mHandler.sendEmptyMessageDelayed(0, 500);
    }

    public abstract boolean doAction();

    protected class TimerHandler extends Handler {

        public TimerHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            
            doAction();
        }
    }

    public void quit() {
        mQuit = true;
    }

    public void setSessionTimeOut(boolean isSessionTimeOut) {
        this.isSessionTimeOut = isSessionTimeOut;
    }
}
