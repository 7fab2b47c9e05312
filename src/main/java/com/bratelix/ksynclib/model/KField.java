/*
 * Holds one column of a table description the server sends, as plain getters and setters over its
 * name, data type and key marker. Nothing is checked or derived.
 */
package com.bratelix.ksynclib.model;

/**
 * 服务器端"struct"中的一个字段: column_key为"PRI"时是主键
 */
public class KField {
	private String column_name;
	private String data_type;
	private String column_key;

	public String getColumn_name() {
		return column_name;
	}

	public void setColumn_name(String column_name) {
		this.column_name = column_name;
	}

	public String getData_type() {
		return data_type;
	}

	public void setData_type(String data_type) {
		this.data_type = data_type;
	}

	public String getColumn_key() {
		return column_key;
	}

	public void setColumn_key(String column_key) {
		this.column_key = column_key;
	}

}
