// Stand-in for the host platform's kinds of source/target bill tracking updates.
package kd.bos.service.botp.track;

public enum BFTrackerOpType {
    Save
}
