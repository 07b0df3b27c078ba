/*
 * Unit tests for OAuthSignature that check the header, signature, encoding and nonce helpers it
 * exposes. Each mediate test builds a fresh Synapse message context, fills it with the properties
 * mediate reads, runs it and inspects the "headerString" property it leaves behind. The
 * signed-header test parses nonce, timestamp and signature out of that header, rebuilds the
 * signature base string by hand and recomputes the signature with getSignature to compare.
 */
package com.obrira.oauth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.synapse.MessageContext;
import org.apache.synapse.config.SynapseConfiguration;
import org.apache.synapse.core.axis2.Axis2MessageContext;
import org.apache.synapse.core.axis2.Axis2SynapseEnvironment;
import org.junit.Test;

public class OAuthSignatureTest {

	private static final String URL = "https://123456.restlets.api.netsuite.com/app/site/hosting/restlet.nl";

	/**
	 * Package-visible and static so RunSequence can reuse the same bare Axis2-backed context with
	 * an empty configuration.
	 */
	static MessageContext newContext() throws Exception {
		SynapseConfiguration config = new SynapseConfiguration();
		return new Axis2MessageContext(new org.apache.axis2.context.MessageContext(), config,
				new Axis2SynapseEnvironment(config));
	}

	// Sets every property mediate reads, except that "tokenSecret" takes the given value or, for null, is left out.
	private static MessageContext contextWithEveryProperty(String tokenSecret) throws Exception {
		MessageContext context = newContext();
		String[] properties = { "netSuitUrl", URL, "netSuitAccnt", "123456", "netSuitConsumerKey", "ck",
				"netsuitTokenId", "tk", "consumerSecret", "cs", "tokenSecret", tokenSecret, "oauthSignatureMethod",
				"HMAC-SHA1", "oauthVersion", "1.0", "deploy", "1", "script", "my script" };
		// The array holds name/value pairs, so the loop steps by two; a null value skips
		// setProperty so the property is absent rather than null.
		for (int i = 0; i < properties.length; i += 2) {
			if (properties[i + 1] != null) {
				context.setProperty(properties[i], properties[i + 1]);
			}
		}
		return context;
	}

	@Test
	public void mediateLeavesSignedHeader() throws Exception {
		MessageContext context = contextWithEveryProperty("ts");
		assertTrue(new OAuthSignature().mediate(context));
		String header = (String) context.getProperty("headerString");
		// Group 1 is the ten-digit nonce, group 2 the timestamp and group 3 the signature, all
		// reused below to rebuild and check the base string.
		Matcher m = Pattern.compile("OAuth realm=\"123456\",oauth_consumer_key=\"ck\",oauth_nonce=\"(\\d{10})\","
				+ "oauth_signature_method=\"HMAC-SHA1\",oauth_timestamp=\"(\\d+)\",oauth_token=\"tk\","
				+ "oauth_version=\"1.0\",oauth_signature=\"(.+)\"").matcher(header);
		assertTrue(header, m.matches());
		// The timestamp is in seconds, so it is compared with currentTimeMillis divided by 1000,
		// allowing up to four seconds of drift.
		assertTrue(Math.abs(System.currentTimeMillis() / 1000 - Long.parseLong(m.group(2))) < 5);
		// Parameters appear sorted by name; "my script" becomes "my%20script" and is encoded again
		// as "my%2520script". The key "cs&ts" joins the consumer and token secrets.
		String base = "POST&https%3A%2F%2F123456.restlets.api.netsuite.com%2Fapp%2Fsite%2Fhosting%2Frestlet.nl&"
				+ "deploy%3D1%26oauth_consumer_key%3Dck%26oauth_nonce%3D" + m.group(1)
				+ "%26oauth_signature_method%3DHMAC-SHA1%26oauth_timestamp%3D" + m.group(2)
				+ "%26oauth_token%3Dtk%26oauth_version%3D1.0%26script%3Dmy%2520script";
		assertEquals(OAuthSignature.getSignature(base, "cs&ts"), m.group(3));
	}

	@Test
	public void mediateReportsMissingOrEmptyProperty() throws Exception {
		// An absent and an empty token secret give the same error text, and mediate still returns
		// true.
		for (String value : new String[] { null, "" }) {
			MessageContext context = contextWithEveryProperty(value);
			assertTrue(new OAuthSignature().mediate(context));
			assertEquals("Error : Invalid parameters sent,  null or empty parameter not accepted",
					context.getProperty("headerString"));
		}
	}

	@Test
	public void getSignatureIsEncodedHmacSha1() throws Exception {
		// printf 'POST&https%3A%2F%2Fexample.com&a%3D1' | openssl dgst -sha1 -hmac 'cs&ts' -binary | base64
		assertEquals("NLEve%2Ba3xr1Pq%2FCOxzDKLsF6KJg%3D",
				OAuthSignature.getSignature("POST&https%3A%2F%2Fexample.com&a%3D1", "cs&ts"));
	}

	@Test
	public void encodePercentEncodes() throws Exception {
		// Worked example: the two-byte UTF-8 é becomes %C3%A9, * becomes %2A and ~ is left as is.
		assertEquals("a%20b%26c%3Dd%2F%C3%A9%2A~", OAuthSignature.encode("a b&c=d/\u00e9*~"));
	}

	@Test
	public void createRandomIntegerStaysWithinBounds() {
		Random random = new Random();
		assertEquals("7", OAuthSignature.createRandomInteger(7, 7L, random));
		for (int i = 0; i < 100; i++) {
			// These bounds yield ten-digit numbers, the same width the header regex expects for
			// the nonce.
			long n = Long.parseLong(OAuthSignature.createRandomInteger(1000000000, 9999999999L, random));
			assertTrue(n >= 1000000000L && n <= 9999999999L);
		}
	}

	@Test(expected = IllegalArgumentException.class)
	public void createRandomIntegerRejectsStartAboveEnd() {
		OAuthSignature.createRandomInteger(2, 1L, new Random());
	}
}
