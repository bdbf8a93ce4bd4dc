/*
 * Keeps one analytics agent per apid in a single static map, creating the agent on its first
 * request and returning the same object on later requests.
 */
package com.yy.sdk;

import android.annotation.SuppressLint;
import android.content.Context;

import com.yy.sdk.report.YYGasAnalyseAgent;
import com.yy.sdk.report.YYPasAnalyseAgent;
import com.yy.sdk.report.interf.IAnalyseAgent;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * 为了创建出的YYPasAnalyseAgent&YYGasAnalyseAgent为单例
 * @ClassName: YYAnalyseProxy
 * 
 */
public class YYAnalyseProxy {
	
	@SuppressLint("UseSparseArrays")
	private static Map<Integer, IAnalyseAgent> container = new HashMap<Integer, IAnalyseAgent>();
	
	/**
	 * The map is shared with getGasInstance, so whichever getter first sees an apid decides the
	 * agent's type, and later calls through either getter return that object.
	 */
	public static IAnalyseAgent getPasInstance(Integer apid, Context mContext) {
		IAnalyseAgent agent = container.get(apid);
		if (agent == null) {
			agent = new YYPasAnalyseAgent(mContext);
			container.put(apid, agent);
		}
		return agent;
	}
	
	public static IAnalyseAgent getGasInstance(Integer apid, Context mContext) {
		IAnalyseAgent agent = container.get(apid);
		if (agent == null) {
			agent = new YYGasAnalyseAgent(mContext);
			container.put(apid, agent);
		}
		return agent;
	}
	
	public static Set<Map.Entry<Integer, IAnalyseAgent>> getAgents() {
		return container.entrySet();
	}
}
