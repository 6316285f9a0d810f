/*
 * Stores entities as named nodes of named configurables and reads them back as maps.
 */
package com.welvera.osgi.fw.persistence.service;

import com.welvera.osgi.fw.persistence.entity.MappableEntity;
import com.welvera.osgi.fw.persistence.service.exception.PersistenceException;

import java.util.Map;
import java.util.Set;

public interface PersistenceService {

	void addOrUpdateEntity(MappableEntity entity) throws PersistenceException;

	/**
	 * Takes the node name before the configurable, the reverse of the order in getEntity,
	 * getLastModified and updateProperty.
	 */
	void deleteEntity(String entityNodeName, String entityConfigurable)
			throws PersistenceException;

	Map<String, Map<String, Object>> getAllEntities(String entityConfigurable);

	/**
	 * In the tested implementation the result has one entry keyed by the node name, and it is null
	 * when the node is absent.
	 */
	Map<String, Map<String, Object>> getEntity(String entityConfigurable,
			String nodeName);

	Long getLastModified(String entityConfigurable, String nodeName);

	void updateProperty(String configurableName, String nodeName,
			String propertyKey, Object value) throws PersistenceException;

	/**
	 * path leads from the configurable's root to the parent of nodeName, so the node replaced is
	 * the child named nodeName below that parent.
	 */
	void updateNode(String configurableName, String[] path, String nodeName,
			Map<String, Object> data) throws PersistenceException;

	void deleteConfigurable(String configurableName) throws PersistenceException;

	/**
	 * The tested implementation returns the newest root stamp among the named configurables, or
	 * null for an empty set.
	 */
	Long getLastModifiedDateOfConfigurables(Set<String> configurableToScan);
}
