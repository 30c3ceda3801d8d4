/*
 * Acts as a calling service for one round trip. It initializes the authenticator with the portal
 * host, port and module. It then signs a token for the current millisecond with a random nonce,
 * authenticates it and prints either the user or the refusal message.
 */
package com.tencent.tbds.sdk.plugin;

import com.tencent.tbds.rpc.portal.UserDocument;

import java.util.Random;

/**
 * Plays a calling service: sets up against the portal, signs a token for now and authenticates it.
 */
public class TbdsAuthenticatorExample {
	
	public static void main(String[] args) {
		if (args.length < 5) {
			System.out.println("usage: TbdsAuthenticatorExample portalHost portalPort module secureId secureKey");
			return;
		}
		TbdsAuthenticator.initialize(args[0], Integer.parseInt(args[1]), args[2]);
		long timestamp = System.currentTimeMillis();
		// nextInt(Integer.MAX_VALUE) yields a nonce from 0 to Integer.MAX_VALUE minus 1, never
		// negative.
		int nonce = new Random().nextInt(Integer.MAX_VALUE);
		String signature = TbdsAuthenticator.generateSignature(args[3], timestamp, nonce, args[4]);
		try {
			UserDocument user = TbdsAuthenticator.getInstance().authenticate(args[3], timestamp, nonce, signature);
			System.out.println("user: " + user.getName() + ", id: " + user.getId());
		}
		catch (AuthenticationException e) {
			System.out.println("refused: " + e.getMessage());
		}
	}
}
