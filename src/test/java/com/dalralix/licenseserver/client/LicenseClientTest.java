/*
 * Exercises LicenseClient against local servers on the loopback address: a bare socket on port 443
 * for the availability probe, and an HTTP server on port 8002 whose reply is built from the parsed
 * JSON request. The tests check that the request carries hardwareId and skybotVersion, that the
 * reply maps onto LicenseKeyResponse, that a JSON null reply is rejected, and that the Test
 * program prints its usage. Each test that starts a server stops it in a finally block, because
 * every one binds the same fixed port.
 */
package com.dalralix.licenseserver.client;

import static org.junit.Assert.*;
import static org.junit.Assume.assumeFalse;

import com.dalralix.licenseserver.interchange.LicenseKeyResponse;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.Arrays;
import java.util.function.Function;

import org.junit.Test;

public class LicenseClientTest {

	/** Serves on the dev URL's port; each reply is computed from the request by reply. */
	private static HttpServer serve(Function<JsonNode, String> reply) throws IOException {
		// Backlog 0 lets the system pick the queue length; creation fails if an earlier server
		// still holds port 8002.
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 8002), 0);
		server.createContext("/", exchange -> {
			// The body is encoded before the headers go out, so its exact byte length can be sent
			// as the content length.
			byte[] body = reply.apply(new ObjectMapper().readTree(exchange.getRequestBody())).getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		return server;
	}

	@Test
	public void probeSeesListeningServerAndReportsNoneListening() throws IOException {
		// Backlog 1 is enough: the operating system completes the probe's connection even though
		// accept is never called.
		try (ServerSocket listener = new ServerSocket(443, 1, InetAddress.getLoopbackAddress())) {
			assertTrue(LicenseClient.isLicenseServerAvailable());
		}
		// The listener was closed on leaving the try block, so nothing answers on port 443 here.
		IOException ex = assertThrows(IOException.class, LicenseClient::isLicenseServerAvailable);
		assertEquals("Unable to connect to license server 'license-server.example' port '443'.", ex.getMessage());
	}

	@Test
	public void obtainLicenseSendsRequestAndMapsReply() throws IOException {
		HttpServer server = serve(request -> "{\"result\":\"OK\",\"message\":\"" + request.get("hardwareId").asText()
				+ "/" + request.get("skybotVersion").asText() + "\",\"licenses\":[\"A\",\"B\"]}");
		try {
			LicenseKeyResponse response = LicenseClient.obtainLicense("HW-1", "2.5");
			assertEquals("OK", response.getResult());
			assertEquals("HW-1/2.5", response.getMessage());
			assertEquals(Arrays.asList("A", "B"), response.getLicenses());
		} finally {
			server.stop(0);
		}
	}

	@Test
	public void devmodeRequestWorksWithTruststorePresent() throws Exception {
		File tf = new File("skybotSSL.jks");
		// Skips the test when the file already exists, so an existing store is neither overwritten
		// nor deleted in the finally block.
		assumeFalse(tf.exists());
		KeyStore truststore = KeyStore.getInstance(KeyStore.getDefaultType());
		// Loading from null yields an empty store, which is then written to the file.
		truststore.load(null, null);
		try (FileOutputStream out = new FileOutputStream(tf)) {
			truststore.store(out, "changeit".toCharArray());
		}
		HttpServer server = serve(request -> "{\"result\":\"DENIED\"}");
		try {
			assertEquals("DENIED", LicenseClient.obtainLicense("HW-1", "2.5").getResult());
		} finally {
			server.stop(0);
			tf.delete();
		}
	}

	@Test
	public void nullReplyIsInvalidResponse() throws IOException {
		// The body is the JSON literal null, not an empty body.
		HttpServer server = serve(request -> "null");
		try {
			IOException ex = assertThrows(IOException.class, () -> LicenseClient.obtainLicense("HW-1", "2.5"));
			assertEquals("Invalid response received from the server.", ex.getMessage());
		} finally {
			server.stop(0);
		}
	}

	@Test
	public void testProgramPrintsUsageWithFewerThanTwoArguments() throws Exception {
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed, true));
		try {
			// Fully qualified because the imported JUnit Test annotation hides the program class
			// of the same name.
			com.dalralix.licenseserver.client.Test.main(new String[] { "HW-1" });
		} finally {
			System.setOut(out);
		}
		// trim drops the line separator printed after the message.
		assertEquals("Gimme a pretend Hardware ID and Skybot Version", printed.toString().trim());
	}
}
