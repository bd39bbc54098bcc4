/*
 * One shared single-thread executor: submitted tasks run one at a time in order, and its daemon
 * thread does not keep the JVM alive.
 */
package kd.epm.eb.common.thread;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class EpmThreadPools {

    /** One daemon thread for background work. */
    public static final ExecutorService CommPools = Executors.newSingleThreadExecutor(r -> {
        Thread thread = new Thread(r, "epm-comm");
        thread.setDaemon(true);
        return thread;
    });
}
