/*
 * Starts an RPC server that scans the testservice package and checks, through JSON proxies, that
 * results come back with their declared types. These are a Person, an int, a String, and a name
 * from a second interface. freePort, startServer and initPools are shared with the other tests.
 */
package cn.garvanor.rpc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import cn.garvanor.rpc.client.RPCClientProxy;
import cn.garvanor.rpc.client.discover.FileServiceDiscover;
import cn.garvanor.rpc.client.handler.RPCClientHandler;
import cn.garvanor.rpc.packet.ContentType;
import cn.garvanor.rpc.pool.ConnectorPools;
import cn.garvanor.rpc.server.RPCServerConfig;
import cn.garvanor.rpc.server.ZenoRPCServer;
import cn.garvanor.rpc.testservice.Greeting;
import cn.garvanor.rpc.testservice.Person;
import cn.garvanor.rpc.testservice.Status;

import java.io.IOException;
import java.net.ServerSocket;
import java.util.Collections;

import org.junit.Test;

public class RemoteCallTest {

	/**
	 * Binding port 0 gives a free port, but the socket closes at once, so the port is only likely,
	 * not sure, to stay free.
	 */
	static int freePort() throws IOException {
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		}
	}

	static ZenoRPCServer startServer(int port) throws Exception {
		RPCServerConfig config = new RPCServerConfig();
		config.setPort(port);
		config.setScanPackages("cn.garvanor.rpc.testservice");
		ZenoRPCServer server = new ZenoRPCServer();
		server.setConfig(config);
		server.run();
		return server;
	}

	static void initPools() {
		ConnectorPools pools = new ConnectorPools();
		pools.init();
		// Only RPCClientHandler gets the pools here; data tests set them on DataClientHandler
		// themselves.
		RPCClientHandler.setPools(pools);
	}

	@Test(timeout = 8000)
	public void callsReturnTheRemoteResultsWithTheirTypes() throws Exception {
		int port = freePort();
		ZenoRPCServer server = startServer(port);
		try {
			initPools();
			FileServiceDiscover discover = new FileServiceDiscover();
			discover.setHosts(Collections.singletonList("127.0.0.1:" + port));
			RPCClientProxy.setServiceDiscover(discover);
			Greeting greeting = RPCClientProxy.getProxy(Greeting.class, ContentType.JSON);

			// The Person has to survive JSON both ways: age 41 goes out and 42 comes back.
			Person person = greeting.older(new Person("ann", 41));
			assertEquals("ann", person.getName());
			assertEquals(42, person.getAge());
			assertEquals(14, greeting.twice(7));
			// The second argument is the request id, which GreetingService.echo never receives.
			assertEquals("echo hi", greeting.echo("hi", "request-1"));
			assertEquals("status", RPCClientProxy.getProxy(Status.class, ContentType.JSON).name());
			try {
				// the service fails on a null person and the server closes the connection
				greeting.older(null);
				fail();
			} catch (IllegalStateException e) {
				// no response
			}
		} finally {
			server.shutdown();
		}
	}
}
