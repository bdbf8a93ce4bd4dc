/*
 * Callback passed to IAnalyseAgent.flush; onFlushEnd signals that the flush ended.
 */
package com.yy.sdk.report.interf;

public interface FlushCallback {
    public void onFlushEnd();
}
