/*
 * When a repayment bill is un-saved, this plugin clears e_sourcebillid, e_corebillno,
 * e_corebilltype and e_sourcebillentryid on every entry of each cas_recbill receipt bill that its
 * recentry rows link manually, and saves each receipt bill. It then removes from the repayment
 * bill's recentry collection every row whose recbillid is nonzero. This undoes the write-back that
 * ErReapymentSubmitOp performs. Both plugins judge manual linking from the first recentry row
 * only.
 */
package kd.fi.er.opplugin.web;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 还款单 反暂存
 */
public class ErReapymentUnSaveOp extends AbstractOperationServicePlugIn {

    /**
     * recentry.recbillid and recentry.ismanualrelated must stay requested here, because
     * beginOperationTransaction reads both to find and unlink the receipt bills.
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        //单据状态
        e.getFieldKeys().add("billstatus");
        //申请人姓名
        e.getFieldKeys().add("applier.name");
        //付款账户
        e.getFieldKeys().add("payeraccount");
        //关联单据后续操作
        e.getFieldKeys().add("buildrelationway");
        //用款金额
        e.getFieldKeys().add("amount");

        e.getFieldKeys().add("recentry.recbillno");
        e.getFieldKeys().add("recentry.payeebank");
        e.getFieldKeys().add("recentry.accountbank");
        e.getFieldKeys().add("recentry.reccurrency");
        e.getFieldKeys().add("recentry.recexchangerate");
        e.getFieldKeys().add("recentry.payeedate");
        e.getFieldKeys().add("recentry.receivingtype");
        e.getFieldKeys().add("recentry.oriactrecamt");
        e.getFieldKeys().add("recentry.actrecamt");
        e.getFieldKeys().add("recentry.recbillid");

        // 收款银行账户名称
        e.getFieldKeys().add("recentry.accountname");

        //是否手动关联收款单
        e.getFieldKeys().add("recentry.ismanualrelated");
        //付款方银行明细
        e.getFieldKeys().add("payerbank");
        // 核定金额
        e.getFieldKeys().add("approveamount");
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        DynamicObject[] dataEntities = e.getDataEntities();

        for (DynamicObject dataEntity : dataEntities) {
            DynamicObjectCollection recentryCollectoin = dataEntity.getDynamicObjectCollection("recentry");
            if (recentryCollectoin.isEmpty()) {
                continue;
            }
            boolean ismanualrelated = recentryCollectoin.get(0).getBoolean("ismanualrelated");
            // In this branch the receipt bills are unlinked first and the linked rows are removed
            // afterwards. Removing the rows first would leave no recbillid to load. Rows whose
            // recbillid is 0 survive the removal.
            if (ismanualrelated) {
                for (int i = 0; i < recentryCollectoin.size(); i++) {
                    // The same recbillid value decides which rows the removal below drops: any row
                    // with a nonzero id goes.
                    Long recbillid = recentryCollectoin.get(i).getLong("recbillid");
                    // A null result from the cache skips the unlinking for that id. Its recentry
                    // row is still removed below when its recbillid is nonzero.
                    DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingleFromCache(recbillid, "cas_recbill");
                    if (dynamicObject != null) {
                        DynamicObjectCollection entrys = dynamicObject.getDynamicObjectCollection("entry");
                        if (!entrys.isEmpty()) {
                            for (int j = 0; j < entrys.size(); j++) {
                                //清除收款单分录的关联信息
                                entrys.get(j).set("e_sourcebillid", 0);
                                // Zero and empty strings serve as the cleared values.
                                // ErReapymentUnSubmitOp writes the same four values.
                                entrys.get(j).set("e_corebillno", "");
                                entrys.get(j).set("e_corebilltype", "");
                                entrys.get(j).set("e_sourcebillentryid", 0);
                            }
                        }
                        // Each receipt bill is saved on its own inside the operation transaction,
                        // once for every recentry row that points at it.
                        SaveServiceHelper.save(new DynamicObject[]{dynamicObject});
                    }
                }
                /**删除关联记录*/
                recentryCollectoin.removeIf(v -> v.getLong("recbillid") != 0);
            }
        }
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        super.endOperationTransaction(e);
    }
}
