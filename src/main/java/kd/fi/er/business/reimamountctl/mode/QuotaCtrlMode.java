/*
 * Computes the quota already used by one employee or one control department, chosen by the control
 * field it is built with, by delegating to ReimburseAmountControlService over the query object's
 * period.
 */
package kd.fi.er.business.reimamountctl.mode;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.ArrayList;

import kd.fi.er.business.daily.service.ReimburseAmountControlService;
import kd.fi.er.business.reimamountctl.model.QuotaAmountBO;

/** 额度控制模式：按报销人（reimburser）或控制部门（reimctldept）统计已占用的额度 */
public class QuotaCtrlMode {

    /**
     * Field name passed to the service to choose whom the usage is counted against.
     */
    private final String ctlField;

    public QuotaCtrlMode(String ctlField) {
        this.ctlField = ctlField;
    }

    /** 期间内已占用的额度（ReimburseAmountControlService），按额度币别参数取原币或本位币 */
    public BigDecimal getReimedAmount(QuotaAmountBO bo) {
        // The period must be a two-element start and end array, as set by
        // QuotaAmountBO.setHappenDate.
        LocalDate[] period = bo.getHappenDatePeriod();
        return ReimburseAmountControlService.reimbursed(bo.getCompanyId(), ctlField, bo.getUserOrDeptId(), bo.getExpItemId(),
                bo.getCurrencyId(), bo.isOriCurrency(), period[0], period[1], new ArrayList<>());
    }
}
