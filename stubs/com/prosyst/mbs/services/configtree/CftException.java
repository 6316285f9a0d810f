/*
 * Stand-in for the host's configuration tree service, which no registry serves: a small
 * in-memory version with only what the persistence component calls.
 */
package com.prosyst.mbs.services.configtree;

public class CftException extends Exception {

	private static final long serialVersionUID = 1L;

	public CftException(String message) {
		super(message);
	}
}
