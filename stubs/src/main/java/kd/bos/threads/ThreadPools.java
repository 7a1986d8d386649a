/*
 * Stand-in for the platform's thread pools: named fixed pools of daemon threads that, as the
 * platform's pools do, run each task under the request context of the thread that submitted it.
 */
package kd.bos.threads;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.context.RequestContext;

public final class ThreadPools {
    private ThreadPools() {
    }

    public static ExecutorService newExecutorService(String name, int size) {
        AtomicInteger n = new AtomicInteger();
        return new ThreadPoolExecutor(size, size, 0L, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<>(), r -> {
            Thread t = new Thread(r, name + "-" + n.incrementAndGet());
            t.setDaemon(true);
            return t;
        }) {
            @Override
            public void execute(Runnable task) {
                RequestContext ctx = RequestContext.get();
                super.execute(() -> {
                    RequestContext.copyAndSet(ctx);
                    try {
                        task.run();
                    } finally {
                        RequestContext.set(null);
                    }
                });
            }
        };
    }
}
