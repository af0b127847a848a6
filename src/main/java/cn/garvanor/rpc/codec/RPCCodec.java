/*
 * Frames RPCPack messages as a 4-byte payload length, one content-type byte, then the payload. A
 * 3-byte JSON payload encodes to 4 + 1 + 3 = 8 bytes. Decoding keeps the partly read pack in a
 * channel attribute, so a frame arriving over several reads is completed step by step and emitted
 * once.
 */
package cn.garvanor.rpc.codec;

import cn.garvanor.rpc.packet.ContentType;
import cn.garvanor.rpc.packet.RPCPack;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.ByteToMessageCodec;
import io.netty.util.Attribute;
import io.netty.util.AttributeKey;

import java.util.List;

public class RPCCodec extends ByteToMessageCodec<RPCPack> {
	/**
	 * Attribute that carries the partly decoded RPCPack for a channel between decode calls.
	 */
	private static final AttributeKey<RPCPack> key = AttributeKey.valueOf("data");

	@Override
	protected void encode(ChannelHandlerContext ctx, RPCPack msg, ByteBuf out) throws Exception {
		byte[] playload = msg.getPlayload();
		out.writeInt(playload.length);
		out.writeByte(msg.getContentType().getValue());
		out.writeBytes(playload);
	}

	@Override
	protected void decode(ChannelHandlerContext ctx, ByteBuf in, List<Object> out) throws Exception {
		Attribute<RPCPack> attr = ctx.channel().attr(key);
		attr.setIfAbsent(new RPCPack());
		RPCPack rpcPack = attr.get();
		// A length of -1 means the length prefix has not been read for the current frame.
		if(rpcPack.getLength() == -1 && in.readableBytes() >= 4)
			rpcPack.setLength(in.readInt());

		// The type byte is read only after the length; an unknown byte maps to null, so it is read
		// again on the next call.
		if(rpcPack.getLength() != -1 && rpcPack.getContentType() == null && in.readableBytes() >=1)
			rpcPack.setContentType(ContentType.valueOf(in.readByte()));

		// The payload is taken only when all of it is readable; after emitting, the attribute is
		// removed so the next frame starts fresh.
		if(rpcPack.getLength() != -1 && in.readableBytes() >= rpcPack.getLength()) {
			byte[] playload = new byte[rpcPack.getLength()];
			in.readBytes(playload);
			rpcPack.setPlayload(playload);
			out.add(rpcPack);

			attr.remove();
		}
	}
}
