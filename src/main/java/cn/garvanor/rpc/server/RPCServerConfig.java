/*
 * Settings for the servers: port, idle timeout, thread counts for the accept, I/O and business
 * groups, and the packages to scan.
 */
package cn.garvanor.rpc.server;

import io.netty.channel.EventLoopGroup;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.util.concurrent.DefaultEventExecutorGroup;
import io.netty.util.concurrent.EventExecutorGroup;

public class RPCServerConfig {
	private int port = 8888;
	/**
	 * Seconds; the servers pass it to IdleStateHandler for read, write and all-idle checks.
	 */
	private int keepAliveTimeout = 20;
	private int bossThreadNum;
	private int workerThreadNum;
	private int businessThreadNum;
	private String scanPackages;

	public RPCServerConfig() {}

	public int getPort() {
		return port;
	}
	public void setPort(int port) {
		this.port = port;
	}
	public int getKeepAliveTimeout() {
		return keepAliveTimeout;
	}
	public void setKeepAliveTimeout(int keepAliveTimeout) {
		this.keepAliveTimeout = keepAliveTimeout;
	}
	public EventLoopGroup getBossGroup() {
		// Each call builds a new group, so the caller must keep the instance it gets. A count of 0
		// or less uses Netty's default size.
		return (bossThreadNum > 0)?new NioEventLoopGroup(bossThreadNum):new NioEventLoopGroup();
	}
	public void setBossThreadNum(int nThreads) {
		this.bossThreadNum = nThreads;
	}
	
	public EventLoopGroup getWorkerGroup() {
		return (workerThreadNum > 0)? new NioEventLoopGroup(workerThreadNum):new NioEventLoopGroup();
	}
	
	public void setWorkerThreadNum(int nThreads) {
		this.workerThreadNum = nThreads;
	}
	
	/**
	 * With no count set, a 4-core machine gets 4 * 2 = 8 threads.
	 */
	public EventExecutorGroup getBusinessGroup() {
		int nThreads = 0;
		if(businessThreadNum > 0)
			nThreads = businessThreadNum;
		else
			nThreads = Runtime.getRuntime().availableProcessors()*2;

		// A new group is created on each call.
		return new DefaultEventExecutorGroup(nThreads); 
	}
	
	public void setBusinessThreadNum(int nThreads) {
		this.businessThreadNum = nThreads;
	}

	public String getScanPackages() {
		return scanPackages;
	}

	public void setScanPackages(String scanPackages) {
		this.scanPackages = scanPackages;
	}
}
