package cn.garvanor.rpc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import cn.garvanor.rpc.client.discover.FileServiceDiscover;
import cn.garvanor.rpc.codec.DataCodec;
import cn.garvanor.rpc.codec.RPCCodec;
import cn.garvanor.rpc.packet.ContentType;
import cn.garvanor.rpc.packet.DataPack;
import cn.garvanor.rpc.packet.RPCPack;
import cn.garvanor.rpc.testservice.Greeting;
import cn.garvanor.rpc.testservice.GreetingService;
import cn.garvanor.rpc.testservice.Status;
import cn.garvanor.rpc.testservice.StatusService;
import cn.garvanor.rpc.util.PackageScanner;
import cn.garvanor.rpc.util.TaskFuture;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.channel.embedded.EmbeddedChannel;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.junit.Test;

public class RulesTest {

	private static ByteBuf encode(EmbeddedChannel channel, Object message) {
		channel.writeOutbound(message);
		return channel.readOutbound();
	}

	@Test
	public void rpcCodecDecodesSplitAndJoinedFrames() {
		RPCPack pack = new RPCPack();
		pack.setContentType(ContentType.JSON);
		pack.setPlayload("{\"id\":\"1\"}".getBytes(StandardCharsets.UTF_8));
		EmbeddedChannel channel = new EmbeddedChannel(new RPCCodec());
		ByteBuf frame = encode(channel, pack);

		channel.writeInbound(frame.retainedSlice(0, 3));
		channel.writeInbound(frame.retainedSlice(3, 4));
		assertNull(channel.readInbound());
		channel.writeInbound(Unpooled.wrappedBuffer(frame.retainedSlice(7, frame.readableBytes() - 7),
				frame.retainedDuplicate()));
		for (int i = 0; i < 2; i++) {
			RPCPack decoded = channel.readInbound();
			assertEquals(ContentType.JSON, decoded.getContentType());
			assertArrayEquals(pack.getPlayload(), decoded.getPlayload());
		}
		assertNull(channel.readInbound());
		frame.release();
	}

	@Test
	public void dataCodecDecodesSplitAndJoinedFrames() {
		DataPack pack = DataPacketTest.pack(3, 2, "content");
		EmbeddedChannel channel = new EmbeddedChannel(new DataCodec());
		ByteBuf frame = encode(channel, pack);

		channel.writeInbound(frame.retainedSlice(0, 6));
		channel.writeInbound(frame.retainedSlice(6, 8));
		assertNull(channel.readInbound());
		channel.writeInbound(Unpooled.wrappedBuffer(frame.retainedSlice(14, frame.readableBytes() - 14),
				frame.retainedDuplicate()));
		for (int i = 0; i < 2; i++) {
			DataPack decoded = channel.readInbound();
			assertEquals(3, decoded.getOpCode());
			assertEquals(2, decoded.getContentType());
			assertArrayEquals(pack.getContent(), decoded.getContent());
		}
		assertNull(channel.readInbound());
		frame.release();
	}

	@Test
	public void packageScannerKeysAnnotatedClassesByTheirInterfaces() {
		Map<String, Class<?>> expected = new HashMap<>();
		expected.put(Greeting.class.getCanonicalName(), GreetingService.class);
		expected.put(Status.class.getCanonicalName(), StatusService.class);
		assertEquals(expected, PackageScanner.getClasses("cn.garvanor.rpc.testservice"));
	}

	@Test
	public void fileServiceDiscoverHandsOutHostsInTurn() {
		FileServiceDiscover discover = new FileServiceDiscover();
		discover.setHosts(Arrays.asList("a:1", "b:2"));
		assertEquals(Arrays.asList("a:1", "b:2", "a:1"),
				Arrays.asList(discover.getHost(), discover.getHost(), discover.getHost()));
	}

	@Test(expected = TimeoutException.class)
	public void taskFutureTimesOutWhenNoValueComes() throws Exception {
		TaskFuture<String> future = new TaskFuture<>();
		assertFalse(future.isDone());
		future.get(100, TimeUnit.MILLISECONDS);
	}
}
