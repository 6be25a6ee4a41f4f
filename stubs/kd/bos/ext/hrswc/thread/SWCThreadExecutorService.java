/* Stand-in for the host platform: the salary cloud's shared executor; a task runs on a pool thread with the request and operation context it is given. */
package kd.bos.ext.hrswc.thread;

import kd.bos.context.OperationContext;
import kd.bos.context.RequestContext;
import kd.bos.threads.ThreadPool;
import kd.bos.threads.ThreadPools;

public class SWCThreadExecutorService {

    private static final ThreadPool POOL = ThreadPools.newFixedThreadPool("swc-thread-executor",
            Math.max(2, Runtime.getRuntime().availableProcessors()));

    public static void execute(Runnable task, Enum<?> taskType, RequestContext requestContext,
            OperationContext operationContext) {
        POOL.execute(() -> {
            OperationContext previous = OperationContext.get();
            OperationContext.set(operationContext);
            try {
                task.run();
            } finally {
                OperationContext.set(previous);
            }
        }, requestContext);
    }
}
