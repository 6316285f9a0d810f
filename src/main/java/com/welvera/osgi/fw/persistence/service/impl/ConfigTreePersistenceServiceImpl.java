/*
 * Stores entities in a configuration tree, where each named configurable holds a root node whose
 * children are entity nodes. Entities and nested maps are turned into trees of nodes with
 * setPropertiesInNode and read back as nested maps with the private getEntity, which reverses the
 * same layout. Each write stamps a "Last-Modified" property, in epoch milliseconds, on the written
 * node and then on its parent. getLastModified and getLastModifiedDateOfConfigurables read those
 * stamps back. All lookups go through the injected ConfigTreeAdmin, which the component runtime
 * sets through bindConfigTreeAdmin.
 */
package com.welvera.osgi.fw.persistence.service.impl;

import com.welvera.osgi.fw.persistence.entity.MappableEntity;
import com.welvera.osgi.fw.persistence.service.PersistenceService;
import com.welvera.osgi.fw.persistence.service.exception.PersistenceException;
import com.welvera.osgi.fw.utils.collection.CollectionUtils;
import com.prosyst.mbs.services.configtree.CftException;
import com.prosyst.mbs.services.configtree.ConfigNode;
import com.prosyst.mbs.services.configtree.ConfigTreeAdmin;
import com.prosyst.mbs.services.configtree.Configurable;
import com.prosyst.mbs.services.configtree.MemoryConfigurable;
import com.prosyst.mbs.services.configtree.Status;

import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Property;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.Service;
import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Component(name = "ConfigTreePersistenceServiceImpl")
@Service
@Property(label = "Persistence", name = "Persistence", value = "ConfigTreeService")
public class ConfigTreePersistenceServiceImpl implements PersistenceService {
	/**
	 * MessageFormat pattern whose {0} is filled with an entity class name, a node name or a
	 * configurable name, depending on the caller.
	 */
	private static final String LOG_PATTERN = "error occurs when adding/updating a entity :{0} in the configTree";

	private final Logger logger = LoggerFactory.getLogger(getClass());

	/**
	 * Injected by the component runtime through bindConfigTreeAdmin and cleared by
	 * unbindConfigTreeAdmin; every public method dereferences it.
	 */
	@Reference
	ConfigTreeAdmin configTreeAdmin;

	@Override
	public void addOrUpdateEntity(MappableEntity entity)
			throws PersistenceException {
		if (entity == null) {
			throw new PersistenceException(
					"error occurs when adding/updating a entity: entity is null");
		}
		// The configurable name selects which subtree of the configuration tree holds this
		// entity's node.
		String entityConfigurable = entity.getConfigurable();
		Configurable configurable = configTreeAdmin
				.getConfigurable(entityConfigurable);
		if (configurable == null) {
			throw new PersistenceException(
					"error occurs when adding/updating a entity :" + entity.getNodeName()
							+ " in configTree,  the configurable is null");
		}
		ConfigNode rootNode = getRootNode(
				configurable, entityConfigurable);
		// When the configurable has no root node, a detached empty node stands in as parent, so
		// the child is attached to a node that is not part of the tree.
		if (rootNode == null) {
			rootNode = new ConfigNode();
		}
		// One timestamp is shared by the entity node and its parent, so both report the same
		// modification time.
		Long lastModifiedDate = new DateTime().getMillis();
		ConfigNode nodeToSave = setPropertiesInNode(
				entity.toMap(), rootNode, configurable, entity.getNodeName());
		nodeToSave.setProperty("Last-Modified",
				lastModifiedDate);
		// Writes the entity node under the empty path, and a status that is not OK becomes a
		// PersistenceException naming the entity's simple class name.
		Status status = ((MemoryConfigurable) configurable).setConfig(
				new String[0], nodeToSave);
		if (!status.isOK()) {
			String errorMessage = MessageFormat.format(
					LOG_PATTERN, entity.getClass().getSimpleName());
			throw new PersistenceException(errorMessage);
		}
		// save last modified date
		setLastModifiedPropertyOnRootNode(rootNode, lastModifiedDate);

	}

