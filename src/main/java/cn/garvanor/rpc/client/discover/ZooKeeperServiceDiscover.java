/*
 * Keeps a live list of service hosts read from the children of a ZooKeeper node and hands them out
 * round-robin. init opens the session, waits until it is connected, and loads the list;
 * child-change events reload it, and an expired session is closed and reopened through init. Each
 * reload replaces the list as a whole and passes the new host set to ConnectorPools.removePool.
 */
package cn.garvanor.rpc.client.discover;

import cn.garvanor.rpc.pool.ConnectorPools;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.zookeeper.KeeperException;
import org.apache.zookeeper.WatchedEvent;
import org.apache.zookeeper.Watcher;
import org.apache.zookeeper.ZooKeeper;
import org.apache.zookeeper.data.Stat;

public class ZooKeeperServiceDiscover implements ServiceDiscover {
	private static final Logger LOGGER = LogManager.getLogger(ZooKeeperServiceDiscover.class);
	private volatile List<String> hosts;
	private volatile int current = 0;
	private volatile boolean connected;
	private String zkServer;
	private String serviceNode;
	private ZooKeeper zk;

	public ZooKeeperServiceDiscover(String zkServer, String serviceNode) {
		this.zkServer = zkServer;
		this.serviceNode = serviceNode;
	}

	/**
	 * Must run before getHost, since hosts stays null until the first successful load. Blocks the
	 * caller, polling every 100 ms, until the watcher reports SyncConnected.
	 */
	public void init() {
		try {
			zk = new ZooKeeper(zkServer, 5000, new Watcher() {

				@Override
				public void process(WatchedEvent event) {
					if (event.getType() == Watcher.Event.EventType.NodeChildrenChanged) {
						getServers();
					}
					if (event.getState() == Watcher.Event.KeeperState.SyncConnected) {
						connected = true;
					} else if (event.getState() == Watcher.Event.KeeperState.Expired) {
						connected = false;
						try {
							zk.close();
						} catch (InterruptedException e) {
							LOGGER.info("shutdown zookeeper error:", e);
						}
						init();
					}
				}
			});
			while (!connected) {
				Thread.sleep(100);
			}
			getServers();
		} catch (IOException | InterruptedException e) {
			LOGGER.info("cannot create zookeeper.", e);
		}
	}

	private void getServers() {
		List<String> hosts = new ArrayList<String>();
		Set<String> keys = new HashSet<String>();
		try {
			// Passing true sets a watch on the node's children, which delivers the
			// NodeChildrenChanged event that calls this method again; ZooKeeper watches fire once,
			// so each reload re-arms it.
			List<String> children = zk.getChildren(serviceNode, true);
			for (String child : children) {
				Stat stat = new Stat();
				byte[] data = zk.getData(serviceNode + "/" + child, false, stat);
				String s = new String(data);
				LOGGER.info("get service info:{}", s);
				hosts.add(s);
				keys.add(s);
			}
		} catch (KeeperException | InterruptedException e) {
			LOGGER.info("get storage servers info error", e);
			// On failure the previous host list is kept.
			return;
		}
		this.hosts = hosts;
		ConnectorPools.removePool(keys);
	}

	public void destroy() {
		LOGGER.info("start shutdown zookeeper.");
		try {
			zk.close();
		} catch (InterruptedException e) {
			LOGGER.info("shutdown zookeeper error:", e);
		}
	}

	@Override
	public String getHost() {
		List<String> hosts = this.hosts;
		int idx = current++;
		if (idx < 0) {
			current = 0;
			idx = 0;
		}
		return hosts.get(idx % hosts.size());
	}

}
