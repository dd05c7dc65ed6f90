/*
 * Sends a hardware id and version to a remote license server and returns its parsed answer, and
 * also offers a plain TCP probe of that server. The endpoint URL is fixed once, at class load,
 * from the devmode system property. obtainLicense builds the request through
 * LicenseKeyRequest.createInstance and serializes it to JSON with Jackson. It POSTs that JSON with
 * an Apache HttpClient, which uses a local truststore file when one loads, and maps the reply body
 * onto LicenseKeyResponse. isLicenseServerAvailable works apart from all this: it opens and closes
 * a socket to the fixed host and port without sending anything.
 */
package com.dalralix.licenseserver.client;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.dalralix.licenseserver.interchange.LicenseKeyRequest;
import com.dalralix.licenseserver.interchange.LicenseKeyResponse;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.security.KeyStore;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.BasicClientConnectionManager;
import org.apache.log4j.Logger;

/**
 * Class that issues requests to Skybot License Server.
 */
public class LicenseClient {
	
	private static final Logger LOGGER = Logger.getLogger( LicenseClient.class );
	/**
	 * The socket probe uses this host and the port below, and the port is also the registered
	 * https port. The POST target comes from URL alone, so in devmode the probe still checks this
	 * host rather than the one in URL.
	 */
	private static final String SkybotLicenseServer = "license-server.example";
	private static final int SkybotLicenseServerPort = 443;
	private static String URL;
	
	static {
		// The property is read once, when the class loads, so setting it later has no effect. The
		// check ignores case, and an absent property (null) selects the HTTPS URL.
		if("true".equalsIgnoreCase(System.getProperty("devmode"))) {
			URL = "http://dev-host.example:8002/SkybotLicenseServer/obtain";
		} else {
			URL = "https://license-server.example/SkybotLicenseServer/obtain";
		}		
	}
	
	public LicenseClient() {
	}
	
	/**
	 * Prepare LicenseKeyRequest with information about the server.
	 * 
	 * @param hwid Hardware Id.
	 * @param skybotVersion Skybot server version.
	 * @return Prepared request with all the necessary data.
	 */
	public static LicenseKeyRequest prepareRequest(String hwid, String skybotVersion) {
		return LicenseKeyRequest.createInstance(hwid, skybotVersion);
	}
	
	public static void main(String args[]) {
		try {
			// The probe returns true or throws, so this line can only print true; any failure goes
			// to the stack trace.
			boolean lsAvailable = isLicenseServerAvailable();
			System.out.println("License server is available: " + lsAvailable);
		} catch(Exception ex) {
			ex.printStackTrace();
		}
	}
	
	/**
	 * Check whether License server is available.
	 *
	 * @return true if it is.
	 * @throws IOException in case of an error.
	 */
	public static boolean isLicenseServerAvailable() throws IOException {
		boolean isConnected = false;
		Socket soc = null;
		
		// Every failure in the connect, including a timeout after 5000 ms or a refusal, leaves as
		// an IOException, so the method never returns false.
		try {
			soc = new Socket();
			InetSocketAddress isa = new InetSocketAddress(SkybotLicenseServer, SkybotLicenseServerPort);
			
			// Connect with timeout of 5 seconds.
			soc.connect(isa, 5000);
			
			isConnected = true;
		} catch(UnknownHostException uhex) {
			// A failed name lookup gets its own message; every other failure falls to the generic
			// catch below.
			String errorMsg = "Unknown license server '" + SkybotLicenseServer + 
												"' port '" + SkybotLicenseServerPort + "'.";
			throw new IOException(errorMsg, uhex);
		} catch (Exception ex) {
			String errorMsg = "Unable to connect to license server '" + SkybotLicenseServer + 
					"' port '" + SkybotLicenseServerPort + "'.";
			throw new IOException(errorMsg, ex);
		} finally {
			// soc stays null only if the Socket constructor itself failed. On success the socket
			// is closed too, since only reachability is wanted.
			if(soc != null) {
				try {
					soc.close();
				} catch (Exception ex) {
					/* Nothing we can do here. */
				}
			}
		}
		
		return isConnected;
	}
	
