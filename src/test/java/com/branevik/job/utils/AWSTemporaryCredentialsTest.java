/*
 * Tests the request signing and role assumption used for temporary cloud credentials. The first
 * test compares one signature with a known signing case and checks how region names are taken from
 * hosts and how queries are put in canonical order. The second starts a local HTTP server in place
 * of STS, with its address taken from a system property, and records each request's body and
 * Authorization header. An allowed AssumeRole gets XML credentials back; a refused web-identity
 * call gets an error.
 */
package com.branevik.job.utils;

import static org.junit.jupiter.api.Assertions.*;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Properties;
import java.util.TreeMap;
import java.util.Vector;

import org.junit.jupiter.api.Test;

import com.branevik.client.URLConnection;
import com.sun.net.httpserver.HttpServer;

public class AWSTemporaryCredentialsTest {
	@Test
	public void signatureV4OfTheSpecsVanillaRequest() throws Exception {
		// AWS's SigV4 test suite, get-vanilla
		TreeMap<String, String> h = new TreeMap<String, String>();
		// A TreeMap, so the signed headers come out in sorted name order.
		h.put("host", "example.amazonaws.com");
		h.put("x-amz-date", "20150830T123600Z");
		assertEquals("AWS4-HMAC-SHA256 Credential=AKIDEXAMPLE/20150830/us-east-1/service/aws4_request, SignedHeaders=host;x-amz-date, Signature=5fa00fa31553b73ebf1942676e86291e8372ff2a2260956d9b8aae1d763fbf31",
				AWSSignature.authorization("GET", "/", "", h, "e3b0c44298fc1c149afbf4c8996fb92427ae41e4649b934ca495991b7852b855", "AKIDEXAMPLE", "wJalrXUtnFEMI/K7MDENG+bPxRfiCYEXAMPLEKEY", "us-east-1", "service", "20150830T123600Z"));
		// The region is the label after "sts" or "s3"; a host with none, like s3.amazonaws.com,
		// gives "".
		assertEquals("eu-west-1", AWSSignature.regionFromHost("sts.eu-west-1.amazonaws.com"));
		assertEquals("us-east-2", AWSSignature.regionFromHost("bucket.s3.us-east-2.amazonaws.com"));
		assertEquals("", AWSSignature.regionFromHost("s3.amazonaws.com"));
		// Parameters are sorted by name, so "b=x%20y&a=1" becomes "a=1&b=x%20y", and %20 is kept
		// as written.
		assertEquals("a=1&b=x%20y", AWSSignature.canonicalQuery("b=x+y&a=1".replace("+", "%20")));
	}

	@Test
	public void rolesAreAssumedAtSts() throws Exception {
		final Vector seen = new Vector();
		HttpServer sts = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		sts.createContext("/", x -> {
			String body = new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			// Each request is recorded as body|Authorization, in arrival order, for the checks
			// below.
			seen.addElement(body + "|" + x.getRequestHeaders().getFirst("Authorization"));
			byte[] b = (body.contains("RoleArn=arn%3Aaws%3Aiam%3A%3A1%3Arole%2Fok")
					? "<AssumeRoleResponse><AssumeRoleResult><Credentials><AccessKeyId>ASIA1</AccessKeyId><SecretAccessKey>s&amp;k</SecretAccessKey><SessionToken>tok</SessionToken><Expiration>2030-01-01T00:00:00Z</Expiration></Credentials></AssumeRoleResult></AssumeRoleResponse>"
					: "<ErrorResponse><Error><Code>AccessDenied</Code><Message>not allowed</Message></Error></ErrorResponse>").getBytes(StandardCharsets.UTF_8);
			// 200 only for the ok role; every other request gets 403 and the error XML.
			x.sendResponseHeaders(body.contains("role%2Fok") ? 200 : 403, b.length);
			x.getResponseBody().write(b);
			x.close();
		});
		sts.start();
		System.setProperty("crushmft.aws.sts_url", "http://127.0.0.1:" + sts.getAddress().getPort() + "/");
		try {
			Properties p = AWSTemporaryCredentials.assumeRole("eu-west-1", "arn:aws:iam::1:role/ok", "AKID", "secret", "Test", URLConnection.caOnly());
			assertEquals("ASIA1", p.getProperty("AccessKeyId"));
			// The XML entity &amp; in the reply is decoded to "&".
			assertEquals("s&k", p.getProperty("SecretAccessKey"));
			assertEquals("tok", p.getProperty("SessionToken"));
			String[] first = seen.elementAt(0).toString().split("\\|");
			assertTrue(first[0].startsWith("Action=AssumeRole&"));
			assertTrue(first[1].startsWith("AWS4-HMAC-SHA256 Credential=AKID/"));
			// The signature uses the region argument and the service "sts", and content-type is
			// among the signed headers.
			assertTrue(first[1].contains("/eu-west-1/sts/aws4_request, SignedHeaders=content-type;host;x-amz-date, Signature="));

			Exception e = assertThrows(Exception.class, () -> AWSTemporaryCredentials.assumeRoleWithWebIdentity("", "arn:aws:iam::1:role/no", "jwt.token", "Test", URLConnection.caOnly()));
			// The error is reported as "Error AWS: <Code>: <Message>", taken from the error XML.
			assertEquals("Error AWS: AccessDenied: not allowed", e.getMessage());
			String[] second = seen.elementAt(1).toString().split("\\|");
			assertTrue(second[0].contains("Action=AssumeRoleWithWebIdentity") && second[0].contains("WebIdentityToken=jwt.token"));
			// The header is missing, so getFirst gives null and the concatenation records "null":
			// the web-identity request is sent unsigned.
			assertEquals("null", second[1]);
		} finally {
			// Clears the property so later tests use the real STS address.
			System.clearProperty("crushmft.aws.sts_url");
			sts.stop(0);
		}
	}
}
