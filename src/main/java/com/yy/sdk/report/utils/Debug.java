/*
 * Debug-only logging of report content. When debugMode is set, debug() queues a Task on the
 * TaskEngine. The task appends the content to event.txt in the public Downloads directory and
 * writes it to ReportLog. With debugMode off, both methods return without doing anything.
 */
package com.yy.sdk.report.utils;

import android.os.Environment;

import com.yy.sdk.common.ReportLog;
import com.yy.sdk.report.engine.Task;
import com.yy.sdk.report.engine.TaskEngine;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;

public class Debug {
    public static boolean debugMode;
    
    /**
     * The directory is looked up once, when the class loads.
     */
    private final static File REPOSITORY = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
    
    private static void persistEvent(String eventContent) {
        if (!debugMode) {
            return;
        }
        
        if (!REPOSITORY.exists()) {
            // If the directory still can't be made, opening the file below throws, and the catch
            // block handles it.
            REPOSITORY.mkdir();
        }

        OutputStreamWriter fw = null;
        try {
            // The file is opened in append mode, so each call adds a block after earlier ones and
            // the file keeps growing.
            fw = new OutputStreamWriter(new FileOutputStream( REPOSITORY.getAbsolutePath() + File.separator +"event.txt", true), "UTF-8");
            // Each block puts the content between a start line and an end line, then adds a blank
            // line.
            fw.write("开始上报:\n" + eventContent + "\n结束上报\n\n");
            fw.flush();
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            if(fw != null) {
                try {
                    fw.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public static void debug(final String content) {
        // debugMode is also checked in persistEvent, so a queued task writes nothing if debugMode
        // is turned off before it runs.
        if (debugMode) {
            Task task = new Task("report end and save log to event.txt:") {

                @Override
                public void execute() {
                    persistEvent(content);
                    ReportLog.d("report-content:%s", content);
                }
            };

            TaskEngine.buildEngine().add(task);
        }
    }
}
