/*
 * Checks repayment bills before an operation by looking at the payer bank, the linked receipt rows
 * and the balance of amounts, adding error messages rather than throwing. validate takes each bill
 * in turn and first checks the payer bank. Then, depending on a company parameter, the operation
 * key and the number of receipt rows, it checks that each linked receipt is not claimed by another
 * repayment bill and that it exists with billstatus D. Only bills with at least one receipt row
 * reach verifyBillCanbeSubmit, which sums the receipt amounts and compares them with approveamount
 * under the RepaymentAmountControl setting.
 */
package kd.fi.er.opplugin.web;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.business.utils.ErStdConfig;
import kd.fi.er.business.utils.SystemParamterUtil;

import org.apache.commons.lang3.StringUtils;

class payerBankCheck extends AbstractValidator {
    @Override
    public void validate() {
        ExtendedDataEntity[] dataEntitys = this.getDataEntities();
        // Read once for the whole batch and passed to verifyBillCanbeSubmit for every bill; a null
        // value falls into the exact-match rule there.
        String repaymentAmtCtrl = ErStdConfig.get("RepaymentAmountControl");
        for (ExtendedDataEntity dataEntity : dataEntitys) {
            DynamicObject payerbank = dataEntity.getDataEntity().getDynamicObject("payerbank");
            // An unset payer bank passes, and only a bank whose enable flag is false adds an
            // error. Checking then continues, so further errors can be added to the same bill.
            if (payerbank != null && !payerbank.getBoolean("enable")) {
                this.addErrorMessage(dataEntity, ResManager.loadKDString("\u4ed8\u6b3e\u94f6\u884c\u5df2\u7981\u7528\u3002", "ErReapymentSubmitOp_0", "fi-er-opplugin",
                        new Object[0]));
            }
            Long companyId = ErCommonUtils.getPk(dataEntity.getDataEntity().get("company"));
            DynamicObjectCollection recentryCollectoin = dataEntity.getDataEntity().getDynamicObjectCollection("recentry");
            int entryRowCount = !recentryCollectoin.isEmpty() ? recentryCollectoin.size() : 0;
            // A missing receipt link is an error only when the company parameter is on and the
            // operation key is approveandsubmit. With zero rows under any other combination, no
            // receipt or amount check runs at all.
            if (SystemParamterUtil.getRepayRelateReceive(companyId) && StringUtils.equals("approveandsubmit", this.getOperateKey()) && entryRowCount < 1) {
                this.addErrorMessage(dataEntity, ResManager.loadKDString("\u8fd8\u6b3e\u5355\u672a\u5173\u8054\u6536\u6b3e\u5355\uff0c\u8bf7\u5148\u5173\u8054\u6536\u6b3e\u5355\u3002", "ErRepayMentBillPlugin_5", "fi-er-formplugin", new Object[0]));
            } else if (entryRowCount >= 1) {
                for (int i = 0; i < recentryCollectoin.size(); ++i) {
                    String recbillno = ((DynamicObject)recentryCollectoin.get(i)).getString("recbillno");
                    Long billid = (Long)dataEntity.getDataEntity().getPkValue();
                    // Matches any other repayment bill that has an entry with the same receipt
                    // number, so a receipt can be linked by only one bill. Excluding the current
                    // id keeps a bill that is saved again from matching itself.
                    QFilter qFilter = (new QFilter("recentry.recbillno", "=", recbillno)).and("id", "!=", billid);
                    System.out.println("---qFilter---" + qFilter);
                    DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle("er_repaymentbill", "id,billno", new QFilter[]{qFilter});
                    String msg;
                    if (dynamicObject != null) {
                        msg = String.format(ResManager.loadKDString("\u5173\u8054\u6536\u6b3e\u5355\uff08%1$s\uff09\u5df2\u88ab\u8fd8\u6b3e\u5355\uff08%2$s\uff09\u5173\u8054\uff0c\u8bf7\u91cd\u65b0\u5173\u8054\u6536\u6b3e\u5355\u3002", "ErRepayMentBillPlugin_8", "fi-er-formplugin", new Object[0]), recbillno, dynamicObject.getString("billno"));
                        this.addErrorMessage(dataEntity, msg);
                    } else {
                        // The existence and status checks run only when no other bill claims the
                        // receipt, so each row yields at most one of the three row errors.
                        long recbillid = ((DynamicObject)recentryCollectoin.get(i)).getLong("recbillid");
                        DynamicObject casRecbill = BusinessDataServiceHelper.loadSingle(recbillid, "cas_recbill");
                        if (casRecbill == null) {
                            msg = String.format(ResManager.loadKDString("\u5173\u8054\u6536\u6b3e\u5355\uff08%1$s\uff09\u4e0d\u5b58\u5728\uff0c\u8bf7\u91cd\u65b0\u5173\u8054\u6536\u6b3e\u5355\u3002", "ErRepayMentBillPlugin_10", "fi-er-formplugin", new Object[0]), recbillno);
                            this.addErrorMessage(dataEntity, msg);
                        } else if (casRecbill != null && !"D".equals(casRecbill.getString("billstatus"))) {
                            msg = String.format(ResManager.loadKDString("\u5173\u8054\u6536\u6b3e\u5355\uff08%1$s\uff09\u4e0d\u662f\u5df2\u6536\u6b3e\u72b6\u6001\uff0c\u8bf7\u91cd\u65b0\u5173\u8054\u6536\u6b3e\u5355\u3002", "ErRepayMentBillPlugin_9", "fi-er-formplugin", new Object[0]), recbillno);
                            this.addErrorMessage(dataEntity, msg);
                        }
                    }
                }
                // Runs after all row checks, so an amount error can sit alongside row errors on
                // the same bill.
                String errorMsg = this.verifyBillCanbeSubmit(dataEntity, repaymentAmtCtrl);
                if (errorMsg != null) {
                    this.addErrorMessage(dataEntity, errorMsg);
                }
            }
        }

    }

