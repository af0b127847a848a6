/*
 * Object pool of client channels that strips per-request handlers before a channel goes back into
 * the pool.
 */
package cn.garvanor.rpc.pool;

import io.netty.channel.Channel;

import org.apache.commons.pool2.PooledObjectFactory;
import org.apache.commons.pool2.impl.GenericObjectPool;
import org.apache.commons.pool2.impl.GenericObjectPoolConfig;

public class ChannelPool extends GenericObjectPool<Channel> {

	public ChannelPool(PooledObjectFactory<Channel> factory, GenericObjectPoolConfig config) {
		super(factory, config); 
	}

	@Override
	public void returnObject(Channel obj) {
		// Both the "timeout" and "handler" entries must be present in the pipeline, since Netty
		// throws when asked to remove a name it lacks.
		obj.pipeline().remove("timeout");
        obj.pipeline().remove("handler");
        super.returnObject(obj);
	}
}
