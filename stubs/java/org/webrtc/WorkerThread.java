// Part of the stand-in for org.webrtc (the WebRTC Android library is not available here); not a
// library type: one daemon thread on which a capturer or a PeerConnection does its work and calls
// its observers, as the library does on its own threads.
package org.webrtc;

import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

final class WorkerThread {
    private static final long WAIT_SECONDS = 5;

    private final String name;
    private final ScheduledThreadPoolExecutor executor;
    private volatile Thread thread;

    WorkerThread(String name) {
        this.name = name;
        this.executor = new ScheduledThreadPoolExecutor(1, runnable -> {
            Thread t = new Thread(runnable, name);
            t.setDaemon(true);
            thread = t;
            return t;
        });
    }

    boolean isCurrent() {
        return Thread.currentThread() == thread;
    }

    /** Runs task later on this thread; returns false (and drops it) once the thread is shut down. */
    boolean post(Runnable task) {
        try {
            executor.execute(guard(task));
            return true;
        } catch (RejectedExecutionException e) {
            return false;
        }
    }

    /** Like post, but runs task on the calling thread when this thread is shut down. */
    void postOrRun(Runnable task) {
        if (!post(task)) {
            guard(task).run();
        }
    }

    /** Runs task on this thread and waits for it (at most a few seconds). */
    void runAndWait(Runnable task) {
        if (isCurrent()) {
            guard(task).run();
            return;
        }
        Future<?> done;
        try {
            done = executor.submit(guard(task));
        } catch (RejectedExecutionException e) {
            guard(task).run();
            return;
        }
        try {
            done.get(WAIT_SECONDS, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } catch (Exception e) {
            System.err.println("org.webrtc stand-in: " + name + " did not finish a task: " + e);
        }
    }

    /** Runs task now and then every periodMs on this thread, until the future is cancelled. */
    ScheduledFuture<?> every(long periodMs, Runnable task) {
        try {
            return executor.scheduleAtFixedRate(guard(task), 0, periodMs, TimeUnit.MILLISECONDS);
        } catch (RejectedExecutionException e) {
            return null;
        }
    }

    void shutdown() {
        executor.shutdown();
    }

    private Runnable guard(Runnable task) {
        return () -> {
            try {
                task.run();
            } catch (Throwable t) {
                System.err.println("org.webrtc stand-in: a task or callback failed on " + name);
                t.printStackTrace();
            }
        };
    }
}
