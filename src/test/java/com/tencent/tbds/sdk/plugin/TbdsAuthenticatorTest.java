/*
 * Tests the authenticator end to end against a Thrift portal server that starts once on a free
 * loopback port and serves keys from a temporary file. All tests share the one initialized
 * instance and the same key file, so a key appended by one test stays visible to the others.
 * Tokens are signed through generateSignature with a fixed nonce of 42. Refusals are checked by
 * looking for a substring in the exception message.
 */
package com.tencent.tbds.sdk.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.tencent.tbds.rpc.portal.PortalStub;
import com.tencent.tbds.rpc.portal.UserDocument;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;

import org.apache.thrift.server.TServer;
import org.apache.thrift.transport.TServerSocket;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * TbdsAuthenticator is one instance for the JVM: it is set up once here, against the portal stand-in.
 */
public class TbdsAuthenticatorTest {
	
	private static File keyFile;
	
	@BeforeClass
	public static void initializeAgainstPortalStub() throws Exception {
		keyFile = File.createTempFile("keys", ".txt");
		keyFile.deleteOnExit();
		// Each line lists secureId, secureKey, module, user, userId, enable and a last number. The
		// server matches modules ignoring case, so it returns the HIVE key for module hive, yet
		// the authenticator is expected to refuse it.
		append("hive-id hive-secret hive alice 1 true 600000\n"
				+ "off-id off-secret hive bob 2 false 600000\n"
				+ "case-id case-secret HIVE carol 3 true 600000\n"
				+ "all-id all-secret ALL admin 4 true 600000\n");
		// Port 0 lets the system choose a free port, which is read back below through
		// getLocalPort.
		TServerSocket socket = PortalStub.loopbackSocket(0);
		final TServer server = PortalStub.server(socket, keyFile);
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				server.serve();
			}
		});
		// Marked as a daemon so the blocking serve loop does not keep the JVM alive after the
		// tests finish.
		thread.setDaemon(true);
		thread.start();
		
		// getInstance must still return null here, before initialize has been called.
		assertNull(TbdsAuthenticator.getInstance());
		TbdsAuthenticator.initialize(InetAddress.getLoopbackAddress().getHostAddress(),
				socket.getServerSocket().getLocalPort(), "hive");
	}
	
	private static void append(String lines) throws IOException {
		Files.write(keyFile.toPath(), lines.getBytes(StandardCharsets.UTF_8), StandardOpenOption.APPEND);
	}
	
	private static UserDocument authenticate(String secureId, long timestamp, String secureKey)
			throws AuthenticationException {
		return TbdsAuthenticator.getInstance().authenticate(secureId, timestamp, 42,
				TbdsAuthenticator.generateSignature(secureId, timestamp, 42, secureKey));
	}
	
	private static void assertRefused(String secureId, long timestamp, String secureKey, String reason) {
		try {
			authenticate(secureId, timestamp, secureKey);
			fail(secureId + " was not refused");
		}
		catch (AuthenticationException e) {
			assertTrue(e.getMessage(), e.getMessage().contains(reason));
		}
	}
	
	@Test
	public void signatureIsUrlEncodedBase64OfHmacSha1() {
		// printf '%s' id1500000000000123 | openssl dgst -sha1 -hmac mykey -binary | base64
		assertEquals("FyjUfgJ9%2FUTIchStlsuwD22Qi%2BU%3D",
				TbdsAuthenticator.generateSignature("id", 1500000000000L, 123, "mykey"));
	}
	
	@Test
	public void goodTokenAuthenticatesToTheKeysUser() throws Exception {
		UserDocument user = authenticate("hive-id", System.currentTimeMillis(), "hive-secret");
		assertEquals("alice", user.getName());
		assertEquals("alice", user.getDisplayName());
		assertEquals(1, user.getId());
	}
	
	@Test
	public void badTokensAreRefused() {
		long now = System.currentTimeMillis();
		assertRefused("no-id", now, "hive-secret", "does not exist");
		assertRefused("off-id", now, "off-secret", "disnabled");
		assertRefused("case-id", now, "case-secret", "mismatch the module");
		// A token timestamped 700000 ms in the past is refused as timed out, for a hive key and
		// for an ALL key alike.
		assertRefused("hive-id", now - 700000, "hive-secret", "timeout");
		assertRefused("all-id", now - 700000, "all-secret", "timeout");
		// The right id signed with the wrong secret gives a signature the authenticator rejects.
		assertRefused("hive-id", now, "wrong-secret", "may be invalid");
	}
	
	@Test
	public void keyOfModuleAllPassesAnyModule() throws Exception {
		assertEquals("admin", authenticate("all-id", System.currentTimeMillis(), "all-secret").getName());
	}
	
	@Test
	public void keyAddedToThePortalAuthenticatesAfterTheRefresh() throws Exception {
		append("new-id new-secret hive dave 5 true 600000\n");
		// Retries once a second for up to 70000 ms, about 70 attempts, because the appended key is
		// only accepted after the authenticator refreshes its keys from the portal.
		long deadline = System.currentTimeMillis() + 70000;
		while (true) {
			try {
				assertEquals("dave", authenticate("new-id", System.currentTimeMillis(), "new-secret").getName());
				return;
			}
			catch (AuthenticationException e) {
				if (System.currentTimeMillis() > deadline) {
					throw e;
				}
				Thread.sleep(1000);
			}
		}
	}
}
