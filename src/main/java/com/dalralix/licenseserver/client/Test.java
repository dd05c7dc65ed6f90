/*
 * Command-line driver: it builds a request from a given hardware id and version, prints the
 * environment and properties that request carries, sends it, and prints the server's result,
 * message and licenses.
 */
package com.dalralix.licenseserver.client;

import com.dalralix.licenseserver.interchange.LicenseKeyRequest;
import com.dalralix.licenseserver.interchange.LicenseKeyResponse;

import java.util.List;
import java.util.Map;

import org.apache.commons.collections.CollectionUtils;

public class Test {
	public static void main(String[] args) throws Exception {
		if(args.length < 2) {
			System.out.println("Gimme a pretend Hardware ID and Skybot Version");
			return;
		}
		
		// Pass it something
		String hwid = args[0];
		String version = args[1];
		
		// Prepare license request
		LicenseKeyRequest lrequest = LicenseClient.prepareRequest(hwid, version);
		
		// Dump stuff
		dump(lrequest.getSystemEnv());
		// These maps were already reduced by createInstance, so only the listed keys appear.
		dump(lrequest.getSystemProperties());
		
		// Send to license server.
		LicenseKeyResponse lresponse = LicenseClient.obtainLicense(lrequest);
		
		// Dump stuff
		System.out.println("Result= " + lresponse.getResult());
		System.out.println("Message= " + lresponse.getMessage());
		
		List<String> list = lresponse.getLicenses(); 
		// isNotEmpty treats a null list as empty too, so a reply without licenses prints nothing
		// here.
		if(CollectionUtils.isNotEmpty(list)) {
			for(String info : list) {
				// license info..
				System.out.println("License = " + info);
			}
		}
	}
	
	/**
	 * Takes a raw Map so that it accepts both the String map and Properties.
	 */
	private static void dump(Map map) {
		for(Object key : map.keySet()) {
			System.out.println(key.toString() + " = " + map.get(key));
		}
	}
}
