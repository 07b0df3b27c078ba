/*
 * Builds a signed OAuth 1.0 Authorization header for a POST call inside a Synapse mediation flow.
 * mediate reads the request URL, account, consumer and token data and secrets from message-context
 * properties, and generates a fresh nonce and timestamp. It then builds the signature base string,
 * signs it with HMAC-SHA1 through getSignature, and writes either the header or an error text to
 * the "headerString" property.
 */
package com.obrira.oauth;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Random;

import javax.crypto.Mac;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.binary.Base64;
import org.apache.synapse.MessageContext;
import org.apache.synapse.mediators.AbstractMediator;

public class OAuthSignature extends AbstractMediator {

	private static final String HMAC_SHA1 = "HmacSHA1";
	private static final String ENC = "UTF-8";
	private static Base64 base64 = new Base64();

	public boolean mediate(MessageContext context) {
		String signature = "";
		String headerString = "";
		String baseString = "";
		String sigString = "";
		// Bounds for the nonce, so it is always a ten-digit number from 1000000000 to 9999999999.
		int START = 1000000000;
		long END = 9999999999L;

		String deploy = (String) context.getProperty("deploy");
		String script = (String) context.getProperty("script");
		String netSuitUrl = (String) context.getProperty("netSuitUrl");
		String netSuitAccnt = (String) context.getProperty("netSuitAccnt");
		String netSuitConsumerKey = (String) context.getProperty("netSuitConsumerKey");
		String netsuitTokenId = (String) context.getProperty("netsuitTokenId");
		String oauthNonce = (String) context.getProperty("oauthNonce");
		String oauthSignatureMethod = (String) context.getProperty("oauthSignatureMethod");
		String oauthVersion = (String) context.getProperty("oauthVersion");
		String consumerSecret = (String) context.getProperty("consumerSecret");
		String tokenSecret = (String) context.getProperty("tokenSecret");
		try {
			Random random = new SecureRandom();
			// Any nonce supplied in the context is replaced by a newly generated one before the
			// check below runs.
			oauthNonce = createRandomInteger(START, END, random);
			// Seconds since the epoch; for example, 1700000000123 ms divided by 1000 gives
			// "1700000000".
			String oauthTimestamp = String.valueOf(System.currentTimeMillis() / 1000);

			if (netSuitUrl == null ||

					netSuitUrl.isEmpty()

					|| netSuitAccnt == null

							|| netSuitAccnt.isEmpty()

							|| netSuitConsumerKey == null

									|| netSuitConsumerKey.isEmpty()

									|| netsuitTokenId == null

											|| netsuitTokenId.isEmpty()

											|| oauthNonce == null

													|| oauthNonce.isEmpty()

													|| oauthSignatureMethod == null

															|| oauthSignatureMethod.isEmpty()

															|| oauthVersion == null

																	|| oauthVersion.isEmpty()

																	|| consumerSecret == null

																			|| consumerSecret.isEmpty()

																			|| tokenSecret == null

																					|| tokenSecret.isEmpty()) {

				// Nothing is signed here, but the error text still goes to the same property and
				// the method still returns true, so later steps must tell the two apart.
				headerString = "Error : Invalid parameters sent,  null or empty parameter not accepted";

			} else {

				// Parameters stay in alphabetical order so the signed string matches the one the
				// server rebuilds; each value is encoded, then the joined parameter string again.
				baseString = "POST&" + encode(netSuitUrl) + "&"

						+ encode(("deploy=" + encode(String.valueOf(deploy)) + "&"

								+ "oauth_consumer_key=" + encode(netSuitConsumerKey) + "&"

								+ "oauth_nonce=" + encode(oauthNonce) + "&"

								+ "oauth_signature_method=" + encode(oauthSignatureMethod) + "&"

								+ "oauth_timestamp=" + encode(oauthTimestamp) + "&"

								+ "oauth_token=" + encode(netsuitTokenId) + "&"

								+ "oauth_version=" + encode(oauthVersion) + "&"

								+ "script=" + encode(String.valueOf(script))

						));

				// The signing key is the encoded consumer secret and the encoded token secret
				// joined by "&".
				sigString = encode(consumerSecret) + "&" + encode(tokenSecret);

				signature = getSignature(baseString, sigString);

				// Values are quoted but not encoded again; the signature is already
				// percent-encoded by getSignature.
				headerString =

						"OAuth " + "realm=" + "\"" + netSuitAccnt + "\"" + Constants.COMMA

						+

						"oauth_consumer_key=" + "\"" + netSuitConsumerKey + "\"" + Constants.COMMA

						+

						"oauth_nonce=" + "\"" + oauthNonce + "\"" + Constants.COMMA

						+

						"oauth_signature_method=" + "\"" + oauthSignatureMethod + "\"" + Constants.COMMA

						+

						"oauth_timestamp=" + "\"" + oauthTimestamp + "\"" + Constants.COMMA

						+

						"oauth_token=" + "\"" + netsuitTokenId + "\"" + Constants.COMMA

						+

						"oauth_version=" + "\"" + oauthVersion + "\"" + Constants.COMMA

						+

						"oauth_signature=" + "\"" + signature + "\"";

			}

		} catch (

		InvalidKeyException | UnsupportedEncodingException | NoSuchAlgorithmException | IllegalArgumentException e) {

			e.printStackTrace();

			// The error message takes the place of the header, so a failed signing never stops the
			// flow.
			headerString = "An error occurred : " + e.getMessage();

		}

		context.setProperty("headerString", headerString);

		return true;

	}

	/**
	 * Returns the Base64 form of the HMAC-SHA1 digest, percent-encoded. The 20-byte digest gives
	 * 28 Base64 characters ending in "=", and encode turns that into "%3D", "+" into "%2B" and "/"
	 * into "%2F".
	 */
	public static String getSignature(String base, String sigString)

			throws UnsupportedEncodingException, NoSuchAlgorithmException, InvalidKeyException {

		byte[] keyBytes = sigString.getBytes(ENC);

		SecretKey key = new SecretKeySpec(keyBytes, HMAC_SHA1);

		Mac mac = Mac.getInstance(HMAC_SHA1);

		mac.init(key);

		String sign = new String(base64.encode(mac.doFinal(base.getBytes(ENC))), ENC).trim();

		return encode(sign);

	}

	public static String encode(String url) throws UnsupportedEncodingException {

		// OAuth percent-encoding: a space becomes "%20", "*" becomes "%2A" and "~" stays.
		String encodeURL = URLEncoder.encode(url, ENC).replace("+", "%20").replace("*", "%2A").replace("%7E", "~");

		return encodeURL;

	}

	public static String createRandomInteger(int aStart, long aEnd, Random aRandom)

			throws IllegalArgumentException {

		if (aStart > aEnd) {

			throw new IllegalArgumentException("Start cannot exceed End.");

		}

		// Inclusive range: 9999999999 - 1000000000 + 1 = 9000000000 values.
		long range = aEnd - aStart + 1;

		// nextDouble is in [0, 1), so fraction runs from 0 to 8999999999; for example, 0.5 gives
		// 4500000000, which becomes 5500000000 once the start is added.
		long fraction = (long) (range * aRandom.nextDouble());

		long randomNumber = fraction + aStart;

		return Long.toString(randomNumber);

	}

}
