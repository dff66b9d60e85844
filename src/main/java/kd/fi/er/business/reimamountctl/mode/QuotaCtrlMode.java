package kd.fi.er.business.reimamountctl.mode;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.er.business.reimamountctl.model.QuotaAmountBO;

/** 额度控制模式：统计参与控制的报销单（1 费用报销单，2 差旅报销单，3 对公报销单）已占用的额度 */
public class QuotaCtrlMode {

    private static final String[] BILLS = {"er_dailyreimbursebill", "er_tripreimbursebill", "er_publicreimbursebill"};

    private final String ctlField;
    private final List<String> ctlBills;

    public QuotaCtrlMode(String ctlField, List<String> ctlBills) {
        this.ctlField = ctlField;
        this.ctlBills = ctlBills;
    }

    /** 已提交（非暂存）的单据中，发生日期在期间内的分录金额合计 */
    public BigDecimal getReimedAmount(QuotaAmountBO bo) {
        LocalDate[] period = bo.getHappenDatePeriod();
        QFilter filter = new QFilter("company", "=", bo.getCompanyId())
                .and("billstatus", "!=", "A")
                .and("expenseentryentity.expenseitem", "=", bo.getExpItemId())
                .and("expenseentryentity." + ctlField, "=", bo.getUserOrDeptId())
                .and(bo.getCurrencyField(), "=", bo.getCurrencyId())
                .and("expenseentryentity.happendate", ">=", toDate(period[0]))
                .and("expenseentryentity.happendate", "<", toDate(period[1].plusDays(1)));
        BigDecimal sum = BigDecimal.ZERO;
        for (String kind : ctlBills) {
            String entity = BILLS[Integer.parseInt(kind) - 1];
            for (DynamicObject row : QueryServiceHelper.query(entity, "expenseentryentity." + bo.getAmountField() + " amount",
                    new QFilter[]{filter})) {
                sum = sum.add(row.getBigDecimal("amount"));
            }
        }
        return sum;
    }

    private static Date toDate(LocalDate date) {
        return Date.from(date.atStartOfDay(ZoneId.systemDefault()).toInstant());
    }
}
