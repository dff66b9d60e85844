// Stand-in for the host platform's context of a running operation.
package kd.bos.context;

public class OperationContext {
}
