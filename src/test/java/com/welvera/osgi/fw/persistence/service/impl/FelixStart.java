/*
 * Does the host's part: boots Felix with SCR, registers the configuration tree stand-in's admin
 * and installs the bundle, so that SCR creates the component from its descriptor. Arguments: the
 * SCR bundle's jar, then the project's bundle jar. Exits 1 when PersistenceService never appears.
 */
package com.welvera.osgi.fw.persistence.service.impl;

import com.prosyst.mbs.services.configtree.ConfigTreeAdmin;
import com.welvera.osgi.fw.persistence.service.PersistenceService;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.apache.felix.framework.Felix;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.ServiceReference;

public class FelixStart {

	public static void main(String[] args) throws Exception {
		Map<String, String> config = new HashMap<String, String>();
		config.put(Constants.FRAMEWORK_STORAGE, "target/felix-cache");
		config.put(Constants.FRAMEWORK_STORAGE_CLEAN, Constants.FRAMEWORK_STORAGE_CLEAN_ONFIRSTINIT);
		config.put(Constants.FRAMEWORK_SYSTEMPACKAGES_EXTRA, "com.prosyst.mbs.services.configtree,"
				+ "com.welvera.osgi.fw.persistence.entity,com.welvera.osgi.fw.persistence.service,"
				+ "com.welvera.osgi.fw.persistence.service.exception,com.welvera.osgi.fw.utils.collection,"
				+ "org.joda.time;version=2.12.7,org.slf4j;version=1.7.36");
		Felix felix = new Felix(config);
		felix.start();
		BundleContext context = felix.getBundleContext();
		context.registerService(ConfigTreeAdmin.class.getName(), new ConfigTreeAdmin("devices"), null);
		for (String jar : args) {
			context.installBundle(new File(jar).toURI().toString()).start();
		}
		ServiceReference<?>[] found = null;
		for (int i = 0; found == null && i < 50; i++) {
			Thread.sleep(100);
			found = context.getServiceReferences(PersistenceService.class.getName(),
					"(Persistence=ConfigTreeService)");
		}
		if (found != null) {
			System.out.println("PersistenceService registered, Persistence="
					+ found[0].getProperty("Persistence"));
		} else {
			System.out.println("PersistenceService never registered");
		}
		felix.stop();
		felix.waitForStop(5000);
		System.exit(found != null ? 0 : 1);
	}
}
