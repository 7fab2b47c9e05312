/*
 * Per-table sync settings: table name, key column, condition and column strings, owning appid, and
 * Y/N flags for download and upload. A new instance is download-on, upload-off;
 * App.getUploadTables returns only tables whose upload value is "Y" ignoring case.
 */
package com.bratelix.ksynclib.model;

public class Tbl {
	private int id;
	private String pk_name;
	private String tbl_name;
	private String tbl_condition;
	private String tbl_column;
	private String appid;
	/**
	 * down starts "Y" and upload "N", so a table is download-only until setUpload("Y") is called.
	 */
	private String down = "Y",upload="N";

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getPk_name() {
		return pk_name;
	}

	public void setPk_name(String pk_name) {
		this.pk_name = pk_name;
	}

	public String getTbl_name() {
		return tbl_name;
	}

	/**
	 * App matches against this value, exactly in its filter methods and ignoring case in
	 * getTblAliasByTblName.
	 */
	public void setTbl_name(String tbl_name) {
		this.tbl_name = tbl_name;
	}

	public String getTbl_condition() {
		return tbl_condition;
	}

	public void setTbl_condition(String tbl_condition) {
		this.tbl_condition = tbl_condition;
	}

	public String getTbl_column() {
		return tbl_column;
	}

	public void setTbl_column(String tbl_column) {
		this.tbl_column = tbl_column;
	}

	public String getAppid() {
		return appid;
	}

	public void setAppid(String appid) {
		this.appid = appid;
	}

	public String getDown() {
		return down;
	}

	public void setDown(String down) {
		this.down = down;
	}

	/**
	 * 是否定义为需要通过上传表
	 */
	public String getUpload() {
		return upload;
	}

	/**
	 * Any value other than "Y" or "y", including null, keeps the table out of App.getUploadTables.
	 */
	public void setUpload(String upload) {
		this.upload = upload;
	}

}
