/*
 * Marked @Deprecated, this plugin only appends field keys to the operation's list, among them
 * tripentry, tripentrystatus and reqaccountentryid. It adds no validators and has no transaction
 * handling.
 */
package kd.fi.er.opplugin.web;

import java.util.List;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;

@Deprecated
public class TripReimburseDisAuditOp extends AbstractOperationServicePlugIn {
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // Keys are appended to the event's list without calling super.onPreparePropertys first.
        List<String> registerList = e.getFieldKeys();
        registerList.add("reqaccountentryid");
        registerList.add("tripentry");
        
        registerList.add("sourcebillid");
        registerList.add("company");
        registerList.add("costcompany");
        registerList.add("costdept");
        registerList.add("billno");
        registerList.add("entryentity");
        registerList.add("orderformid");
        registerList.add("ordernum");
        registerList.add("provider");
        registerList.add("tripentrystatus");
    }
}
