/*
 * Holds process-wide networking state: init records the application context and cache directory
 * once, and getExecutor lazily supplies one shared Executor for background work. Callers must run
 * init first, since getExecutor returns null and getAppContext is null until then. The executor is
 * taken from AsyncTask's public thread pool when reflection finds it, otherwise a dedicated pool
 * is built once under the class lock and kept for later calls.
 */
package com.pelvador.ilib.net.v2;

import android.content.Context;
import android.os.AsyncTask;

import java.io.File;
import java.lang.reflect.Field;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

public final class NetSdk {
    
    public enum HttpMethod {
        GET, POST, DELETE
    }
    
    private static boolean initialized = false;
    private static Context appContext;		/* Typically the application context */
    private static File cacheDir;
    private static Executor executor;
    private static AtomicLong counter = new AtomicLong(128);
    
    /**
     * Reads the static field reflectively, so f.get(null) needs no instance; a missing or
     * inaccessible field, or a non-Executor value, yields null and makes getExecutor build its own
     * pool.
     */
    private static Executor findAsyncTaskExecutor() {
        Executor result = null;
        Field f = null;
        try {
            f = AsyncTask.class.getField("THREAD_POOL_EXECUTOR");
            // See if there is a predefined thread pool executor in AsyncTask
            Object o = f.get(null);
            if (o != null && o instanceof Executor) {
                result = (Executor) o;
            }
        }
        catch (NoSuchFieldException e) {
        } catch (IllegalAccessException e) {
        }
        
        return result;
    }
    
    public static File getCacheDir() {
        return cacheDir;
    }
    
    public static Context getAppContext() {
        return appContext;
    }
    
    /**
     * The class lock makes the lazy creation happen once even when several threads ask at the same
     * time, so all callers share one executor.
     */
    public static Executor getExecutor() {
        synchronized (NetSdk.class) {
            if (appContext == null) return null;
            if (executor == null) {
                Executor res = findAsyncTaskExecutor();
                if (res == null) {
                    // With a bounded queue of 10 and 5 core threads, extra threads start only when
                    // the queue is full: 5 running and 10 queued tasks mean the 16th task starts
                    // thread 6, and more than 128 running plus 10 queued is rejected by the pool's
                    // default policy.
                    LinkedBlockingQueue<Runnable> queue = new LinkedBlockingQueue<Runnable>(10);
                    ThreadFactory factory = new ThreadFactory() {
                        private final AtomicInteger threadCount = new AtomicInteger(0);
                        
                        @Override
                        public Thread newThread(Runnable r) {
                            // Names run NetSDK Thread#1, #2 and so on, counted per factory.
                            return new Thread(r, "NetSDK Thread#" + threadCount.incrementAndGet());
                        }
                    };
                    res = new ThreadPoolExecutor(5, 128, 1, TimeUnit.SECONDS, queue, factory);
                }
                executor = res;
            }
        }
        return executor;
    }
    
    /**
     * Returns a snapshot of the counter's current value.
     */
    public static long getCounter() {
        return counter.get();
    }
    
    public static void init(Context context) {
        // Later calls are ignored, so only the first context is kept.
        if (initialized) return;
        // The application context is stored rather than the caller's, so an Activity passed here
        // is not held by this static field.
        appContext = context.getApplicationContext();
        cacheDir = context.getCacheDir();
        onInitialized();
        initialized = true;
    }
    
    public static boolean isInitialized() {
        return initialized;
    }
    
    private static void onInitialized() {
    }
}
