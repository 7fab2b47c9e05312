/*
 * Runs data and file synchronisation against the server set in KSyncConfig, reporting every step
 * as a status message through one KCallback. The entry points first fetch the App settings with
 * KSyncService.service.preDownLoad. Then they either download tables, all at once or page by page,
 * or compare local and server file lists per folder and move the difference on a fixed thread
 * pool. Exceptions on the calling thread are caught in each method and turned into SYNC_ERROR
 * notices. KSyncConfig must be filled before getInstance, because the constructor checks it.
 */
package com.bratelix.ksynclib;

import android.os.Handler;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.bratelix.ksynclib.exception.KSyncException;
import com.bratelix.ksynclib.model.App;
import com.bratelix.ksynclib.model.KMap;
import com.bratelix.ksynclib.service.KSyncService;
import com.bratelix.ksynclib.utils.KFileDownUtil;
import com.bratelix.ksynclib.utils.KOkHttpUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public class KSync {

    /**
     * These codes are sent as the Handler message what value, so a receiver can tell start,
     * progress, success and error notices apart.
     */
    public static final int SYNC_START = 0;
    public static final int SYNC_INFO = 1;
    public static final int SYNC_CONNECTING = 2;
    public static final int SYNC_SUCCESS = 3;
    public static final int SYNC_ERROR = 80;
    private KCallback callback = null;

    /**
     * Builds a new instance on each call, so every caller gets its own callback bound to the
     * Handler it passes.
     */
    public static KSync getInstance(Handler handler) {
        return new KSync(handler);
    }

    private KSync(Handler handler) {
        if (handler != null) {
            callback = new KCallback(handler);
        } else {
            // With no Handler given, new Handler() binds to the calling thread's Looper, so a null
            // handler is only usable from a thread that has one.
            callback = new KCallback(new Handler());
        }
        // A missing setting does not stop construction: the first failed check posts an error
        // notice and the remaining checks are skipped.
        try {
            checkNotNullOrEmpty(KSyncConfig.database, "请在KSyncConfig中设置SQLite引用!");
            checkNotNullOrEmpty(KSyncConfig.url, "请在KSyncConfig中设置同步URL!");
            checkNotNullOrEmpty(KSyncConfig.appid, "请在KSyncConfig中设置同步APPID!");
            checkNotNullOrEmpty(KSyncConfig.context, "请在KSyncConfig中设置Context!");
            // dynicParam starts as an empty HashMap, and only CharSequence values are tested for
            // length, so an empty map passes this check.
            checkNotNullOrEmpty(KSyncConfig.dynicParam, "请在KSyncConfig中设置动态参数dynicParam!");
        } catch (KSyncException e) {
            e.printStackTrace();
            callback.notice(SYNC_ERROR, e.getMessage());
        }
    }

    public void download(String... tables) {
        try {
            long currentTime = System.currentTimeMillis();
            // The local database version is compared below with the version the server reports.
            int dbVersion = KSyncConfig.database.getVersion();
            App app = KSyncService.service.preDownLoad(KSyncConfig.appid, callback);
            callback.notice(SYNC_INFO, "同步服务器端数据...");
            // The single-pass table download is chosen only when the server sync model is "all",
            // in any letter case, and the versions match. For example, model "ALL" with server
            // version 3 and local version 3 downloads once; local version 2, or a null model,
            // pages.
            if ("all".equalsIgnoreCase(app.getSync_model()) && app.getDbversion() == dbVersion) {
                KSyncService.service.tableDataDownOnce(app, app.getSyncTbls(tables), KSyncConfig.dynicParam, callback);
            } else {
                KSyncService.service.tableDataDownByPage(app, app.getSyncTbls(tables), KSyncConfig.dynicParam, callback);
            }
            long spendTime = System.currentTimeMillis() - currentTime;
            // Elapsed milliseconds become fractional seconds, for example 1534 ms gives 1.534.
            callback.notice(SYNC_SUCCESS, "同步完成,本次同步耗时: " + spendTime * 1.0 / 1000 + "秒");
        } catch (Exception ex) {
            ex.printStackTrace();
            callback.notice(SYNC_ERROR, "数据同步错误:" + ex.getMessage());
        }
    }

    /**
     * Uses the folder list configured on the server, then runs the same comparison as
     * downFile(String).
     */
    public void downFile() {
        try {
            App app = KSyncService.service.preDownLoad(KSyncConfig.appid, callback);
            if (!TextUtils.isEmpty(app.getDown_folder())) {
                callback.notice(SYNC_INFO, "本次需要同步的文件夹:" + app.getDown_folder());
                downFile(app.getDown_folder());
            } else {
                callback.notice(SYNC_ERROR, "服务器端未配置同步文件夹,请联系管理员");
            }
        } catch (Exception ex) {
            callback.notice(SYNC_ERROR, "文件同步错误:" + ex.getMessage());
        }
    }

    public void downFile(String folders) {
        try {
            if (!TextUtils.isEmpty(folders)) {
                // Folders are split on commas only, so "img,doc" gives two passes and spaces
                // around a name stay part of it.
                for (String _folder : folders.split(",")) {
                    callback.notice(SYNC_INFO, "正在对比文件夹" + _folder + ".....");
                    List<String> files = KFileDownUtil.getFolderExistFiles(KSyncConfig.baseFolder, _folder);
                    KMap compareMap = new KMap();
                    compareMap.put("cmd", "down_file_compare");
                    compareMap.put("folder", _folder);
                    // Sends the local file names as a JSON body with cmd down_file_compare; the
                    // reply is read as a JSON array of file names to fetch.
                    String padNotExistFileNameStr = KOkHttpUtil.httpReq(KOkHttpUtil.downloadURL, compareMap,
                            JSON.toJSONString(files));
                    List<String> needDownFiles = JSON.parseArray(padNotExistFileNameStr, String.class);
                    // That call only queues the downloads and returns, so the next folder's
                    // comparison starts while earlier files are still downloading.
                    downFile(_folder, needDownFiles);
                }
            } else {
                callback.notice(SYNC_ERROR, "未设置同步文件夹");
            }
        } catch (Exception ex) {
            callback.notice(SYNC_ERROR, "文件同步错误:" + ex.getMessage());
        }
    }

    public void downFile(final String folder, final List<String> fileNames) {
        try {
            // A null or empty list posts an info notice and creates no thread pool.
            if (fileNames == null || fileNames.isEmpty()) {
                callback.notice(SYNC_INFO, "此次没有需要同步下载的文件.");
                return;
            }
            // KSyncConfig.pool threads: initConfig sets one per available processor.
            int pool = KSyncConfig.pool;
            callback.notice(SYNC_INFO, "本次采用" + pool + "个线程下载文件.");

            // Each call creates its own pool, so folders handled one after another each get a
            // separate set of threads.
            ExecutorService fixedThreadPool = Executors.newFixedThreadPool(pool);
            List<Future> resultList = new ArrayList<Future>();
            for (final String fileName : fileNames) {
                Future future = fixedThreadPool.submit(new Runnable() {
                    @Override
                    public void run() {
                        // Runs on a worker thread; because KCallback posts through the Handler,
                        // the receiver still handles the notice on the Handler's thread.
                        callback.notice(SYNC_INFO, "下载文件" + fileName + ".....");
                        KMap map = new KMap();
                        map.put("cmd", "down_file");
                        map.put("file", fileName);
                        map.put("folder", folder);
                        map.put("baseFolder", KSyncConfig.baseFolder);
                        KOkHttpUtil.downFile(KOkHttpUtil.downloadURL, map, callback);
                    }
                });
                resultList.add(future);
            }
            // shutdown lets queued tasks finish but does not block, so this method returns before
            // the downloads end and sends no success notice for them.
            fixedThreadPool.shutdown();
        } catch (Exception ex) {
            ex.printStackTrace();
            callback.notice(SYNC_ERROR, "文件下载错误:" + ex.getMessage());
        }
    }

    public void uploadData() {
        try {
            // Unlike the other entry points, uploading data starts with a SYNC_START notice before
            // the server settings are fetched.
            callback.notice(SYNC_START, "开始上传数据...");
            callback.notice(SYNC_INFO, "正在获取服务器端配置信息...");
            App app = KSyncService.service.preDownLoad(KSyncConfig.appid, callback);
            callback.notice(SYNC_INFO, "正在上传数据...");
            KSyncService.service.upload(app, callback);
        } catch (Exception ex) {
            callback.notice(SYNC_ERROR, ex.getMessage());
        }
    }

    public void uploadFile() {
        try {
            callback.notice(SYNC_INFO, "开始上传文件.....");
            App app = KSyncService.service.preDownLoad(KSyncConfig.appid, callback);
            if (!TextUtils.isEmpty(app.getUpload_folder())) {
                callback.notice(SYNC_INFO, "本次需要上传的文件夹:" + app.getUpload_folder());
                uploadFile(app.getUpload_folder());
            } else {
                callback.notice(SYNC_ERROR, "服务器端未配置上传文件夹,请联系管理员");
            }
        } catch (Exception ex) {
            callback.notice(SYNC_ERROR, "同步错误提示:" + ex.getMessage());
        }
    }

    public void uploadFile(String folders) {
        try {
            // Unlike downFile(String), an empty folder list is thrown as a KSyncException, and the
            // catch below turns it into an error notice.
            if (TextUtils.isEmpty(folders)) {
                throw new KSyncException("上传文件夹未配置");
            }
            for (String folder : folders.split(",")) {
                List<String> files = KFileDownUtil.getFolderExistFiles(KSyncConfig.baseFolder, folder);
                // 上传文件对比参数
                KMap compareMap = new KMap();
                compareMap.put("cmd", "upload_file_compare");
                compareMap.put("folder", folder);
                // The comparison request also goes to downloadURL, with cmd upload_file_compare;
                // the reply is parsed as the names to upload.
                String serverNotExistFileNameStr = KOkHttpUtil.httpReq(KOkHttpUtil.downloadURL, compareMap,
                        JSON.toJSONString(files));
                List<String> needUploadFiles = JSON.parseArray(serverNotExistFileNameStr, String.class);
                uploadFile(folder, needUploadFiles);
            }
            // Posted once every folder's uploads are queued, which can be before the worker
            // threads have sent the files.
            callback.notice(SYNC_SUCCESS, "文件上传完成!");
        } catch (Exception ex) {
            callback.notice(SYNC_ERROR, "文件上传错误:" + ex.getMessage());
        }
    }

    public void uploadFile(final String folder, List<String> fileNames) {
        try {
            if (fileNames == null || fileNames.isEmpty()) {
                callback.notice(SYNC_INFO, "文件夹" + folder + "此次没有需要同步上传的文件.");
                return;
            }
            int pool = KSyncConfig.pool;
            callback.notice(SYNC_INFO, "本次采用" + pool + "个线程上传" + fileNames.size() + "个文件.");
            ExecutorService fixedThreadPool = Executors.newFixedThreadPool(pool);
            List<Future> resultList = new ArrayList<Future>();

            for (final String fileName : fileNames) {
                Future future = fixedThreadPool.submit(new Runnable() {
                    @Override
                    public void run() {
                        callback.notice(SYNC_INFO, "上传文件" + fileName + ".....");
                        // The source directory is baseFolder joined to the folder name with the
                        // platform separator.
                        File _dir = new File(KSyncConfig.baseFolder + File.separator + folder);
                        File _file = new File(_dir, fileName);
                        // A name that does not exist, or whose canonical path leaves the folder,
                        // such as "../x", is skipped with no notice.
                        if (_file != null && _file.exists() && isInsideFolder(_dir, _file)) {
                            KMap map = new KMap();
                            map.put("folder", folder);
                            map.put("file", fileName);
                            KOkHttpUtil.uploadFile(KOkHttpUtil.uploadURL, map, _file, callback);
                        }
                    }
                });
                resultList.add(future);
            }
            fixedThreadPool.shutdown();
        } catch (Exception ex) {
            callback.notice(SYNC_ERROR, "文件上传错误:" + ex.getMessage());
        }
    }

    /**
     * Compares canonical paths so that ".." parts and links are resolved first. The base gets a
     * trailing separator so that a file under /data/apple does not count as inside /data/app. If
     * canonicalisation fails with an IOException, the file is treated as outside.
     */
    private static boolean isInsideFolder(File dir, File file) {
        try {
            String base = dir.getCanonicalPath();
            if (!base.endsWith(File.separator)) {
                base = base + File.separator;
            }
            return file.getCanonicalPath().startsWith(base);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Fails on null, or on a zero-length CharSequence; any other object passes whenever it is not
     * null.
     */
    private void checkNotNullOrEmpty(Object object, String message) throws KSyncException {
        if (object == null || (object instanceof CharSequence && ((CharSequence) object).length() == 0)) {
            throw new KSyncException(message);
        }
    }
}