    /**
     * Returns null when the bill has no receipt rows or the amounts balance, otherwise one
     * message. Each row contributes the cached receipt's localamt when that property exists, else
     * the row's actrecamt. Receipt fees are added only when isIncludeFee is the string true. The
     * gap to approveamount is compared as a double against 0.1. Example: approveamount 1000 with
     * receipts 600 and 399.95 gives a gap of 0.05 and passes, while 600 and 399.85 gives 0.15 and
     * fails.
     */
    public String verifyBillCanbeSubmit(ExtendedDataEntity dataEntity, String repaymentAmtCtrl) {
        String errorMsg = null;
        DynamicObjectCollection recentryCollectoin = dataEntity.getDataEntity().getDynamicObjectCollection("recentry");
        if (recentryCollectoin != null && !recentryCollectoin.isEmpty()) {
            BigDecimal totalActrecamt = BigDecimal.ZERO;
            BigDecimal totalfee = BigDecimal.ZERO;

            for(int i = 0; i < recentryCollectoin.size(); ++i) {
                BigDecimal actrecamt = ((DynamicObject)recentryCollectoin.get(i)).getBigDecimal("actrecamt");
                Long recbillid = ((DynamicObject)recentryCollectoin.get(i)).getLong("recbillid");
                DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingleFromCache(recbillid, "cas_recbill");
                if (dynamicObject != null) {
                    // When localamt differs it replaces the row amount, and when it is equal the
                    // value is the same anyway. So the receipt's own amount wins whenever the
                    // property exists, and a receipt missing from the cache leaves the row amount
                    // as it is.
                    if (dynamicObject.containsProperty("localamt") && dynamicObject.getBigDecimal("localamt").compareTo(actrecamt) != 0) {
                        actrecamt = dynamicObject.getBigDecimal("localamt");
                    }

                    if (dynamicObject.containsProperty("fee") && dynamicObject.getBigDecimal("fee") != null) {
                        totalfee = totalfee.add(dynamicObject.getBigDecimal("fee"));
                    }
                }

                totalActrecamt = totalActrecamt.add(actrecamt);
            }

            if ("true".equals(ErStdConfig.get("isIncludeFee"))) {
                totalActrecamt = totalActrecamt.add(totalfee);
            }

            BigDecimal approveamount = dataEntity.getDataEntity().getBigDecimal("approveamount");
            double diff = Math.abs(approveamount.subtract(totalActrecamt).doubleValue());
            // Setting 2 rejects only a shortfall: a total of 1000.5 against 1000 passes under 2
            // but fails under the exact rule. Null, 1 and any other value all require the totals
            // to match within 0.1.
            if (repaymentAmtCtrl != null && !"1".equals(repaymentAmtCtrl)) {
                if ("2".equals(repaymentAmtCtrl)) {
                    if (totalActrecamt.compareTo(approveamount) < 0 && diff > 0.1D) {
                        errorMsg = ResManager.loadKDString("\u6536\u6b3e\u603b\u91d1\u989d\uff08\u672c\u4f4d\u5e01\uff09\u987b\u5927\u4e8e\u6216\u7b49\u4e8e\u8fd8\u6b3e\u603b\u91d1\u989d\uff08\u672c\u4f4d\u5e01\uff09\u3002", "EM-E-100310", "fi-er-formplugin", new Object[0]);
                    }
                } else if (diff > 0.1D) {
                    errorMsg = ResManager.loadKDString("\u6536\u6b3e\u603b\u91d1\u989d\uff08\u672c\u4f4d\u5e01\uff09\u987b\u7b49\u4e8e\u8fd8\u6b3e\u603b\u91d1\u989d\uff08\u672c\u4f4d\u5e01\uff09\u3002", "EM-E-366843", "fi-er-formplugin", new Object[0]);
                }
            } else if (diff > 0.1D) {
                errorMsg = ResManager.loadKDString("\u6536\u6b3e\u603b\u91d1\u989d\uff08\u672c\u4f4d\u5e01\uff09\u987b\u7b49\u4e8e\u8fd8\u6b3e\u603b\u91d1\u989d\uff08\u672c\u4f4d\u5e01\uff09\u3002", "EM-E-366843", "fi-er-formplugin", new Object[0]);
            }
        }

        return errorMsg;
    }
}
