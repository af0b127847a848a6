/*
 * Pluggable payload codec and dispatcher, selected by the content type it reports.
 */
package cn.garvanor.rpc.server.service;

import cn.garvanor.rpc.packet.ContentType;
import cn.garvanor.rpc.packet.RPCPack;

import java.util.Map;

public interface RPCService {
    RPCPack service(RPCPack requestRPCPack, Map<String, Class<?>> classes) throws Exception;

    ContentType getType();
}
