/*
 * After the audit transaction ends, passes the primary keys of the audited bills to the
 * before-share generator registered for er_dailyreimbursebill, which creates the before-share
 * bills.
 */
package kd.fi.er.opplugin.daily;

import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.fi.er.business.share.befshare.BeforeShareBillGeneratorFactory;

/**
 * 这是生成前分摊处理。
 *
 */
public class DailyReimburseBillAuditOpPlugin extends AbstractOperationServicePlugIn {
    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        super.endOperationTransaction(e);
        handleBeforeShare(e);
    }

    private void handleBeforeShare(EndOperationTransactionArgs e) {

        // 处理前分摊
        DynamicObject[] dataEntities = e.getDataEntities();
        // Keys are collected into a set, so a bill that appears twice is passed only once.
        Set<Object> reimBillIds = Stream.of(dataEntities)
                .map(v -> v.getPkValue())
                .collect(Collectors.toSet());
        BeforeShareBillGeneratorFactory.get("er_dailyreimbursebill")
                .genBeforeShareBill(reimBillIds);
    }
}
