// Stand-in for the host platform's finance thread service: runs a task on its own thread and waits for it, so a
// failing task does not fail its caller.
package kd.bos.ext.fi.thread;

import kd.bos.context.RequestContext;

public class ThreadService {

    public static void execute(Runnable task, TaskType type, RequestContext context) {
        Thread thread = new Thread(task, type.name());
        thread.start();
        try {
            thread.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
