/*
 * Operation service plug-in with no members, so every event keeps the handling inherited from
 * AbstractOperationServicePlugIn.
 */
package kd.fi.er.opplugin.publicbiz.bill.project;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;

public class ProjectBillOp extends AbstractOperationServicePlugIn {
}
