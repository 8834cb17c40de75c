/*
 * Stand-in for the host platform's permission thread pools (not part of this module): runs the
 * submitted tasks on one shared executor of daemon threads.
 */
package kd.bos.base.common.thread;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public class PermThreadPools {

    private static final ExecutorService POOL = Executors.newFixedThreadPool(4, r -> {
        Thread t = new Thread(r, "perm-pool");
        t.setDaemon(true);
        return t;
    });

    public static <T> Future<T> submit(Callable<T> task, PermTaskType type) {
        return POOL.submit(task);
    }
}
