/*
 * Routes each connector to one of three static pools by class: ImageHttp to a single-thread pool,
 * and UploadHttp and everything else to separate three-thread pools. A pool's daemon loop starts
 * on first use and is woken by notify after each add.
 */
package com.norravio.library.net;

public class HttpConnectorQueueManager {
    private static DaemonPool httpPool = new DaemonPool(3);
    private static DaemonPool uploadHttpPool = new DaemonPool(3);
    private static DaemonPool imageConnectorPool = new DaemonPool(1);

    private static DaemonPool getPool(Connector connector) {
        DaemonPool pool;
        if (connector instanceof ImageHttp) {
            pool = imageConnectorPool;
        } else if (connector instanceof UploadHttp) {
            pool = uploadHttpPool;
        } else {
            pool = httpPool;
        }
        return pool;
    }

    static void add(Connector connector) {
        DaemonPool pool = getPool(connector);

        if (pool.isStop) {
            start(pool);
        }

        // The task is enqueued before the notify under the pool's monitor, which matches the wait
        // in DaemonPool.run, so the loop sees the new task.
        pool.addConnector(connector);
        synchronized (pool) {
            pool.notify();
        }
    }

    /**
     * 删除
     *
     * @param connector
     */
    static void remove(Connector connector) {
        DaemonPool pool = getPool(connector);

        if (pool != null) {
            // Only affects a waiting task; one already handed out has left the queue.
            pool.queue.remove(connector);
        }

    }

    public static void clear() {
        if (httpPool != null) {
            httpPool.queue.clear();
        }

        if (imageConnectorPool != null) {
            imageConnectorPool.queue.clear();
        }

        if (uploadHttpPool != null) {
            uploadHttpPool.queue.clear();
        }
    }

    /**
     * 启动队列，队列初始化不启动，当有任务进入的时候启动队列，没有任务时队列等待
     *
     * @param pool
     */
    public static synchronized void start(DaemonPool pool) {
        // The class lock makes this isStop check decisive, so concurrent adds start at most one
        // thread per pool. A pool that is already running is just woken.
        if (pool != null && !pool.isStop) {
            synchronized (pool) {
                pool.notify();
            }
            return;
        }

        pool.isStop = false;
        new Thread(pool).start();
    }

    /**
     * 停止队列
     *
     * @param pool
     */
    public static void stop(DaemonPool pool) {
        if (pool == null) {
            return;
        }

        if (!pool.isStop) {
            pool.isStop = true;

            synchronized (pool) {
                pool.notify();
            }
        }
        return;
    }

}
