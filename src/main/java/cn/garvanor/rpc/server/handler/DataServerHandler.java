/*
 * Netty inbound handler that passes each decoded DataPack to a BusinessHandler and writes and
 * flushes the returned DataPack on the same channel. It closes the channel when a pipeline
 * exception reaches it and when an IdleStateEvent arrives, which an idle-state handler placed
 * earlier in the pipeline fires.
 */
package cn.garvanor.rpc.server.handler;

import cn.garvanor.rpc.packet.DataPack;

import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.handler.timeout.IdleStateEvent;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Marked sharable so one instance can sit in many channel pipelines, which means businessHandler
 * can be called from several event-loop threads at once.
 */
@ChannelHandler.Sharable
public class DataServerHandler extends SimpleChannelInboundHandler<DataPack> {
    private static final Logger LOGGER = LogManager.getLogger(DataServerHandler.class);

    private BusinessHandler businessHandler;

    public DataServerHandler(BusinessHandler businessHandler) {
        this.businessHandler = businessHandler;
    }

    @Override
    protected void channelRead0(ChannelHandlerContext ctx, DataPack requestDataPack) throws Exception {
        DataPack responseDataPack = businessHandler.service(requestDataPack);
        ctx.writeAndFlush(responseDataPack);
    }

    @Override
    public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) throws Exception {
        LOGGER.info("Close exception channel.", cause);
        ctx.close();
    }

    @Override
    public void userEventTriggered(ChannelHandlerContext ctx, Object evt) throws Exception {
        // Other user events stop here and are not passed on with ctx.fireUserEventTriggered.
        if (evt instanceof IdleStateEvent) {
            LOGGER.info("Close idle channel.");
            ctx.close();
        }
    }

}
