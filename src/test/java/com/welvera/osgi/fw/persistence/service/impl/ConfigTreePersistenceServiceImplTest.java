/*
 * Exercises ConfigTreePersistenceServiceImpl against the in-memory configuration tree. JUnit
 * builds a new instance for each test, so each test starts from a fresh admin and a lamp entity
 * that bind has just stored. Tests check what the service wrote by reading the tree through root,
 * and check what it reads by writing stamps straight into the tree. assertFails wraps the calls
 * that must throw PersistenceException.
 */
package com.welvera.osgi.fw.persistence.service.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.prosyst.mbs.services.configtree.ConfigNode;
import com.prosyst.mbs.services.configtree.ConfigTreeAdmin;
import com.welvera.osgi.fw.persistence.entity.MappableEntity;
import com.welvera.osgi.fw.persistence.service.exception.PersistenceException;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

public class ConfigTreePersistenceServiceImplTest {

	/**
	 * Only these three configurables exist, so any lookup of "unknown" returns null.
	 */
	private final ConfigTreeAdmin admin = new ConfigTreeAdmin("devices", "rooms", "empty");
	private final ConfigTreePersistenceServiceImpl service = new ConfigTreePersistenceServiceImpl();

	/**
	 * keysAndValues alternates key and value, and an odd count throws
	 * ArrayIndexOutOfBoundsException. Every entity belongs to "devices", and toMap returns the
	 * same map on each call.
	 */
	private static MappableEntity entity(final String nodeName, final Object... keysAndValues) {
		final Map<String, Object> map = new HashMap<String, Object>();
		for (int i = 0; i < keysAndValues.length; i += 2) {
			map.put((String) keysAndValues[i], keysAndValues[i + 1]);
		}
		return new MappableEntity() {
			public String getConfigurable() {
				return "devices";
			}

			public String getNodeName() {
				return nodeName;
			}

			public Map<String, Object> toMap() {
				return map;
			}
		};
	}

	/**
	 * Throws NullPointerException for a configurable the admin does not hold.
	 */
	private ConfigNode root(String configurable) {
		return admin.getConfigurable(configurable).getConfig();
	}

	/**
	 * Exists because Runnable cannot throw the checked PersistenceException.
	 */
	private interface Call {
		void run() throws PersistenceException;
	}

	/**
	 * If the call returns, fail throws an AssertionError, which the catch does not take, so the
	 * test fails.
	 */
	private static void assertFails(Call call) {
		try {
			call.run();
			fail("no PersistenceException");
		} catch (PersistenceException expected) {
		}
	}

	@Before
	public void bind() throws PersistenceException {
		service.bindConfigTreeAdmin(admin);
		// Mixes a plain value, a nested entity, a map and a null, so the test below can check how
		// each kind is stored.
		service.addOrUpdateEntity(entity("lamp", "power", 40, "socket", entity("ignored", "type", "E27"),
				"place", Collections.<String, Object>singletonMap("room", "hall"), "note", null));
	}

	@Test
	public void unbindClearsOnlyTheHeldAdmin() {
		// A different admin instance, even an empty one, leaves the held admin bound.
		service.unbindConfigTreeAdmin(new ConfigTreeAdmin());
		assertSame(admin, service.configTreeAdmin);
		service.unbindConfigTreeAdmin(admin);
		assertNull(service.configTreeAdmin);
	}

	@Test
	public void addOrUpdateEntityStoresNodesAndReplacesThem() throws PersistenceException {
		ConfigNode lamp = root("devices").getChild("lamp");
		assertEquals(40, lamp.getProperty("power"));
		// The nested entity becomes a child named by its key "socket", not by its own node name.
		assertEquals("E27", lamp.getChild("socket").getProperty("type"));
		assertEquals("hall", lamp.getChild("place").getProperty("room"));
		assertFalse(lamp.keys().contains("note"));
		// One write stamps the lamp node and the devices root with the same value.
		assertEquals(lamp.getProperty("Last-Modified"), root("devices").getProperty("Last-Modified"));

		// The stored lamp keeps only power and loses its socket and place children, so an update
		// replaces the whole node.
		service.addOrUpdateEntity(entity("lamp", "power", 60));
		lamp = root("devices").getChild("lamp");
		assertEquals(60, lamp.getProperty("power"));
		assertTrue(lamp.children().isEmpty());
		assertFails(() -> service.addOrUpdateEntity(null));
		// An admin without "devices" makes the store fail instead of creating the configurable.
		service.bindConfigTreeAdmin(new ConfigTreeAdmin());
		assertFails(() -> service.addOrUpdateEntity(entity("lamp", "power", 60)));
	}

