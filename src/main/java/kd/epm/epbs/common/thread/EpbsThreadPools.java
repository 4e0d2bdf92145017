package kd.epm.epbs.common.thread;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * The shared pool. Idle threads end after a second, so a process can exit once its work is done.
 */
public class EpbsThreadPools {

    private static final ThreadPoolExecutor COMMON = new ThreadPoolExecutor(4, 4, 1, TimeUnit.SECONDS, new LinkedBlockingQueue<>());

    static {
        COMMON.allowCoreThreadTimeOut(true);
    }

    public static void commonExecute(Runnable task) {
        COMMON.execute(task);
    }
}
