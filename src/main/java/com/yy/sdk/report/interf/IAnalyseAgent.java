package com.yy.sdk.report.interf;

import android.content.Context;
import android.webkit.WebView;

import com.yy.sdk.report.entity.ExtraInfo;
import com.yy.sdk.report.entity.StrategyEnum;

/**
 * Defining Interface for {@link IAnalyseAgent}. <br>
 * 
 * It is all the API contract.
 * 
 */
public interface IAnalyseAgent {
    
    /**
     * Records one event under eventid; extraInfos is varargs, so callers may pass none.
     */
    public void onEvent(Context context, String eventid, String eventContent, ExtraInfo... extraInfos);
    
    
    /**
     * Same as onEvent, but also carries an integer value with the event.
     */
    public void onEventValue(Context context, String eventid, String eventContent, int value, ExtraInfo... extraInfos);
    
    
    /**
     * Reports an error under a category and error code, with its content given as text.
     */
    public void onError(String catagory, String errorCode, String content);

    
    /**
     * Overload of onError that takes a Throwable in place of text content.
     */
    public void onError(String catagory, String errorCode, Throwable throwable);
    
    
    /**
     * Marks the start of a page; pass the same page name to onPageEnd to close it.
     */
    public void onPageStart(String page);
    
    
    /**
     * Closes a page opened by onPageStart with the same name.
     */
    public void onPageEnd(String page);
    
    
    /**
     * Counterpart of onResume; call it when the host context goes to the background.
     */
    public void onPause(Context context);

    
    /**
     * Counterpart of onPause; call it when the host context returns to the foreground.
     */
    public void onResume(Context context);
    
    /**
     * default report strategy.<br>
     * 
     * @param reportStrategy
     */
    public void setDefaultStrategy(StrategyEnum reportStrategy);
    
    /**
     * application name.<br>
     * optional.
     * 
     * @param product
     */
    public void setProduct(String product);
    
    /**
     * udb id.
     * 
     * @param udbId
     */
    public void setUdbId(String udbId);
    
    /**
     * YY uid.
     * 
     * @param yyUid
     */
    public void setYYUid(String yyUid);
    
    /**
     * mobile phone passport.
     * 
     * 
     * @param passport
     */
    public void setPassport(String passport);
    
    /**
     * Longitude information. <br>
     * optional.<br>
     * 
     * @param Longitude
     */
    public void setLongitude(String Longitude);
    
    /**
     * Latitude information.<br>
     * Optional.<br>
     * 
     * @param latitude
     */
    public void setLatitude(String latitude);
    
    /**
     * Channel code information.<br>
     * Optional.<br>
     * 
     * @param channel
     */
    public void setChannel(String channel);
    
    /**
     * Channel of app.<br>
     * Optional.<br>
     * 
     * @param channelDesc
     */
    public void setChannelDesc(String channelDesc);
    
    /**
     * refer url.<br>
     * Optional.<br>
     * 
     * @param reference
     */
    public void setReference(String reference);
    
    /**
     * refer url desc.<br>
     * Optional.<br>
     * 
     * @param refDescription
     */
    public void setRefDescription(String refDescription);
    
    /**
     * external source.<br>
     * optional.<br>
     * 
     * @param externalSource
     */
    public void setExternalSource(String externalSource);
    
    /**
     * external source desc.<br>
     * optional.<br>
     * 
     * @param externalSourceDesc
     */
    public void setExternalSourceDesc(String externalSourceDesc);
    
    /**
     * game code.<br>
     * optional.<br>
     * 
     * @param gameCode
     */
    public void setGameCode(String gameCode);
    
    /**
     * game service zone.<br>
     * optional.<br>
     * 
     * @param gameServiceZone
     */
    public void setGameServiceZone(String gameServiceZone);
    
    /**
     * platform.<br>
     * optional.<br>
     * 
     * @param platform
     */
    public void setPlatform(String platform);
    
    /**
     * report time interval.<br>
     * optional.<br>
     * 
     * @param reportInterval : second
     */
    public void setReportInterval(int reportInterval);
    
    /**
     * Heartbeat time interval.<br>
     * optional.<br>
     * 
     * @param heatbeatInterval : second
     */
    public void setHeatbeatInterval(int heatbeatInterval);
    
    /**
     * session time out, to product new session.<br>
     * 
     * @param sessionTimeOut : second
     */
    public void setSessionTimeOut(int sessionTimeOut);
    
    /**
     * 
     * @param context
     * @param view
     */
    public void setWebView(Context context, WebView view);
    
    /**
     * 
     * @param callback
     */
    public void flush(FlushCallback callback);
    
    
    /**
     * Turns apps reporting on or off.
     */
    public void setAppsReportEnable(boolean enable);

    
    /**
     * Key that identifies the calling application.
     */
    public void setAppKey(String appKey);

    /**
     * The report strategy in force.
     */
    public StrategyEnum getStrategy();
    
}
