/*
 * Refreshes contract bill amounts through two operation keys. upgradeallcontractdata delegates
 * entirely to PublicBillUtil.upgradeAllContractData, which takes no arguments, while
 * upgradecontractdata passes each selected bill to PublicBillUtil.upgradeContractData when
 * ErEntityTypeUtils reports a contract bill and its frameworkcontract flag is false. The fields
 * loaded beforehand supply the header, original currency, expense entry and contract entry values
 * those bills carry into the refresh.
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
 * 费用申请单-合同基础-通过OP插件刷新单据金额
 *
 */
public class UpgradeContractbillAmountOp extends AbstractOperationServicePlugIn {
    private static Log logger = LogFactory.getLog(UpgradeContractbillAmountOp.class);

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        // frameworkcontract must stay in this list, since beginOperationTransaction reads it to
        // decide which bills to skip.
        List<String> fieldKeys = e.getFieldKeys();

        //单据主键信息
        fieldKeys.add("id");
        fieldKeys.add("billstatus");
        fieldKeys.add("billno");
        //单据金额信息
        fieldKeys.add("notpayamount");
        fieldKeys.add("nonpayamount");
        fieldKeys.add("payamount");
        fieldKeys.add("availableamount");
        //框架信息
        fieldKeys.add("frameworkcontract");
        //费用分摊明细主键信息
        fieldKeys.add("expenseentryentity.id");
        //费用分摊明细金额信息
        fieldKeys.add("expenseentryentity.currexpenseamount");
        fieldKeys.add("expenseentryentity.expeapprovecurramount");
        //源单主键信息
        fieldKeys.add("expenseentryentity.wbsrcbillid");
        //合同分录信息
        fieldKeys.add("contractentry.id");//合同分录主键
        fieldKeys.add("contractentry.contractsid");//合同
        fieldKeys.add("contractentry.contractcurrwriteoff");//核销金额

        //合同号
        fieldKeys.add("contractcode");
        //原币信息
        fieldKeys.add("orinotpayamount");
        fieldKeys.add("orinonpayamount");
        fieldKeys.add("oriavailableamount");
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        final String key = e.getOperationKey();
        if ("upgradeallcontractdata".equals(key)) {
            PublicBillUtil.upgradeAllContractData();
        }else if("upgradecontractdata".equals(key)){
            //刷新合同金额
            DynamicObject[] dataEntities = e.getDataEntities();
            // Selected entities that are not contract bills are skipped without an error.
            if (dataEntities!=null && dataEntities.length>0){
                for (DynamicObject bill: dataEntities){
                    if (ErEntityTypeUtils.isContractBill(bill.getDataEntityType().getName())){
                        //框架合同不刷新
                        Boolean frameworkcontract = bill.getBoolean("frameworkcontract");
                        // Framework contracts keep their current amounts; only non-framework
                        // contract bills are refreshed.
                        if(!frameworkcontract){
                            PublicBillUtil.upgradeContractData(bill);
                        }
                    }
                }
            }
        }
    }



}
