/*
 * Collects analytics events for an Android app and hands them to ReportHandler, keeping one shared
 * session record (ReportProtoc.SessionData) that every event is built against. Public calls mostly
 * queue Task objects on mTaskEngine. Each task copies the current session into sessionBuilder,
 * changes one field and rebuilds it, or builds an Event stamped with milliseconds since mStart and
 * passes it to ReportHandler.update. The chosen StrategyEnum decides whether events are sent at
 * once, through the static SchedualReportor, or by flush. Lifecycle calls (onResume/onPause) drive
 * page-view timing, the heartbeat, the session timeout that starts a fresh session, and the daily
 * installed-apps report.
 */
package com.yy.sdk.report;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.Toast;

import com.duowan.system.hardware.DeviceScreen;
import com.yy.sdk.common.CommonTools;
import com.yy.sdk.common.ReportLog;
import com.yy.sdk.common.UuidManager;
import com.yy.sdk.report.engine.Task;
import com.yy.sdk.report.engine.TaskEngine;
import com.yy.sdk.report.entity.AppInfoEx;
import com.yy.sdk.report.entity.ExtraInfo;
import com.yy.sdk.report.entity.ReportProtoc;
import com.yy.sdk.report.entity.ReportProtoc.Event;
import com.yy.sdk.report.entity.StrategyEnum;
import com.yy.sdk.report.handler.CrashCatchHandler;
import com.yy.sdk.report.handler.JSMethodHandler;
import com.yy.sdk.report.handler.ReportHandler;
import com.yy.sdk.report.interf.FlushCallback;
import com.yy.sdk.report.interf.IAnalyseAgent;
import com.yy.sdk.report.schedual.HeartBeatProducer;
import com.yy.sdk.report.schedual.SchedualReportor;
import com.yy.sdk.report.schedual.SchedualTimeOut;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

/*
 * This is AnalyseAgent
 * it provider interface for user operation
 */
@SuppressLint("SetJavaScriptEnabled")
public abstract class YYBaseAnalyseAgent implements IAnalyseAgent {

    /**
     * Starts as immediate, so each event, error-free page view and setDefaultStrategy switch to a
     * non-scheduled strategy calls ReportHandler.doReport; tasks read this field when they run,
     * not when they are queued.
     */
    protected StrategyEnum strategy = StrategyEnum.STRATEGY_OF_IMMEDITALY;

    /**
     * Static, so one scheduled reporter is shared by every agent instance; it is null unless the
     * scheduled strategy is active.
     */
    protected static SchedualReportor mSchedualReportor;

    protected Context mContext;

    /**
     * Shared builder that every session-changing task first reloads from session with mergeFrom,
     * so edits always start from the latest snapshot.
     */
    protected ReportProtoc.SessionData.Builder sessionBuilder;

    /**
     * Current immutable session snapshot; each event is built against it, and tasks replace it
     * with a rebuilt copy instead of changing it in place.
     */
    public ReportProtoc.SessionData session;

    protected static final String JS_INTERFACE = "duowanreport";

    /**
     * Set by the timeout callback and cleared by onResume, which then restarts the elapsed-time
     * clock.
     */
    private boolean mSessionTimeOut;

    /**
     * Base time for the relative timestamps on events; createNewSession and onResume after a
     * timeout reset it, so events report time within the current session.
     */
    public long mStart;

    protected HeartBeatProducer mHeartbeat;

    /**
     * Page name to the time onPageStart was called; entries are overwritten by the next start of
     * the same page and never removed.
     */
    protected Map<String, Long> mEventDur = new HashMap<String, Long>();

    /**
     * Name of the last page that ended; empty means no previous page, so the next page view
     * carries no parent_eid.
     */
    private String mParent = "";

    public boolean appsEnable = false;

    private static CrashCatchHandler mCCh;

    /* 核心任务引擎 */
    protected TaskEngine mTaskEngine;

    protected SchedualTimeOut mSchedualTimeOut;

