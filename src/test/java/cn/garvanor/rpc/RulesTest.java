/*
 * Checks the rules that need no running server: the two codecs, the package scanner, class lookup
 * by canonical name, host choice in turn, and the future's timeout. Each codec runs in an
 * EmbeddedChannel, so encoding and decoding happen in one pipeline without a socket.
 */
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
import cn.garvanor.rpc.util.ClassUtil;
import cn.garvanor.rpc.util.PackageScanner;
import cn.garvanor.rpc.util.TaskFuture;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.channel.embedded.EmbeddedChannel;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.junit.Test;

public class RulesTest {

	/** Encodes message, then feeds the frame in three pieces, the last joined with a second copy of it. */
	private static <T> List<T> decodeSplitAndJoined(EmbeddedChannel channel, Object message, int cut) {
		// The codec encodes on the way out, so the outbound buffer holds one whole frame.
		channel.writeOutbound(message);
		ByteBuf frame = channel.readOutbound();
		// The first cut bytes go in as two pieces, and the decoder must hold them back; cut must
		// therefore be less than the frame's length.
		channel.writeInbound(frame.retainedSlice(0, cut / 2));
		channel.writeInbound(frame.retainedSlice(cut / 2, cut - cut / 2));
		assertNull(channel.readInbound());
		// The rest of the frame and a whole second copy arrive in one buffer, which must decode
		// into exactly two messages.
		channel.writeInbound(Unpooled.wrappedBuffer(frame.retainedSlice(cut, frame.readableBytes() - cut),
				frame.retainedDuplicate()));
		List<T> decoded = Arrays.asList(channel.<T>readInbound(), channel.<T>readInbound());
		assertNull(channel.readInbound());
		// Each retained slice and duplicate held its own reference for the decoder, so this drops
		// only the one read from outbound.
		frame.release();
		return decoded;
	}

	@Test
	public void codecsDecodeSplitAndJoinedFrames() {
		RPCPack pack = new RPCPack();
		pack.setContentType(ContentType.JSON);
		pack.setPlayload("{\"id\":\"1\"}".getBytes(StandardCharsets.UTF_8));
		// A cut of 7 feeds the RPC frame as pieces of 3 and 4 bytes before the rest.
		for (RPCPack decoded : RulesTest.<RPCPack>decodeSplitAndJoined(new EmbeddedChannel(new RPCCodec()), pack, 7)) {
			assertEquals(ContentType.JSON, decoded.getContentType());
			assertArrayEquals(pack.getPlayload(), decoded.getPlayload());
		}

		DataPack dataPack = DataPacketTest.pack(3, 2, "content");
		for (DataPack decoded : RulesTest.<DataPack>decodeSplitAndJoined(new EmbeddedChannel(new DataCodec()),
				dataPack, 14)) {
			assertEquals(3, decoded.getOpCode());
			assertEquals(2, decoded.getContentType());
			assertArrayEquals(dataPack.getContent(), decoded.getContent());
		}
	}

	@Test
	public void packageScannerKeysAnnotatedClassesByTheirInterfaces() {
		Map<String, Class<?>> expected = new HashMap<>();
		// Keys are interface canonical names; GreetingService counts under Greeting although it
		// does not implement it.
		expected.put(Greeting.class.getCanonicalName(), GreetingService.class);
		expected.put(Status.class.getCanonicalName(), StatusService.class);
		assertEquals(expected, PackageScanner.getClasses("cn.garvanor.rpc.testservice"));
	}

	@Test
	public void classesAreFoundByTheCanonicalNamesThatClientsSend() throws Exception {
		// Covers a primitive, a plain class, a primitive array, a nested interface and a
		// two-dimensional array of it.
		for (Class<?> type : new Class<?>[] { int.class, String.class, int[].class, Map.Entry.class,
				Map.Entry[][].class }) {
			assertEquals(type, ClassUtil.string2Class(type.getCanonicalName()));
		}
	}

	@Test
	public void fileServiceDiscoverHandsOutHostsInTurn() {
		FileServiceDiscover discover = new FileServiceDiscover();
		discover.setHosts(Arrays.asList("a:1", "b:2"));
		// Two hosts asked for three times wrap back to the first.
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
