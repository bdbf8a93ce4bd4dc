/*
 * Constants shared by the report code: short field keys, event ids, data-type codes, network type
 * names, a URL, a line separator and the SDK's own version string.
 */
package com.yy.sdk.report.utils;

public interface ConstDefine {
    
    /**
     * This is the SDK's version value, not the same thing as the SDK_VER key below.
     */
    public static final String SELF_VERSION = "2.0.0";
    
    public static final String ACTION = "act";

    public static final String DATA_TYPE = "dty";
    
    public static final String EVENTID = "eid";

    public static final String SESSIONID = "session_id";

    public static final String YYUID = "yyuid";

    public static final String ATI = "ati";

    public static final String MID = "mid";

    public static final String RESOLUTION = "sre";

    public static final String OS = "os";

    public static final String MACHINE = "machine";

    public static final String PRODUCT = "pro";

    public static final String CHANNEL = "cha";

    public static final String RSO = "rso";

    public static final String RSO_DESC = "rso_desc";

    public static final String IVE = "ive";

    public static final String DUR = "dur";

    public static final String COUNTRY = "country";

    public static final String GAM = "gam";

    public static final String GSE = "gse";

    public static final String SESSION_TYPE = "session_type";

    public static final String CONTENT = "content";
   
    public static final String SDK_VER = "sdk_ver";
   
    
    public static final String EID_DESC = "eid_desc";

    public static final String REPORT_STRATEGY = "strategy";

    /**
     * HeartBeatProducer passes this event id to ReportHandler.buildEvent for every heartbeat it
     * produces.
     */
    public static final String EVENTID_HEARTBEAT = "heartbeat";

    public static final String EVENTID_ERROR = "error/crash";

    
    public static final String EVENT_BUM = "num";

    /**
     * These two start with a slash, unlike the plain keys above.
     */
    public static final String SESSION_DATA = "/session_data";
    
    public static final String EVENT_DATA = "/event";

    
    public static final String ERROER_CODE = "errorCode";

    /**
     * ERROER_CONTENT holds the same value as CONTENT, "content", so both names give one key.
     */
    public static final String ERROER_CONTENT = "content";
    
    
    public static final String EVENT_CONTENT_ID = "contentId";
    
    public static final String DATA_TYPE_PAS = "pas";
    
    public static final String DATA_TYPE_GAS = "gas";
    
    /**
     * The integer codes are 1 and 2, next to the string codes "pas" and "gas" above.
     */
    public static final int TYPE_PAS = 1;
    
    public static final int TYPE_GAS = 2;
    
    public static final String NET_TYPE = "net_type";
    
    public static final String NET_WIFI = "wifi";
    
    public static final String NET_MOBILE = "mobile";

    /**
     * The query string is part of the constant, so callers get the full URL as is.
     */
    public static final String URL = "http://stat.example/data.do?__yafm=pbgzip";

    /**
     * The line separator is fixed to "\n" whatever the platform's own separator is.
     */
    public static final String LF = "\n";
}
