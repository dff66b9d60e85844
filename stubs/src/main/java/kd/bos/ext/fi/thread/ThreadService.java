// Stand-in for the host platform's finance thread service: runs a task for the current request.
package kd.bos.ext.fi.thread;

import kd.bos.context.RequestContext;

public class ThreadService {

    /** Runs the task at once on the calling thread, which already holds the request context (one JVM, in order). */
    public static void execute(Runnable task, TaskType type, RequestContext context) {
        task.run();
    }
}
