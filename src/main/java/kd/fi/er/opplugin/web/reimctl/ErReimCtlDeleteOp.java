/*
 * After the delete transaction body, removes the quota records generated from the same apply bills
 * as the deleted records, and returns those apply bills to billstatus E. onPreparePropertys adds
 * the source type and id fields so they can be read at that point. If any of those sibling records
 * already has auditstatus 2, a business exception stops the work before anything is deleted or
 * saved.
 */
package kd.fi.er.opplugin.web.reimctl;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 个人 费用报销额度调节单 删除，同时删除关联生成的额度数据
 */
public class ErReimCtlDeleteOp extends AbstractOperationServicePlugIn {

    private static final Log log = LogFactory.getLog(ErReimCtlDeleteOp.class);

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // Without these two fields the write-back could not tell which deleted bills came from an
        // apply bill.
        List<String> keys = e.getFieldKeys();
        keys.add("wbsrcbillid");
        keys.add("wbsrcbilltype");
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        super.endOperationTransaction(e);
        deletePersonReimBillAndWriteBackState(e);
    }

    /**
     * 删除关联的报销额度数据，同时更新“额度申请单”状态为“审核通过”
     */
    private void deletePersonReimBillAndWriteBackState(EndOperationTransactionArgs e) {
        DynamicObject[] dataEntities = e.getDataEntities();
        //有关联单据的申请单
        Set<Long> srcBillIds = new HashSet<Long>();
        // Ids of the bills being deleted, kept so the sibling delete below does not match them
        // again.
        Set<Long> currentBillIds = new HashSet<Long>();
        for (DynamicObject bill : dataEntities) {
            String srcType = (String) bill.get("wbsrcbilltype");
            if ("er_reimctlapplybill".equals(srcType)) {
                Long srcId = (Long) bill.get("wbsrcbillid");
                if (srcId != null && srcId != 0L) {
                    srcBillIds.add(srcId);
                    currentBillIds.add((Long) bill.getPkValue());
                }
            }
        }

        if (srcBillIds.size() > 0) {
            log.info("反写额度申请单“审核通过”状态,更新的数据:" + SerializationUtils.toJsonString(srcBillIds));

            //先删除关联的“个人报销额度”单据
            QFilter deleteFilter = new QFilter("wbsrcbillid", "in", srcBillIds);
            // Targets every quota record that shares a source apply bill, minus the ones in this
            // operation. Example: deleting record 5, whose source is apply bill 100, also deletes
            // records 6 and 7 that came from 100.
            deleteFilter.and(new QFilter("id", "not in", currentBillIds));

            //关联生成的报销额度已做过调整的，不允许删除
            QFilter qFilter = new QFilter("auditstatus", "=", "2");
            // The check runs before the delete, so a single adjusted sibling blocks the whole
            // batch.
            if (QueryServiceHelper.exists("er_reimburseamount", new QFilter[]{deleteFilter, qFilter})) {
                throw new KDBizException(ResManager.loadKDString("额度申请单关联生成的数据，已做过调整，不允许删除。", "ErReimCtlDeleteOp_0", "fi-er-opplugin", new Object[0]));
            }
            DeleteServiceHelper.delete("er_reimburseamount", new QFilter[]{deleteFilter});

            //更新“额度申请单”为审核通过状态
            QFilter qf = new QFilter("id", "in", srcBillIds);
            DynamicObject[] applyBills = BusinessDataServiceHelper.load("er_reimctlapplybill", "id,billstatus", new QFilter[]{qf});
            for (int i = 0; i < applyBills.length; i++) {
                DynamicObject applyBill = applyBills[i];
                //审核通过
                applyBill.set("billstatus", 'E');
            }
            //保存申请单
            SaveServiceHelper.save(applyBills);

        }
    }

}
