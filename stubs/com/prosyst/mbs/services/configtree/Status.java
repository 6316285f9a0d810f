/*
 * Stand-in for the host's configuration tree service, which no registry serves: a small
 * in-memory version with only what the persistence component calls.
 */
package com.prosyst.mbs.services.configtree;

public class Status {

	private final boolean ok;

	public Status(boolean ok) {
		this.ok = ok;
	}

	public boolean isOK() {
		return ok;
	}
}
