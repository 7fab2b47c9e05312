/*
 * Holds the library's settings as static fields that KSync reads when each call runs. initConfig
 * sets the connection values and the thread count together, and dynamic parameters are added one
 * at a time.
 */
package com.bratelix.ksynclib;

import android.app.ActivityManager;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import java.util.HashMap;
import java.util.Map;

public final class KSyncConfig {
    public static String TAG = "KSYNC";
    public static boolean isDebug = true;
    public static String appid = "";
    public static String url = "";
    public static String clientid = "";
    public static String baseFolder = "";
    public static SQLiteDatabase database = null;
    public static Map<String, Object> dynicParam = new HashMap<String, Object>();
    /**
     * The default of 2 threads holds only until initConfig replaces it.
     */
    public static int pool = 2;

    public static Context context = null;

    public static void initConfig(Context _context, SQLiteDatabase _database, String _appid, String _url, String _client, String _baseFolder) {
        context = _context;
        database = _database;
        appid = _appid;
        url = _url;
        clientid = _client;
        baseFolder = _baseFolder;
        // One worker thread per available processor, for example 8 threads on an 8-core device.
        pool = Runtime.getRuntime().availableProcessors();
    }

    /**
     * Returns available system memory in KB, so 2147483648 bytes gives 2097152. Needs context to
     * be set first.
     */
    public static long getSystemAvaialbeMemorySize() {
        //获得MemoryInfo对象
        ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
        //获得系统可用内存，保存在MemoryInfo对象上
        ActivityManager mActivityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        mActivityManager.getMemoryInfo(memoryInfo);

        // 单位KB
        return memoryInfo.availMem / 1024;
    }


    /**
     * Puts into the shared map that table downloads send, replacing any earlier value under the
     * same key.
     */
    public static void addDyincParam(String key, Object val) {
        dynicParam.put(key, val);
    }
}
