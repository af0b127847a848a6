/*
 * Dispatches each decoded RPC pack to the service registered for its content type and writes the
 * returned pack back on the same channel. The service table is static and holds only the JSON
 * service, while the class map given at construction lets a service resolve request class names.
 * Errors and idle events both end by closing the channel and logging the outcome.
 */
package cn.garvanor.rpc.server.handler;

import cn.garvanor.rpc.packet.ContentType;
import cn.garvanor.rpc.packet.RPCPack;
import cn.garvanor.rpc.server.service.JsonRPCService;
import cn.garvanor.rpc.server.service.RPCService;

import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.handler.timeout.IdleStateEvent;

import java.util.HashMap;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Marked sharable so one instance can sit in every channel pipeline; its only instance state is
 * the class map, which this handler only reads.
 */
@ChannelHandler.Sharable
public class RPCServerHandler extends SimpleChannelInboundHandler<RPCPack> {
    private static final Logger LOGGER = LogManager.getLogger(RPCServerHandler.class);

    /**
     * Keyed by content type; a pack whose type has no entry makes get return null, and the
     * resulting NullPointerException reaches exceptionCaught.
     */
    private static final Map<ContentType, RPCService> services = new HashMap<>();

    static {
        JsonRPCService jsonRPCService = new JsonRPCService();
        services.put(jsonRPCService.getType(), jsonRPCService);
    }

    private Map<String, Class<?>> classes;

    public RPCServerHandler(Map<String, Class<?>> classes) {
        this.classes = classes;
    }

    @Override
    protected void channelRead0(ChannelHandlerContext ctx, RPCPack requestRPCPack) throws Exception {
        RPCPack responseRPCPack = services.get(requestRPCPack.getContentType()).service(requestRPCPack, classes);
        ctx.writeAndFlush(responseRPCPack);
    }

    @Override
    public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) throws Exception {
        // Closes the failing channel first and logs the cause only once the close completes, at
        // info level either way.
        ctx.close().addListener(new ChannelFutureListener() {
            @Override
            public void operationComplete(ChannelFuture future) throws Exception {
                if (future.isSuccess()) {
                    LOGGER.info("Close exception channel successfully.", cause);
                } else {
                    LOGGER.info("Failed to close exception channel.", cause);
                }
            }
        });
    }

    @Override
    public void userEventTriggered(ChannelHandlerContext ctx, Object evt) throws Exception {
        // Any idle state closes the channel; other user events are not passed further down the
        // pipeline.
        if (evt instanceof IdleStateEvent) {
            ctx.close().addListener(new ChannelFutureListener() {
                @Override
                public void operationComplete(ChannelFuture future) throws Exception {
                    if (future.isSuccess()) {
                        LOGGER.info("Close idle channel successfully.");
                    } else {
                        LOGGER.info("Failed to close idle channel.", future.cause());
                    }
                }
            });
        }
    }

}
