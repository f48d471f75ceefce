/*
 * Base for a queued network task. start hands it to HttpConnectorQueueManager, a pool thread takes
 * it while WAITTING and marks it RUNNING, and run calls process and then marks it FINISHED. Higher
 * priority values leave the queue first.
 */
package com.norravio.library.net;

public abstract class Connector implements Runnable {
    public static final int STATE_WAITTING = 0;
    public static final int STATE_RUNNING = 1;
    public static final int STATE_FINISHED = 2;

    public static final int PRIORITY_LOWEST = -2;
    public static final int PRIORITY_LOW = -1;
    /**
     * 普通优先级
     */
    public static final int PRIORITY_NORMAL = 0;
    public static final int PRIORITY_HIGH = 1;
    /**
     * 高优先级
     */
    public static final int PRIORITY_HIGHEST = 2;

    /**
     * ConnectorQueue.add reads this once to pick the insert position, so changing it after start
     * does not reorder the queue.
     */
    int priority = PRIORITY_NORMAL;

    int state = STATE_WAITTING;

    public long id;

    /**
     * 执行网络操作
     */
    public abstract void process();

    public void start() {
        HttpConnectorQueueManager.add(this);
    }

    /**
     * 设置优先级
     *
     * @param priority
     */
    public void setPriority(int priority) {
        this.priority = priority;
    }

    @Override
    public final void run() {
        process();
        this.state = STATE_FINISHED;
    }
}
