/*
 * Builds the payload sent to the license server: the caller's hardware id and version, plus copies
 * of selected environment variables and system properties. createInstance copies the live JVM maps
 * and filters each copy with reduce against a fixed key list, so the JVM's own maps stay
 * untouched.
 */
package com.dalralix.licenseserver.interchange;

import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

/**
 * Container class that carries all the information needed by the
 * Skybot License Server to produce a license key.
 */
public class LicenseKeyRequest {
	/**
	 * Names are matched exactly, case included. A key absent on this machine is simply left out,
	 * with no placeholder.
	 */
	private static final Set<String> ENV_KEYS = new HashSet<>(Arrays.asList("COMPUTERNAME", "HOSTNAME", "USERDOMAIN"));
	private static final Set<String> PROP_KEYS = new HashSet<>(Arrays.asList("sun.arch.data.model", "os.arch", "os.name", "os.version", 
			"user.country", "user.language", "user.timezone"));
	
	private String hardwareId;
	private String skybotVersion;
	private Map<String, String> systemEnv;
	private Properties systemProperties;
	
	/* *** Getters & Setters *** */
	
	public String getHardwareId() {
		return hardwareId;
	}
	
	public void setHardwareId(String hardwareId) {
		this.hardwareId = hardwareId;
	}
	
	public String getSkybotVersion() {
		return skybotVersion;
	}
	
	public void setSkybotVersion(String skybotVersion) {
		this.skybotVersion = skybotVersion;
	}
	
	public Map<String, String> getSystemEnv() {
		return systemEnv;
	}
	
	public void setSystemEnv(Map<String, String> systemEnv) {
		this.systemEnv = systemEnv;
	}
	
	public Properties getSystemProperties() {
		return systemProperties;
	}
	
	public void setSystemProperties(Properties systemProperties) {
		this.systemProperties = systemProperties;
	}
	
	/**
	 * Keeps only entries whose key's toString is in keySet. Removing through the iterator avoids
	 * ConcurrentModificationException. Example: keys PATH and HOSTNAME against ENV_KEYS leave only
	 * HOSTNAME.
	 */
	private static void reduce(Map map, Set<String> keySet) {
		Iterator iter = map.keySet().iterator();
		while (iter.hasNext()) {
			String key = iter.next().toString();
			if (!keySet.contains(key)) {
				iter.remove();
			}
		}
	}
	
	public static LicenseKeyRequest createInstance(String hardwareId, String skybotVersion) {
		LicenseKeyRequest lr = new LicenseKeyRequest();
		lr.hardwareId = hardwareId;
		lr.skybotVersion = skybotVersion;

		// Reduce ENV
		Map<String, String> envmap = new HashMap<String, String>(System.getenv());
		reduce(envmap, ENV_KEYS);
		lr.systemEnv = envmap;

		// Reduce Properties
		Properties sysProps = System.getProperties();
		Properties props = new Properties();
		// propertyNames also lists default values. Copying key by key means reduce edits this
		// copy, not the JVM's system properties.
		for (Enumeration e = sysProps.propertyNames(); e.hasMoreElements();) {
			String key = e.nextElement().toString();
			props.setProperty(key, sysProps.getProperty(key));
		}
		reduce(props, PROP_KEYS);
		lr.systemProperties = props;

		return lr;
	}
}
