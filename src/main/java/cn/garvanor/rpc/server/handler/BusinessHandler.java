/*
 * Maps one request data pack to a response data pack.
 */
package cn.garvanor.rpc.server.handler;

import cn.garvanor.rpc.packet.DataPack;

public interface BusinessHandler {
    DataPack service(DataPack dataPack);
}
