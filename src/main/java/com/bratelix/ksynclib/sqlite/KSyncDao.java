/*
 * Wraps one Android SQLiteDatabase to run raw SQL and to track row changes through a change-log
 * table. createTrigger installs after-insert, after-update and after-delete triggers on a table;
 * each trigger writes the table name, primary-key column, key value, operation, enabled '0' and
 * local time into the log. dropTrigger removes those three triggers. getChangeData reads the log
 * for entries with enabled '0' and returns the current rows they point to, grouped by table. The
 * triggers need the log table, with columns tblname, pk, pkvalue, opera, enabled and create_time,
 * to exist when they fire.
 */
package com.bratelix.ksynclib.sqlite;

import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.bratelix.ksynclib.model.Tbl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class KSyncDao {
    /**
     * Not final, so it can be reassigned; the name is baked into trigger SQL when the trigger is
     * created, so triggers made earlier keep writing to the old name.
     */
    public static String KSYNC_MODIFY_TABLENAME = "ksync_modify_record";
    /**
     * SQLiteDatabase实例
     */
    private SQLiteDatabase database = null;

    /**
     * 传递一个数据库实例,进行SQL操作
     *
     * @param database
     */
    public KSyncDao(SQLiteDatabase database) {
        this.database = database;
    }

    /**
     * 执行一条SQL语句
     *
     * @param sql         SQL语句
     * @param bindArgs
     * @throws SQLException
     */
    public void execSQL(String sql, Object[] bindArgs) throws SQLException {
        database.execSQL(sql, bindArgs);
    }

    /**
     * 执行INSERT、UPDATE、DELETE操作的SQL语句
     *
     * @param sql SQL语句
     * @throws SQLException
     */
    public void execSQL(String sql) throws SQLException {
        database.execSQL(sql);
    }

    /**
     * 执行SELECT操作的SQL语句,查询后的数据以字符串形式获取
     *
     * @param sql 查询语句
     * @throws SQLException
     */
    public List<String> querySingleField(String sql, String columnName) throws SQLException {
        return querySingleField(sql, columnName, null);
    }

    /**
     * 执行SELECT操作的SQL语句,查询后的数据以字符串形式获取
     *
     * @param sql 查询语句
     * @throws SQLException
     */
    public List<String> querySingleField(String sql, String columnName, String[] selectionArgs) throws SQLException {
        List<String> lsRows = new ArrayList<String>();
        // Each ? in sql is bound to the matching entry of selectionArgs; null means the query has
        // no placeholders.
        Cursor cursor = database.rawQuery(sql, selectionArgs);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                // columnName must be a column of the result set; an SQL NULL adds a null entry to
                // the list.
                lsRows.add(cursor.getString(cursor.getColumnIndex(columnName)));
            }
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        // A query with no matching rows gives an empty list, not null.
        return lsRows;
    }

    /**
     * 通过游标获取map列表
     *
     * @param sql
     * @return
     * @throws Exception
     */
    public List<Map<String, String>> queryList(String sql, String[] selectionArgs) throws Exception {
        List<Map<String, String>> dataList = new ArrayList<>();
        Cursor cursor = null;
        try {
            cursor = database.rawQuery(sql, selectionArgs);
            if (cursor != null) {
                // Column names are read once and reused for every row.
                String[] columnNames = cursor.getColumnNames();
                // 取出游标中所有的列名
                // 将游标移到下一行
                while (cursor.moveToNext()) {
                    // 创建表示一行数据的数据缓冲区
                    Map<String, String> result = new HashMap<>();
                    for (String col : columnNames) {
                        result.put(col, cursor.getString(cursor.getColumnIndex(col)));
                    }
                    // 将行数据缓冲区封装到希望得到的结果对应的数据结构中
                    dataList.add(result);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            // The exception is logged and then rethrown so the caller still sees the failure; the
            // finally block closes the cursor in both cases.
            throw e;
        } finally {
            if (cursor!=null) {
                cursor.close();
            }
        }
        return dataList;
    }

    /**
     * 创建相应表的触发器
     *
     * @param tbl
     * @throws SQLException
     */
    public void createTrigger(Tbl tbl) throws SQLException {
        String createTriggerSql;
        String tblName = tbl.getTbl_name();
        // A table with a null or empty key name gets no triggers at all.
        if (!TextUtils.isEmpty(tbl.getPk_name())) {
            String pkname = tbl.getPk_name();
            String triggerName = String.format("%s_insert_trigger", tblName);
            // For table "user" with key "id", this creates user_insert_trigger, which logs
            // ('user','id',new.id,'insert','0',current local time); triggerName must follow the
            // same naming pattern for the existence check to match.
            createTriggerSql = String.format("CREATE TRIGGER %s_insert_trigger After insert ON %s " +
                            "BEGIN  INSERT INTO %s(tblname, pk,pkvalue,opera,enabled,create_time) VALUES ('%s','%s',new.%s,'insert','0',(datetime('now', 'localtime'))); END;",
                    tblName, tblName, KSYNC_MODIFY_TABLENAME, tblName, pkname, pkname);
            // The existence check lets the method be called repeatedly; a trigger that already has
            // this name is kept even if its body differs.
            if (!triggerIsExist(triggerName)) {
                database.execSQL(createTriggerSql);
            }
            triggerName = String.format("%s_update_trigger", tblName);
            createTriggerSql = String.format("CREATE TRIGGER %s_update_trigger After update ON %s " +
                            "BEGIN  INSERT INTO %s(tblname, pk,pkvalue,opera,enabled,create_time) VALUES ('%s','%s',new.%s,'update','0',(datetime('now', 'localtime'))); END;",
                    tblName, tblName, KSYNC_MODIFY_TABLENAME, tblName, pkname, pkname);
            if (!triggerIsExist(triggerName)) {
                database.execSQL(createTriggerSql);
            }
            // delete trigger
            triggerName = String.format("%s_delete_trigger", tblName);
            // A delete trigger has no new row, so the key value is taken from old.
            createTriggerSql = String.format("CREATE TRIGGER %s_delete_trigger After delete ON %s " +
                            "BEGIN  INSERT INTO %s(tblname, pk,pkvalue,opera,enabled,create_time) VALUES ('%s','%s',old.%s,'delete','0',(datetime('now', 'localtime'))); END;",
                    tblName, tblName, KSYNC_MODIFY_TABLENAME, tblName, pkname, pkname);
            if (!triggerIsExist(triggerName)) {
                database.execSQL(createTriggerSql);
            }
        }
    }

    private boolean triggerIsExist(String triggerName) throws SQLException {
        // sqlite_master holds one entry for each trigger, so a non-empty result means a trigger
        // with that name exists.
        String isExistSql = "select name from sqlite_master where type ='trigger' and name =? ";
        List<String> triggerLst = querySingleField(isExistSql, "name", new String[]{triggerName});
        return triggerLst != null && triggerLst.size() > 0;
    }

    /**
     * 删除相应表的触发器
     *
     * @param tbl
     * @throws SQLException
     */
    public void dropTrigger(Tbl tbl) throws SQLException {
        String tblName = tbl.getTbl_name();
        // 如果触发器存在,则删除
        String deleteTriggerSql = "DROP TRIGGER  If Exists %s";
        String triggerName = String.format("%s_insert_trigger", tblName);
        String dropTriggerSql = String.format(deleteTriggerSql, triggerName);
        database.execSQL(dropTriggerSql);
        triggerName = String.format("%s_update_trigger", tblName);
        dropTriggerSql = String.format(deleteTriggerSql, triggerName);
        database.execSQL(dropTriggerSql);
        triggerName = String.format("%s_delete_trigger", tblName);
        dropTriggerSql = String.format(deleteTriggerSql, triggerName);
        database.execSQL(dropTriggerSql);
    }


    /**
     * 获取变化的数据
     *
     * @param uploadTables 需要上传的表
     * @return 上传的数据
     * @throws Exception
     */
    public Map<String, Object> getChangeData(List<Tbl> uploadTables) throws Exception {
        // A LinkedHashMap keeps the result in the order of uploadTables.
        Map<String, Object> allModifyDatas = new LinkedHashMap<>();
        // This lists the distinct table names that have at least one pending entry with enabled
        // '0'.
        String distinctSyncTableSql = String.format(Locale.CHINA, "select distinct(tblname) as tblname from %s where enabled='0'", KSYNC_MODIFY_TABLENAME);
        List<String> dataModifyTableNames = querySingleField(distinctSyncTableSql, "tblname");
        for (Tbl tbl : uploadTables) {
            String tableName = tbl.getTbl_name();
            // A table with no pending entries is left out of the map entirely rather than mapped
            // to an empty list.
            if (!dataModifyTableNames.contains(tableName)) {
                continue;
            }
            String pk = tbl.getPk_name();
            // The IN subquery returns each changed row once, however many log entries point to it;
            // a deleted row no longer exists, so its delete entries add no row here.
            String modifyDataSql = String.format(Locale.CHINA, "select * from %s where %s in (select pkvalue from %s where tblname=? and enabled='0');", tableName, pk, KSYNC_MODIFY_TABLENAME);
            List<Map<String, String>> modifyDatas = queryList(modifyDataSql, new String[]{tableName});
            allModifyDatas.put(tableName, modifyDatas);
        }

        return allModifyDatas;
    }

    public int getDBVersion() {
        // This is SQLite's user_version value, which Android uses as the schema version.
        return database.getVersion();
    }

    public void setVersion(int version) {
        database.setVersion(version);
    }

    public SQLiteDatabase getDatabase() {
        return database;
    }
}
