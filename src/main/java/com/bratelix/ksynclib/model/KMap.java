/*
 * HashMap from string keys to values, with a helper that reads any value as text.
 */
package com.bratelix.ksynclib.model;

import java.util.HashMap;

public class KMap extends HashMap<String, Object> {

	private static final long serialVersionUID = 1L;
	
	/**
	 * String.valueOf(Object) yields the text "null" for a missing key or null value, never a null
	 * reference.
	 */
	public String getString(String pk_name){
		return String.valueOf(this.get(pk_name));
	}

}
