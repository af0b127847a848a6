/*
 * Status implementation found by the scanner through its RPCService annotation.
 */
package cn.garvanor.rpc.testservice;

import cn.garvanor.rpc.annotation.RPCService;

@RPCService
public class StatusService implements Status {
	@Override
	public String name() {
		return "status";
	}
}
