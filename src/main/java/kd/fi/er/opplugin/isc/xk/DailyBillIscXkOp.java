/*
 * Validates expense bills for companies where SystemParamterUtil.isIscXk is true, restricting
 * their receipt and repayment detail rows. initialize records the bill entity name, which both
 * onPreparePropertys and the validator use to pick which entries and currency fields to load and
 * check. For each bill, the validator rejects a missing company, skips companies without the
 * parameter, and otherwise adds at most one message: the first broken rule that getVaildateStr
 * finds. Trip requests and daily loans allow one receipt row whose currency matches their detail
 * currency. Daily, public and trip reimbursements need one currency and one payment mode across
 * their rows, and repayments need one currency.
 */
package kd.fi.er.opplugin.isc.xk;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.InitOperationArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.business.utils.ErEntityTypeUtils;
import kd.fi.er.business.utils.SystemParamterUtil;

import org.apache.commons.lang3.StringUtils;

/**
 * 与星空集成操作校验
 */
public class DailyBillIscXkOp extends AbstractOperationServicePlugIn {

    /**
     * Bill entity name captured in initialize; it stays null when the type is not a
     * BillEntityType.
     */
    private String entityNumber;

    @Override
    public void initialize(InitOperationArgs e) {
        super.initialize(e);
        IDataEntityType entityType = this.billEntityType;
        BillEntityType mainType = null;
        if (entityType instanceof BillEntityType) {
            mainType = (BillEntityType) entityType;
        }

        if (mainType != null) {
            entityNumber = mainType.getName();
        }
    }

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);

        // The validator judges integration by each bill's company, so the extra fields always
        // load.

        List<String> fieldKeys = e.getFieldKeys();
        // Repayment bills keep their rows in repaymententry and other bills in accountentry; both
        // use accountcurrency as the row currency field.
        if (ErEntityTypeUtils.isRepaymentBill(entityNumber)) {
            //还款单
            fieldKeys.add("repaymententry");
        } else {
            fieldKeys.add("accountentry");
        }
        fieldKeys.add("accountcurrency");

        fieldKeys.add("paymode");
        fieldKeys.add("company");
        // Detail entries and their currency fields are loaded only for the bill types whose rules
        // compare against them.
        if (ErEntityTypeUtils.isTripReqBill(entityNumber)) {
            fieldKeys.add("tripentry");
            fieldKeys.add("tripcurrency");
        }
        if (ErEntityTypeUtils.isDailyLoanBill(entityNumber)) {
            fieldKeys.add("expenseentryentity");
            fieldKeys.add("entrycurrency");
        }
    }


    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.addValidator(new AbstractValidator() {
            @Override
            public void validate() {
                ExtendedDataEntity[] billEntitys = getDataEntities();
                for (ExtendedDataEntity billEntity : billEntitys) {
                    DynamicObject bill = billEntity.getDataEntity();
                    // 校验申请人所属公司
                    if (bill.getDynamicObject("company") == null) {
                        this.addErrorMessage(billEntity,
                                ResManager.loadKDString("申请人公司为空，请联系管理员设置。", "ErReimburseBaseBillEdit_0", "fi-er-formplugin", new Object[0]));
                        // With no company the integration setting cannot be looked up, so the bill
                        // gets only this message.
                        continue;
                    }
                    // The parameter is read per bill from that bill's own company, so one batch
                    // can mix checked and unchecked bills.
                    boolean isIscXk = SystemParamterUtil.isIscXk(ErCommonUtils.getPk(bill.get("company")));
                    if (!isIscXk) {
                        continue;
                    }
                    String vaildateStr = getVaildateStr(bill);
                    if (StringUtils.isNotBlank(vaildateStr)) {
                        this.addErrorMessage(billEntity, vaildateStr);
                    }
                }

            }
        });
    }

    private String getVaildateStr(DynamicObject bill) {
        String vaildateStr = "";
        DynamicObjectCollection entrys = null;

        if (ErEntityTypeUtils.isRepaymentBill(entityNumber)) {
            //还款单
            entrys = bill.getDynamicObjectCollection("repaymententry");
        } else {
            entrys = bill.getDynamicObjectCollection("accountentry");
        }

        // With no rows there is nothing to compare, so the bill passes.
        if (entrys == null || entrys.isEmpty() || entrys.size() < 1) {
            return vaildateStr;
        }

        // Rows without a currency are ignored; if no row has one, the bill passes every rule.
        Set<Long> accCurrencyIdSet = getDOIdSet(entrys, "accountcurrency");
        if (accCurrencyIdSet == null || accCurrencyIdSet.size() < 1) {
            return vaildateStr;
        }

        // 差旅申请单：收款信息只允许一行，收款明细币种与借款明细币种一致
        if (ErEntityTypeUtils.isTripReqBill(entityNumber)) {
            // The row-count rule comes before the currency rules, so a two-row bill reports only
            // this message.
            if (entrys.size() > 1) {
                return ResManager.loadKDString("申请人公司设置系统参数“与星空集成”为是，收款信息只允许填写一行，不允许多行。", "DailyBillIscXkOp_0", "fi-er-opplugin", new Object[0]);
            }
            Set<Long> reqCurrencyIdSet = getDOIdSet(bill.getDynamicObjectCollection("tripentry"), "tripcurrency");
            if (reqCurrencyIdSet != null && reqCurrencyIdSet.size() > 1) {
                return ResManager.loadKDString("收款明细币种必须与借款明细币种一致。", "DailyBillIscXkOp_1", "fi-er-opplugin", new Object[0]);
            }

            if (reqCurrencyIdSet != null && reqCurrencyIdSet.size() == 1) {
                // addAll returns true only when the receipt currency differs. Example: detail
                // currencies {1} and receipt {1} leave the set unchanged and pass, while receipt
                // {2} grows it to {1, 2} and fails.
                if (reqCurrencyIdSet.addAll(accCurrencyIdSet)) {
                    return ResManager.loadKDString("收款明细币种必须与借款明细币种一致。", "DailyBillIscXkOp_1", "fi-er-opplugin", new Object[0]);
                }
            }

        }

        // 日常借款单：收款信息只允许一行，收款明细币种与借款明细币种一致
        if (ErEntityTypeUtils.isDailyLoanBill(entityNumber)) {
            if (entrys.size() > 1) {
                return ResManager.loadKDString("申请人公司设置系统参数“与星空集成”为是，收款信息只允许填写一行，不允许多行。", "DailyBillIscXkOp_0", "fi-er-opplugin", new Object[0]);
            }
            Set<Long> loanCurrencyIdSet = getDOIdSet(bill.getDynamicObjectCollection("expenseentryentity"), "entrycurrency");
            if (loanCurrencyIdSet != null && loanCurrencyIdSet.size() > 1) {
                return ResManager.loadKDString("收款明细币种必须与借款明细币种一致。", "DailyBillIscXkOp_1", "fi-er-opplugin", new Object[0]);
            }
            if (loanCurrencyIdSet != null && loanCurrencyIdSet.size() == 1) {
                if (loanCurrencyIdSet.addAll(accCurrencyIdSet)) {
                    return ResManager.loadKDString("收款明细币种必须与借款明细币种一致。", "DailyBillIscXkOp_1", "fi-er-opplugin", new Object[0]);
                }
            }

        }

        // 日常费用报销单、因公报销单、差旅费报销单：收款明细多行时，币种及支付方式一致
        if (ErEntityTypeUtils.isDailyReimburseBill(entityNumber)
                || ErEntityTypeUtils.isPublicReimburseBill(entityNumber)
                || ErEntityTypeUtils.isTripReimburseBill(entityNumber)) {
            // Several rows are allowed here, but their currencies must match before payment modes
            // are checked. Example: rows with currencies 1 and 1 pass, while 1 and 2 fail. Rows
            // with no payment mode are not counted.
            if (accCurrencyIdSet.size() > 1) {
                return ResManager.loadKDString("收款明细币种需一致。", "DailyBillIscXkOp_2", "fi-er-opplugin", new Object[0]);
            }
            Set<Long> accPayModeIdSet = getDOIdSet(entrys, "paymode");
            if (accPayModeIdSet.size() > 1) {
                return ResManager.loadKDString("收款明细支付方式必须相同。", "DailyBillIscXkOp_4", "fi-er-opplugin", new Object[0]);
            }
        }

        // 还款单：还款明细多行时，币种一致
        if (ErEntityTypeUtils.isRepaymentBill(entityNumber) && accCurrencyIdSet.size() > 1) {
            return ResManager.loadKDString("还款明细币种需相同。", "DailyBillIscXkOp_3", "fi-er-opplugin", new Object[0]);
        }


        // An empty string means every rule that applies to this bill type passed.
        return vaildateStr;
    }

    /**
     * Collects the distinct primary keys referenced by propName across the rows, skipping rows
     * where the reference is empty; each key is cast to Long.
     */
    private Set<Long> getDOIdSet(DynamicObjectCollection entrys, String propName) {
        Set<Long> doIdSet = entrys.stream().filter(v -> v.getDynamicObject(propName) != null)
                .map(v -> (Long) v.getDynamicObject(propName).getPkValue())
                .collect(Collectors.toSet());

        return doIdSet;
    }
}
