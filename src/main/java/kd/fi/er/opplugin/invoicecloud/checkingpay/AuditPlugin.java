/*
 * Audit operation for the checking-pay bill, built on BillAuditPlugin. It names company as the
 * field holding the invoices' org and extends the list of fields to load. It also registers a
 * validator that rejects a bill in two cases: when the header settleamount differs from the sum of
 * entryentity actentryamount, or when totalaccloanamount exceeds the amount derived from the
 * writeoffmoney rows.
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
import kd.bos.entity.validate.AbstractValidator;
import kd.fi.er.business.utils.AmountUtils;
import kd.fi.er.opplugin.invoicecloud.kingdee.BillAuditPlugin;

/**
 * description: 审核操作
 *
 **/
public class AuditPlugin extends BillAuditPlugin {

    /**
     * Field key of the org that owns the invoices; the base class uses it, and it is added to the
     * loaded fields below.
     */
    @Override
    protected String getInvocieOrgName() {
        return "company";
    }

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        // Keys appended here are loaded with the bill; invoiceentry is listed twice.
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
        list.add("writeoffmoney");
        //核销金额
        list.add("writeoffmoney.loanamount");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        // Both checks run for every bill, so one bill can collect two error messages; errors
        // attach to the bill through addErrorMessage.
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
                        // Example: rows of 100 and 50 sum to 150; a header of 150.00 passes,
                        // because compareTo ignores scale, while 149.99 fails.
                        for (DynamicObject dynamicObject : entryentity) {
                            total_actentryamount = total_actentryamount.add(dynamicObject.getBigDecimal("actentryamount"));
                        }
                    }
                    if (settleamount_head.compareTo(total_actentryamount) != 0) {
                        addErrorMessage(extendedDataEntity, ResManager.loadKDString("单据头的“结算金额”应等于“结算单关联信息”分录的“结算金额”之和。", "SubmitPlugin_3", "fi-er-opplugin", new Object[0]));
                    }
                    BigDecimal totalaccloanamount = dataEntity.getBigDecimal("totalaccloanamount");
                    // Compared with the amount AmountUtils.getEntryAmount derives from the
                    // loanamount column of the writeoffmoney rows.
                    BigDecimal entryAmount = AmountUtils.getEntryAmount(dataEntity.getDynamicObjectCollection("writeoffmoney"), "loanamount");
                    // Only a strictly greater totalaccloanamount is an error; equal amounts pass.
                    if (totalaccloanamount.compareTo(entryAmount) > 0) {
                        addErrorMessage(extendedDataEntity, ResManager.loadKDString("当前核销金额已大于总借款余额，请修改单据后重试。", "SubmitPlugin_4", "fi-er-opplugin", new Object[0]));
                    }
                }
            }
        });
    }
}
