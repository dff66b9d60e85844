// Stand-in for the host platform's event argument when an op plug-in is set up.
package kd.bos.entity.plugin.args;

public class InitOperationArgs {
}
