/*
 * Holds client connection settings: host, port, keep-alive and connect timeouts, and an id
 * generator.
 */
package cn.garvanor.rpc.client;

import cn.garvanor.rpc.id.IdGenerator;

public class RPCClientConfig {
	private String host;
	private int port;
	private int keepAliveTimeout = 20;
	private int connectTimeout = 5;
	private IdGenerator idGenerator;

}
