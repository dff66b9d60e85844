/*
 * Holds the conditions for querying used quota, filled step by step through QuotaCtrlUtil and read
 * by QuotaCtrlMode and QuotaCtrlModeFactory. The control type is set together with the expense
 * item, and the currency id together with the original-currency flag. The happen-date period is
 * either set directly or derived from a month.
 */
package kd.fi.er.business.reimamountctl.model;

import java.time.LocalDate;
import java.time.YearMonth;
import java.util.List;

/** 额度占用查询的条件：公司、人员或部门、费用项目、币别、发生期间及参与控制的单据 */
public class QuotaAmountBO {

    private Long companyId;
    private Long userOrDeptId;
    private Long expItemId;
    /**
     * Control type copied from the expense item; QuotaCtrlModeFactory acts on "1" and "2" and
     * treats anything else as no control.
     */
    private String ctlType;
    private Long currencyId;
    /**
     * True when usage is counted in original currency; QuotaCtrlUtil.genQuotaCurrency sets it
     * together with currencyId.
     */
    private boolean oriCurrency;
    /**
     * Two elements, start then end, passed in that order to the service.
     */
    private LocalDate[] happenDatePeriod;
    private List<String> deptCtlBill;
    private List<String> empCtlBill;

    public Long getCompanyId() {
        return companyId;
    }

    public void setCompanyId(Long companyId) {
        this.companyId = companyId;
    }

    public Long getUserOrDeptId() {
        return userOrDeptId;
    }

    public void setUserOrDeptId(Long userOrDeptId) {
        this.userOrDeptId = userOrDeptId;
    }

    public Long getExpItemId() {
        return expItemId;
    }

    public void setExpItemId(Long expItemId) {
        this.expItemId = expItemId;
    }

    public String getCtlType() {
        return ctlType;
    }

    public void setCtlType(String ctlType) {
        this.ctlType = ctlType;
    }

    public Long getCurrencyId() {
        return currencyId;
    }

    public void setCurrencyId(Long currencyId) {
        this.currencyId = currencyId;
    }

    public boolean isOriCurrency() {
        return oriCurrency;
    }

    public void setOriCurrency(boolean oriCurrency) {
        this.oriCurrency = oriCurrency;
    }

    public LocalDate[] getHappenDatePeriod() {
        return happenDatePeriod;
    }

    public void setHappenDatePeriod(LocalDate[] happenDatePeriod) {
        this.happenDatePeriod = happenDatePeriod;
    }

    /** 按月：期间为该月第一天到最后一天 */
    public void setHappenDate(YearMonth yearMonth) {
        // E.g. a February of a leap year gives day 1 to day 29; any period set before is replaced.
        this.happenDatePeriod = new LocalDate[]{yearMonth.atDay(1), yearMonth.atEndOfMonth()};
    }

    public void setDeptCtlBill(List<String> deptCtlBill) {
        this.deptCtlBill = deptCtlBill;
    }

    public void setEmpCtlBill(List<String> empCtlBill) {
        this.empCtlBill = empCtlBill;
    }
}
