/*
 * Checks that no write-off row on a bill exceeds its remaining balance, and reports the first row
 * that does as a localized message.
 */
package kd.fi.er.business.utils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;

/**
 * 冲销金额校验
 */
public class AmountCheckUtil {

    /**
     * 关联申请（applyCheckType，writeoffapply 分录）或冲借款（writeoffmoney 分录）的每行冲销金额不得大于其余额：
     * 校验方式 1 比较原币，2 比较本位币；通过时为 null
     */
    public static String loanClearEntryCheck(DynamicObject bill, String loanType, String checkType) {
        boolean apply = "applyCheckType".equals(checkType);
        // Any checkType other than applyCheckType selects the loan write-off entry.
        DynamicObjectCollection rows = bill.getDynamicObjectCollection(apply ? "writeoffapply" : "writeoffmoney");
        boolean orgi = "1".equals(loanType);
        // Example: an apply check with loanType 2 compares reimbursedcurramount to
        // expebalanceamount. Every loanType other than 1 takes the local-currency fields.
        String amountField = apply ? (orgi ? "reimbursedamount" : "reimbursedcurramount") : (orgi ? "accloanamount" : "curraccloanamount");
        String balanceField = orgi ? "orgiexpebalanceamount" : "expebalanceamount";
        for (int i = 0; i < rows.size(); i++) {
            if (rows.get(i).getBigDecimal(amountField).compareTo(rows.get(i).getBigDecimal(balanceField)) > 0) {
                // Row numbers are 1-based, and later rows are not checked once one row fails.
                return ResManager.loadKDString("第%s行冲销金额大于可冲销余额，请修改后再提交。", "AmountCheckUtil_0", "fi-er-business", i + 1);
            }
        }
        return null;
    }
}