    /**
     * Builds an empty session at once so session is never null, then queues initParams so the
     * device, app and locale fields are filled in on the task engine rather than on the caller's
     * thread.
     */
    public YYBaseAnalyseAgent(Context context) {
        mContext = context;
        mStart = System.currentTimeMillis();
        ReportHandler.build(context);

        mTaskEngine = TaskEngine.buildEngine();
        sessionBuilder = ReportProtoc.SessionData.newBuilder();
        session = sessionBuilder.build();

        mSchedualTimeOut = new SchedualTimeOut(context) {

            @Override
            public void onTimeOut() {
                // The flag is cleared by the next onResume, which resets mStart for the fresh
                // session.
                mSessionTimeOut = true;
                // Sends what is pending before the session id changes, so queued events go out
                // under the old session.
                ReportHandler.doReport();
                ReportLog.d("On Time Out,Application exit.");
                createNewSession("SchedualTimeOut()");

                // Both helpers are told about the timeout before quitting; the scheduled reporter
                // may be null when the scheduled strategy was never chosen.
                if (mHeartbeat != null) {
                    mHeartbeat.setSessionTimeOut(true);
                    mHeartbeat.quit();
                }

                if (mSchedualReportor != null) {
                    mSchedualReportor.setSessionTimeOut(true);
                    mSchedualReportor.quit();
                }

                if (ReportLog.DEBUG) {
                    // Posted to the main looper so the toast is shown from the UI thread, whatever
                    // thread runs onTimeOut.
                    new Handler(Looper.getMainLooper()).post(new Runnable() {

                        @Override
                        public void run() {
                            Toast.makeText(mContext, "Session Time Out", Toast.LENGTH_LONG).show();
                            ReportLog.d("On Time Out,toast message.");
                        }
                    });
                }

            }
        };

        mTaskEngine.add(new Task("initParams()") {

            @Override
            public void execute() {
                initParams(context);
                /* 初始化CrashCatcher功能 */
                mCCh = new CrashCatchHandler(context, YYBaseAnalyseAgent.this);
                mCCh.fillDefaultHandler();
                Thread.setDefaultUncaughtExceptionHandler(mCCh);

                ReportHandler.setDebugMode();
            }

        });
    }

    @Override
    public void setReportInterval(int milliseconds) {
        // Writes a static field, so the new interval applies to every SchedualReportor, not just
        // this agent's.
        SchedualReportor.reportFrequency = milliseconds;
    }

    @Override
    public void setHeatbeatInterval(int second) {
        HeartBeatProducer.heartbeatFrequencey = second;
    }

    @Override
    public void setSessionTimeOut(int second) {
        SchedualTimeOut.SESSION_TIME_OUT = second;
    }

    @Override
    public void setDefaultStrategy(final StrategyEnum strategy) {
        this.strategy = strategy;
        if (this.strategy == StrategyEnum.STRATEGY_OF_SCHEDUAL) {
            if (mSchedualReportor == null) {
                mSchedualReportor = new SchedualReportor(mContext);
            }
            mSchedualReportor.start();
        } else {
            if (mSchedualReportor != null) {
                mSchedualReportor.quit();
                mSchedualReportor = null;
            }
            mTaskEngine.add(new Task("setDefaultStrategy()") {

                @Override
                public void execute() {
                    ReportHandler.doReport();
                }
            });
        }

        if (mHeartbeat == null) {
            mHeartbeat = new HeartBeatProducer(mContext, this);
        }
        mHeartbeat.start();
    }

    /*
     * This function is for user add event. (Core api)
     */
    @Override
    public void onEvent(Context context, final String eventId, final String eveDesc,
            final ExtraInfo... extra) {
        // The event is built when the task runs, so its time offset is measured then, not at the
        // moment onEvent was called.
        mTaskEngine.add(new Task("onEvent():" + eventId) {

            @Override
            public void execute() {
                Event event = ReportHandler.buildEvent(session, context, eventId, eveDesc,
                        System.currentTimeMillis() - mStart, 0, extra);
                ReportHandler.update(session, event);
                if (strategy == StrategyEnum.STRATEGY_OF_IMMEDITALY) {
                    ReportHandler.doReport();
                }
            }
        });
    }

