/*
 * Runs an in-process ZooKeeper server on a free port for the whole class and checks registration
 * and discovery against it. One test registers two RPC servers and expects the discover to offer
 * both and calls to succeed. After the first registration is destroyed, it expects only the second
 * host. The other test expires the registration's session and expects the node to come back under
 * a new session. The class-wide zk client reads the nodes directly to see what is registered.
 */
package cn.garvanor.rpc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import cn.garvanor.rpc.client.RPCClientProxy;
import cn.garvanor.rpc.client.discover.ZooKeeperServiceDiscover;
import cn.garvanor.rpc.packet.ContentType;
import cn.garvanor.rpc.server.ZenoRPCServer;
import cn.garvanor.rpc.server.provider.ServiceRegistration;
import cn.garvanor.rpc.testservice.Greeting;

import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;

import org.apache.zookeeper.ZooKeeper;
import org.apache.zookeeper.data.Stat;
import org.apache.zookeeper.server.ServerCnxnFactory;
import org.apache.zookeeper.server.ZooKeeperServer;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ZooKeeperTest {
	@ClassRule
	public static TemporaryFolder folder = new TemporaryFolder();
	private static ZooKeeperServer zkServer;
	private static ServerCnxnFactory factory;
	private static String connect;
	private static ZooKeeper zk;

	@BeforeClass
	public static void startZooKeeper() throws Exception {
		// The snapshot and log directories live in the temporary folder; 2000 is the tick time in
		// milliseconds.
		zkServer = new ZooKeeperServer(folder.newFolder(), folder.newFolder(), 2000);
		int port = RemoteCallTest.freePort();
		// Accepts at most 10 client connections.
		factory = ServerCnxnFactory.createFactory(new InetSocketAddress("127.0.0.1", port), 10);
		factory.startup(zkServer);
		connect = "127.0.0.1:" + port;
		zk = new ZooKeeper(connect, 5000, event -> {});
	}

	@AfterClass
	public static void stopZooKeeper() throws Exception {
		// Stopped in the reverse order of starting.
		zk.close();
		factory.shutdown();
		zkServer.shutdown();
	}

	private static void waitFor(Callable<Boolean> condition) throws Exception {
		// Polls up to 100 times, 100 ms apart (about ten seconds), then checks once more so that a
		// timeout fails the test.
		for (int i = 0; i < 100 && !condition.call(); i++) {
			Thread.sleep(100);
		}
		assertTrue(condition.call());
	}

	/** host:port of each node registered under serviceNode, with the session that owns it. */
	private static Map<Long, String> registered(String serviceNode) throws Exception {
		Map<Long, String> owners = new HashMap<>();
		if (zk.exists(serviceNode, false) != null) {
			for (String child : zk.getChildren(serviceNode, false)) {
				Stat stat = new Stat();
				byte[] data = zk.getData(serviceNode + "/" + child, false, stat);
				// Keyed by ephemeral owner, the session id, so a node re-created under a new
				// session shows as a new key; the data is decoded with the platform charset.
				owners.put(stat.getEphemeralOwner(), new String(data));
			}
		}
		return owners;
	}

	private static Set<String> hostsInTurn(ZooKeeperServiceDiscover discover) {
		// Two calls in turn cover both of two hosts; with one host the set has a single element.
		return new HashSet<>(Arrays.asList(discover.getHost(), discover.getHost()));
	}

	@Test
	public void registeredServersAreDiscoveredAndCalledUntilTheyLeave() throws Exception {
		int portA = RemoteCallTest.freePort();
		int portB = RemoteCallTest.freePort();
		ZenoRPCServer serverA = RemoteCallTest.startServer(portA);
		ZenoRPCServer serverB = RemoteCallTest.startServer(portB);
		ServiceRegistration registrationA = new ServiceRegistration(connect, "/zeno/rpc", "127.0.0.1", "" + portA);
		ServiceRegistration registrationB = new ServiceRegistration(connect, "/zeno/rpc", "127.0.0.1", "" + portB);
		ZooKeeperServiceDiscover discover = new ZooKeeperServiceDiscover(connect, "/zeno/rpc");
		try {
			registrationA.signup();
			registrationB.signup();
			// Waits for both nodes before init, so the discover starts with two hosts.
			waitFor(() -> registered("/zeno/rpc").size() == 2);
			discover.init();
			final String hostA = "127.0.0.1:" + portA;
			final String hostB = "127.0.0.1:" + portB;
			assertEquals(new HashSet<>(Arrays.asList(hostA, hostB)), hostsInTurn(discover));

			RemoteCallTest.initPools();
			RPCClientProxy.setServiceDiscover(discover);
			Greeting greeting = RPCClientProxy.getProxy(Greeting.class, ContentType.JSON);
			assertEquals(42, greeting.twice(21));
			assertEquals(44, greeting.twice(22));

			registrationA.destroy();
			// Polled, because the removal reaches the discover only after some delay.
			waitFor(() -> hostsInTurn(discover).equals(new HashSet<>(Arrays.asList(hostB))));
		} finally {
			discover.destroy();
			registrationB.destroy();
			serverA.shutdown();
			serverB.shutdown();
		}
	}

	@Test
	public void registrationIsMadeAgainAfterTheSessionExpires() throws Exception {
		ServiceRegistration registration = new ServiceRegistration(connect, "/zeno/again", "127.0.0.1", "7000");
		try {
			registration.signup();
			waitFor(() -> registered("/zeno/again").size() == 1);
			final long session = registered("/zeno/again").keySet().iterator().next();
			// Expiring the session drops its ephemeral node; registration must create a new one
			// with the same data under a new session.
			zkServer.expire(session);
			waitFor(() -> {
				Map<Long, String> owners = registered("/zeno/again");
				return owners.size() == 1 && !owners.containsKey(session) && owners.containsValue("127.0.0.1:7000");
			});
		} finally {
			registration.destroy();
		}
	}
}
