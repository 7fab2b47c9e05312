/*
 * Checked exception for sync failures, built from nothing, a message, a cause, or a code with a
 * message.
 */
package com.bratelix.ksynclib.exception;

public class KSyncException extends Exception {
	private static final long serialVersionUID = 1L;

	public KSyncException() {
		super();
	}

	public KSyncException(String detail) {
		super(detail);
	}

	public KSyncException(Exception ex) {
		super(ex);
	}

	/**
	 * errorCode is accepted but not stored; only the message is kept.
	 */
	public KSyncException(int errorCode, String message) {
		super(message);
	}
}