	/**
	 * Obtain license from Skybot License Server.
	 * 
	 * @param hwid Hardware Id.
	 * @param skybotVersion Skybot Server version. 
	 * @return Response that contains requested license(s).
	 * @throws IOException In case of communication problem with the server.
	 */
	public static LicenseKeyResponse obtainLicense(String hwid, String skybotVersion) throws IOException {
		return obtainLicense(prepareRequest(hwid, skybotVersion));
	}

	/**
	 * Obtain license from Skybot License Server.
	 * 
	 * @param licenseRequest Prepared license key request.
	 * @return Response contaning the requested license.
	 * @throws IOException in case of a communication error.
	 */
	public static LicenseKeyResponse obtainLicense(LicenseKeyRequest licenseRequest) throws IOException {
		char[] truststorePassword = null;
		// The relative name is resolved against the process's working directory. If the file is
		// absent, the default client with the JVM's default trust settings is used.
		String truststoreFile = "skybotSSL.jks";
		File tf = new File(truststoreFile);
		HttpClient client = null;
		
		LOGGER.debug("Using Keystore File: " + tf.getAbsolutePath());
		
		if (tf.exists()) {
			try {
				LOGGER.debug("Loading truststore: " + tf.getAbsolutePath());
				KeyStore truststore  = KeyStore.getInstance(KeyStore.getDefaultType());
				
				try (InputStream truststoreInput = new FileInputStream (tf)) {
					truststore.load (truststoreInput, truststorePassword);
				}
				
				LOGGER.debug("Truststore has " + truststore.size() + " keys");

				SchemeRegistry schemeRegistry = new SchemeRegistry();
				SSLSocketFactory lSchemeSocketFactory = new SSLSocketFactory(truststore);
			  // Registered as https with default port 443, so an https URL without a port goes
			  // there, and handshakes trust certificates chained to the loaded store's entries.
			  // http stays registered too, for the devmode URL.
			  schemeRegistry.register(new Scheme("https", SkybotLicenseServerPort, lSchemeSocketFactory));
			  schemeRegistry.register(new Scheme("http", 80, PlainSocketFactory.getSocketFactory()));
			  
				client = new DefaultHttpClient(new BasicClientConnectionManager(schemeRegistry));
			} catch (Exception ex) {
				LOGGER.error("Error loading truststore.", ex);
				client = new DefaultHttpClient();
			}
		} else {
			LOGGER.debug("Truststore not found!");
			client = new DefaultHttpClient();
		}
		
		LicenseKeyResponse licenseResponse = null;

		try {
			LOGGER.info("Connecting to license server: " + URL);
			HttpPost httpRequest = new HttpPost(URL);
			
			ObjectMapper mapper = new ObjectMapper();
			// Jackson writes the request's public getters, so the JSON carries hardwareId,
			// skybotVersion, systemEnv and systemProperties.
			String json = mapper.writeValueAsString(licenseRequest);
			
			LOGGER.debug("Sending JSON: " + json);
			StringEntity params = new StringEntity(json, "UTF-8");
            httpRequest.addHeader("content-type", "application/json");
            httpRequest.setEntity(params);
            
            // The HTTP status code is not inspected; whatever body comes back is handed to the
            // same mapper that wrote the request.
            HttpResponse httpResponse = client.execute(httpRequest);
            InputStream in = httpResponse.getEntity().getContent();
            
 			// Deserialize the response.
 			licenseResponse = mapper.readValue(in, LicenseKeyResponse.class);
  			// readValue yields null when the body is the JSON literal null, and that case is
  			// turned into an IOException here.
  			if(licenseResponse == null) {
  				throw new IOException("Invalid response received from the server.");
  			}
            
		} catch(IOException ex) {
			// IOExceptions, which include Jackson parse errors and HttpClient protocol errors, are
			// rethrown as they are so the catch below does not wrap them.
			throw ex;
		} catch(Exception ex) {
			// Any other exception, such as a NullPointerException from a response without an
			// entity, is wrapped so callers only ever see IOException.
			throw new IOException("Error communicating with the server", ex);
		} finally {
			// A new client is built on each call and shut down here, which closes its connection.
			// The body has already been read inside the try, so this must stay after parsing.
			client.getConnectionManager().shutdown();
		}

		return licenseResponse;
	}
}
