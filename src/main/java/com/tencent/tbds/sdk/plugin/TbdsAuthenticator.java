/*
 * Authenticates requests signed with access keys that are fetched over Thrift from a portal
 * service. Initialization loads the keys for one module into a cache once, then starts a daemon
 * thread that reloads them every minute and also refreshes the shared timeout. The single instance
 * must be set up through initialize or the three-argument getInstance before authenticate is used;
 * the no-argument getInstance returns null until then. authenticate looks up the caller's
 * secureId, checks the key's state, age and module, and recomputes the signature with
 * generateSignature to compare.
 */
package com.tencent.tbds.sdk.plugin;

import com.tencent.tbds.rpc.portal.AccessKeyDocument;
import com.tencent.tbds.rpc.portal.PortalCommonService;
import com.tencent.tbds.rpc.portal.UserDocument;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.codec.digest.HmacUtils;
import org.apache.thrift.protocol.TBinaryProtocol;
import org.apache.thrift.protocol.TProtocol;
import org.apache.thrift.transport.TSocket;
import org.apache.thrift.transport.TTransport;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TbdsAuthenticator {
	
	private static final Logger LOG = LoggerFactory.getLogger(TbdsAuthenticator.class);
	
	/**
	 * Allowed distance in milliseconds between a request timestamp and now, in either direction;
	 * it starts at 600000 and each successful refresh may overwrite it, so it changes at runtime
	 * for all callers.
	 */
	public static long authSessionTimeout = 10 * 60 * 1000; // 默认超时时间10分钟
	
	public static final String COMMON_MODULEN_NAME = "ALL";
	/**
	 * Cache from secureId to key document; updateAccesskeys clears and refills it inside
	 * synchronized(instance), and authenticate reads it under the same lock.
	 */
	private Map<String, AccessKeyDocument> accesskeyMap = new HashMap<String, AccessKeyDocument>();
	private static final TbdsAuthenticator instance = new TbdsAuthenticator();
	/**
	 * volatile so the unsynchronized getInstance() sees the value written by initInstance, which
	 * sets it only after the first fetch and the updater start.
	 */
	private volatile boolean initialized = false;
	
	private String moduleName;
	
	/**
	 * 定时更新accesskeys和超时时间的线程
	 */
	private class UpdateAccessKeyRunnable implements Runnable {
		/**
		 * Same map object as the outer accesskeyMap, so each refresh lands in the live cache.
		 */
		private Map<String, AccessKeyDocument> accesskeys = null;
		private String tbdsPortalIp;
		private int tbdsPortalPort;
		private String moduleName;

		public UpdateAccessKeyRunnable(
				Map<String, AccessKeyDocument> accesskeys, 
				String moduleName,
				String tbdsPortalIp, int tbdsPortalPort) {
			this.accesskeys = accesskeys;
			this.moduleName = moduleName;
			this.tbdsPortalIp = tbdsPortalIp;
			this.tbdsPortalPort = tbdsPortalPort;
		}

		@Override
		public void run() {
			// Refreshes, then waits 60000 ms; any exception is logged and the loop continues, so
			// the thread runs until the JVM exits.
			while(true) {
				try {
					updateAccesskeys(accesskeys, tbdsPortalIp, tbdsPortalPort, moduleName);
					Thread.sleep(1 * 60 * 1000);
				} 
				catch(Exception e) {
					LOG.warn("Failed to update accesskey.", e);
				}
			}
		}
	}
	

	private TbdsAuthenticator() {
	}
	
    /**
     * 初始化TbdsAuthenticator实例
     */
	public static synchronized TbdsAuthenticator getInstance(String tbdsPortalIp,
			int tbdsPortalPort, String moduleName) {
		// Only the first call's portal address and module take effect; later calls with other
		// arguments get the same instance unchanged.
		if (!instance.initialized) {
			initInstance(tbdsPortalIp, tbdsPortalPort, moduleName);
		}
		
		return instance;
	}
	
	/**
	 * Returns null rather than throwing before initialization, so callers must check the result.
	 */
	public static TbdsAuthenticator getInstance() {
		if (!instance.initialized) {
			LOG.error("The TbdsAuthenticator has not been initialized.");
			return null;
		}
		
		return instance;
	}
	
	public static synchronized void initialize(String tbdsPortalIp,
			int tbdsPortalPort, String moduleName) {
		if (!instance.initialized) {
			initInstance(tbdsPortalIp, tbdsPortalPort, moduleName);
		}
	}
	
	private static void initInstance(String tbdsPortalIp,
			int tbdsPortalPort, String moduleName) {
		// The first fetch runs on the caller's thread; a failed or empty fetch is only logged, so
		// initialization still completes with whatever the cache then holds.
		updateAccesskeys(instance.accesskeyMap, tbdsPortalIp, tbdsPortalPort, moduleName);
		instance.initAccesskeyUpdater(tbdsPortalIp, tbdsPortalPort, moduleName);
		
		instance.moduleName = moduleName;
		instance.initialized = true;
	}
	
	private void initAccesskeyUpdater(String tbdsPortalIp, int tbdsPortalPort, String moduleName) {
		UpdateAccessKeyRunnable updateAccessKeyRunnable = new UpdateAccessKeyRunnable(accesskeyMap, moduleName, tbdsPortalIp, tbdsPortalPort);
		Thread updateAccessKeyThread = new Thread(updateAccessKeyRunnable);
		// Daemon, so the updater never keeps the JVM alive.
		updateAccessKeyThread.setDaemon(true);
		updateAccessKeyThread.setName("accesskey-updater");
		updateAccessKeyThread.start();
	}
	
	private static void updateAccesskeys(Map<String, AccessKeyDocument> accesskeyMap, String tbdsPortalIp, int tbdsPortalPort, String moduleName) {
		List<AccessKeyDocument> accessKeyDocuments = null;
		// 从PortalService获取accesskey
		TTransport transport = null;
		// Snapshot taken before the fetch, used to detect changes and to log the previous keys on
		// failure.
		Map<String, AccessKey> oldAccesskeys = new HashMap<String, AccessKey>();
		for (String secureId : accesskeyMap.keySet()) {
			oldAccesskeys.put(secureId, new AccessKey(accesskeyMap.get(secureId)));
		}
		
		try {
			transport = new TSocket(tbdsPortalIp, tbdsPortalPort);
			transport.open();
			
			TProtocol protocol = new TBinaryProtocol(transport);
			PortalCommonService.Client client = new PortalCommonService.Client(protocol);
			
			accessKeyDocuments = client.getKeybyModule(moduleName);
			// A null or empty answer returns early and keeps the previous cache and timeout; the
			// finally block still closes the socket.
			if (accessKeyDocuments == null || accessKeyDocuments.isEmpty()) {
				LOG.warn("The accesskeys of module[{}] is empty", moduleName);
				return;
			}
			
			// 更新认证超时时间
			String timeout = accessKeyDocuments.get(0).getUpdateTime();
			try {
				authSessionTimeout = Long.parseLong(timeout);
				LOG.debug("udpate auth session timeout:{}", authSessionTimeout);
			}
			catch(Exception e) {
				LOG.warn("Failed to update authentication session timeout. timeout" + timeout, e);
			}
			
			// Clearing and refilling under the lock keeps authenticate from seeing a half-built
			// map; a duplicate secureId keeps the last document.
			synchronized (instance) {
				// 更新accesskey本地缓存
				accesskeyMap.clear();
				for (AccessKeyDocument accessKeyDocument : accessKeyDocuments) {
					accesskeyMap.put(accessKeyDocument.getSecureId(), accessKeyDocument);
				}
				
				Map<String, AccessKey> newAccesskeys = new HashMap<String, AccessKey>();
				for (String secureId : accesskeyMap.keySet()) {
					newAccesskeys.put(secureId, new AccessKey(accesskeyMap.get(secureId)));
				}
				
				// An unchanged key set is logged at debug, a changed one at info.
				if (mapEqual(oldAccesskeys, newAccesskeys)) {
					LOG.debug("update accesskey:{}", accesskeyMap);
				}
				else {
					LOG.info("update accesskey:{}", newAccesskeys);
				}
			}
		}
		catch(Exception e) {
			LOG.warn("Failed to get accesskey from sdk server. old accesskeys:" + oldAccesskeys, e);
		}
		finally {
			if (transport != null) {
				try {
					transport.close();
					transport = null;
				}
				catch (Exception e) {
					LOG.warn("Failed to close rpc.", e);
				}
			}
		}
	}
	
	private static boolean mapEqual(Map<String, AccessKey> oldAccesskeys,
			Map<String, AccessKey> newAccesskeys) {
		// Equal sizes plus every new key present in the old map with an equal AccessKey means both
		// maps hold the same entries.
		if (oldAccesskeys.keySet().size() !=  newAccesskeys.keySet().size()) {
			return false;
		}
		
		for(String secureId : newAccesskeys.keySet()) {
			if (!oldAccesskeys.containsKey(secureId)) {
				return false;
			}
			
			if (!oldAccesskeys.get(secureId).equals(newAccesskeys.get(secureId))) {
				return false;
			}
		}
		
		return true;
	}
	
	
	/**
	 * Checks in order that the secureId is cached, the key is not disabled, the timestamp is
	 * within authSessionTimeout, the module matches and the signature matches; the first failing
	 * check throws AuthenticationException.
	 */
	public UserDocument authenticate(String secureId,
			long timestamp,
			int nonce,
			String signature) throws AuthenticationException {
		
		LOG.info(String.format(
				"Authenticate by accesskey. secureId:%s  timestamp:%d  nonce:%d  signature:%s  module:%s",
				secureId, 
				timestamp, 
				nonce,
				signature,
				moduleName));
		AccessKeyDocument accessKey = null;
		synchronized (instance) {
			accessKey = accesskeyMap.get(secureId);
		}

		if (accessKey == null) {
			LOG.error("Authenticate by accesskey. Invalid TBDS authentication token. The secureId[{}] does not exist", secureId);
			throw new AuthenticationException(
					"Invalid TBDS authentication token. The secureId[" + secureId +"] does not exist");
		}
		
		// Only the text false, in any case, disables a key; null or any other value counts as
		// enabled.
		if ("false".equalsIgnoreCase(accessKey.getEnable())) {
			LOG.error("Authenticate by accesskey. Invalid TBDS authentication token. The accesskey[{}] is disnabled", secureId);
			throw new AuthenticationException(
					"Invalid TBDS authentication token. The accesskey[" + secureId +"] is disnabled");
		}
		
		long timeInterval = System.currentTimeMillis() - timestamp;

		// With the default 600000 and now at 1000000, timestamp 400000 gives 600000 and passes,
		// while 399999 gives 600001 and fails; abs rejects timestamps as far in the future too.
		if (Math.abs(timeInterval) > authSessionTimeout) {
			LOG.error("Authenticate by accesskey. Invalid TBDS authentication token. The session is timeout");
			throw new AuthenticationException(
					"Invalid TBDS authentication token. The session is timeout");
		}
		
		validateAuthorize(accessKey, this.moduleName);
		
		String expectedSignature = generateSignature(secureId, timestamp, nonce, accessKey.getSecureKey());
		// Compares the UTF-8 bytes of both strings; a length difference or any differing byte
		// fails.
		if (!MessageDigest.isEqual(signature.getBytes(StandardCharsets.UTF_8),
				expectedSignature.getBytes(StandardCharsets.UTF_8))) {
			LOG.error("Authenticate by accesskey. Invalid TBDS authentication token. The accesskey may be invalid. clientSignature:"+signature);
			throw new AuthenticationException(
					"Invalid TBDS authentication token. The accesskey[" + secureId +"] may be invalid");
		}
		
		return getUserInfoBySecureId(accessKey);
	}

	private void validateAuthorize(AccessKeyDocument accessKey,
			String clientModule) throws AuthenticationException {
		String module = accessKey.getModuleName();
		// Passes when the key's module equals the client's module exactly, or when the key's
		// module is ALL in any case.
		if (!module.equals(clientModule) && !COMMON_MODULEN_NAME.equalsIgnoreCase(accessKey.getModuleName())) {
			LOG.error("Authenticate by accesskey. Invalid TBDS authentication token. The accesskey mismatch the module");
			throw new AuthenticationException(
					"Invalid TBDS authentication token. The accesskey mismatch the module");
		}
	}

	public static String generateSignature(String secureId,
			long timestamp, int randomValue, String secureKey) {
		Base64 base64 = new Base64();
		// The message is the plain concatenation of the three values, so secureId ak1, timestamp
		// 1700 and value 42 give ak1170042; its HMAC-SHA1 under secureKey is Base64-encoded and
		// then URL-encoded, turning + / = into percent escapes.
		byte[] baseStr = base64.encode(HmacUtils.hmacSha1(secureKey, secureId + timestamp + randomValue));
		
		// Stays empty if UTF-8 encoding is reported unsupported.
		String result = "";
		try {
			result = URLEncoder.encode(new String(baseStr), "UTF-8");
		} catch (UnsupportedEncodingException e) {
			LOG.error("Failed to encode.", e);
		}
		
		return result;
	}

	private UserDocument getUserInfoBySecureId(AccessKeyDocument accessKey) {
		UserDocument userDocument = new UserDocument();
		userDocument.setName(accessKey.getUserName());
		// Name and display name both come from the key's user name; the id comes from its user id.
		userDocument.setDisplayName(accessKey.getUserName());
		userDocument.setId(accessKey.getUserId());
		
		return userDocument;
	}
	
	/**
	 * Gives the same string as generateSignature for the same inputs.
	 */
	public static String generateSignature1(String secureId,
			long timestamp, int randomValue, String secureKey) {
		Base64 base64 = new Base64();
		byte[] baseStr = base64.encode(HmacUtils.hmacSha1(secureKey, secureId + timestamp + randomValue));
		
		String result = "";
		try {
			result = URLEncoder.encode(new String(baseStr), "UTF-8");
		} catch (UnsupportedEncodingException e) {
			LOG.error("Failed to encode.", e);
		}
		
		return result;
	}
}
