package com.tencent.tbds.sdk.plugin;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class TbdsAuthenticatorTest {
	
	@Test
	public void signatureIsUrlEncodedBase64OfHmacSha1() {
		// printf '%s' id1500000000000123 | openssl dgst -sha1 -hmac mykey -binary | base64
		assertEquals("FyjUfgJ9%2FUTIchStlsuwD22Qi%2BU%3D",
				TbdsAuthenticator.generateSignature("id", 1500000000000L, 123, "mykey"));
	}
}
