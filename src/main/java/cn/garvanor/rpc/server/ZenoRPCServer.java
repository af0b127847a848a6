/*
 * TCP server for RPC calls. init scans the configured packages once and collects the classes the
 * request handler can call. run performs that scan, creates the event loop groups and installs a
 * pipeline of idle detection, RPCCodec and one shared RPCServerHandler on each connection, then
 * blocks until the port is bound. shutdown closes the server channel before stopping the worker
 * group and the boss group, so it must follow a successful run.
 */
package cn.garvanor.rpc.server;

import cn.garvanor.rpc.codec.RPCCodec;
import cn.garvanor.rpc.server.handler.RPCServerHandler;
import cn.garvanor.rpc.util.PackageScanner;
import cn.garvanor.rpc.util.StringUtil;

import io.netty.bootstrap.ServerBootstrap;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelOption;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioServerSocketChannel;
import io.netty.handler.timeout.IdleStateHandler;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ZenoRPCServer {
	private static final Logger LOGGER = LogManager.getLogger(ZenoRPCServer.class);
	private RPCServerConfig config;
	/**
	 * Filled by init; the same map object is given to the handler when the handler is constructed.
	 */
	private Map<String, Class<?>> classes = new HashMap<>();
	private AtomicBoolean initial = new AtomicBoolean(false); //保证只被初始化一次
	private RPCServerHandler serverHandler = new RPCServerHandler(classes);
	private ChannelFuture future;
	private EventLoopGroup bossGroup;
	private EventLoopGroup workerGroup;
	
	public ZenoRPCServer() {}
	
	public void setConfig(RPCServerConfig config) {
		this.config = config;
	}
	
	public void init() {
		// Only the first call scans; later calls do nothing even if the config has changed.
		if(initial.compareAndSet(false, true)) {
			String packages = config.getScanPackages();
	 		if(StringUtil.isNotBlank(packages)) {
	 			// Packages are comma-separated, so "a.b,c.d" scans two packages; entries are not
	 			// trimmed.
	 			String[] pkgs = packages.split(",");
	 			for(String pkg:pkgs)
	 				classes.putAll(PackageScanner.getClasses(pkg));
	 		}
	 	}
	}
	
	/**
	 * future and the groups are set only by run, so this must come after it.
	 */
	public synchronized void shutdown() {
		future.channel().close().awaitUninterruptibly();
	    workerGroup.shutdownGracefully().awaitUninterruptibly();
	    bossGroup.shutdownGracefully().awaitUninterruptibly();
	    LOGGER.info("RPC server is shutdown successfully.");
	}
	
	public synchronized void run() throws Exception {
		// run performs the scan itself, so calling init beforehand is optional.
		init();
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
		    	// Bytes pass through idle detection, then RPCCodec, and the handler receives
		    	// decoded RPCPack messages.
		    	ch.pipeline().addLast("timeout", new IdleStateHandler(timeout, timeout, timeout))
		        .addLast("codec", new RPCCodec())
		    	.addLast("handler", serverHandler);
		     }
		    })
		    .option(ChannelOption.SO_BACKLOG, 128)
		    .childOption(ChannelOption.SO_KEEPALIVE, true);
		    // Blocks until the port is bound and throws if binding fails.
		    future = bootstrap.bind(config.getPort()).sync();
		    LOGGER.info("RPC server is started at port {}.", config.getPort());
	}
}
