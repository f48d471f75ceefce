package com.norravio.library.net;

import com.norravio.library.util.FLog;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Dispatcher loop. It takes connectors from its queue and passes them to a fixed pool of total
 * threads, and waits on this object while the queue is empty.
 */
public class DaemonPool implements Runnable {

	private ExecutorService executorService;

	boolean isStop = true;

	ConnectorQueue queue = new ConnectorQueue();

	public DaemonPool(int total) {
		executorService = Executors.newFixedThreadPool(total);
	}

	public void addConnector(Connector c) {
		queue.add(c);
	}

	public void clearTask() {
		queue.clear();
	}

	public void shutDown() {
		executorService.shutdownNow();
	}

	@Override
	public void run() {

		while (!isStop) {

			// The queue is read under the lock that add notifies on, so a connector added after
			// an empty get is not missed: its notify waits until this loop is waiting.
			synchronized (this) {
				Connector connector = queue.get();

				if (connector != null) {
					executorService.execute(connector);
				} else {
					try {
						// Woken by notify in HttpConnectorQueueManager add, start or stop.
						wait();
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}

		}

		// Drops queued tasks; tasks already handed to the executor still finish.
		if (isStop) {
			queue.clear();
			executorService.shutdown();
			FLog.e("ConnectorQueueManager : Pool has shutdown");
		}
	}

}
