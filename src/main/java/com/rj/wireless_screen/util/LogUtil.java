/*
 * Appends timestamped lines to a single log file under logDir and clears it periodically. log
 * reads a period start time kept in DefaultPrefs. Once five hours have passed since that time, it
 * deletes the file, then calls appendLog. appendLog creates the folder and file if needed and
 * writes at the end of the file. File errors are printed or logged rather than thrown to the
 * caller.
 */
package com.rj.wireless_screen.util;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.RandomAccessFile;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class LogUtil {

    public static String logDir = "/sdcard/rjlog/";
    /**
     * SimpleDateFormat is not thread-safe, and this one instance is shared by every call to
     * appendLog.
     */
    private static SimpleDateFormat dateFormat = new SimpleDateFormat(
            "yyyy-MM-dd HH:mm:ss", Locale.CHINA);

    /***
     * 保存日志
     *
     * @param context
     * @param logText
     */
    public static void log(Context context, String logText) {
        long deviceTime = DefaultPrefs.getLong(context, "key_local_time");
        // On the first call ever, this records now as the start of the current period without
        // deleting anything.
        if (deviceTime == 0) {
            DefaultPrefs.putLong(context, System.currentTimeMillis(), "key_local_time");
        } else {
            Date old = new Date(deviceTime);
            Date now = new Date(System.currentTimeMillis());
            long time = now.getTime() - old.getTime();
            // Whole hours since the stored start. 18,000,000 ms is 5 hours and triggers a reset,
            // while 17,999,999 ms truncates to 4 and does not.
            int hour = (int) (time / (1000 * 60 * 60));
            if (hour >= 5) {
                // The new start time is saved before deletion, so the next five-hour period begins
                // now.
                DefaultPrefs.putLong(context, System.currentTimeMillis(), "key_local_time");
                deleteFile(LogUtil.logDir + "rj-wls-log.txt");
            }
        }

        appendLog(logText, logDir, "rj-wls-log.txt");
    }

    /***
     * 删除文件
     *
     * @param delFile
     * @return
     */
    public static boolean deleteFile(String delFile) {
        boolean flag = false;
        File file = new File(delFile);
        // Returns false when the path is missing or is a directory.
        if (file.isFile() && file.exists()) {
            flag = file.delete();
        }
        return flag;
    }

    // 追加文件：使用RandomAccessFile
    private static void appendLog(String content, String dir, String fileName) {
        createFile(dir, fileName);
        String fileNamePath = dir + fileName;
        StringBuilder sb = new StringBuilder();
        sb.append("【");
        sb.append(dateFormat.format(new Date(System.currentTimeMillis())));
        sb.append("】 ");
        sb.append(content);
        // Each entry is the timestamp in 【】 brackets, a space, the text, then CRLF.
        sb.append("\r\n");
        try {
            File fileObj = new File(fileNamePath);
            if (!fileObj.exists()) {
                // createFile uses mkdir, which creates only the last folder level; mkdirs here
                // also creates any missing parents.
                fileObj.getParentFile().mkdirs();
                fileObj.createNewFile();
            }
            // Mode "rwd" makes each write of file content go synchronously to storage.
            // Try-with-resources closes the file even if the write fails.
            try (RandomAccessFile randomFile = new RandomAccessFile(fileObj, "rwd")) {
                // 文件长度，字节数
                long fileLength = fileObj.length();
                // 将写文件指针移到文件尾。
                randomFile.seek(fileLength);
                // getBytes encodes with the platform default charset.
                randomFile.write(sb.toString().getBytes());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }


    }

    /**
     * 创建文件
     */
    public static File createFile(String folderPath, String fileName) {
        File file = null;
        createDir(folderPath);
        try {
            file = new File(folderPath + fileName);
            if (!file.exists()) {
                file.createNewFile();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return file;
    }


    public static void createDir(String folderPath) {
        try {
            File myFilePath = new File(folderPath);
            if (!myFilePath.exists()) {
                myFilePath.mkdir();
            }
        } catch (Exception e) {
            Log.i("error:", e + "");
        }
    }
}
