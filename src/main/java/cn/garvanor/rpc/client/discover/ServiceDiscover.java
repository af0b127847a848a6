/*
 * Supplies the host a client handler should connect to for a request.
 */
package cn.garvanor.rpc.client.discover;

public interface ServiceDiscover {
	public String getHost();
}
