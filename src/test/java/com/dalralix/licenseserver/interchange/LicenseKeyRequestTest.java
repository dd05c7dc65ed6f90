/*
 * Checks that LicenseKeyRequest.createInstance copies only listed environment keys and a filtered
 * set of system properties, leaving the JVM's own properties unchanged.
 */
package com.dalralix.licenseserver.interchange;

import static org.junit.Assert.*;

import java.util.Arrays;
import java.util.HashSet;

import org.junit.Test;

public class LicenseKeyRequestTest {

	@Test
	public void createInstanceKeepsOnlyListedKeysAndLeavesJvmPropertiesAlone() {
		LicenseKeyRequest request = LicenseKeyRequest.createInstance("HW-1", "2.5");

		// containsAll passes when the map holds any subset of the three keys, including none.
		assertTrue(new HashSet<>(Arrays.asList("COMPUTERNAME", "HOSTNAME", "USERDOMAIN")).containsAll(request.getSystemEnv().keySet()));
		assertEquals(System.getProperty("os.name"), request.getSystemProperties().getProperty("os.name"));
		assertNull(request.getSystemProperties().getProperty("java.version"));
		assertNotNull(System.getProperty("java.version"));
	}
}
