/*
 * Hands out hosts from a fixed list set by setHosts in round-robin order, restarting from index
 * zero if the counter overflows.
 */
package cn.garvanor.rpc.client.discover;

import java.util.List;

public class FileServiceDiscover implements ServiceDiscover {
	
	private List<String> hosts;
	private volatile int current = 0;

	@Override
	public String getHost() {
		List<String> hosts = this.hosts;
		int idx = current ++;
		if(idx < 0) {
			current = 0;
			idx = 0;
		}
		return hosts.get(idx % hosts.size());
	}
	
	public void setHosts(List<String> hosts) {
		this.hosts = hosts;
	}

}