    /**
     * Same as onEvent except that num is passed to buildEvent where onEvent passes 0.
     */
    @Override
    public void onEventValue(Context context, final String eventId, final String eveDesc,
            final int num, final ExtraInfo... extra) {
        mTaskEngine.add(new Task("onEvent():" + eventId) {

            @Override
            public void execute() {
                Event event = ReportHandler.buildEvent(session, context, eventId, eveDesc,
                        System.currentTimeMillis() - mStart, num, extra);
                ReportHandler.update(session, event);
                if (strategy == StrategyEnum.STRATEGY_OF_IMMEDITALY) {
                    ReportHandler.doReport();
                }
            }
        });
    }

    @Override
    public void setChannel(final String channel) {
        mTaskEngine.add(new Task("setChannel()") {

            @Override
            public void execute() {
                // The usual session edit: reload the builder from the snapshot, set one field,
                // rebuild, and publish the new snapshot for later events.
                sessionBuilder.mergeFrom(session);
                sessionBuilder.setCha(channel);
                session = sessionBuilder.build();
            }
        });
    }

    @Override
    public void setChannelDesc(final String des) {
        mTaskEngine.add(new Task("setChannelDesc()") {

            @Override
            public void execute() {
                sessionBuilder.mergeFrom(session);
                sessionBuilder.setChannelDesc(des);
                session = sessionBuilder.build();
            }
        });
    }

    /**
     * The check reads sessionBuilder on the caller's thread, before the queued set task. A new
     * session starts only when a different, non-empty passport was already stored: with "a"
     * stored, setPassport("b") queues a new session id and then sets "b"; the first call or a
     * repeat of "a" keeps the session.
     */
    @Override
    public void setPassport(final String passport) {

        if (!TextUtils.isEmpty(sessionBuilder.getPas()) && !sessionBuilder.getPas().equals(passport)) {
            ReportLog.d("setPassport -> createSession() be called");
            createNewSession("setPassport()");
        }

        mTaskEngine.add(new Task("setPassport()") {

            @Override
            public void execute() {
                sessionBuilder.mergeFrom(session);
                sessionBuilder.setPas(passport);
                session = sessionBuilder.build();
            }
        });
    }

    @Override
    public void setUdbId(final String udbId) {
        // Same rule as setPassport: a change from one non-empty udbId to another queues a new
        // session before the new id is stored.
        if (!TextUtils.isEmpty(sessionBuilder.getUdbid()) && !sessionBuilder.getUdbid().equals(udbId)) {
            ReportLog.d("setUdbId->createSession() be called");
            createNewSession("setUdbId()");
        }

        mTaskEngine.add(new Task("setUdbId()") {

            @Override
            public void execute() {
                sessionBuilder.mergeFrom(session);
                sessionBuilder.setUdbid(udbId);
                session = sessionBuilder.build();
            }
        });
    }

    /**
     * After storing the product, a heartbeat event is built against the updated session, so that
     * event carries the new product.
     */
    @Override
    public void setProduct(final String product) {
        mTaskEngine.add(new Task("setProduct()") {

            @Override
            public void execute() {
                sessionBuilder.mergeFrom(session);
                sessionBuilder.setPro(product);
                session = sessionBuilder.build();
                Event event = ReportHandler.buildEvent(session, mContext, "heartbeat", null,
                        System.currentTimeMillis() - mStart, 0);
                ReportHandler.update(session, event);
            }
        });
    }

    @Override
    public void onError(final String eid, final String desc, final String error) {
        mTaskEngine.add(new Task("onError()") {

            @Override
            public void execute() {
                // The event id gets the "error/" prefix; the description gets its own prefix only
                // when given, otherwise it stays null. The error text goes in a "content" extra.
                Event event = ReportHandler.buildEvent(session, mContext, "error/" + eid,
                        (desc == null) ? null : "错误/" + desc,
                        System.currentTimeMillis() - mStart, 0,
                        new ExtraInfo("content", error));
                ReportHandler.update(session, event);
            }
        });
    }

