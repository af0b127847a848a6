/*
 * Sends a DataPack over a channel borrowed from the "data" pool to a host chosen by the
 * ServiceDiscover, and reports the reply, or null on any failure, through a TaskFuture. Its fields
 * hold a single request's future and host; it installs itself at the end of the borrowed channel's
 * pipeline and returns the channel when a reply, idle timeout, error or closed channel ends the
 * exchange. setPools must be called before any send.
 */
package cn.garvanor.rpc.client.handler;

import cn.garvanor.rpc.client.discover.ServiceDiscover;
import cn.garvanor.rpc.packet.DataPack;
import cn.garvanor.rpc.pool.ConnectorPools;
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

public class DataClientHandler extends SimpleChannelInboundHandler<DataPack> {
	private final static Logger LOGGER = LogManager.getLogger(DataClientHandler.class);
	private static ConnectorPools pools;
	private TaskFuture<DataPack> taskFuture;
	private ServiceDiscover serviceDiscover;
	private int idleTime = 10;
	private String host;

	public static void setPools(ConnectorPools pools) {
		DataClientHandler.pools = pools;
	}

	public void setIdleTime(int idleTime) {
		this.idleTime = idleTime;
	}

	public void setServiceDiscover(ServiceDiscover serviceDiscover) {
		this.serviceDiscover = serviceDiscover;
	}

	public void sendRequest(DataPack dataPack, TaskFuture<DataPack> taskFuture) throws InterruptedException {
		sendRequest(dataPack, taskFuture, 0);
	}

	public void sendRequest(final DataPack dataPack, final TaskFuture<DataPack> taskFuture, int idleTime)
			throws InterruptedException {
		// Stored first, since every callback and the catch below complete this future.
		this.taskFuture = taskFuture;
		host = serviceDiscover.getHost();
		// A non-positive argument falls back to the field, 10 unless setIdleTime changed it;
		// IdleStateHandler reads these as seconds for read, write and all idle.
		if (idleTime <= 0)
			idleTime = this.idleTime;
		try {
			final Channel channel = pools.getPool(host, "data").borrowObject();
			// The pooled channel must already hold a handler named codec; addBefore throws
			// otherwise, which the catch turns into a null result.
			channel.pipeline().addBefore("codec", "timeout", new IdleStateHandler(idleTime, idleTime, idleTime))
					.addLast("handler", DataClientHandler.this);
			channel.writeAndFlush(dataPack).addListener(new ChannelFutureListener() {

				@Override
				public void operationComplete(ChannelFuture future) throws Exception {
					if (!future.isSuccess()) {
						// A failed write ends the exchange: the channel is closed, handed back to
						// the pool, and the caller sees null.
						channel.close().awaitUninterruptibly();
						pools.getPool(host, "data").returnObject(channel);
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
	protected void channelRead0(ChannelHandlerContext ctx, DataPack msg) throws Exception {
		taskFuture.setValue(msg);
		pools.getPool(host, "data").returnObject(ctx.channel());
	}

	@Override
	public void userEventTriggered(ChannelHandlerContext ctx, Object evt) throws Exception {
		// Fires when no read or write happened within idleTime seconds, so a silent server ends
		// the request with null.
		if (evt instanceof IdleStateEvent) {
			LOGGER.debug("return channel when idle {}", ctx.channel());
			ctx.channel().close().awaitUninterruptibly();
			pools.getPool(host, "data").returnObject(ctx.channel());
			taskFuture.setValue(null);
		}
	}

	@Override
	public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) throws Exception {
		ctx.channel().close().awaitUninterruptibly();
		pools.getPool(host, "data").returnObject(ctx.channel());
		LOGGER.debug("return channel when exception occurred {}", ctx.channel());
		taskFuture.setValue(null);
	}

	@Override
	public void channelInactive(ChannelHandlerContext ctx) throws Exception {
		pools.getPool(host, "data").returnObject(ctx.channel());
		LOGGER.debug("return channel when inactive {}", ctx.channel());
		taskFuture.setValue(null);
	}

}
