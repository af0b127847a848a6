/*
 * Registers this server's host and port in ZooKeeper as an ephemeral sequential child of the
 * service node, creating missing parent nodes first. signup opens the session, and its watcher
 * registers on the first connect after start or after session expiry, which the expired flag
 * tracks. Node creation is asynchronous: the node callback retries on connection loss or starts
 * parent creation when a parent is missing, and the path callback walks one path level at a time
 * before registering again. destroy closes the session, which lets ZooKeeper drop the ephemeral
 * node.
 */
package cn.garvanor.rpc.server.provider;

import java.io.IOException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.zookeeper.AsyncCallback;
import org.apache.zookeeper.CreateMode;
import org.apache.zookeeper.KeeperException;
import org.apache.zookeeper.WatchedEvent;
import org.apache.zookeeper.Watcher;
import org.apache.zookeeper.ZooDefs;
import org.apache.zookeeper.ZooKeeper;

public class ServiceRegistration {
    private static final Logger LOGGER = LogManager.getLogger(ServiceRegistration.class);

    private String zkServer;

    private String serviceNode;

    private String host;

    private String port;

    private ZooKeeper zk;

    /**
     * Starts true so the first SyncConnected registers; volatile because the watcher runs on the
     * ZooKeeper event thread.
     */
    private volatile boolean expired = true;

    public ServiceRegistration(String zkServer, String serviceNode, String host, String port) {
        this.zkServer = zkServer;
        this.serviceNode = serviceNode;
        this.host = host;
        this.port = port;
    }

    public void signup() {
        try {
            zk = new ZooKeeper(zkServer, 5000, new Watcher() {
                public void process(WatchedEvent event) {
                    LOGGER.trace("zookeeper event {}", event);
                    // A reconnect within the same session skips registration, since the ephemeral
                    // node survives while the session lives.
                    if (event.getState() == Event.KeeperState.SyncConnected) {
                        if (expired) {
                            registerService();
                        }
                        expired = false;
                    } else if (event.getState() == Event.KeeperState.Expired) {
                        expired = true;
                        try {
                            zk.close();
                        } catch (InterruptedException e) {
                            LOGGER.info("shutdown zookeeper error:", e);
                        }
                        signup();
                    }
                }
            });
        } catch (IOException e) {
            LOGGER.warn("connect to zookeeper {} error.", zkServer, e);
        }
    }

    AsyncCallback.StringCallback nodeCallback = new AsyncCallback.StringCallback() {

        @Override
        public void processResult(int rc, String path, Object ctx, String name) {
            switch (KeeperException.Code.get(rc)) {
                case CONNECTIONLOSS:
                    registerService();
                    break;
                // The service node itself is missing, so parents are built starting from the first
                // path level.
                case NONODE:
                    createParent(1);
                    break;
                case OK:
                    LOGGER.info("register service successfully: {}", name);
                    break;
                default:
                    LOGGER.warn("cannot register service: {}", KeeperException.Code.get(rc));
            }
        }
    };

    AsyncCallback.StringCallback pathCallback = new AsyncCallback.StringCallback() {

        @Override
        public void processResult(int rc, String path, Object ctx, String name) {
            switch (KeeperException.Code.get(rc)) {
                case CONNECTIONLOSS:
                    createParent((Integer) ctx);
                    break;
                case OK:
                    createParent((Integer) ctx + 1);
                    LOGGER.info("create parent successfully: {}", name);
                    break;
                case NODEEXISTS:
                    createParent((Integer) ctx + 1);
                    LOGGER.info("parent already exists: {}", name);
                    break;
                default:
                    LOGGER.warn("cannot create parent node {}", KeeperException.Code.get(rc));
            }
        }

    };

    private void createParent(int i) {
        // A leading slash makes the first element empty, so levels start at index 1; for
        // "/rpc/demo" the parts are "", "rpc", "demo", so level 1 creates "/rpc", level 2 creates
        // "/rpc/demo", and level 3 registers.
        String[] paths = serviceNode.split("/");
        if (paths.length <= i) {
            registerService();
            return;
        }
        StringBuilder node = new StringBuilder();
        for (int j = 1; j <= i; j++) {
            node.append("/").append(paths[j]);
        }
        zk.create(node.toString(), null, ZooDefs.Ids.OPEN_ACL_UNSAFE, CreateMode.PERSISTENT, pathCallback, i);
    }

    private void registerService() {
        String serviceInfo = host + ":" + port;
        zk.create(serviceNode + "/service-", serviceInfo.getBytes(), ZooDefs.Ids.OPEN_ACL_UNSAFE,
                CreateMode.EPHEMERAL_SEQUENTIAL, nodeCallback, null);
    }

    public void destroy() {
        LOGGER.info("start shutdown zookeeper.");
        try {
            zk.close();
        } catch (InterruptedException e) {
            LOGGER.info("shutdown zookeeper error:", e);
        }
    }
}