	/**
	 * Builds a new node named nodeName from the map, attaches it to the given parent and returns
	 * it. Example: {"name":"a","addr":{"city":"x"},"note":null} yields a node with property name=a
	 * and a child "addr" holding city=x, while "note" is dropped.
	 */
	private ConfigNode setPropertiesInNode(
			Map<String, Object> map,
			ConfigNode rootNode,
			Configurable configurable, String nodeName) {
		ConfigNode entityNode = new ConfigNode(
				nodeName);
		for (Map.Entry<String, Object> entry : map.entrySet()) {
			if (entry.getValue() instanceof MappableEntity) {
				MappableEntity mappableEntity = (MappableEntity) entry
						.getValue();
				// Nested entities are flattened into maps and stored as child nodes named by their
				// key, attached to this new node rather than to the outer parent.
				setPropertiesInNode(mappableEntity.toMap(), entityNode,
						configurable, entry.getKey());
			} else if (entry.getValue() instanceof Map) {
				// properties with a complex structure are stored as child
				// nodes by repeating this method on the nested map
				setPropertiesInNode((Map<String, Object>) entry.getValue(),
						entityNode, configurable, entry.getKey());
			} else if (entry.getValue() != null) {
				// properties are saved in cft persistence only if their
				// value is not null
				entityNode.setProperty(entry.getKey(), entry.getValue());
			}
		}
		// The lookup of nodeName under the given parent chooses between replacing an existing
		// child of the parent and adding a new one.
		ConfigNode node = rootNode
				.getChild(nodeName);
		if (node != null) {// update case
			rootNode.replaceChild(entityNode);
		} else {// add case
			rootNode.addChild(entityNode);
		}
		return entityNode;
	}

	@Override
	public void deleteEntity(String entityNodeName, String entityConfigurable)
			throws PersistenceException {
		Configurable configurable = configTreeAdmin
				.getConfigurable(entityConfigurable);
		// A missing configurable is reported as an error rather than treated as nothing to delete.
		if (configurable == null) {
			throw new PersistenceException(
					"error occurs when deleting a entity :" + entityNodeName
							+ " in configTree,  the configurable is null");
		}
		// The entity is addressed as a direct child of the configurable's root, using a
		// one-element path.
		try {
			((MemoryConfigurable) configurable)
					.removeConfig(new String[] { entityNodeName });
		} catch (CftException ex) {
			throw new PersistenceException(
					"error occurs when deleting a entity of :"
							+ entityConfigurable + " with id " + entityNodeName
							+ " in the configTree", ex);
		}

		// set last modified date
		if (configurable.getConfig() != null) {
			// After a removal the root is stamped with the current time, so getLastModified(name,
			// null) reflects deletions too.
			setLastModifiedPropertyOnRootNode(configurable.getConfig(),
					new DateTime().getMillis());
		}

	}

	/**
	 * Returns the top node of the named configurable, or null after logging when the configurable
	 * does not exist; callers treat null as "no data".
	 */
	private ConfigNode getRootNode(
			Configurable configurable, String entityConfigurable) {
		if (configurable == null) {
			logger.error("No node with  the name {} found in the cta.",
					entityConfigurable);
			return null;
		}
		return configurable.getConfig();
	}

	/**
	 * Returns a map from each child node name under the root to that child's contents. A missing
	 * configurable yields an empty map, not null.
	 */
	@Override
	public Map<String, Map<String, Object>> getAllEntities(
			String entityConfigurable) {
		Configurable configurable = configTreeAdmin
				.getConfigurable(entityConfigurable);
		Map<String, Map<String, Object>> propertiesList = new HashMap<String, Map<String, Object>>();
		ConfigNode rootNode = getRootNode(
				configurable, entityConfigurable);
		if (rootNode != null) {
			for (ConfigNode entityNode : rootNode.children()) {
				propertiesList.put(entityNode.getName(), getEntity(entityNode));
			}
		}

		return propertiesList;
	}

