/*
 * When a repayment bill is submitted, this plugin writes the bill's identity onto every entry of
 * each cas_recbill receipt bill that its recentry rows link manually, then saves those receipt
 * bills inside the operation transaction. onPreparePropertys requests the recentry fields that
 * beginOperationTransaction reads, including recbillid and ismanualrelated. onAddValidators
 * registers a payer-bank validator. ErReapymentUnSaveOp and ErReapymentUnSubmitOp clear the same
 * four e_ fields again.
 */
package kd.fi.er.opplugin.web;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.er.business.utils.ErEntityTypeUtils;

/**
 * 还款单提交操作插件
 */
public class ErReapymentSubmitOp extends AbstractOperationServicePlugIn {

    /**
     * Each key added here is requested for the entities that the later events receive.
     * recentry.recbillid and recentry.ismanualrelated must stay in the list, because the
     * write-back step reads both.
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        //单据状态
        e.getFieldKeys().add("billstatus");
        //单据编号
        e.getFieldKeys().add("billno");
        //申请人姓名
        e.getFieldKeys().add("applier.name");
        //付款账户
        e.getFieldKeys().add("payeraccount");
        //关联单据后续操作
        e.getFieldKeys().add("buildrelationway");
        //用款金额
        e.getFieldKeys().add("amount");

        // 收款明细：资金流水号
        e.getFieldKeys().add("recentry.recbillno");
        // 收款明细：收款银行、收款银行账号、收款币种、收款汇率、收款日期、收款类型、收款金额、实收金额、收款单ID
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
            // Only the first recentry row's flag decides whether the whole bill counts as manually
            // related. If that flag is false, no row is written back, even when later rows carry a
            // recbillid.
            boolean ismanualrelated = recentryCollectoin.get(0).getBoolean("ismanualrelated");
            if (ismanualrelated) {
                for (int i = 0; i < recentryCollectoin.size(); i++) {
                    Long recbillid = recentryCollectoin.get(i).getLong("recbillid");
                    // Each row loads its receipt bill by id from the cache. A null result skips
                    // that row without an error.
                    DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingleFromCache(recbillid, "cas_recbill");
                    if (dynamicObject != null) {
                        DynamicObjectCollection entrys = dynamicObject.getDynamicObjectCollection("entry");
                        if (!entrys.isEmpty()) {
                            // 将还款单信息回写到收款单分录
                            for (int j = 0; j < entrys.size(); j++) {
                                // Every entry of the receipt bill is pointed at this repayment,
                                // not just one matching row. Each entry gets this bill's pk, its
                                // billno, the fixed type er_repaymentbill, and -1 as the source
                                // entry id.
                                entrys.get(j).set("e_sourcebillid", dataEntity.getPkValue());
                                entrys.get(j).set("e_corebillno", dataEntity.getString("billno"));
                                entrys.get(j).set("e_corebilltype", "er_repaymentbill");
                                entrys.get(j).set("e_sourcebillentryid", -1);
                            }
                        }
                        // The save runs once per recentry row, even when the entry list is empty.
                        // Two rows with the same recbillid load and save that receipt bill twice.
                        SaveServiceHelper.save(new DynamicObject[]{dynamicObject});
                    }
                }

            }
        }
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        super.endOperationTransaction(e);
    }

    /**
     * 添加交易校验
     */
    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {

        final String entityType = this.billEntityType.getName();

        ErEntityTypeUtils.getEntityType(entityType);
        //校验付款方银行信息
        e.addValidator(new payerBankCheck());
    }
}
