/*
 * Frames DataPack messages on a channel as three 4-byte ints (op code, content type, content
 * length) followed by the content bytes. Decoding is incremental: a partly filled DataPack is kept
 * in a channel attribute between calls, so a frame split across reads is finished on a later read
 * and then emitted.
 */
package cn.garvanor.rpc.codec;

import cn.garvanor.rpc.packet.DataPack;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.ByteToMessageCodec;
import io.netty.util.Attribute;
import io.netty.util.AttributeKey;

import java.util.List;

public class DataCodec extends ByteToMessageCodec<DataPack> {
	/**
	 * Channel attribute holding the DataPack still being decoded on that channel.
	 */
	private static final AttributeKey<DataPack> key = AttributeKey.valueOf("data");
	
	@Override
	protected void encode(ChannelHandlerContext ctx, DataPack msg, ByteBuf out) throws Exception {
		byte[] content = msg.getContent();
		out.writeInt(msg.getOpCode());
		out.writeInt(msg.getContentType());
		out.writeInt(content.length);
		out.writeBytes(content);
	}

	@Override
	protected void decode(ChannelHandlerContext ctx, ByteBuf in, List<Object> out) throws Exception {
		Attribute<DataPack> attr = ctx.channel().attr(key);
		// Only the first call for a new frame stores a fresh pack; later calls reuse the partly
		// filled one.
		attr.setIfAbsent(new DataPack());
		DataPack dataPack = attr.get();
		
		// A field still at -1 has not been read yet, so each header int is consumed at most once
		// per frame.
		if(dataPack.getOpCode() == -1 && in.readableBytes() >= 4) 
			dataPack.setOpCode(in.readInt());
		
		if(dataPack.getContentType() == -1 && in.readableBytes() >= 4)
			dataPack.setContentType(in.readInt());
		
		if(dataPack.getLength() == -1 && in.readableBytes() >= 4)
			dataPack.setLength(in.readInt());
		
		// Content is read only once the whole body has arrived; a 10-byte body waits until at
		// least 10 bytes are readable.
		if(dataPack.getLength() != -1 && in.readableBytes() >= dataPack.getLength()) {
			byte[] content = new byte[dataPack.getLength()];
			in.readBytes(content);
			dataPack.setContent(content);
			out.add(dataPack);
			
			// Clearing the attribute makes the next frame start from a new DataPack.
			attr.remove();
		}
	}
}
