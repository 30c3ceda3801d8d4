/*
 * Stand-in for the portal server, which is outside this project: serves PortalCommonService
 * on loopback from a key file, one key a line, blank and # lines skipped:
 * secureId secureKey moduleName userName userId enable updateTime
 * Usage: PortalStub PORT KEYFILE
 */
package com.tencent.tbds.rpc.portal;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.apache.thrift.TException;
import org.apache.thrift.server.TServer;
import org.apache.thrift.server.TSimpleServer;
import org.apache.thrift.transport.TServerSocket;

public class PortalStub implements PortalCommonService.Iface {
	
	private final File keyFile;
	
	public PortalStub(File keyFile) {
		this.keyFile = keyFile;
	}
	
	@Override
	public List<AccessKeyDocument> getKeybyModule(String moduleName) throws TException {
		List<AccessKeyDocument> keys = new ArrayList<AccessKeyDocument>();
		try {
			for (String line : Files.readAllLines(keyFile.toPath(), StandardCharsets.UTF_8)) {
				String[] f = line.trim().split("\\s+");
				if (f[0].isEmpty() || f[0].startsWith("#")) {
					continue;
				}
				if (f[2].equalsIgnoreCase(moduleName) || f[2].equalsIgnoreCase("ALL")) {
					keys.add(new AccessKeyDocument(f[0], f[1], f[2], f[3], Integer.parseInt(f[4]), f[5], f[6]));
				}
			}
		}
		catch (IOException e) {
			throw new TException(e);
		}
		return keys;
	}
	
	public static TServer server(TServerSocket socket, File keyFile) {
		return new TSimpleServer(new TServer.Args(socket).processor(
				new PortalCommonService.Processor<PortalStub>(new PortalStub(keyFile))));
	}
	
	/** port 0 takes a free port */
	public static TServerSocket loopbackSocket(int port) throws Exception {
		return new TServerSocket(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
	}
	
	public static void main(String[] args) throws Exception {
		server(loopbackSocket(Integer.parseInt(args[0])), new File(args[1])).serve();
	}
}