	/**
	 * Returns a single-entry map keyed by nodeName, or null when either the configurable or the
	 * child node is absent.
	 */
	@Override
	public Map<String, Map<String, Object>> getEntity(String entityConfigurable,
			String nodeName) {
		Configurable configurable = configTreeAdmin
				.getConfigurable(entityConfigurable);
		ConfigNode rootNode = getRootNode(
				configurable, entityConfigurable);
		if (rootNode != null) {
			ConfigNode entityNode = rootNode
					.getChild(nodeName);
			if (entityNode != null) {
				Map<String, Map<String, Object>> nodeMap = new HashMap<String, Map<String, Object>>();
				nodeMap.put(nodeName, getEntity(entityNode));
				return nodeMap;
			}
		}
		return null;

	}

	/**
	 * A null nodeName reads the configurable-wide stamp on the root; otherwise the stamp of that
	 * child is read. Any missing level yields null.
	 */
	@Override
	public Long getLastModified(String entityConfigurable, String nodeName) {
		Configurable configurable = configTreeAdmin
				.getConfigurable(entityConfigurable);
		ConfigNode rootNode = getRootNode(
				configurable, entityConfigurable);
		if (rootNode == null) {
			return null;
		}
		ConfigNode nodeWithLastModifiedProperty = null;
		if (nodeName == null) {
			nodeWithLastModifiedProperty = rootNode;
		} else {
			nodeWithLastModifiedProperty = rootNode.getChild(nodeName);
		}

		if (nodeWithLastModifiedProperty == null) {
			return null;
		}
		// The stored value is cast to Long, which matches the values written by the methods here.
		return (Long) nodeWithLastModifiedProperty
				.getProperty("Last-Modified");
	}

	/**
	 * Reverses setPropertiesInNode: properties become map entries and child nodes become nested
	 * maps. Children are put after properties, so a child sharing a property's name replaces it. A
	 * null node gives an empty map.
	 */
	private Map<String, Object> getEntity(
			ConfigNode entityNode) {
		Map<String, Object> attributesMap = new HashMap<String, Object>();
		if (entityNode != null) {
			for (String key : entityNode.keys()) {
				// the last modified property is not returned
				if (!"Last-Modified".equals(key)) {
					attributesMap.put(key,
							entityNode.getProperty(key));
				}
			}
			for (ConfigNode childNode : entityNode.children()) {
				attributesMap.put(childNode.getName(), getEntity(childNode));
			}
		}
		return attributesMap;
	}

	@Override
	public void updateProperty(String configurableName, String nodeName,
			String propertyKey, Object value) throws PersistenceException {
		Configurable configurable = configTreeAdmin
				.getConfigurable(configurableName);
		if (configurable == null) {
			throw new PersistenceException(
					"error occurs when updating " + propertyKey + " a entity of :"
							+ configurableName + " in configTree,  the configurable is null");
		}

		ConfigNode rootNode = getRootNode(
				configurable, configurableName);
		if (rootNode == null) {
			rootNode = new ConfigNode();
		}

		// Stays null if the first write throws; the exception then leaves before the root is
		// stamped.
		Long lastModifiedDate = null;
		try {
			((MemoryConfigurable) configurable).setProperty(new String[] {nodeName}, propertyKey, value);
			lastModifiedDate = new DateTime().getMillis();
			((MemoryConfigurable) configurable).setProperty(new String[] { nodeName },
					"Last-Modified",
					lastModifiedDate);
		} catch (CftException e) {
			throw new PersistenceException(
					"error occurs when updating " + propertyKey
							+ " a entity of :" + configurableName + " with id "
							+ nodeName + " in the configTree with value :"
							+ value, e);
		}

		// save last modified date
		setLastModifiedPropertyOnRootNode(rootNode, lastModifiedDate);

	}

