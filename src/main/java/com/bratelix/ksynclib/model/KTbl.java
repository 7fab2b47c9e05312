/*
 * Describes a table by name and KField column list and builds a SQLite create-table statement from
 * it. The constructor walks the fields once, recording the primary-key field and collecting column
 * names.
 */
package com.bratelix.ksynclib.model;

import java.util.ArrayList;
import java.util.List;

public class KTbl {
	private String tblName;
	private List<KField> fields = null;
	/**
	 * Filled only by the constructor; setFields does not refresh it.
	 */
	private List<String> fieldNames = new ArrayList<String>();
	private KField pkField = null;

	/**
	 * tblAliasName is not used; fields must be non-null because it is iterated immediately. If
	 * several fields are marked PRI, the last one becomes pkField.
	 */
	public KTbl(String tblName, String tblAliasName, List<KField> fields) {
		this.tblName = tblName;
		this.fields = fields;
		for (KField field : fields) {
			if ("PRI".equalsIgnoreCase(field.getColumn_key())) {
				this.pkField = field;
			}
			fieldNames.add(field.getColumn_name());
		}

	}

	/**
	 * Types are copied verbatim from data_type and names are not quoted; e.g. fields id INTEGER
	 * (PRI) and name TEXT in table t give "create table if not exists t(id INTEGER primary key
	 * ,name TEXT);".
	 */
	public String createSQLiteTableSQL() {
		StringBuilder sb = new StringBuilder(512);
		sb.append("create table if not exists ").append(tblName).append("(");
		for (KField field : fields) {
			if ("PRI".equalsIgnoreCase(field.getColumn_key())) {
				sb.append(field.getColumn_name()).append(" ").append(field.getData_type()).append(" primary key ");
			} else {
				sb.append(field.getColumn_name()).append(" ").append(field.getData_type());
			}
			sb.append(",");
		}
		// Removes the comma appended after the last column.
		sb.deleteCharAt(sb.length() - 1);
		sb.append(");");
		return sb.toString();
	}

	public String getTblName() {
		return tblName;
	}

	public void setTblName(String tblName) {
		this.tblName = tblName;
	}

	public List<KField> getFields() {
		return fields;
	}

	public void setFields(List<KField> fields) {
		this.fields = fields;
	}

	public KField getPkField() {
		return pkField;
	}

	public void setPkField(KField pkField) {
		this.pkField = pkField;
	}

}
