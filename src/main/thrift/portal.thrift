namespace java com.tencent.tbds.rpc.portal

struct AccessKeyDocument {
	1: string secureId,
	2: string secureKey,
	3: string moduleName,
	4: string userName,
	5: i32 userId,
	// "false" disables the key
	6: string enable,
	// the authentication session timeout in milliseconds
	7: string updateTime
}

struct UserDocument {
	1: i32 id,
	2: string name,
	3: string displayName
}

service PortalCommonService {
	list<AccessKeyDocument> getKeybyModule(1: string moduleName)
}
