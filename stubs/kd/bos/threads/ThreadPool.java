/* Stand-in for the host platform: a named thread pool; a task runs with the request context given, or the caller's when none is given. */
package kd.bos.threads;

import java.util.concurrent.Callable;
import java.util.concurrent.Future;

import kd.bos.context.RequestContext;

public interface ThreadPool {

    void execute(Runnable task);

    void execute(Runnable task, RequestContext context);

    <T> Future<T> submit(Callable<T> task);

    <T> Future<T> submit(Callable<T> task, RequestContext context);
}
