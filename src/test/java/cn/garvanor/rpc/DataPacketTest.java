/*
 * Runs a data server on a free port whose handler answers opCode n with opCode n+100, the same
 * content type, and "re:" before the content. It checks that two packets sent through pooled
 * client handlers come back in that form. An opCode of 0 makes the handler throw. The test then
 * expects the future to yield null within five seconds instead of a reply.
 */
package cn.garvanor.rpc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import cn.garvanor.rpc.client.discover.FileServiceDiscover;
import cn.garvanor.rpc.client.handler.DataClientHandler;
import cn.garvanor.rpc.packet.DataPack;
import cn.garvanor.rpc.pool.ConnectorPools;
import cn.garvanor.rpc.server.RPCServerConfig;
import cn.garvanor.rpc.server.ZenoDataServer;
import cn.garvanor.rpc.server.handler.BusinessHandler;
import cn.garvanor.rpc.util.TaskFuture;

import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class DataPacketTest {

	/**
	 * Shared with RulesTest; the length field is left for the codec.
	 */
	static DataPack pack(int opCode, int contentType, String content) {
		DataPack pack = new DataPack();
		pack.setOpCode(opCode);
		pack.setContentType(contentType);
		pack.setContent(content.getBytes(StandardCharsets.UTF_8));
		return pack;
	}

	@Test
	public void eachPacketIsAnsweredByTheBusinessHandler() throws Exception {
		int port = RemoteCallTest.freePort();
		RPCServerConfig config = new RPCServerConfig();
		config.setPort(port);
		ZenoDataServer server = new ZenoDataServer();
		server.setConfig(config);
		server.setBusinessHandler(new BusinessHandler() {
			@Override
			public DataPack service(DataPack dataPack) {
				if (dataPack.getOpCode() == 0) {
					throw new IllegalArgumentException("unknown opCode");
				}
				String content = new String(dataPack.getContent(), StandardCharsets.UTF_8);
				return pack(dataPack.getOpCode() + 100, dataPack.getContentType(), "re:" + content);
			}
		});
		server.run();
		try {
			ConnectorPools pools = new ConnectorPools();
			pools.init();
			DataClientHandler.setPools(pools);
			FileServiceDiscover discover = new FileServiceDiscover();
			discover.setHosts(Collections.singletonList("127.0.0.1:" + port));
			// For example, i = 2 sends opCode 2, type 7 and "packet 2", and expects 102, 7 and
			// "re:packet 2" back.
			for (int i = 1; i <= 2; i++) {
				// A fresh handler and future per packet, each handling one request.
				DataClientHandler handler = new DataClientHandler();
				handler.setServiceDiscover(discover);
				TaskFuture<DataPack> future = new TaskFuture<>();
				handler.sendRequest(pack(i, 7, "packet " + i), future);
				DataPack reply = future.get();
				assertEquals(100 + i, reply.getOpCode());
				assertEquals(7, reply.getContentType());
				assertArrayEquals(("re:packet " + i).getBytes(StandardCharsets.UTF_8), reply.getContent());
			}

			// the server closes the connection when its handler fails: no reply, at once
			DataClientHandler handler = new DataClientHandler();
			handler.setServiceDiscover(discover);
			TaskFuture<DataPack> future = new TaskFuture<>();
			handler.sendRequest(pack(0, 7, "unknown"), future);
			assertNull(future.get(5, TimeUnit.SECONDS));
		} finally {
			// Shutting down in finally frees the port even when an assertion fails.
			server.shutdown();
		}
	}
}
