/*
 * Buffers analytics sessions and events in one file of serialized protobuf objects, then uploads
 * them as a gzip-compressed HTTP POST. build creates the shared instance, which sets the static
 * context, file path and toast handler, so it has to run before update, getDatas, doReport or
 * buildEvent use those statics. buildEvent turns caller input into an Event, and update merges
 * events into the stored DataPackage by session id, appending a new SessionMessage when no id
 * matches. doReport reads the package back, compresses its bytes and posts them, deleting the file
 * only when the server answers 200.
 */
package com.yy.sdk.report.handler;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import com.yy.sdk.YYAnalyseProxy;
import com.yy.sdk.common.ReportLog;
import com.yy.sdk.report.entity.ExtraInfo;
import com.yy.sdk.report.entity.ReportProtoc.DataPackage;
import com.yy.sdk.report.entity.ReportProtoc.Event;
import com.yy.sdk.report.entity.ReportProtoc.KeyValue;
import com.yy.sdk.report.entity.ReportProtoc.SessionData;
import com.yy.sdk.report.entity.ReportProtoc.SessionMessage;
import com.yy.sdk.report.interf.IAnalyseAgent;
import com.yy.sdk.report.utils.Debug;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map.Entry;
import java.util.Set;
import java.util.zip.GZIPOutputStream;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class ReportHandler {
	
	private static final String TAG = "ReportManager";

	/**
	 * Optional GPS values, read by addExt when it builds session data; each one is added as an ext
	 * entry only when it is non-null.
	 */
	private static String longitude;
	private static String latitude;

	/**
	 * The single store file that every read and write goes through; the constructor sets it.
	 */
	private static File mPath;

	/**
	 * Event timestamps are fourteen digits, year down to second, with no separators.
	 */
	private static final SimpleDateFormat sdf = new SimpleDateFormat(
			"yyyyMMddHHmmss");

	private static ReportHandler mReportHandler;

	private static Context mContext;

	private static ErrorToastHandler mHandler;

	/**
	 * The first call creates the instance and the toast handler. Later calls return that same
	 * instance and ignore the context they pass.
	 */
	public static ReportHandler build(Context context) {
		
		if (mReportHandler == null) {
			mReportHandler = new ReportHandler(context);
			mHandler  = new ErrorToastHandler();
		}
		return mReportHandler;
	}

	/**
	 * The constructor is public, so calling it directly also replaces mContext and mPath, but it
	 * does not create mHandler.
	 */
	public ReportHandler(Context context) {
		mContext = context;
		mPath = null;
		try {
			// Prefers the app's internal files directory and falls back to a path on external
			// storage if resolving that directory throws.
			mPath = new File(context.getFilesDir().getAbsolutePath()
					+ File.separator + "report_pas.db");
		} catch (Exception ex) {
			mPath = new File("/sdcard/" + File.separator + "report_pas.db");

		}
		if (!mPath.exists()) {
			if (mPath.canWrite()) {
				mPath.mkdir();
			}
		}
	}

	/**
	 * Synchronized static methods share the class lock, so an upload cannot interleave with update
	 * rewriting the file.
	 */
	public static synchronized boolean doReport() {

		DataPackage datas = getDatas();
		// A missing, unreadable or empty store means no request is sent.
		if (datas == null)
			return false;
		byte[] content = gzip(datas.toByteArray());
		// Any status other than 200 counts as failure, including -1 from a network error, and the
		// file is then kept so it can be sent again later.
		boolean result = httpPostRequest(content) == HttpStatus.SC_OK;
		ReportLog.d("report result: %s ", result + "; content-lenght:"
				+ content.length);
		if (result) {
			// Deleting the file after success makes the next update start a fresh package through
			// create.
			if (mPath.exists()) {
				mPath.delete();
			}
			Debug.debug(datas.toString());
			ReportLog.d("remove db file: %s ", mPath.exists() + "");
		}
		return result;
	}
	
	/**
	 * Appends the events to the stored message whose session id equals the given session's id, or
	 * adds a new message for the session. The event varargs may be empty.
	 */
	public static synchronized void update(SessionData session,Event... event) { 

		ObjectInputStream ois = null;
		DataPackage dpackage = null;
		Object obj = null;
		//assert session
		debugAssert(session);
		try {
			if (mPath.exists()) {
				try{
					// If the file exists but cannot be read, create runs with a null primary and
					// overwrites the file with a package that holds only this session.
					ois = openStore(mPath);
					obj = ois.readObject();
				}catch(Exception ex){
					create(dpackage,session,event);
				}
				dpackage = (DataPackage) obj;
				List<SessionMessage> sms = dpackage.getSessionMessageList();
				// The builder is a copy of the package just read, so index i in sms points to the
				// same entry that setSessionMessage replaces.
				DataPackage.Builder dpkgBuilder = DataPackage.newBuilder();
				dpkgBuilder.mergeFrom(dpackage);
				System.out.println("count:"+dpkgBuilder.getSessionMessageCount());
				boolean exist = false;
				for (int i = 0; i < sms.size(); i++) {
					SessionMessage.Builder smBuilder = SessionMessage.newBuilder();
					SessionMessage smsg_update =  sms.get(i);
					SessionData sdata = smsg_update.getSessionData();
					// Only the first message with a matching id is changed, because of the break.
					if (sdata.getSessionId().equals(session.getSessionId())) {
						exist = true;
						smBuilder.mergeFrom(smsg_update);
						// The stored session data is replaced by the caller's current session plus
						// fresh ext fields, and the new events are appended after the events
						// already stored.
						smBuilder.setSessionData(addExt(session));
						if(event!=null){
							smBuilder.addAllEvent(Arrays.asList(event));
						}
						ReportLog.d("after add: %s event size: %s ",smBuilder.getEventCount(),event.length);
						
						smsg_update = smBuilder.build();
						dpkgBuilder.setSessionMessage(i, smsg_update);
						
						dpackage = dpkgBuilder.build();
						save(dpackage);
						ReportLog.d("update session message success.");
						break;
					}
				}
				// With no match, create merges the existing package and appends a new message, so
				// a file holding two sessions ends up with three.
				if(!exist){
					create(dpackage,session,event);
				}
				ReportLog.d("add a new session message success.");
				ReportLog.d("update session :\n %s", dpackage.toString());
			} else {
				// update with only one session message.
				create(dpackage,session, event);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			if (ois != null) {
				try {
					ois.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	/**
	 * Copies the session and appends ext entries in this order: imei, mac, then longitude and
	 * latitude when they are set.
	 */
	private static SessionData addExt(SessionData session){
		SessionData.Builder  sdBuilder = SessionData.newBuilder();
		sdBuilder.mergeFrom(session);
		TelephonyManager tm = (TelephonyManager)mContext.getSystemService(Context.TELEPHONY_SERVICE);
		String imei = tm.getDeviceId();
		KeyValue.Builder kvBuilder = KeyValue.newBuilder();
		kvBuilder.setKey("imei");
		kvBuilder.setValue(imei);
		sdBuilder.addExt(kvBuilder.build());
		WifiManager wifi = (WifiManager)mContext.getSystemService(Context.WIFI_SERVICE);
		WifiInfo winfo = wifi.getConnectionInfo();
		kvBuilder.setKey("mac");
		kvBuilder.setValue(winfo.getMacAddress());
		sdBuilder.addExt(kvBuilder.build());
		/*check sessionId,dty,pro,cha,rso*/
		if(TextUtils.isEmpty(session.getSessionId())){
			mHandler.toast(mContext,ErrorToastHandler.SESSIONID);
		}
		if(TextUtils.isEmpty(session.getDty())){
			mHandler.toast(mContext,ErrorToastHandler.DATATYPE);
		}
		if(TextUtils.isEmpty(sdBuilder.getPro())){
			mHandler.toast(mContext,ErrorToastHandler.PRODUCT);
		}
		if(TextUtils.isEmpty(sdBuilder.getCha())){
			mHandler.toast(mContext,ErrorToastHandler.CHANNEL);
		}
		if(TextUtils.isEmpty(sdBuilder.getRso())){
			mHandler.toast(mContext, ErrorToastHandler.REFERRENCE);
		}
		
		/* add gps */
		if(null!=longitude){
			kvBuilder.setKey("longitude");
			kvBuilder.setValue(longitude);
			sdBuilder.addExt(kvBuilder.build());
		}
		if(null!=latitude){
			kvBuilder.setKey("latitude");
			kvBuilder.setValue(latitude);
			sdBuilder.addExt(kvBuilder.build());
		}	
		return sdBuilder.build();
		
	}
	
	/**
	 * Any messages in primary are kept and the new message goes last. FileOutputStream truncates
	 * the file, so the whole package is rewritten rather than appended.
	 */
	private static void create(DataPackage primary,SessionData session,Event... event){
		ObjectOutputStream oos = null;		
		DataPackage dpackage = null;
		debugAssert(session);
		try {
			DataPackage.Builder dpBuilder = DataPackage.newBuilder();
			/* merge primary */
			if(primary!=null){
				dpBuilder.mergeFrom(primary);
			}
			
			SessionMessage.Builder smBuilder = SessionMessage.newBuilder();
			smBuilder.setSessionData(addExt(session));
			
			/*add multi event*/
			if(event!=null){
				smBuilder.addAllEvent(Arrays.asList(event));
			}
			
			dpBuilder.addSessionMessage(smBuilder.build());
			dpackage = dpBuilder.build();
			oos = new ObjectOutputStream(new FileOutputStream(mPath));
			oos.writeObject(dpackage);
			oos.flush();
			ReportLog.d("create session :\n %s", dpackage.toString());
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			if (oos != null) {
				try {
					oos.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}
	/**
	 * Resolves a class only when its name starts with one of the listed package prefixes. Anything
	 * else, and any proxy class, throws InvalidClassException, which callers handle like an
	 * unreadable store.
	 */
	private static ObjectInputStream openStore(File path) throws IOException {
		FileInputStream in = new FileInputStream(path);
		try {
			return new ObjectInputStream(in) {
				@Override
				protected Class<?> resolveClass(ObjectStreamClass desc)
						throws IOException, ClassNotFoundException {
					String name = desc.getName();
					int dims = 0;
					// Array names are unwrapped first. For example, "[Ljava.lang.String;" has one
					// leading bracket, becomes "Ljava.lang.String;", and loses its L and ; to give
					// "java.lang.String". A primitive array such as "[I" leaves one character and
					// is resolved directly.
					while (dims < name.length() && name.charAt(dims) == '[') {
						dims++;
					}
					if (dims > 0) {
						name = name.substring(dims);
						if (name.length() == 1) {
							return super.resolveClass(desc);
						}
						name = name.substring(1, name.length() - 1);
					}
					if (name.startsWith("java.lang.") || name.startsWith("java.util.")
							|| name.startsWith("com.google.protobuf.")
							|| name.startsWith("com.yy.sdk.report.entity.")) {
						return super.resolveClass(desc);
					}
					throw new InvalidClassException(desc.getName(), "unexpected class in report store");
				}

				@Override
				protected Class<?> resolveProxyClass(String[] interfaces)
						throws IOException, ClassNotFoundException {
					throw new InvalidClassException("proxy", "unexpected class in report store");
				}
			};
		} catch (IOException ex) {
			// If the ObjectInputStream constructor fails, for example on an empty file, the file
			// stream is closed before the exception propagates.
			in.close();
			throw ex;
		}
	}

	/**
	 * When dty or session id is empty, the error goes only to the first agent the set yields. With
	 * no agents nothing happens, and processing continues either way.
	 */
	private static void debugAssert(SessionData session){
		/* assert */
		if(TextUtils.isEmpty(session.getDty())  || TextUtils.isEmpty(session.getSessionId()) ){
			Set<Entry<Integer, IAnalyseAgent>> agents = YYAnalyseProxy.getAgents();
			if(agents.size()!=0){
				for(Entry<Integer, IAnalyseAgent> entry: agents){
					IAnalyseAgent agent = entry.getValue();
					agent.onError("report error", "上报字段异常", session.toString());
					break;
				}
			}
		}
	}
	/**
	 * update db file with internal data.
	 * @param dpackage
	 */
	private static void save(DataPackage dpackage){
		// Overwrites the store with the given package; any failure is only printed.
		ObjectOutputStream oos = null;	
		try{
			oos = new ObjectOutputStream(new FileOutputStream(mPath));
			oos.writeObject(dpackage);
			oos.flush();
		}catch(Exception ex){
			ex.printStackTrace();
		}finally{
			if(oos!=null){
				try {
					oos.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	
	/**
	 * Returns null for a missing file, a read or class failure, or a package with zero session
	 * messages, so doReport can test for null alone.
	 */
	public static synchronized DataPackage getDatas() {
		ObjectInputStream ois = null;
		DataPackage dataPackage = null;
		try {

			ois = openStore(mPath);
			Object obj = ois.readObject();
			if (obj != null) {
				dataPackage = (DataPackage) obj;
			}

		} catch (Exception ex) {
			ReportLog.e("no datas left in database.");
		} finally {
			if (ois != null) {
				try {
					ois.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		
		if (dataPackage == null || dataPackage.getSessionMessageList() == null ||  
				dataPackage.getSessionMessageList().size() == 0) {
			return null;
		}else{
			return dataPackage;
		}
	}

	/**
	 * The stream is closed before toByteArray so the gzip trailer is written. The method returns
	 * null if compression throws.
	 */
	public static byte[] gzip(byte[] content) {

		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		GZIPOutputStream zout = null;
		try {
			zout = new GZIPOutputStream(baos);
			zout.write(content);
			zout.close();
			return baos.toByteArray();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Returns the HTTP status code, or -1 when building the entity or executing the request
	 * throws. Connect and read timeouts are 20 seconds each.
	 */
	private static int httpPostRequest(byte[] content) {

		if (Debug.debugMode) {
			ReportLog.d(TAG, "httpPostRequest content is: %s",
					content);
		}
		HttpParams httpParameters = new BasicHttpParams();
		// Set the timeout in milliseconds until a connection is established.
		int timeoutConnection = 20 * 1000;
		HttpConnectionParams.setConnectionTimeout(httpParameters,
				timeoutConnection);
		// Set the timeout in milliseconds to wait for data once connected.
		int timeoutSocket = 20 * 1000;
		HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
		HttpClient httpClient = new DefaultHttpClient(httpParameters);

		HttpPost httpPost = new HttpPost("http://stat.reporting.example/data.do?__yafm=pbgzip");
		HttpResponse response = null;
		try {
			ByteArrayEntity bae = new ByteArrayEntity(content);
			httpPost.setEntity(bae);
		} catch (Exception e) {
			e.printStackTrace();
			return -1;
		}
		try {
			response = httpClient.execute(httpPost);
		} catch (Exception e) {
			e.printStackTrace();
			return -1;
		} finally {
			// Each call builds its own client and shuts its connections down here; the status line
			// read afterwards is already held in the response object.
			httpClient.getConnectionManager().shutdown();
		}
		return response.getStatusLine().getStatusCode();
	}

	/**
	 * Builds an "/event" record stamped with the current time and carrying the session's dty and
	 * id. Missing-field toasts appear only when num is positive.
	 */
	public static Event buildEvent(SessionData session,Context context,String eventId, String eventDes,
			long dur, int num, ExtraInfo... info) {
		/* assert */
		debugAssert(session);
		Event.Builder ebuilder = Event.newBuilder();
		ebuilder.setAct("/event");
		ebuilder.setAti(sdf.format(new Date()));
		ebuilder.setDty(session.getDty());
		ebuilder.setDur(String.valueOf(dur));
		ebuilder.setEid(eventId);
		if(!TextUtils.isEmpty(eventDes)){
			ebuilder.setEidDesc(eventDes);
		}
		ebuilder.setSessionId(session.getSessionId());
		
		if (num > 0) {
			ebuilder.setNum(String.valueOf(num));
			if(TextUtils.isEmpty(eventId)){
				mHandler.toast(mContext,ErrorToastHandler.EVENTID);
			}
			if(TextUtils.isEmpty(session.getSessionId())){
				mHandler.toast(mContext,ErrorToastHandler.SESSIONID);
			}
			if(TextUtils.isEmpty(session.getDty())){
				mHandler.toast(mContext,ErrorToastHandler.DATATYPE);
			}
		}
		if (info != null) {
			for (ExtraInfo ext : info) {
				// A "content" value is URL-encoded as UTF-8, so "a b" becomes "a+b". "contentId"
				// fills its own field, and any other key becomes an ext entry.
				if (ext.getKey().equals("content")) {
					try {
						ebuilder.setContent(URLEncoder.encode(ext.getValue(),
								"UTF-8"));
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					}
				} else if (ext.getKey().equals("contentId")) {
					ebuilder.setContentid(ext.getValue());
				} else {
					KeyValue.Builder kvBuilder = KeyValue.newBuilder();
					kvBuilder.setKey(ext.getKey());
					kvBuilder.setValue(ext.getValue());
					ebuilder.addExt(kvBuilder.build());
				}
			}
		}
		return ebuilder.build();

	}
	
	/**
	 * The new value reaches only sessions that addExt builds afterwards; data already stored keeps
	 * its old coordinates.
	 */
	public static void setLongitude(String longi){
		longitude = longi;
	}
	public static void setLatitude(String lati){
		latitude = lati;
	}
	
	/**
	 * Reads only the first line of config.txt on external storage. Any non-empty line that
	 * contains "true", such as "debug=true", turns debug logging on, and any other non-empty line
	 * turns it off.
	 */
	public static void setDebugMode(){
		File f = new File("/sdcard/"+File.separator+"config.txt");
		if(f.exists() && f.canRead()){
			BufferedReader br = null;
			try {
				br = new BufferedReader(new FileReader(f));
				String line = br.readLine().trim();
				Log.d("debug","debug value ->" +line);
				if(!TextUtils.isEmpty(line)){
					Debug.debugMode = line.contains("true");
					ReportLog.setLogEnable(Debug.debugMode);
					Log.d("debug","debug value set : "+Debug.debugMode);
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if (br != null) {
					try {
						br.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}else{
			Log.d("debug",f.getAbsolutePath() + " not exist. you can write a string of 'true' to this file, " +
					"then use the command of adb to push the file into the root dir of '/sdcard/' to open debug mode.");
		}
	}
}
