/*
 * Warns when an applicant still owes money. It queries each bill type in LOAN_BILLS for the
 * company and applier's bills with status E, F or G, a positive balance, and any of the given
 * expense items. It then gathers the distinct bill numbers into one localized message.
 */
package kd.fi.er.business.servicehelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.er.business.utils.ErCommonUtils;
import java.math.BigDecimal;
import java.util.stream.Collectors;

/**
 * 借款余额：申请人在公司下同费用项目未还清的借款
 */
public class LoanBalanceServiceHelper {

    /**
     * Each pair is an entity number followed by the path to its expense-item field. The path is
     * used directly as the filter property.
     */
    private static final String[][] LOAN_BILLS = {{"er_tripreqbill", "tripentry.tripexpenseitem"},
            {"er_dailyloanbill", "expenseentryentity.expenseitem"}};

    /** 有未还借款时返回提示，否则返回空 */
    public static String getloanBillMsg(DynamicObject company, DynamicObject applier, Set<Long> itemSet) {
        List<String> billnos = new ArrayList<>();
        for (String[] loanBill : LOAN_BILLS) {
            QFilter filter = new QFilter("company", "=", ErCommonUtils.getPk(company))
                    .and("applier", "=", ErCommonUtils.getPk(applier)).and("billstatus", "in", new String[]{"E", "F", "G"})
                    .and("balanceamount", ">", 0).and(loanBill[1], "in", itemSet);
            for (DynamicObject bill : QueryServiceHelper.query(loanBill[0], "billno", new QFilter[]{filter})) {
                // A bill with several matching entry rows can come back more than once, so its
                // number is added only on first sight, keeping query order.
                if (!billnos.contains(bill.getString("billno"))) {
                    billnos.add(bill.getString("billno"));
                }
            }
        }
        // null, not an empty string, means there is no outstanding loan. Numbers are joined with a
        // full-width comma, so bills A and B give "A，B".
        return billnos.isEmpty() ? null : ResManager.loadKDString("申请人存在未还清的借款：%s，请先还款。",
                "LoanBalanceServiceHelper_0", "fi-er-business", String.join("，", billnos));
    }
}
