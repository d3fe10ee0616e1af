// Stand-in for the app's base library (com.yy.base): written from this project's calls to it.
package com.yy.base.taskexecutor;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs work on the main thread or on a background pool. Every delay is a delay of the main
 * thread's Handler, so the main Looper's clock governs it.
 */
public class YYTaskExecutor {
    private static final ExecutorService sPool = Executors.newCachedThreadPool();
    private static final Handler sMainHandler = new Handler(Looper.getMainLooper());

    public static boolean isMainThread() {
        return Looper.myLooper() == Looper.getMainLooper();
    }

    public static void postToMainThread(Runnable task) {
        sMainHandler.post(task);
    }

    public static void postToMainThread(Runnable task, long delayMs) {
        sMainHandler.postDelayed(task, delayMs);
    }

    /** Removes a main-thread task that is still waiting to run. */
    public static void removeTask(Runnable task) {
        sMainHandler.removeCallbacks(task);
    }

    public static void execute(Runnable task) {
        sPool.execute(task);
    }

    /** Runs task in the background once delayMs have passed. */
    public static void execute(final Runnable task, long delayMs) {
        postToMainThread(new Runnable() {
            @Override
            public void run() {
                sPool.execute(task);
            }
        }, delayMs);
    }

    /** Runs task in the background, then callback on the main thread. */
    public static void execute(Runnable task, Runnable callback) {
        execute(task, callback, 0);
    }

    /** Runs task in the background, then callback on the main thread delayMs after task ends. */
    public static void execute(final Runnable task, final Runnable callback, final long delayMs) {
        sPool.execute(new Runnable() {
            @Override
            public void run() {
                task.run();
                postToMainThread(callback, delayMs);
            }
        });
    }
}
