/*
 * Keeps one channel pool per "host:port" key, created lazily on first request and shared by every
 * instance through a static map. A single static config holds the pool limits and eviction
 * settings, and init fills it from the instance's fields. A read without a lock serves existing
 * pools; creation is synchronized so that concurrent first requests for a key end up with one
 * pool.
 */
package cn.garvanor.rpc.pool;

import io.netty.channel.Channel;
import io.netty.channel.nio.NioEventLoopGroup;

import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.pool2.impl.GenericObjectPool;
import org.apache.commons.pool2.impl.GenericObjectPoolConfig;

public class ConnectorPools {
    /**
     * Static, so pools are shared by all ConnectorPools instances.
     */
    private static final ConcurrentHashMap<String, ChannelPool> pools = 
    				new ConcurrentHashMap<String, ChannelPool>();
    /**
     * Also static: the last init call sets the limits for every pool created afterwards.
     */
    private static GenericObjectPoolConfig cfg = new GenericObjectPoolConfig();
    /**
     * Connect timeout and idle time are in seconds.
     */
    private int connectTimeout = 5;
    private int idleTime = 20;
    private int poolSize = 5;
    private NioEventLoopGroup workGroup = new NioEventLoopGroup();
    public ConnectorPools() {}

    public void setConnectTimeout(int connectTimeout) {
        this.connectTimeout = connectTimeout;
    }

    public void setIdleTime(int idleTime) {
        this.idleTime = idleTime;
    }

    public void setPoolSize(int poolSize) {
        this.poolSize = poolSize;
    }

    /**
     * Call before getPool, because a commons-pool pool reads its config when it is built.
     */
    public void init() {
        cfg.setTestOnBorrow(true);
        cfg.setMaxTotal(poolSize);
        cfg.setMaxIdle(poolSize);
        cfg.setMinIdle(0);
        // With the default of 20 s, a channel idle for 20000 ms is evicted on one of the runs made
        // every 10 s.
        cfg.setMinEvictableIdleTimeMillis(idleTime*1000);
        cfg.setTimeBetweenEvictionRunsMillis(10000);
        cfg.setTestWhileIdle(true);
    }

    /**
     * The type only matters when the key has no pool yet; later calls return the existing pool
     * whatever type they pass.
     */
    public GenericObjectPool<Channel> getPool(String key, String type) {
        GenericObjectPool<Channel> pool = pools.get(key);
        if(pool == null)
            pool = createPool(key, workGroup, type);
        return pool;
    }

    private synchronized GenericObjectPool<Channel> createPool(String key, NioEventLoopGroup workGroup, String type) {
        // Checked again under the lock so that two threads racing past getPool build only one
        // pool.
        ChannelPool pool = pools.get(key);
        if(pool == null) {
            pool = new ChannelPool(new ConnectorPoolFactory(key, workGroup, connectTimeout, type), cfg);
            pools.putIfAbsent(key, pool);
        }
        return pool;
    }

    /**
     * Keeps only entries whose keys are in the given set and removes every other pool from the
     * map.
     */
    public static synchronized void removePool(Set<String> keys) {
       	Iterator<Map.Entry<String, ChannelPool>> it = pools.entrySet().iterator();
       	while(it.hasNext()) {
       		Map.Entry<String, ChannelPool> entry = it.next();
       		if(!keys.contains(entry.getKey()))
       			it.remove();
       	}
    }
}
