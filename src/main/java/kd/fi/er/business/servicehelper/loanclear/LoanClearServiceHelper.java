/*
 * Checks that a bill's write-off total in local currency does not exceed its approved
 * reimbursement total. Both totals are summed over their entry rows through AmountUtils.
 */
package kd.fi.er.business.servicehelper.loanclear;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.er.business.utils.AmountUtils;
import kd.fi.er.common.field.writeoffmoney.WriteOffFields;

/**
 * 冲借款服务
 */
public class LoanClearServiceHelper {

    /** 冲借款金额（本位币）合计不大于报销金额（费用明细核定金额本位币合计） */
    public static boolean validateCheckAmount(DynamicObject bill, WriteOffFields fields) {
        BigDecimal writeOff = AmountUtils.getEntryAmount(bill.getDynamicObjectCollection(fields.getEntryName()), fields.getWriteOffCurrAmount());
        BigDecimal reimburse = AmountUtils.getEntryAmount(bill.getDynamicObjectCollection("expenseentryentity"), "expeapprovecurramount");
        // Equal totals pass; only a strictly larger write-off returns false.
        return writeOff.compareTo(reimburse) <= 0;
    }
}