    @Override
    public void onError(final String eid, final String desc, final Throwable e) {
        // 参数非法检查
        if (e == null) {
            return;
        }

        mTaskEngine.add(new Task("onError()") {

            @Override
            public void execute() {
                Event event = ReportHandler.buildEvent(session, mContext, "error/" + eid,
                        (desc == null) ? null : "错误/" + desc,
                        System.currentTimeMillis() - mStart, 0,
                        new ExtraInfo("content", CrashCatchHandler.getExceptionStack(e)));
                ReportHandler.update(session, event);
            }
        });
    }

    @Override
    public void setExternalSource(final String source) {
        mTaskEngine.add(new Task("setExternalSource()") {

            @Override
            public void execute() {
                sessionBuilder.mergeFrom(session);
                sessionBuilder.setRso(source);
                session = sessionBuilder.build();
            }
        });
    }

    @Override
    public void setExternalSourceDesc(final String desc) {
        mTaskEngine.add(new Task("setExternalSourceDesc()") {

            @Override
            public void execute() {
                sessionBuilder.mergeFrom(session);
                sessionBuilder.setRsoDesc(desc);
                session = sessionBuilder.build();
            }
        });
    }

    /**
     * The callback is optional; it runs on the task engine right after doReport returns.
     */
    @Override
    public void flush(final FlushCallback callback) {
        mTaskEngine.add(new Task("flush()") {

            @Override
            public void execute() {
                ReportHandler.doReport();

                /* call back for stop recieving */
                if (callback != null) {
                    callback.onFlushEnd();
                }
            }
        });

    }

    @Override
    public void setAppKey(final String appKey) {
        mTaskEngine.add(new Task("setAppKey()") {

            @Override
            public void execute() {
                sessionBuilder.mergeFrom(session);
                sessionBuilder.setAppkey(appKey);
                session = sessionBuilder.build();
            }
        });
    }

    @Override
    public void setYYUid(final String yyuid) {
        // Same rule as setPassport: switching from one non-empty yyuid to another starts a new
        // session first.
        if (!TextUtils.isEmpty(sessionBuilder.getYyuid()) && !sessionBuilder.getYyuid().equals(yyuid)) {
            ReportLog.d("setYYuid->createSession() be called");
            createNewSession("setYYUid()");
        }

        mTaskEngine.add(new Task("setYYUid()") {

            @Override
            public void execute() {
                sessionBuilder.mergeFrom(session);
                sessionBuilder.setYyuid(yyuid);
                session = sessionBuilder.build();
                ReportLog.d("yyuid was set %s " + yyuid);
            }
        });
    }

    @Override
    public void setReference(String ref) {
    }

    @Override
    public void setRefDescription(String refdes) {
    }

    /**
     * Queued as a task, so it runs after any edits already queued and before later ones. The new
     * id is a random UUID with its dashes removed, 36 characters less 4, so 32 hex characters.
     * mStart is reset at the same moment, so later events count from the new session.
     */
    protected void createNewSession(final String from) {
        mTaskEngine.add(new Task("createNewSession() be called by " + from) {

            @Override
            public void execute() {
                sessionBuilder.mergeFrom(session);
                sessionBuilder.setSessionId(UUID.randomUUID().toString().replace("-", ""));

                mStart = System.currentTimeMillis();

                session = sessionBuilder.build();
            }
        });
    }

    @Override
    public void setLongitude(String longitude) {
        // Handed to ReportHandler directly, not queued and not stored in session.
        ReportHandler.setLongitude(longitude);
    }

    @Override
    public void setLatitude(String latitude) {
        ReportHandler.setLatitude(latitude);
    }

    @Override
    public void setWebView(Context context, WebView webView) {
        // JavaScript must be on for the page to reach the bridge, which is registered under the
        // name in JS_INTERFACE, so page scripts call it through that global object.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.addJavascriptInterface(new JSMethodHandler(context, this), JS_INTERFACE);
    }

