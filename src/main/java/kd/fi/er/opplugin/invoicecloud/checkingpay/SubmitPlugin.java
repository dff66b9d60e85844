/*
 * Submit operation for the checking-pay bill. It extends SavePlugin, so the save behaviour is
 * inherited, but it replaces the empty validator hook. It loads extra fields and registers the
 * same two amount checks that AuditPlugin uses, plus CheckingPaySubmitCheckInvoiceValidator. Then,
 * inside the transaction, it runs InvoiceUtils.checkTaxAmount on each bill when the operation key
 * is submit. getApplyCompany supplies appliercompany to the base class as the applying company.
 */
package kd.fi.er.opplugin.invoicecloud.checkingpay;

import java.math.BigDecimal;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.er.business.utils.AmountUtils;
import kd.fi.er.business.utils.InvoiceUtils;
import kd.fi.er.validator.invoicecloud.checkInvoice.CheckingPaySubmitCheckInvoiceValidator;

import org.apache.commons.lang3.StringUtils;

/**
 * description: 提交审核流程操作
 *
 **/
public class SubmitPlugin extends SavePlugin {

    private static Log log = LogFactory.getLog(SubmitPlugin.class);

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // The super call keeps the keys the save plugins load; those below are added on top.
        super.onPreparePropertys(e);
        List<String> list = e.getFieldKeys();
        list.add("entryentity");
        list.add("actentryamount");
        list.add("invoiceentry");
        list.add("totalamount");
        //报销人员所在公司
        list.add("appliercompany");
        //发票所属公司
        list.add(getInvocieOrgName());
        //结算金额
        list.add("totalamount_head");
        list.add("totalaccloanamount");
        list.add("company");
        list.add("invoiceentry");
        list.add("personalinvoice");
        list.add("passverifybuyername");
        list.add("passverifybuyertaxno");
        // ie_validatest is loaded here but not by the audit plugin.
        list.add("ie_validatest");
        list.add("writeoffmoney");
        //核销金额
        list.add("writeoffmoney.loanamount");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        // Same checks as at audit. Both run for each bill, so one bill can carry two errors.
        e.addValidator(new AbstractValidator() {
            @Override
            public void validate() {
                ExtendedDataEntity[] extendedDataEntities = getDataEntities();
                for (ExtendedDataEntity extendedDataEntity : extendedDataEntities) {
                    DynamicObject dataEntity = extendedDataEntity.getDataEntity();
                    //结算金额
                    BigDecimal settleamount_head = dataEntity.getBigDecimal("settleamount");
                    DynamicObjectCollection entryentity = dataEntity.getDynamicObjectCollection("entryentity");
                    BigDecimal total_actentryamount = BigDecimal.ZERO;
                    //实际金额
                    if (null != entryentity) {
                        for (DynamicObject dynamicObject : entryentity) {
                            // Example: actentryamount rows of 80 and 20 sum to 100, which must
                            // equal settleamount at any scale, such as 100.00.
                            total_actentryamount = total_actentryamount.add(dynamicObject.getBigDecimal("actentryamount"));
                        }
                    }
                    if (settleamount_head.compareTo(total_actentryamount) != 0) {
                        addErrorMessage(extendedDataEntity, ResManager.loadKDString("单据头的“结算金额”应等于“结算单关联信息”分录的“结算金额”之和。", "SubmitPlugin_3", "fi-er-opplugin", new Object[0]));
                    }
                    BigDecimal totalaccloanamount = dataEntity.getBigDecimal("totalaccloanamount");
                    BigDecimal entryAmount = AmountUtils.getEntryAmount(dataEntity.getDynamicObjectCollection("writeoffmoney"), "loanamount");
                    // Only a strictly greater totalaccloanamount fails; equal amounts pass.
                    if (totalaccloanamount.compareTo(entryAmount) > 0) {
                        addErrorMessage(extendedDataEntity, ResManager.loadKDString("当前核销金额已大于总借款余额，请修改单据后重试。", "SubmitPlugin_4", "fi-er-opplugin", new Object[0]));
                    }
                }

            }
        });

        e.addValidator(new CheckingPaySubmitCheckInvoiceValidator());

    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        // The base transaction work runs before the tax check.
        super.beginOperationTransaction(e);
        DynamicObject[] dataEntities = e.getDataEntities();
        for (DynamicObject dynamicObject : dataEntities) {
            // The key comes from operateMeta and is compared ignoring case; other operations
            // routed here skip the tax check.
            if (StringUtils.equalsIgnoreCase((String) operateMeta.get("key"), "submit")) {
                //提交时校验发票明细税额
                InvoiceUtils.checkTaxAmount(dynamicObject, InvoiceUtils.BillEntityType.CheckingPayBill);
            }
        }

    }

    @Override
    protected DynamicObject getApplyCompany(DynamicObject dataEntity) {
        return dataEntity.getDynamicObject("appliercompany");
    }
}
