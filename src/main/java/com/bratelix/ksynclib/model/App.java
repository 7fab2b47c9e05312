/*
 * Configuration bean for one sync application: server database connection settings, paging and
 * field-name settings, file folders, and the Tbl entries it syncs. Beyond plain accessors,
 * getSyncTbls and getUploadTables filter the table list by tbl_name against the given names, the
 * upload variant also requiring upload "Y"; both build and return a new list, so callers can
 * change it without touching tbls.
 */
package com.bratelix.ksynclib.model;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class App {
	private int id;
	private String appid;
	private String jdbcurl;
	private String username;
	private String pwd;
	private String driver;
	private int page_size;
	private String modify_field;
	private String enabled_field;
	private String base_folder;
	private String down_folder;
	private String upload_folder;
	private int max_active;
	private int initial_size;
	/**
	 * Defaults to "Y" until setDebug is called.
	 */
	private String debug = "Y";
	/**
	 * Defaults to "single"; setSync_model ignores null, so the getter never returns null.
	 */
	private String sync_model = "single";
	/**
	 * Starts at 1 for a new instance.
	 */
	private int dbversion = 1;
	/**
	 * Starts empty so the filter methods return empty lists before setTbls; setTbls(null) would
	 * make them throw NullPointerException when iterating.
	 */
	private List<Tbl> tbls = new ArrayList<Tbl>();

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getAppid() {
		return appid;
	}

	public void setAppid(String appid) {
		this.appid = appid;
	}

	public String getJdbcurl() {
		return jdbcurl;
	}

	public void setJdbcurl(String jdbcurl) {
		this.jdbcurl = jdbcurl;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getPwd() {
		return pwd;
	}

	public void setPwd(String pwd) {
		this.pwd = pwd;
	}

	public String getDriver() {
		return driver;
	}

	public void setDriver(String driver) {
		this.driver = driver;
	}

	public int getPage_size() {
		return page_size;
	}

	public void setPage_size(int page_size) {
		this.page_size = page_size;
	}

	public String getModify_field() {
		return modify_field;
	}

	public void setModify_field(String modify_field) {
		this.modify_field = modify_field;
	}

	public String getEnabled_field() {
		return enabled_field;
	}

	public void setEnabled_field(String enabled_field) {
		this.enabled_field = enabled_field;
	}

	public String getBase_folder() {
		return base_folder;
	}

	public void setBase_folder(String base_folder) {
		this.base_folder = base_folder;
	}

	public String getDown_folder() {
		return down_folder;
	}

	public void setDown_folder(String down_folder) {
		this.down_folder = down_folder;
	}

	public String getUpload_folder() {
		return upload_folder;
	}

	public void setUpload_folder(String upload_folder) {
		this.upload_folder = upload_folder;
	}

	public int getMax_active() {
		return max_active;
	}

	public void setMax_active(int max_active) {
		this.max_active = max_active;
	}

	public int getInitial_size() {
		return initial_size;
	}

	public void setInitial_size(int initial_size) {
		this.initial_size = initial_size;
	}

	public int getDbversion() {
		return dbversion;
	}

	public void setDbversion(int dbversion) {
		this.dbversion = dbversion;
	}

	public String getDebug() {
		return debug;
	}

	public void setDebug(String debug) {
		this.debug = debug;
	}

	/**
	 * 同步模式，默认 single
	 * @return sync_model
	 */
	public String getSync_model() {
		return sync_model;
	}

	public void setSync_model(String sync_model) {
		if (sync_model != null)
			this.sync_model = sync_model;
	}

	/**
	 * Matching is exact and case-sensitive; e.g. names ("a","b") against tables a and c returns
	 * [a]. A null or empty argument returns every table. Output follows tbls order, and repeated
	 * names in the argument do not repeat tables.
	 */
	public List<Tbl> getSyncTbls(String... tableAlias) {

		List<Tbl> _syncTables = new ArrayList<Tbl>();
		if (tableAlias != null && tableAlias.length > 0) {
			List<String> configTableName = Arrays.asList(tableAlias);
			for (Tbl tbl : tbls) {
				if (configTableName.contains(tbl.getTbl_name()))
					_syncTables.add(tbl);
			}
		} else {
			_syncTables.addAll(tbls);
		}
		return _syncTables;
	}

	public void setTbls(List<Tbl> tbls) {
		// Stores the given list itself, so later changes to that list show up in every filter
		// call.
		this.tbls = tbls;
	}

	/**
	 * Case-insensitive lookup that returns the stored spelling, e.g. "USER" against a table named
	 * "user" returns "user"; with no match, including a null argument, the input is returned
	 * unchanged.
	 */
	public String getTblAliasByTblName(String tblName) {
		for (Tbl tbl : tbls) {
			if (tbl.getTbl_name() != null && !tbl.getTbl_name().isEmpty() && tbl.getTbl_name().equalsIgnoreCase(tblName))
				return tbl.getTbl_name();
		}
		return tblName;
	}

	/**
	 * Names are matched case-sensitively but the upload flag case-insensitively; since Tbl
	 * defaults upload to "N", a table is only returned after its flag is set to "Y" or "y".
	 */
	public List<Tbl> getUploadTables(String... tableAlias) {

		List<Tbl> _syncTables = new ArrayList<Tbl>();
		if (tableAlias != null && tableAlias.length > 0) {
			List<String> configTableName = Arrays.asList(tableAlias);
			for (Tbl tbl : tbls) {
				/**
				 * 只有配置了上传并且表名在指定列表中的表才会上传
				 */
				if ("Y".equalsIgnoreCase(tbl.getUpload()) && configTableName.contains(tbl.getTbl_name()))
					_syncTables.add(tbl);
			}
		} else
			/**
			 * 只上传配置了可以上传的表
			 */
			for (Tbl tbl : tbls) {
				if ("Y".equalsIgnoreCase(tbl.getUpload())) {
					_syncTables.add(tbl);
				}
			}
		return _syncTables;
	}

	@Override
	public String toString() {
		// Lists the scalar fields only; sync_model and tbls are not included.
		return "App [id=" + id + ", appid=" + appid + ", jdbcurl=" + jdbcurl + ", username=" + username + ", pwd=" + pwd + ", driver=" + driver + ", page_size=" + page_size + ", modify_field=" + modify_field + ", enabled_field=" + enabled_field + ", base_folder=" + base_folder + ", down_folder=" + down_folder + ", upload_folder=" + upload_folder + ", max_active=" + max_active + ", initial_size=" + initial_size + ", debug=" + debug + ", dbversion=" + dbversion + "]";
	}
}
