/*
 * An entity that the persistence service can store: it names the configurable that holds it and
 * the node it is stored under, and turns its values into a map.
 */
package com.welvera.osgi.fw.persistence.entity;

import java.util.Map;

public interface MappableEntity {

	String getConfigurable();

	String getNodeName();

	Map<String, Object> toMap();
}
