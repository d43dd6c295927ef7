package com.pelvador.ilib.service;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

/**
 * LooperThread is a Thread that has a Looper. The LooperThread class provides getLooper() that is used to construct
 * Handler.
 * If the Looper run on the main thread, isAlive() will return false in its life cycle due to it won't create new
 * threads. Methods, quit(), and join() will do nothing.
 */
class LooperThread extends HandlerThread {
	final boolean threaded;
	int threadId = -1;
	boolean started;
	Handler handler;

	/**
	 * When threaded is false no thread is created; the looper is the main looper and start() runs
	 * run() inline.
	 */
	LooperThread(String name, boolean threaded) {
		super(name);
		this.threaded = threaded;
	}

	/**
	 * Blocks until a handler is set while the thread is ready, and returns null right away if it
	 * is not started or alive. Interrupts are swallowed and the wait goes on.
	 */
	public Handler waitForHandler() {
		if (isReady()) {
			synchronized (this) {
				while (isReady() && handler == null) {
					try {
						wait();
					} catch (InterruptedException e) {
					}
				}
			}
			return handler;
		}
		return null;
	}

	public boolean isReady() {
		return threaded ? super.isAlive() : started;
	}

	public void joinThread() throws InterruptedException {
		if (threaded) {
			join();
		}
	}

	@Override
	public Looper getLooper() {
		return threaded ? super.getLooper() : Looper.getMainLooper();
	}

	@Override
	public int getThreadId() {
		return threadId;
	}

	@Override
	public boolean quit() {
		// Always returns false in non-threaded mode, since the main looper must not be quit.
		return threaded && super.quit();
	}

	@Override
	public void run() {
		// Recorded before running, so in non-threaded mode it is the caller's thread id.
		threadId = android.os.Process.myTid();
		if (threaded) {
			super.run();
		} else {
			onLooperPrepared();
		}
	}

	@Override
	public void start() {
		started = true;
		if (threaded) {
			super.start();
		} else {
			run();
		}
	}

}
