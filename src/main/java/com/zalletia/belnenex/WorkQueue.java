/*
 * Fixed pool of worker threads fed from one shared stack, so the most recently submitted task runs
 * first.
 */
package com.zalletia.belnenex;

import java.util.Stack;

public class WorkQueue {
	private final WorkerThread[] workers;
	/**
	 * Also the monitor for all waiting and signalling.
	 */
	private final Stack<Runnable> tasks = new Stack<Runnable>();
	private volatile boolean stopped;

	public WorkQueue(int workers) {
		this.workers = new WorkerThread[workers];
		for (int i = 0; i < workers; i++) {
			this.workers[i] = new WorkerThread();
			this.workers[i].start();
		}
	}

	public void clearTasks() {
		synchronized (tasks) {
			tasks.clear();
		}
	}

	public void submit(Runnable r) {
		synchronized (tasks) {
			tasks.push(r);
			// notify wakes a single idle worker for the single new task.
			tasks.notify();
		}
	}

	public void shutdown() {
		synchronized (tasks) {
			stopped = true;
			tasks.notifyAll();
		}
	}

	private class WorkerThread extends Thread {
		@Override
		public void run() {
			// After shutdown, a worker returns once the stack is empty, or runs at most one more
			// task.
			while (!stopped) {
				Runnable r;
				synchronized (tasks) {
					while (tasks.isEmpty()) {
						if (stopped) {
							return;
						}
						try {
							tasks.wait();
						} catch (InterruptedException ex) {
						}
					}
					r = tasks.pop();
				}
				try {
					r.run();
				} catch (RuntimeException e) {
				}
			}
		}
	}
}