    @Override
    public void setGameCode(String gameCode) {
    }

    @Override
    public void setGameServiceZone(String gameZone) {
    }

    @Override
    public void setPlatform(final String platform) {
        mTaskEngine.add(new Task("setPlatform()") {

            @Override
            public void execute() {
                sessionBuilder.mergeFrom(session);
                sessionBuilder.setPlatform(platform);
                session = sessionBuilder.build();
            }
        });
    }

    /**
     * After a timeout the clock restarts here; the new session id itself comes from the task the
     * timeout callback queued. The context is kept for later tasks, the page start time is
     * recorded under its simple class name, and the installed-apps report may run.
     */
    @Override
    public void onResume(Context context) {
        if (mSessionTimeOut) {
            mSessionTimeOut = false;
            mStart = System.currentTimeMillis();
        }
        if (mHeartbeat != null) {
            mHeartbeat.onResume();
        }

        if (mSchedualReportor != null) {
            mSchedualReportor.onResume();
        }

        mContext = context;
        onPageStart(getPageName(context));
        mSchedualTimeOut.onResume();
        collectInstalledApps();
    }

    /**
     * A heartbeat event is queued before the page-view event, so both are queued before the
     * timeout countdown is paused.
     */
    @Override
    public void onPause(Context context) {
        if (mHeartbeat != null) {
            mHeartbeat.onPause();
        }

        if (mSchedualReportor != null) {
            mSchedualReportor.onPause();
        }

        mContext = context;
        onEvent(context, "heartbeat", "");
        onPageEnd(getPageName(context));
        mSchedualTimeOut.onPause();
    }

    /**
     * Keeps the text after the last dot, so "com.app.MainActivity" becomes "MainActivity"; a name
     * with no dot gives lastIndexOf -1 and substring(0) keeps all of it.
     */
    private String getPageName(Context context) {
        String pageName = context.getClass().getName();
        int index = pageName.lastIndexOf('.');
        pageName = pageName.substring(index + 1);
        return pageName;
    }

    @Override
    public void onPageStart(String pageName) {
        // Runs on the caller's thread, so the time is taken when the page starts, not when a task
        // runs.
        mEventDur.put(pageName, System.currentTimeMillis());
    }

    @Override
    public void onPageEnd(final String pageName) {
        mTaskEngine.add(new Task("onPageEnd()") {

            @Override
            public void execute() {
                // A page that never had onPageStart uses the current time as its start, which
                // gives a duration of 0.
                Long start = mEventDur.get(pageName);
                start = (start == null) ? System.currentTimeMillis() : start;
                long dur = System.currentTimeMillis() - start;

                ExtraInfo pageDur = new ExtraInfo();
                pageDur.setKey("dur");
                pageDur.setValue(String.valueOf(dur));

                ExtraInfo parent = null;

                // Links each page view to the one before it: after page A ends, ending page B adds
                // parent_eid "pageview/A". mParent is then set to B for the next page.
                if (!TextUtils.isEmpty(mParent)) {
                    parent = new ExtraInfo();
                    parent.setKey("parent_eid");
                    parent.setValue("pageview/" + mParent);

                }
                mParent = pageName;

                Event event = null;
                if (parent != null) {
                    event = ReportHandler.buildEvent(session, mContext, "pageview/" + pageName, null,
                            System.currentTimeMillis() - mStart, 0, pageDur, parent);
                } else {
                    event = ReportHandler.buildEvent(session, mContext, "pageview/" + pageName, null,
                            System.currentTimeMillis() - mStart, 0, pageDur);
                }
                ReportHandler.update(session, event);

                if (strategy == StrategyEnum.STRATEGY_OF_IMMEDITALY) {
                    ReportHandler.doReport();
                }

            }
        });

    }

