/*
 * Pool factory that opens client TCP channels to one host and port for a commons-pool pool. Each
 * new channel gets a codec chosen by the type string. The pool checks a channel with
 * validateObject and, on eviction, disposes of it with destroyObject, which closes it.
 */
package cn.garvanor.rpc.pool;

import cn.garvanor.rpc.codec.DataCodec;
import cn.garvanor.rpc.codec.RPCCodec;

import io.netty.bootstrap.Bootstrap;
import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelOption;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioSocketChannel;

import org.apache.commons.pool2.BasePooledObjectFactory;
import org.apache.commons.pool2.PooledObject;
import org.apache.commons.pool2.impl.DefaultPooledObject;

public class ConnectorPoolFactory extends BasePooledObjectFactory<Channel> {
    private int connectTimeout;
    private NioEventLoopGroup workGroup;
    private String address;
    private int port;
    private String type;
    /**
     * The key is split on ':' into host (part 0) and port (part 1); a key without a colon fails
     * here.
     */
    public ConnectorPoolFactory(String key, NioEventLoopGroup workGroup, int connectTimeout, String type) {
        String[] tmp = key.split(":");
        this.address = tmp[0];
        this.port = Integer.valueOf(tmp[1]);
        this.workGroup = workGroup;
        this.connectTimeout = connectTimeout;
        this.type = type;
    }

    @Override
    public Channel create() throws Exception {
        Bootstrap bootstrap = new Bootstrap();
        bootstrap.group(workGroup);
        bootstrap.channel(NioSocketChannel.class);
        bootstrap.option(ChannelOption.SO_KEEPALIVE, false)
                .option(ChannelOption.TCP_NODELAY, true)
                .option(ChannelOption.CONNECT_TIMEOUT_MILLIS, connectTimeout * 1000);
        bootstrap.handler(new ChannelInitializer<SocketChannel>() {
            @Override
            protected void initChannel(SocketChannel ch) throws Exception {
            		// "rpc" installs RPCCodec and "data" installs DataCodec; any other type leaves
            		// the pipeline without a codec.
            		if("rpc".equals(type))
            			ch.pipeline().addLast("codec", new RPCCodec());
            		else if("data".equals(type))
            			ch.pipeline().addLast("codec", new DataCodec());
            }
        });

        // Blocks until the connection attempt completes.
        ChannelFuture future = bootstrap.connect(address, port).sync();
        if(future.isDone() && !future.isSuccess()) {
        		future.channel().close().sync();
        }
        return future.channel();
    }

    @Override
    public PooledObject<Channel> wrap(Channel obj) {
        return new DefaultPooledObject<>(obj);
    }

    /**
     * A channel is reused only while it is still active, so the pool drops closed connections.
     */
    public boolean validateObject(PooledObject<Channel> pooledObject) {
        Channel channel = pooledObject.getObject();
		return channel.isActive();
    }

    /**
     * Closing the channel is how the pool disposes of a channel it evicts or invalidates.
     */
    public void destroyObject(PooledObject<Channel> pooledObject) throws Exception {
        Channel channel = pooledObject.getObject();
        channel.close();
    }
	}
