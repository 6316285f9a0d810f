/*
 * Stand-in for the host's configuration tree service, which no registry serves: a small
 * in-memory version with only what the persistence component calls.
 */
package com.prosyst.mbs.services.configtree;

import java.util.Arrays;

public class MemoryConfigurable implements Configurable {

	private ConfigNode root = new ConfigNode();

	@Override
	public ConfigNode getConfig() {
		return root;
	}

	@Override
	public ConfigNode getConfig(String[] path) {
		ConfigNode node = root;
		for (int i = 0; node != null && i < path.length; i++) {
			node = node.getChild(path[i]);
		}
		return node;
	}

	/** Puts the node under the node at parentPath, replacing a child of the same name. */
	public Status setConfig(String[] parentPath, ConfigNode node) {
		ConfigNode parent = getConfig(parentPath);
		if (parent == null) {
			return new Status(false);
		}
		parent.replaceChild(node);
		return new Status(true);
	}

	/** Removes the node at path; a null path empties the whole configurable. */
	public void removeConfig(String[] path) throws CftException {
		if (path == null) {
			root = new ConfigNode();
			return;
		}
		ConfigNode parent = getConfig(Arrays.copyOf(path, path.length - 1));
		if (parent == null || parent.children.remove(path[path.length - 1]) == null) {
			throw new CftException("no node at " + Arrays.toString(path));
		}
	}

	public void setProperty(String[] path, String key, Object value) throws CftException {
		ConfigNode node = getConfig(path);
		if (node == null) {
			throw new CftException("no node at " + Arrays.toString(path));
		}
		node.setProperty(key, value);
	}
}
