/*
 * Keeps a local SQLite database in step with a remote sync endpoint over HTTP, in three phases
 * that share one dao. preDownLoad sends a "connecting" request with the local database version and
 * parses the returned app settings, table list and column structure. It then creates or widens
 * each local table and the modify-log table, and stores the new version. The download methods ask
 * for rows newer than each table's latest modify timestamp and write them through insertData.
 * upload sends the dao's change data, then marks modify-log entries as uploaded. preDownLoad must
 * run first, because it creates the tables and returns the App the other methods need.
 */
package com.bratelix.ksynclib.service;

import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.bratelix.ksynclib.KCallback;
import com.bratelix.ksynclib.KSync;
import com.bratelix.ksynclib.KSyncConfig;
import com.bratelix.ksynclib.exception.KSyncException;
import com.bratelix.ksynclib.model.App;
import com.bratelix.ksynclib.model.KField;
import com.bratelix.ksynclib.model.KMap;
import com.bratelix.ksynclib.model.KTbl;
import com.bratelix.ksynclib.model.Tbl;
import com.bratelix.ksynclib.sqlite.KSyncDao;
import com.bratelix.ksynclib.utils.KOkHttpUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class KSyncService {

    /**
     * Built eagerly when the class initialises, so the constructor reads KSyncConfig.database at
     * that moment; the config must be set before this class is first touched.
     */
    public static KSyncService service = new KSyncService();

    /**
     * The only state the methods share: every query, DDL statement and transaction goes through
     * this one dao.
     */
    KSyncDao dao = null;

    public KSyncService() {
        dao = new KSyncDao(KSyncConfig.database);
    }

    /**
     * 创建并且更新表
     *
     * @param tbl
     */
    public void createAndAlterTable(KTbl tbl) {
        //创建表格
        dao.execSQL(tbl.createSQLiteTableSQL());

        //修改表格
        // 1.查询已存在的字段
        String sql = "PRAGMA table_info(" + tbl.getTblName() + ")";
        List<String> fieldList = dao.querySingleField(sql, "name");
        for (KField field : tbl.getFields()) {
            if (fieldList.contains(field.getColumn_name())) {
                //字段存在,不处理
            } else {
                // Example: local columns id,name and server fields id,name,age produce only "
                // alter table t add column age <data_type>".
                sql = String.format(" alter table %s add column %s %s", tbl.getTblName(), field.getColumn_name(), field.getData_type());
                dao.execSQL(sql);
            }
        }

        //修改信息表
        sql = "CREATE TABLE  if not exists "
                + KSyncDao.KSYNC_MODIFY_TABLENAME
                + " (id INTEGER PRIMARY KEY AUTOINCREMENT,tblname text,pk text,pkvalue text,opera text,enabled text default '0',create_time TIMESTAMP default (datetime('now', 'localtime')))";
        // enabled '0' marks a log entry not yet uploaded; upload sets it to '1', and insertData
        // reads the '0' rows as unsent local changes. create_time drives the pruning in upload.
        dao.execSQL(sql);
    }

    /**
     * 获取数据库现有所有表名
     *
     * @return
     */
    private List<String> getTableNames() {
        // Used by the download methods to skip tables that do not exist locally.
        String sql = "select name from sqlite_master where type='table' order by name";
        return dao.querySingleField(sql, "name");
    }

    /**
     * 获取最后更新时间
     *
     * @param modify_field
     * @param tbl_name
     * @return
     */
    private String findLastModify(String modify_field, String tbl_name) {
        // The doubled %% leaves literal %Y, %m and so on in the SQL, so strftime returns a
        // 14-digit timestamp string, and ordering it descending puts the newest first.
        String sql = String.format("select strftime('%%Y%%m%%d%%H%%M%%S',%s) as lst from %s order by lst desc limit 1", modify_field, tbl_name);
        List<String> lstS = dao.querySingleField(sql, "lst");
        if (lstS != null && lstS.size() == 1) {
            return lstS.get(0);
        }
        // Sent as lst when the query does not return exactly one value, for example when the table
        // is empty.
        return "0";
    }

    /**
     * 建立连接，
     *
     * @param appid
     * @throws Exception
     */
    public App preDownLoad(String appid, KCallback callback) throws Exception {
        KMap paraMap = new KMap();
        // The version is read before the request and sent as a string parameter; the notice below
        // reads it again and gets the same value.
        int db_version = dao.getDBVersion();
        paraMap.put("cmd", "connecting");
        paraMap.put("dbversion", String.valueOf(db_version));
        callback.notice(KSync.SYNC_START, String.format("开始同步数据(appid=%s,dbversion=%d)", appid, dao.getDBVersion()));

        // 建立连接
        long currentTime = System.currentTimeMillis();
        // Only parameters are sent; the body argument is null.
        String connectingMsg = KOkHttpUtil.httpReq(KOkHttpUtil.ksyncURL, paraMap, null);
        long spendTime = System.currentTimeMillis() - currentTime;

        if (KSyncConfig.isDebug) {
            Log.i(KSyncConfig.TAG, connectingMsg);
        }
        callback.notice(KSync.SYNC_CONNECTING, "Connecting连接耗时" + spendTime * 1.0 / 1000 + "秒");

        // The reply is expected to carry "app", "sync_model", "syncTables" and "struct". A missing
        // app throws before any schema change is made.
        JSONObject jsonObj = JSON.parseObject(connectingMsg);
        App app = JSON.parseObject(jsonObj.getString("app"), App.class);
        if (app == null) {
            throw new KSyncException("Appid为空,请检查配置文件");
        }
        app.setSync_model(jsonObj.getString("sync_model"));
        String tableStr = jsonObj.getString("syncTables");
        List<Tbl> tblList = JSON.parseArray(tableStr, Tbl.class);
        // Must come before the struct loop, because getTblAliasByTblName looks up aliases in these
        // tables.
        app.setTbls(tblList);

        List<KTbl> tbls = new ArrayList<>();
        JSONObject structObj = jsonObj.getJSONObject("struct");
        // Without a struct object no table is touched and the database version is left unchanged,
        // but the App is still returned.
        if (structObj != null) {
            for (Map.Entry<String, Object> entry : structObj.entrySet()) {
                JSONArray tblArr = (JSONArray) entry.getValue();
                // 更新数据表结构语句
                List<KField> fields = JSON.parseArray(tblArr.toJSONString(), KField.class);
                String tblAliasName = app.getTblAliasByTblName(entry.getKey());
                tbls.add(new KTbl(entry.getKey(), tblAliasName, fields));
            }

            for (KTbl tbl : tbls) {
                if (KSyncConfig.isDebug) {
                    Log.i(KSyncConfig.TAG, tbl.createSQLiteTableSQL());
                }
                callback.notice(KSync.SYNC_INFO, "更新表 " + tbl.getTblName() + " 结构");
                createAndAlterTable(tbl);
            }

            // Stored only after every table has been processed. If createAndAlterTable throws
            // partway, the old version remains and is reported on the next connect.
            dao.setVersion(app.getDbversion());
            callback.notice(KSync.SYNC_INFO, "更新后数据库版本号变更为:" + dao.getDBVersion());
        }
        return app;
    }

    /**
     * 下载数据,分页模式,循环单个表,单页下载数据;
     *
     * @param app
     * @param tblList
     * @param dynicParam
     * @param callBack
     * @throws Exception
     */
    public void tableDataDownByPage(App app, List<Tbl> tblList, Map<String, Object> dynicParam, KCallback callBack) throws Exception {
        // One map serves every page; clearing it each pass keeps the previous table's keys out of
        // the next request.
        KMap paraMap = new KMap();
        List<String> tableNames = getTableNames();
        callBack.notice(KSync.SYNC_INFO, "开始数据同步");

        for (Tbl tbl : tblList) {
            // Called before the existence check, so it also runs for tables skipped below. The
            // finally block calls createTrigger only for tables that reached the try, and only
            // when upload is Y, even if a page fails.
            dao.dropTrigger(tbl);
            if (!tableNames.contains(tbl.getTbl_name())) {
                // 本地不存在此表,不需要下载
                continue;
            }
            try {
                // Computed once per table before any page is written. All pages then share the
                // same cutoff, and rows written from page 1 cannot shift it.
                String lst = findLastModify(app.getModify_field(), tbl.getTbl_name());
                int page = 1;
                while (true) {
                    paraMap.clear();
                    paraMap.put("cmd", "down_data");
                    paraMap.put("tbl", tbl.getTbl_name());
                    paraMap.put("lst", lst);
                    paraMap.put("page", String.valueOf(page));

                    if (dynicParam != null) {
                        // Added after the fixed keys, so dynamic parameters with the same names
                        // replace cmd, tbl, lst or page.
                        paraMap.putAll(dynicParam);
                    }
                    // 下载数据
                    long time1 = System.currentTimeMillis();
                    String dataMsg = KOkHttpUtil.httpReq(KOkHttpUtil.ksyncURL, paraMap, null);
                    long time2 = System.currentTimeMillis();
                    callBack.notice(KSync.SYNC_INFO, "同步 表: " + tbl.getTbl_name() + " 第 " + page + " 页数据! 请求耗时:" + (time2 - time1) * 1.0 / 1000 + "秒");

                    if (KSyncConfig.isDebug) {
                        Log.i(KSyncConfig.TAG, "同步表" + tbl.getTbl_name() + ",第" + page + "页数据:" + dataMsg);
                    }
                    // 解析数据
                    List<KMap> dataMap = JSON.parseArray(dataMsg, KMap.class);
                    long time3 = System.currentTimeMillis();
                    if (KSyncConfig.isDebug) {
                        callBack.notice(KSync.SYNC_INFO, "同步 表: " + tbl.getTbl_name() + " 第 " + page + " 页数据! 解析" + (dataMap == null ? 0 : dataMap.size()) + "条记录,耗时:" + (time3 - time2) * 1.0 / 1000 + "秒");
                    }

                    // 存入数据库
                    if (dataMap != null && !dataMap.isEmpty()) {
                        insertData(app, tbl, dataMap, callBack);
                    }

                    if (KSyncConfig.isDebug) {
                        long time4 = System.currentTimeMillis();
                        callBack.notice(KSync.SYNC_INFO, "同步 表: " + tbl.getTbl_name() + " 第 " + page + " 页数据! 写入" + (dataMap == null ? 0 : dataMap.size()) + "条记录,耗时:" + (time4 - time3) * 1.0 / 1000 + "秒");
                    }

                    // Paging stops on a null, empty or short page. Example: with page_size 100 and
                    // 250 rows, pages 1 and 2 return 100 and page 3 returns 50, which is less than
                    // 100, so the loop breaks. With exactly 200 rows, page 3 comes back empty and
                    // breaks. If page_size is 0 or less, only an empty page ends the loop.
                    if (dataMap == null || dataMap.isEmpty() || dataMap.size() < app.getPage_size()) {
                        break;
                    }
                    page++;
                }
            } finally {
                if ("Y".equalsIgnoreCase(tbl.getUpload())) {
                    dao.createTrigger(tbl);
                }
            }
        }
    }

    /**
     * 一次请求下载数据
     *
     * @param app
     * @param tblList
     * @param dynicParam
     * @param callBack
     * @throws Exception
     */
    public void tableDataDownOnce(App app, List<Tbl> tblList, Map<String, Object> dynicParam, KCallback callBack) throws Exception {
        KMap paraMap = new KMap();
        List<String> tableNames = getTableNames();
        callBack.notice(KSync.SYNC_INFO, "开始数据同步...");

        // Put before cmd and the table keys, so unlike the paged mode these fixed keys override
        // same-named dynamic parameters.
        if (dynicParam != null) {
            paraMap.putAll(dynicParam);
        }
        paraMap.put("cmd", "down_data_all");

        for (Tbl tbl : tblList) {
            if (!tableNames.contains(tbl.getTbl_name())) {
                // 本地不存在此表,不需要下载
                continue;
            }
            String lst = findLastModify(app.getModify_field(), tbl.getTbl_name());
            // One parameter per local table, named after the table and holding its lst.
            paraMap.put(tbl.getTbl_name(), lst);
        }

        // A single request returns every table at once, as an object keyed by table name.
        String dataMsg = KOkHttpUtil.httpReq(KOkHttpUtil.ksyncURL, paraMap, null);
        //{"tableA":[{a_1_1:1}]}
        if (KSyncConfig.isDebug) {
            Log.i(KSyncConfig.TAG, dataMsg);
        }

        JSONObject dataObj = JSON.parseObject(dataMsg);
        // 存入数据库
        for (Tbl tbl : tblList) {
            // Tables with no rows in the reply fail the null/empty check and are skipped. The dao
            // trigger is dropped only for tables that actually receive rows.
            List<KMap> dataMap = JSON.parseArray(dataObj.getString(tbl.getTbl_name()), KMap.class);
            if (dataMap != null && !dataMap.isEmpty()) {
                dao.dropTrigger(tbl);
                try {
                    insertData(app, tbl, dataMap, callBack);
                } finally {
                    if ("Y".equalsIgnoreCase(tbl.getUpload())) {
                        dao.createTrigger(tbl);
                    }
                }
            }
        }
    }

    /**
     * 把数据key-value的方式插入数据库
     *
     * @param app
     * @param tbl
     * @param dataList
     */
    private void insertData(App app, Tbl tbl, List<KMap> dataList, KCallback callBack) throws Exception {
        // Returns before the modify-log query and before any transaction is opened.
        if (dataList == null || dataList.isEmpty()) {
            return;
        }

        long time1 = System.currentTimeMillis();

        //查询修改记录,服务端提交此次下载,在本地有更新 [服务端更新,pad端更新过且未上传服务器] ,pad端以服务器端数据为准,以覆盖的方式
        String sql = "select * from " + tbl.getTbl_name() + " where " + tbl.getPk_name() + " in (select distinct(pkvalue) from " + KSyncDao.KSYNC_MODIFY_TABLENAME + " where tblname='"
                + tbl.getTbl_name() + "'  and enabled= ? )";
        // Loads local rows whose primary key appears in the modify log with enabled '0', meaning
        // changes not yet uploaded. They feed only the conflict logging below; the server row
        // still overwrites them.
        List<Map<String, String>> modifiedList = dao.queryList(sql, new String[]{"0"});
        Map<String, Map<String, String>> modifiedMap = new HashMap<>();
        if (!modifiedList.isEmpty()) {
            for (Map<String, String> data : modifiedList) {
                // Keyed by the primary-key value as a string, so lookups use data.getString on the
                // same key.
                modifiedMap.put(data.get(tbl.getPk_name()), data);
            }
        }

        if (KSyncConfig.isDebug) {
            long time2 = System.currentTimeMillis();
            callBack.notice(KSync.SYNC_INFO, "查询 修改记录: " + tbl.getTbl_name() + " 耗时:" + (time2 - time1) * 1.0 / 1000 + "秒");
        }

        //插入或者更新数据
        try {
            // All rows of one call share one transaction. Any failure skips
            // setTransactionSuccessful, so endTransaction in the finally block discards the whole
            // batch.
            dao.getDatabase().beginTransaction();
            for (KMap data : dataList) {
                //判断本条数据是否在本地被删除
                //eg:  select * from petrol_check where id = 3 and enabled='1';
                sql = "select * from " + tbl.getTbl_name() + " where " + tbl.getPk_name() + " = ? and " + app.getEnabled_field() + "=?";
                // If a local row with the same key has enabled_field '1', the incoming row is
                // skipped and that local row is kept unchanged.
                List<String> enabledList = dao.querySingleField(sql, app.getEnabled_field(), new String[]{data.getString(tbl.getPk_name()), "1"});
                if (!enabledList.isEmpty()) {
                    String msg = "表" + tbl.getTbl_name() + "主键" + tbl.getPk_name() + "=" + data.getString(tbl.getPk_name()) + " 在PAD端已被删除,本次不接收服务器端数据更新";
                    if (KSyncConfig.isDebug) {
                        Log.i(KSyncConfig.TAG, msg);
                        callBack.notice(KSync.SYNC_INFO, msg);
                    }
                    continue;
                }

                //不是主动本地操作删除的数据
                if (modifiedMap.containsKey(data.getString(tbl.getPk_name()))) {
                    //本地有修改操作,且同时服务器端有此更新,涉及两边都有更新,数据冲突,不好提示,给出log日志,服务端优先
                    if (KSyncConfig.isDebug) {
                        Log.i(KSyncConfig.TAG, "表" + tbl.getTbl_name() + "主键" + tbl.getPk_name() + "=" + data.getString(tbl.getPk_name())
                                + " 服务器与PAD端均修改,PAD更新为服务器端数据,且需记录数据冲突日志;");
                        Log.i(KSyncConfig.TAG, "表" + tbl.getTbl_name() + "主键" + tbl.getPk_name() + "=" + data.getString(tbl.getPk_name()) + " old value: "
                                + JSON.toJSONString(modifiedMap.get(data.getString(tbl.getPk_name()))));
                        Log.i(KSyncConfig.TAG, "表" + tbl.getTbl_name() + "主键" + tbl.getPk_name() + "=" + data.getString(tbl.getPk_name()) + " new value: "
                                + JSON.toJSONString(data));
                        callBack.notice(KSync.SYNC_INFO, "表" + tbl.getTbl_name() + "主键" + tbl.getPk_name() + "=" + data.getString(tbl.getPk_name()) + " 服务器与PAD端均修改,PAD更新为服务器端数据,且需记录数据冲突日志;");
                    }
                }

                //存在更新,不存在插入,replace into 语句
                StringBuilder sb = new StringBuilder(512);
                StringBuilder sbQuote = new StringBuilder(128);
                List<Object> values = new ArrayList<>();
                sb.append(" replace into ").append(tbl.getTbl_name()).append("(");
                // Columns, placeholders and values are built in the same key order, so each ?
                // lines up with its value. Example: {id:3,name:"a"} gives " replace into
                // t(id,name) values (?,?);" with values [3,"a"]. A key that is not a column makes
                // execSQL throw and rolls the batch back.
                for (Object key : data.keySet()) {
                    sb.append(key).append(",");
                    sbQuote.append("?").append(",");
                    values.add(data.get(key));
                }
                // Drops the trailing comma after the last column name.
                sb.deleteCharAt(sb.length() - 1);
                sb.append(") values (");
                sb.append(sbQuote);
                // Drops the trailing comma after the last placeholder.
                sb.deleteCharAt(sb.length() - 1);
                sb.append(")").append(";");

                dao.execSQL(sb.toString(), values.toArray());
                sb.setLength(0);
            }

            dao.getDatabase().setTransactionSuccessful();
        } catch (Exception ex) {
            ex.printStackTrace();
            callBack.notice(KSync.SYNC_ERROR, "插入数据错误:" + ex.getMessage());
            // Rethrown so the download stops; in paged mode the caller's finally block still calls
            // createTrigger.
            throw ex;// 往上层继续抛出
        } finally {
            dao.getDatabase().endTransaction();
        }
    }

    /**
     * 上传
     *
     * @param app
     */
    public void upload(App app, KCallback callBack) throws Exception {
        // The result maps table names to their changes; its keys later select which modify-log
        // rows are marked.
        Map<String, Object> uploadData = dao.getChangeData(app.getUploadTables());

        if (uploadData != null && !uploadData.isEmpty()) {
            String changedData = JSON.toJSONString(uploadData);
            if (KSyncConfig.isDebug) {
                Log.i(KSyncConfig.TAG, "即将需要上传的数据 : " + changedData);
            }

            KMap paraMap = new KMap();
            callBack.notice(KSync.SYNC_INFO, "正在上传数据...");

            paraMap.put("cmd", "upload_data");

            // The change JSON travels as the request body, with cmd as the only parameter.
            String responseMsg = KOkHttpUtil.httpReq(KOkHttpUtil.ksyncURL, paraMap, changedData);

            // The reply text is shown to the callback as-is and is not inspected before the
            // entries are marked.
            callBack.notice(KSync.SYNC_SUCCESS, "数据上传完成,处理结果:" + responseMsg);

            //标记已上传的修改记录
            for (String tblName : uploadData.keySet()) {
                // Marks every log entry of each uploaded table as '1', including ones already at
                // '1'.
                String sql = "update " + KSyncDao.KSYNC_MODIFY_TABLENAME + " set enabled='1' where tblname = ? ";
                dao.execSQL(sql, new Object[]{tblName});
            }
            //每次上传完毕时,清除15天之前已上传的日志记录;
            String sql = "delete from " + KSyncDao.KSYNC_MODIFY_TABLENAME + " where enabled='1' and create_time<datetime('now','-15 day');";
            dao.execSQL(sql);
        } else {
            callBack.notice(KSync.SYNC_SUCCESS, "本机没有需要上传的数据");
        }
    }
}
