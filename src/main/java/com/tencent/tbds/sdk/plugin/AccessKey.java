/*
 * Holds the six fields read from an access key document when it is constructed. Equality and
 * hashCode cover all six fields through one shared array, while the text form names every field
 * except secureKey.
 */
package com.tencent.tbds.sdk.plugin;

import com.tencent.tbds.rpc.portal.AccessKeyDocument;

import java.util.Arrays;

/**
 * accesskey的快照, 用于比较新旧accesskey和打印日志(不打印secureKey)
 */
public class AccessKey {
	
	private final String secureId;
	private final String secureKey;
	private final String moduleName;
	private final String userName;
	private final int userId;
	private final String enable;
	
	public AccessKey(AccessKeyDocument accessKeyDocument) {
		this.secureId = accessKeyDocument.getSecureId();
		this.secureKey = accessKeyDocument.getSecureKey();
		this.moduleName = accessKeyDocument.getModuleName();
		this.userName = accessKeyDocument.getUserName();
		this.userId = accessKeyDocument.getUserId();
		this.enable = accessKeyDocument.getEnable();
	}
	
	/**
	 * Equals and hashCode both build on this one array, so they stay consistent, and a field added
	 * here counts in both.
	 */
	private Object[] fields() {
		return new Object[] {secureId, secureKey, moduleName, userName, userId, enable};
	}
	
	@Override
	public boolean equals(Object obj) {
		// Because the check uses instanceof, an instance of a subclass can compare equal.
		// Arrays.equals compares element by element and handles null entries, and userId is boxed
		// to an Integer.
		return obj instanceof AccessKey && Arrays.equals(fields(), ((AccessKey) obj).fields());
	}
	
	@Override
	public int hashCode() {
		return Arrays.hashCode(fields());
	}
	
	@Override
	public String toString() {
		return "AccessKey[secureId=" + secureId + ", moduleName=" + moduleName + ", userName=" + userName
				+ ", userId=" + userId + ", enable=" + enable + "]";
	}
}
