/*
 * TCP server that decodes DataPack frames and passes them to a business handler. setConfig and
 * setBusinessHandler must be called before run, which creates the event loop groups, builds every
 * child pipeline and blocks until the port is bound. shutdown closes the server channel and then
 * stops the worker group and the boss group, so it needs run to have succeeded first.
 */
package cn.garvanor.rpc.server;

import cn.garvanor.rpc.codec.DataCodec;
import cn.garvanor.rpc.server.handler.BusinessHandler;
import cn.garvanor.rpc.server.handler.DataServerHandler;

import io.netty.bootstrap.ServerBootstrap;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelOption;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioServerSocketChannel;
import io.netty.handler.timeout.IdleStateHandler;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ZenoDataServer {
	private static final Logger LOGGER = LogManager.getLogger(ZenoDataServer.class);
	private RPCServerConfig config;
	private DataServerHandler serverHandler;
	private ChannelFuture future;
	private EventLoopGroup bossGroup;
	private EventLoopGroup workerGroup;
	
	public ZenoDataServer() {}
	
	public void setConfig(RPCServerConfig config) {
		this.config = config;
	}
	
	public void setBusinessHandler(BusinessHandler businessHandler) {
		// This single handler instance is added to every accepted channel's pipeline, so it is
		// shared across connections.
		this.serverHandler = new DataServerHandler(businessHandler);
	}
	
	/**
	 * Requires a completed run; future and both groups stay null until then.
	 */
	public synchronized void shutdown() {
		future.channel().close().awaitUninterruptibly();
	    workerGroup.shutdownGracefully().awaitUninterruptibly();
	    bossGroup.shutdownGracefully().awaitUninterruptibly();
	    LOGGER.info("Data server is shutdown successfully.");
	}
	
	public synchronized void run() throws Exception {
		// The same number of seconds is used for reader, writer and all-idle detection.
		final int timeout = config.getKeepAliveTimeout();
		// keep the groups so shutdown() stops the ones actually in use
		bossGroup = config.getBossGroup();
		workerGroup = config.getWorkerGroup();
	
		ServerBootstrap bootstrap = new ServerBootstrap();
		bootstrap.group(bossGroup, workerGroup)
		    .channel(NioServerSocketChannel.class)
		    .childHandler(new ChannelInitializer<SocketChannel>() {
		     @Override
		     public void initChannel(SocketChannel ch) throws Exception {
		    	// Inbound order matters: idle events come first, then the codec turns bytes into
		    	// DataPack messages, then the handler receives whole packs.
		    	ch.pipeline().addLast("timeout", new IdleStateHandler(timeout, timeout, timeout))
		        .addLast("codec", new DataCodec())
		    	.addLast("handler", serverHandler);
		     }
		    })
		    .option(ChannelOption.SO_BACKLOG, 128)
		    .childOption(ChannelOption.SO_KEEPALIVE, true);
		    // sync blocks until the bind finishes and throws if the port cannot be bound.
		    future = bootstrap.bind(config.getPort()).sync();
		    LOGGER.info("Data server is started at port {}.", config.getPort());
	}
}
