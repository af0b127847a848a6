/*
 * Carries one RPC call over a channel from the "rpc" pool to a host picked by the ServiceDiscover,
 * and completes a TaskFuture with the decoded Response, or with null when connecting, writing,
 * idling or the channel fails. Each instance holds one call's future, return type and host, and
 * adds itself as the last pipeline handler of the borrowed channel, so a new instance is needed
 * per call. The static pools must be set through setPools first.
 */
package cn.garvanor.rpc.client.handler;

import cn.garvanor.rpc.client.discover.ServiceDiscover;
import cn.garvanor.rpc.packet.ContentType;
import cn.garvanor.rpc.packet.RPCPack;
import cn.garvanor.rpc.packet.Response;
import cn.garvanor.rpc.pool.ConnectorPools;
import cn.garvanor.rpc.util.JsonMapper;
import cn.garvanor.rpc.util.TaskFuture;

import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.handler.timeout.IdleStateEvent;
import io.netty.handler.timeout.IdleStateHandler;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class RPCClientHandler extends SimpleChannelInboundHandler<RPCPack> {
	private static final Logger LOGGER = LogManager.getLogger(RPCClientHandler.class);
	private static ConnectorPools pools;
	private TaskFuture<Response> taskFuture;
	private Class<?> returnType;
	private ServiceDiscover serviceDiscover;
	private int idleTime = 10;
	private String host;

	public static void setPools(ConnectorPools pools) {
		RPCClientHandler.pools = pools;
	}

	public void setIdleTime(int idleTime) {
		this.idleTime = idleTime;
	}

	public void setServiceDiscover(ServiceDiscover serviceDiscover) {
		this.serviceDiscover = serviceDiscover;
	}

	public void sendRequest(final RPCPack aRPCPack, final TaskFuture<Response> taskFuture, Class<?> returnType)
			throws InterruptedException {
		sendRequest(aRPCPack, taskFuture, returnType, 0);
	}

	public void sendRequest(final RPCPack aRPCPack, final TaskFuture<Response> taskFuture, Class<?> returnType,
			int idleTime) throws InterruptedException {
		this.taskFuture = taskFuture;
		this.returnType = returnType;
		host = serviceDiscover.getHost();
		// Example: the proxy passes 0, so the default of 10 seconds is used for the read, write
		// and all-idle timeouts.
		if(idleTime <= 0) idleTime = this.idleTime;
		try {
			// Any exception from borrowing or wiring the pipeline, such as a missing codec
			// handler, is logged and completes the future with null.
			final Channel channel = pools.getPool(host, "rpc").borrowObject();
			channel.pipeline().addBefore("codec", "timeout",
					new IdleStateHandler(idleTime, idleTime, idleTime)).addLast("handler", RPCClientHandler.this);
			channel.writeAndFlush(aRPCPack).addListener(new ChannelFutureListener() {

				@Override
				public void operationComplete(ChannelFuture future) throws Exception {
					if (!future.isSuccess()) {
						channel.close().awaitUninterruptibly();
						pools.getPool(host, "rpc").returnObject(channel);
						taskFuture.setValue(null);
					}
				}
			});
		} catch (Exception e) {
			LOGGER.info("connect to {} error.", host, e);
			taskFuture.setValue(null);
		}
	}

	@Override
	protected void channelRead0(ChannelHandlerContext ctx, RPCPack msg) throws Exception {
		if (msg.getContentType() == ContentType.JSON) {
			// The payload is read as a Response first; its result is then written back to bytes
			// and read as the method's return type, so the proxy can hand it back as that type.
			Response response = JsonMapper.readValue(msg.getPlayload(), Response.class);
			Object result = JsonMapper.readValue(JsonMapper.writeValueAsBytes(response.getResutl()), returnType);
			response.setResutl(result);
			taskFuture.setValue(response);
		}
		pools.getPool(host, "rpc").returnObject(ctx.channel());
	}

	@Override
	public void userEventTriggered(ChannelHandlerContext ctx, Object evt) throws Exception {
		if (evt instanceof IdleStateEvent) {
			LOGGER.debug("return channel when idle {}", ctx.channel());
			ctx.channel().close().awaitUninterruptibly();
			pools.getPool(host, "rpc").returnObject(ctx.channel());
			// The idle handler ends a call that stays silent for idleTime seconds, with a null
			// result.
			taskFuture.setValue(null);
		}
	}

	@Override
	public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) throws Exception {
		ctx.channel().close().awaitUninterruptibly();
		pools.getPool(host, "rpc").returnObject(ctx.channel());
		LOGGER.debug("return channel when exception occurred {}", ctx.channel());
		taskFuture.setValue(null);
	}

	@Override
	public void channelInactive(ChannelHandlerContext ctx) throws Exception {
		pools.getPool(host, "rpc").returnObject(ctx.channel());
		LOGGER.debug("return channel when inactive {}", ctx.channel());
		taskFuture.setValue(null);
	}

}
