/*
 * Before the save transaction, a bill number is generated when it is blank. For non-framework
 * contracts, every expense row's local-currency amount is recomputed from the exchange rate and
 * quote type. Each row's remaining balances are then written, and row totals are summed into the
 * header's contract, apply, balance and payable amounts. When the purchase-contract integration
 * setting read from ErStdConfig is false, the expense item on rows and the project and contract
 * types on the header are cleared. beginOperationTransaction changes no bill.
 */
package kd.fi.er.opplugin.publicbiz.bill.contract;

import java.math.BigDecimal;
import java.math.RoundingMode;

import kd.bos.coderule.api.CodeRuleInfo;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.fi.er.business.utils.ErStdConfig;

/**
 * 报销合同保存操作插件
 */
public class ContractIscSave extends AbstractOperationServicePlugIn{
	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		// These keys make the listed fields available on the bills this plugin receives.
		e.getFieldKeys().add("signdate");
		e.getFieldKeys().add("er_contractbill");
		e.getFieldKeys().add("contractid");
		e.getFieldKeys().add("billstatus");
		e.getFieldKeys().add("signaddress");
		e.getFieldKeys().add("signaddressdetail");
		e.getFieldKeys().add("contractpartyentry");
		e.getFieldKeys().add("partaperson");
		e.getFieldKeys().add("partotherperson");
		e.getFieldKeys().add("partaperson");
		e.getFieldKeys().add("partbperson");
	}
	@Override
	public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
		super.beforeExecuteOperationTransaction(e);
		DynamicObject[] dataEntities = e.getDataEntities();
		// The integration setting is read once and applies to every bill in the batch.
		Boolean purcontractIscErcontract=ErStdConfig.getPurcontractIscErcontract();
        for (DynamicObject dataEntity : dataEntities) {
            //获取业务组织，用于编码规则
            DynamicObject org = dataEntity.getDynamicObject("org");
            // A null or empty bill number is replaced by one from the "er_contractbill" code rule.
            // A number that is already set is kept.
            if(dataEntity.get("billno")==null|| dataEntity.getString("billno").equals("")) {
                // The code rule is selected by the bill and by the org's primary key passed as a
                // string.
                CodeRuleInfo codeRuleInfo = CodeRuleServiceHelper.getCodeRule("er_contractbill", dataEntity,
                        String.valueOf(org.getPkValue()));
                dataEntity.set("billno", CodeRuleServiceHelper.getNumber(codeRuleInfo,  dataEntity));
            }
            //返写时汇率
            BigDecimal changerate = dataEntity.getBigDecimal("changerate");
            //报价方式
            String quotetype = dataEntity.getString("quotetype");
            //是否按费用承担比例进行报销
            Boolean paybyrata = dataEntity.getBoolean("paybyrata");
            //框架合同
            Boolean frameworkcontract=dataEntity.getBoolean("frameworkcontract");
            // Framework contracts skip the whole recalculation, so their row and header amounts
            // stay as they are.
            if(!frameworkcontract) {
                //获取明细
                DynamicObjectCollection expColl = dataEntity.getDynamicObjectCollection("expenseentryentity");
                //原币金额=申请金额=合同金额
                BigDecimal contractamount = BigDecimal.ZERO;
                //本位币金额=本次申请金额
                BigDecimal applyamount = BigDecimal.ZERO;
                for (int i = 0; i < expColl.size(); i++) {
                    DynamicObject expDynamicObject = expColl.get(i);
                    //原币金额=原币余额= 原申请金额=原可核销金额
                    BigDecimal expenseamount = expDynamicObject.getBigDecimal("expenseamount");
                    //本位币
                    BigDecimal currexpenseamount = BigDecimal.ZERO;
                    // For quote type "0", the local amount is the original amount times the rate.
                    // With 100 and 7 that gives 700.0000000000. Any other quote type divides
                    // instead, so 100 / 7 gives 14.2857142857. Both results use scale 10 with
                    // HALF_UP rounding.
                    if ("0".equals(quotetype)) {
                        currexpenseamount = expenseamount.multiply(changerate).setScale(10, RoundingMode.HALF_UP);
                    } else {
                        // A zero rate is not divided by. The local amount stays zero for that row.
                        if (changerate.compareTo(BigDecimal.ZERO) != 0) {
                            currexpenseamount = expenseamount.divide(changerate, 10, RoundingMode.HALF_UP);
                        }
                    }
                    //本位币金额=本位币余额=本位币申请金额=本位币可核销金额
                    expDynamicObject.set("currexpenseamount", currexpenseamount);
                    //原币合同报销剩余额=原币未报销金额
                    expDynamicObject.set("orgiexpebalanceamount", expenseamount.subtract(expDynamicObject.getBigDecimal("reimbursedamount")));
                    // 本位币团体费用承担报销余额=本位币合同报销剩余额=本位币未报销金额
                    expDynamicObject.set("expebalanceamount", currexpenseamount.subtract(expDynamicObject.getBigDecimal("reimbursedcurramount")));
                    //原币可核销金额=原币未挂借款金额
                    expDynamicObject.set("canloanamount", expenseamount.subtract(expDynamicObject.getBigDecimal("pushedamount")));
                    //本位币可核销金额=本位币未挂借款金额
                    expDynamicObject.set("canloancurramount", currexpenseamount.subtract(expDynamicObject.getBigDecimal("pushedcurramount")));
                    //原币未付款金额=原币可付款金额
                    expDynamicObject.set("oriexpnotpayamount", expenseamount.subtract(expDynamicObject.getBigDecimal("oriexppayedamount")));
                    //本位币未付款金额=本位币可付款金额
                    expDynamicObject.set("expnotpayamount", currexpenseamount.subtract(expDynamicObject.getBigDecimal("exppayedamount")));
                    //费用承担明细原币合同报销 金额（检查）
                    expDynamicObject.set("acexpeapproveamount", expenseamount);
                    //费用承担明细合同报销 金额（检查）
                    expDynamicObject.set("acexpeapprovecurramount", currexpenseamount);
                    // Each row balance above is the amount minus what has already been reimbursed,
                    // pushed or paid, in both currencies. The totals here collect the original and
                    // local amounts across all rows.
                    contractamount = contractamount.add(expenseamount);
                    applyamount = applyamount.add(currexpenseamount);
                    //未启用采购合同集成时，清空费用项目
                    if(!purcontractIscErcontract)
                        expDynamicObject.set("expenseitem", null);
                }
                // Header balances take the row totals minus the header's used, loaned and paid
                // amounts. For example, rows of 100 and 50 give 150, and with "oriusedamount" at
                // 30, "oribalanceamount" becomes 120.
                dataEntity.set("oribalanceamount", contractamount.subtract(dataEntity.getBigDecimal("oriusedamount")));
                dataEntity.set("balanceamount", applyamount.subtract(dataEntity.getBigDecimal("usedamount")));
                dataEntity.set("oricanloanamount", contractamount.subtract(dataEntity.getBigDecimal("oriloanedamount")));
                dataEntity.set("billcanloanamount", applyamount.subtract(dataEntity.getBigDecimal("loanedamount")));
                dataEntity.set("orinotpayamount", contractamount.subtract(dataEntity.getBigDecimal("oripayedamount")));
                // "orinotpayamount" and "notpayamount" must be set before the available amounts
                // are computed, because that step reads them back and subtracts the non-payable
                // amounts.
                dataEntity.set("notpayamount", applyamount.subtract(dataEntity.getBigDecimal("payedamount")));

                //合同原币可付款金额
                dataEntity.set("oriavailableamount",(((BigDecimal) dataEntity.getBigDecimal("orinotpayamount")).subtract((BigDecimal) dataEntity.getBigDecimal("orinonpayamount"))));
                //合同本位币可付款金额
                dataEntity.set("availableamount",(((BigDecimal) dataEntity.getBigDecimal("notpayamount")).subtract((BigDecimal) dataEntity.getBigDecimal("nonpayamount"))));

                // The original-currency total goes to both "oriapplyamount" and "contractamount".
                // The local-currency total goes to "applyamount".
                dataEntity.set("oriapplyamount",contractamount);
                dataEntity.set("applyamount",applyamount);
                dataEntity.set("contractamount",contractamount);
                //未启用采购合同集成时，清空项目类型和合同类型
                if(!purcontractIscErcontract){
                    // These header types are cleared only when the integration setting is off.
                    dataEntity.set("projecttype",null);
                    dataEntity.set("contracttype",null);
                }
            }
        }
	}

	@Override
	public void beginOperationTransaction(BeginOperationTransactionArgs e) {
		DynamicObject[] dataEntities = e.getDataEntities();
        for (DynamicObject object : dataEntities) {
        }
	}
	
}
