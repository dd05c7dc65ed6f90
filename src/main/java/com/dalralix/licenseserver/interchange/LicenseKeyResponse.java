/*
 * The license server's answer, mapped from its JSON reply by LicenseClient.obtainLicense: a
 * result, a message, and the licenses granted, if any.
 */
package com.dalralix.licenseserver.interchange;

import java.util.List;

/**
 * Container class for the answer of the License Server to a LicenseKeyRequest.
 */
public class LicenseKeyResponse {
	private String result;
	private String message;
	private List<String> licenses;
	
	/* *** Getters & Setters *** */
	
	public String getResult() {
		return result;
	}
	
	public void setResult(String result) {
		this.result = result;
	}
	
	public String getMessage() {
		return message;
	}
	
	public void setMessage(String message) {
		this.message = message;
	}
	
	public List<String> getLicenses() {
		return licenses;
	}
	
	public void setLicenses(List<String> licenses) {
		this.licenses = licenses;
	}
}
