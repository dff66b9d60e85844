/*
 * Refreshes amounts on expense application project bills through two operation keys. For
 * upgradeapplyproject it hands the whole job to PublicBillUtil.upgradeApplyProjectData with no
 * arguments, independent of the selected entities; for upgradeselectapplyproject it passes each
 * selected bill that ErEntityTypeUtils recognises as an apply project bill. Any other key does
 * nothing.
 */
package kd.fi.er.opplugin.web;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.er.business.pub.PublicBillUtil;
import kd.fi.er.business.utils.ErEntityTypeUtils;

/**
 * 费用申请单-申请项目-通过OP插件刷新单据金额
 *
 */
public class UpgradeApprojectbillAmountOp extends AbstractOperationServicePlugIn {
    private static Log logger = LogFactory.getLog(UpgradeApprojectbillAmountOp.class);

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        // Ids, status, header amounts and expense entry amounts added here are loaded onto the
        // selected bills that are handed to PublicBillUtil below.
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("id");
        fieldKeys.add("billstatus");
        fieldKeys.add("billno");
        fieldKeys.add("expenseentryentity.id");

        fieldKeys.add("acapproveamount");
        fieldKeys.add("notpayamount");
        fieldKeys.add("nonpayamount");
        fieldKeys.add("payamount");
        fieldKeys.add("availableamount");

        fieldKeys.add("expenseentryentity.currexpenseamount");
        fieldKeys.add("expenseentryentity.expeapprovecurramount");

        fieldKeys.add("contractamount");
        fieldKeys.add("costimateamount");
        fieldKeys.add("approveamount");


    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        final String key = e.getOperationKey();
        if ("upgradeapplyproject".equals(key)) {
            PublicBillUtil.upgradeApplyProjectData();
        }else if("upgradeselectapplyproject".equals(key)){
            //刷新所选申请项目单据金额
            DynamicObject[] dataEntities = e.getDataEntities();
            // Selected bills of other entity types are skipped without an error.
            if (dataEntities!=null && dataEntities.length>0){
                for (DynamicObject bill: dataEntities){
                    if (ErEntityTypeUtils.isApplyProjectBill(bill.getDataEntityType().getName())){
                        PublicBillUtil.upgradeApplyProjectData(bill);
                    }
                }
            }
        }

    }



}
