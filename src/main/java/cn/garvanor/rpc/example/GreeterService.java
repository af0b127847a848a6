/*
 * Greeter implementation offered by the RPC server through its RPCService annotation.
 */
package cn.garvanor.rpc.example;

import cn.garvanor.rpc.annotation.RPCService;

@RPCService
public class GreeterService implements Greeter {
	@Override
	public String greet(String name) {
		return "Hello, " + name + "!";
	}
}
