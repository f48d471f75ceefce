/*
 * Priority-ordered list of connectors, shared between submitting threads and one pool loop, with
 * all access locked on the list. Entries are kept highest priority first, and get hands out the
 * first WAITTING entry, marking it RUNNING and dropping it from the list.
 */
package com.norravio.library.net;

import java.util.ArrayList;

public class ConnectorQueue {
    private ArrayList<Connector> connectors = new ArrayList<Connector>();

    /*
     * 优先级处理规则：同优先级情况下，新加入的插在正在等着的相同优先级的前面。
     */
    void add(Connector connector) {
        synchronized (connectors) {
            // id is the submission time in milliseconds, so two adds in the same millisecond get
            // the same id.
            connector.id = System.currentTimeMillis();
            if (!connectors.isEmpty()) {
                if (connectors.contains(connector) && connector.state == Connector.STATE_WAITTING) {// 把正在等待的相同任务移到新加入的位置
                    connectors.remove(connector);
                }
                for (int i = 0; i < connectors.size(); i++) {
                    Connector tempConnector = connectors.get(i);
                    // Example: priorities [2, 0, 0, -1] plus a new 0 stop at index 1, giving [2,
                    // new 0, 0, 0, -1]. The early return skips clearFinished.
                    if (connector.priority >= tempConnector.priority) {// 找到第一个优先级不高于新任务的位置，并把新任务插到前面
                        connectors.add(i, connector);
                        return;
                    }
                }

                // Reached only when the new task has lower priority than every entry, so it goes
                // last.
                connectors.add(connector);
                clearFinished();
            } else {
                connectors.add(connector);
            }

        }

    }

    public ArrayList<Connector> getConnectorList() {
        // Returns the live list that the lock guards, not a copy.
        return connectors;
    }

    private void clearFinished() {
        synchronized (connectors) {
            ArrayList<Connector> tempConnectors = new ArrayList<Connector>();
            for (int i = 0; i < connectors.size(); i++) {
                Connector c = connectors.get(i);
                if (c.state == Connector.STATE_FINISHED) {
                    tempConnectors.add(c);
                }
            }

            connectors.removeAll(tempConnectors);
        }
    }

    void remove(Connector c) {
        synchronized (connectors) {
            connectors.remove(c);
        }
    }

    public Connector get() {
        synchronized (connectors) {
            Connector c;
            for (int i = 0; i < connectors.size(); i++) {
                c = connectors.get(i);
                if (c.state == Connector.STATE_WAITTING) {
                    c.state = Connector.STATE_RUNNING;
                    connectors.remove(c);
                    return c;
                }
            }

            return null;
        }

    }

    public void clear() {
        synchronized (connectors) {
            connectors.clear();
        }
    }

}
