/*
 * Stand-in for the host's configuration tree service, which no registry serves: a small
 * in-memory version with only what the persistence component calls.
 */
package com.prosyst.mbs.services.configtree;

import java.util.HashMap;
import java.util.Map;

public class ConfigTreeAdmin {

	private final Map<String, Configurable> configurables = new HashMap<String, Configurable>();

	/** Holds an empty configurable for each name. */
	public ConfigTreeAdmin(String... names) {
		for (String name : names) {
			configurables.put(name, new MemoryConfigurable());
		}
	}

	/** The configurable of that name, or null: a lookup creates nothing. */
	public Configurable getConfigurable(String name) {
		return configurables.get(name);
	}
}
