/*
 * Stand-in for the host's configuration tree service, which no registry serves: a small
 * in-memory version with only what the persistence component calls.
 */
package com.prosyst.mbs.services.configtree;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

/** A named node holding properties and child nodes, each child under its own name. */
public class ConfigNode {

	private final String name;
	private final Map<String, Object> properties = new LinkedHashMap<String, Object>();
	final Map<String, ConfigNode> children = new LinkedHashMap<String, ConfigNode>();

	public ConfigNode() {
		this(null);
	}

	public ConfigNode(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public void setProperty(String key, Object value) {
		properties.put(key, value);
	}

	public Object getProperty(String key) {
		return properties.get(key);
	}

	public Collection<String> keys() {
		return new ArrayList<String>(properties.keySet());
	}

	public Collection<ConfigNode> children() {
		return new ArrayList<ConfigNode>(children.values());
	}

	public ConfigNode getChild(String childName) {
		return children.get(childName);
	}

	public void addChild(ConfigNode node) {
		replaceChild(node);
	}

	public void replaceChild(ConfigNode node) {
		children.put(node.getName(), node);
	}
}
