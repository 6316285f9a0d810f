/*
 * Checked failure raised by PersistenceService writes, with an optional underlying cause.
 */
package com.welvera.osgi.fw.persistence.service.exception;

public class PersistenceException extends Exception {

	private static final long serialVersionUID = 1L;

	public PersistenceException(String message) {
		super(message);
	}

	public PersistenceException(String message, Throwable cause) {
		super(message, cause);
	}
}
