/*
 * Starts either a server pair or a client that calls it, depending on the first argument. In
 * server mode an RPC server offers the services found in this package, and a data server answers
 * each data packet with its content upper-cased; both can also be registered in ZooKeeper under
 * /zeno/rpc and /zeno/data. In client and zk-client modes the hosts come from a comma-separated
 * list or from ZooKeeper. Each text is then sent once through the Greeter proxy and once as a data
 * packet, and both replies are printed. Wrong arguments print the usage and exit with status 1.
 */
package cn.garvanor.rpc.example;

import cn.garvanor.rpc.client.RPCClientProxy;
import cn.garvanor.rpc.client.discover.FileServiceDiscover;
import cn.garvanor.rpc.client.discover.ServiceDiscover;
import cn.garvanor.rpc.client.discover.ZooKeeperServiceDiscover;
import cn.garvanor.rpc.client.handler.DataClientHandler;
import cn.garvanor.rpc.client.handler.RPCClientHandler;
import cn.garvanor.rpc.packet.ContentType;
import cn.garvanor.rpc.packet.DataPack;
import cn.garvanor.rpc.pool.ConnectorPools;
import cn.garvanor.rpc.server.RPCServerConfig;
import cn.garvanor.rpc.server.ZenoDataServer;
import cn.garvanor.rpc.server.ZenoRPCServer;
import cn.garvanor.rpc.server.handler.BusinessHandler;
import cn.garvanor.rpc.server.provider.ServiceRegistration;
import cn.garvanor.rpc.util.TaskFuture;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * The start of Zeno RPC: a server offering Greeter and an upper-casing data service, and two clients of it.
 */
public class Example {
	private static final String USAGE = "usage: server <rpcPort> <dataPort> [<zookeeper>]"
			+ " | client <rpcHosts> <dataHosts> <text>... | zk-client <zookeeper> <text>...";

	public static void main(String[] args) throws Exception {
		// With no arguments the mode is empty and matches no branch, so the usage is printed.
		String mode = args.length > 0 ? args[0] : "";
		try {
			if ("server".equals(mode) && (args.length == 3 || args.length == 4)) {
				// The optional fourth argument is the ZooKeeper connect string; without it nothing
				// is registered.
				server(Integer.parseInt(args[1]), Integer.parseInt(args[2]), args.length == 4 ? args[3] : null);
				// Returns without exiting, unlike the client modes, so the started servers keep
				// serving.
				return;
			}
			if ("client".equals(mode) && args.length >= 4) {
				client(hosts(args[1]), hosts(args[2]), Arrays.copyOfRange(args, 3, args.length));
				// Without this exit, control would fall through to the usage below and end with
				// status 1.
				System.exit(0);
			}
			if ("zk-client".equals(mode) && args.length >= 3) {
				// The two discovers share one connect string but read different parent nodes, the
				// same paths the server registers under.
				ZooKeeperServiceDiscover rpcDiscover = new ZooKeeperServiceDiscover(args[1], "/zeno/rpc");
				ZooKeeperServiceDiscover dataDiscover = new ZooKeeperServiceDiscover(args[1], "/zeno/data");
				// Each discover is initialised before any host is asked of it.
				rpcDiscover.init();
				dataDiscover.init();
				client(rpcDiscover, dataDiscover, Arrays.copyOfRange(args, 2, args.length));
				System.exit(0);
			}
		} catch (NumberFormatException e) {
			// a port that is not a number: fall through to the usage
		} catch (Exception e) {
			// a failed start or call: end here, as Netty's threads would keep the program running
			e.printStackTrace();
			System.exit(1);
		}
		System.err.println(USAGE);
		System.exit(1);
	}

	/**
	 * A list such as "a:1,b:2" gives two hosts, which getHost hands out in turn.
	 */
	private static FileServiceDiscover hosts(String hosts) {
		FileServiceDiscover discover = new FileServiceDiscover();
		discover.setHosts(Arrays.asList(hosts.split(",")));
		return discover;
	}

	/**
	 * The text is stored as UTF-8 bytes; length stays -1 for the codec to fill in.
	 */
	private static DataPack dataPack(int opCode, int contentType, String content) {
		DataPack dataPack = new DataPack();
		dataPack.setOpCode(opCode);
		dataPack.setContentType(contentType);
		dataPack.setContent(content.getBytes(StandardCharsets.UTF_8));
		return dataPack;
	}

	private static void server(int rpcPort, int dataPort, String zookeeper) throws Exception {
		RPCServerConfig rpcConfig = new RPCServerConfig();
		rpcConfig.setPort(rpcPort);
		// Services found in this package, such as GreeterService, are offered by the RPC server.
		rpcConfig.setScanPackages("cn.garvanor.rpc.example");
		ZenoRPCServer rpcServer = new ZenoRPCServer();
		rpcServer.setConfig(rpcConfig);
		rpcServer.run();

		RPCServerConfig dataConfig = new RPCServerConfig();
		dataConfig.setPort(dataPort);
		ZenoDataServer dataServer = new ZenoDataServer();
		dataServer.setConfig(dataConfig);
		dataServer.setBusinessHandler(new BusinessHandler() {
			@Override
			public DataPack service(DataPack dataPack) {
				// The reply keeps the request's opCode and content type and upper-cases the UTF-8
				// text, so "hi" comes back as "HI".
				return dataPack(dataPack.getOpCode(), dataPack.getContentType(),
						new String(dataPack.getContent(), StandardCharsets.UTF_8).toUpperCase());
			}
		});
		dataServer.run();
		System.out.println("RPC server on port " + rpcPort + ", data server on port " + dataPort);

		if (zookeeper != null) {
			new ServiceRegistration(zookeeper, "/zeno/rpc", "127.0.0.1", String.valueOf(rpcPort)).signup();
			new ServiceRegistration(zookeeper, "/zeno/data", "127.0.0.1", String.valueOf(dataPort)).signup();
			System.out.println("registered in ZooKeeper " + zookeeper + " under /zeno/rpc and /zeno/data");
		}
	}

	private static void client(ServiceDiscover rpcDiscover, ServiceDiscover dataDiscover, String[] texts)
			throws Exception {
		ConnectorPools pools = new ConnectorPools();
		// The one pool set is given to both handler classes before any call, since both send
		// through it.
		pools.init();
		RPCClientHandler.setPools(pools);
		DataClientHandler.setPools(pools);
		RPCClientProxy.setServiceDiscover(rpcDiscover);
		// The proxy takes its hosts from rpcDiscover; data requests get dataDiscover per handler
		// below.
		Greeter greeter = RPCClientProxy.getProxy(Greeter.class, ContentType.JSON);

		for (String text : texts) {
			System.out.println("rpc:  " + greeter.greet(text));

			// A fresh handler and future are made for each text, each carrying one request.
			DataClientHandler handler = new DataClientHandler();
			handler.setServiceDiscover(dataDiscover);
			TaskFuture<DataPack> future = new TaskFuture<>();
			// opCode 1 and content type 1 are fixed here; the server returns them unchanged.
			handler.sendRequest(dataPack(1, 1, text), future);
			// future.get() blocks until the data reply arrives.
			System.out.println("data: " + new String(future.get().getContent(), StandardCharsets.UTF_8));
		}
	}
}