	@Test
	public void getAllEntitiesReadsEveryNodeWithoutStamps() throws PersistenceException {
		service.addOrUpdateEntity(entity("fan", "speed", 2));
		Map<String, Map<String, Object>> all = service.getAllEntities("devices");
		assertEquals(2, all.size());
		assertEquals(2, all.get("fan").get("speed"));
		assertEquals("hall", ((Map<?, ?>) all.get("lamp").get("place")).get("room"));
		// Stamps are left out of the returned maps, and place comes back as a nested map.
		assertFalse(all.get("lamp").containsKey("Last-Modified"));
		// An unknown configurable yields an empty map, not null.
		assertTrue(service.getAllEntities("unknown").isEmpty());
	}

	@Test
	public void getEntityIsKeyedByNodeName() {
		Map<String, Map<String, Object>> lamp = service.getEntity("devices", "lamp");
		assertEquals(Collections.singleton("lamp"), lamp.keySet());
		assertEquals(40, lamp.get("lamp").get("power"));
		assertNull(service.getEntity("devices", "fan"));
	}

	@Test
	public void updatePropertyChangesItAndStampsTheNode() throws PersistenceException {
		// Zeroing the stamp first means the > 0 check can only pass if updateProperty writes a new
		// one.
		root("devices").getChild("lamp").setProperty("Last-Modified", 0L);
		service.updateProperty("devices", "lamp", "power", 75);
		assertEquals(75, root("devices").getChild("lamp").getProperty("power"));
		assertTrue(service.getLastModified("devices", "lamp") > 0L);
		assertFails(() -> service.updateProperty("devices", "fan", "power", 1));
		assertFails(() -> service.updateProperty("unknown", "lamp", "power", 1));
	}

	@Test
	public void updateNodeRebuildsTheChildBelowAPath() throws PersistenceException {
		service.updateNode("devices", new String[] { "lamp" }, "place", Collections.<String, Object>singletonMap("floor", 1));
		ConfigNode place = root("devices").getChild("lamp").getChild("place");
		assertEquals(1, place.getProperty("floor"));
		// The rebuilt place holds only the new data, so the old room key is gone.
		assertNull(place.getProperty("room"));

		// A missing parent throws nothing and creates nothing, while an unknown configurable
		// throws.
		service.updateNode("devices", new String[] { "fan" }, "place", Collections.<String, Object>singletonMap("floor", 2));
		assertNull(root("devices").getChild("fan"));
		assertFails(() -> service.updateNode("unknown", new String[0], "lamp", Collections.<String, Object>emptyMap()));
	}

	@Test
	public void deleteEntityRemovesTheNodeAndStampsTheRoot() throws PersistenceException {
		// The same zeroing, here at the root, which deleteEntity stamps.
		root("devices").setProperty("Last-Modified", 0L);
		service.deleteEntity("lamp", "devices");
		assertNull(root("devices").getChild("lamp"));
		assertTrue(service.getLastModified("devices", null) > 0L);
		// Deleting a node that is already gone fails.
		assertFails(() -> service.deleteEntity("lamp", "devices"));
		assertFails(() -> service.deleteEntity("lamp", "unknown"));
	}

	@Test
	public void deleteConfigurableEmptiesIt() throws PersistenceException {
		service.deleteConfigurable("devices");
		assertTrue(service.getAllEntities("devices").isEmpty());
		// Emptying also drops the root stamp, so the read returns null.
		assertNull(service.getLastModified("devices", null));
		assertFails(() -> service.deleteConfigurable("unknown"));
	}

	@Test
	public void getLastModifiedReadsTheRootOrTheNodeStamp() {
		root("devices").setProperty("Last-Modified", 5L);
		root("devices").getChild("lamp").setProperty("Last-Modified", 7L);
		// A null node name reads the root's stamp.
		assertEquals(Long.valueOf(5L), service.getLastModified("devices", null));
		assertEquals(Long.valueOf(7L), service.getLastModified("devices", "lamp"));
		assertNull(service.getLastModified("devices", "fan"));
		assertNull(service.getLastModified("unknown", null));
	}

	@Test
	public void getLastModifiedDateOfConfigurablesTakesTheNewestStamp() {
		root("devices").setProperty("Last-Modified", 250L);
		root("rooms").setProperty("Last-Modified", 100L);
		// "empty" has no stamp and does not stop the scan, and the result is the larger of 100 and
		// 250.
		assertEquals(Long.valueOf(250L), service.getLastModifiedDateOfConfigurables(
				new LinkedHashSet<String>(Arrays.asList("empty", "rooms", "devices"))));
		// An empty set gives null, not zero.
		assertNull(service.getLastModifiedDateOfConfigurables(Collections.<String>emptySet()));
	}
}
