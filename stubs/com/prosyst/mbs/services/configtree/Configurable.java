/*
 * Stand-in for the host's configuration tree service, which no registry serves: a small
 * in-memory version with only what the persistence component calls.
 */
package com.prosyst.mbs.services.configtree;

public interface Configurable {

	/** The root node itself, so that changes made to it stay in the tree. */
	ConfigNode getConfig();

	/** The node reached by following the child names from the root, or null. */
	ConfigNode getConfig(String[] path);
}
