// Stand-in for the host platform's task kinds of the finance thread service.
package kd.bos.ext.fi.thread;

public enum TaskType {
    ER_INVOICE_TASK,
    ER_TRIP_TASK
}
