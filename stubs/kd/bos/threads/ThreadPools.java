/* Stand-in for the host platform: real java.util.concurrent executors behind named pools; pool threads are daemons and carry the caller's request and operation context. */
package kd.bos.threads;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.context.OperationContext;
import kd.bos.context.RequestContext;

public class ThreadPools {

    public static ThreadPool newFixedThreadPool(String name, int threads) {
        return new Pool(newExecutorService(name, threads));
    }

    public static ExecutorService newExecutorService(String name, int threads) {
        return Executors.newFixedThreadPool(threads, daemonThreads(name));
    }

    public static void executeOnce(String name, Runnable task) {
        Thread thread = daemonThreads(name).newThread(withContext(task, RequestContext.get()));
        thread.start();
    }

    /** Wraps a task so that it runs with the given request context and the caller's operation context. */
    public static Runnable withContext(Runnable task, RequestContext context) {
        Callable<Object> callable = withContext(() -> {
            task.run();
            return null;
        }, context);
        return () -> {
            try {
                callable.call();
            } catch (RuntimeException | Error e) {
                throw e;
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        };
    }

    public static <T> Callable<T> withContext(Callable<T> task, RequestContext context) {
        RequestContext requestContext = context == null ? RequestContext.get() : context;
        OperationContext operationContext = OperationContext.get();
        return () -> {
            RequestContext previousRequest = RequestContext.get();
            OperationContext previousOperation = OperationContext.get();
            RequestContext.set(requestContext);
            OperationContext.set(operationContext);
            try {
                return task.call();
            } finally {
                RequestContext.set(previousRequest);
                OperationContext.set(previousOperation);
            }
        };
    }

    private static ThreadFactory daemonThreads(String name) {
        AtomicInteger count = new AtomicInteger();
        return r -> {
            Thread thread = new Thread(r, name + "-" + count.incrementAndGet());
            thread.setDaemon(true);
            return thread;
        };
    }

    private static final class Pool implements ThreadPool {
        private final ExecutorService executor;

        Pool(ExecutorService executor) {
            this.executor = executor;
        }

        @Override
        public void execute(Runnable task) {
            execute(task, null);
        }

        @Override
        public void execute(Runnable task, RequestContext context) {
            executor.execute(withContext(task, context));
        }

        @Override
        public <T> Future<T> submit(Callable<T> task) {
            return submit(task, null);
        }

        @Override
        public <T> Future<T> submit(Callable<T> task, RequestContext context) {
            return executor.submit(withContext(task, context));
        }
    }
}