	/**
	 * Rebuilds the child nodeName below the node at path from data, removing the old child first.
	 * Example: path ["a","b"] and nodeName "c" give nodePath ["a","b","c"].
	 */
	@Override
	public void updateNode(String configurableName, String[] path, String nodeName,
			Map<String, Object> data) throws PersistenceException {
		Configurable configurable = configTreeAdmin
				.getConfigurable(configurableName);
		if (configurable == null) {
			throw new PersistenceException(
					"error occurs when updating node :" + nodeName
							+ " in configTree,  the configurable is null");
		}

		ConfigNode rootNode = configurable
				.getConfig(path);
		// If the parent path does not exist, the update is skipped silently with no exception.
		if (rootNode == null) {
			return;
		}
		String[] nodePath = new String[path.length + 1];
		System.arraycopy(path, 0, nodePath, 0, path.length);
		nodePath[nodePath.length - 1] = nodeName;
		
		// A failed removal is only logged, and the rebuild below goes ahead anyway.
		try {
			((MemoryConfigurable) configurable).removeConfig(nodePath);
		} catch (CftException e) {
			logger.error("Impossible to remove node", e);
		}
		Long lastModifiedDate = new DateTime().getMillis();
		ConfigNode nodeToSave = setPropertiesInNode(
				data, rootNode, configurable, nodeName);
		nodeToSave.setProperty("Last-Modified",
				lastModifiedDate);
		// The rebuilt node is written at the parent path, and a failing status raises a
		// PersistenceException carrying nodeName.
		Status status = ((MemoryConfigurable) configurable).setConfig(
				path, nodeToSave);
		if (!status.isOK()) {
			String errorMessage = MessageFormat.format(
					LOG_PATTERN, nodeName);
			throw new PersistenceException(errorMessage);
		}
		// save last modified date
		setLastModifiedPropertyOnRootNode(rootNode, lastModifiedDate);		

	}

	@Override
	public void deleteConfigurable(String configurableName)
			throws PersistenceException {
		Configurable configurable = configTreeAdmin
				.getConfigurable(configurableName);
		if (configurable == null) {
			throw new PersistenceException(
					"error occurs when deleting configurable :"
							+ configurableName + " in configTree,  the configurable is null");
		}
		// A null path is passed to remove the configurable's content as a whole. Unlike
		// deleteEntity, no stamp is written afterwards.
		try {
			((MemoryConfigurable) configurable)
					.removeConfig(null);
		} catch (CftException ex) {
			final String errorMessage = MessageFormat.format(
					LOG_PATTERN, configurableName);
			throw new PersistenceException(errorMessage, ex);
		}
		

	}

	/**
	 * Does nothing for a null node, which lets callers pass the result of getRootNode unchecked.
	 */
	private void setLastModifiedPropertyOnRootNode(
			ConfigNode rootNode,
			Long lastModifiedDate) throws PersistenceException {
		if (rootNode != null) {
			rootNode.setProperty("Last-Modified",
					lastModifiedDate);
		}

	}

	/**
	 * Returns the newest root stamp across the named configurables. Missing configurables or
	 * stamps are skipped. Example: stamps A=100, B=null, C=250 give 250, and a null or empty set
	 * gives null.
	 */
	@Override
	public Long getLastModifiedDateOfConfigurables(
			Set<String> configurableToScan) {
		Long lastModifiedDate = null;
		if (CollectionUtils.isNullOrEmpty(configurableToScan)) {
			return lastModifiedDate;
		}
		for (String configurableName : configurableToScan) {
			Long lastModifiedDateForConfigurable = getLastModified(
					configurableName, null);
			// A null result so far is replaced by the next value, even if that value is also null,
			// so a leading missing stamp does not hide later ones.
			if (lastModifiedDate == null) {
				lastModifiedDate = lastModifiedDateForConfigurable;
			} else if (lastModifiedDateForConfigurable != null) {
				lastModifiedDate = lastModifiedDate < lastModifiedDateForConfigurable ? lastModifiedDateForConfigurable
						: lastModifiedDate;
			}
		}

		return lastModifiedDate;
	}

	protected void bindConfigTreeAdmin(ConfigTreeAdmin configTreeAdmin) {
		this.configTreeAdmin = configTreeAdmin;
	}

	/**
	 * Clears the reference only if the instance passed in is the one held, so unbinding an old
	 * service after a new one was bound keeps the new one.
	 */
	protected void unbindConfigTreeAdmin(ConfigTreeAdmin admin) {
		if (this.configTreeAdmin == admin) {
			this.configTreeAdmin = null;
		}
	}
}