    @SuppressWarnings("deprecation")
    private String getScreenResolution(Context context) {
        int width = DeviceScreen.getWidthPixels(context);
        int height = DeviceScreen.getHeightPixels(context);
        // The larger dimension always comes first, so a 1080 by 1920 screen gives "1920.1080" in
        // either orientation.
        if (width >= height) {
            return String.valueOf(width) + "." + String.valueOf(height);
        } else {
            return String.valueOf(height) + "." + String.valueOf(width);
        }
    }

    public void setAppsReportEnable(boolean enable) {
        this.appsEnable = enable;
    }

    /* initialize some parameters */
    protected void initParams(Context context) {
        // If the package lookup fails, the exception is logged and the version name and code stay
        // unset; every other field is still filled in.
        PackageManager manager = context.getPackageManager();
        PackageInfo info = null;
        try {
            info = manager.getPackageInfo(context.getPackageName(), 0);

            sessionBuilder.setIve(info.versionName);
            sessionBuilder.setUve(String.valueOf(info.versionCode));

        } catch (Exception e) {
            e.printStackTrace();
            ReportLog.e("error:%s", "NameNotFoundException");
        }
        sessionBuilder.setMid(UuidManager.fetchUUid(context));
        sessionBuilder.setSre(getScreenResolution(context));
        sessionBuilder.setOs("android " + Build.VERSION.RELEASE);
        sessionBuilder.setMachine(Build.MODEL);
        sessionBuilder.setNetType(CommonTools.getNetworkType(mContext));
        // Initial session id, in the same 32-character form that createNewSession uses.
        sessionBuilder.setSessionId(UUID.randomUUID().toString().replace("-", ""));
        sessionBuilder.setAct("/session_data");
        sessionBuilder.setSdkVer("2.0.0");
        sessionBuilder.setDty("pas");

        final WindowManager wmManager = (WindowManager) mContext
                .getSystemService(Context.WINDOW_SERVICE);
        /* screen colour value derived from the display pixel format */
        final int screenColour = 2 << wmManager.getDefaultDisplay().getPixelFormat() - 1;
        sessionBuilder.setSco(String.valueOf(screenColour));
        sessionBuilder.setPlatform("yy_mobile");

        final Locale locale = Locale.getDefault();
        sessionBuilder.setLla(locale.getLanguage());

        // Publishing the built snapshot makes these device fields part of every event built after
        // this task runs.
        session = sessionBuilder.build();
    }

    @Override
    public StrategyEnum getStrategy() {
        return strategy;
    }

    /*
     * Reports the user-installed apps, at most once a day, when enabled
     */
    protected void collectInstalledApps() {
        // Off unless setAppsReportEnable(true) was called; the CommonTools check limits the scan
        // to one per day, and CommonTools.notifyDataChange is called before the scan is queued.
        if (!appsEnable) {
            return;
        }

        if (CommonTools.hasCollectedToday(mContext)) {
            ReportLog.d("aready collected installed apps info today.");
            return;
        }

        CommonTools.notifyDataChange(mContext);

        mTaskEngine.add(new Task() {

            @Override
            public void execute() {
                List<AppInfoEx> apps = CommonTools.getInstalled(mContext);
                List<Event> events = new ArrayList<Event>();
                for (AppInfoEx app : apps) {
                    String eid = null;

                    String des = null;

                    // Only apps not marked as system apps are reported, one event each, with an id
                    // of the form "installed_apps/user/<package>" and a description ending in the
                    // app name.
                    if (!app.isSystem()) {
                        eid = "installed_apps/user/" + app.getPackageName();
                        des = "已安装应用/用户安装/";

                        Event event = ReportHandler.buildEvent(session, mContext, eid, des
                                + app.getAppName(),
                                System.currentTimeMillis() - mStart, 0);
                        events.add(event);

                        ReportLog.d("app->appPackageName:" + app.getPackageName());
                    }

                }
                // All app events go to ReportHandler in one update call. No doReport follows, so
                // they are sent with the next report.
                ReportHandler.update(session, events.toArray(new Event[events.size()]));
            }
        });
    }

    /**
     * Matches the data type "pas" that initParams stores in the session.
     */
    public String getDataType() {
        return "pas";
    }
}
