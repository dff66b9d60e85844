/*
 * Carries unused reimbursement quota of a chosen year into the matching quota record dated the
 * current calendar year. onPreparePropertys fixes the field list and keeps it in selectProperties.
 * The validator then reads options choosedateyear, isAssignPeriod and assignedPeriod, and decides
 * from the entity name whether records are per department or per employee. For each record it
 * finds the target, measures the amounts reimbursed, and moves the unused part into the target,
 * changing both objects in memory and queuing the target in destBills. beginOperationTransaction
 * then marks the source records as forwarded and saves targets and sources in one call, so it
 * relies on the validator having run first on the same plugin instance.
 */
package kd.fi.er.opplugin;

import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.Year;
import java.time.YearMonth;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.er.business.daily.service.ReimburseAmountControlService;
import kd.fi.er.common.constant.ErExpenseItemConstant;
import kd.fi.er.common.utils.Er;

public class YearForwardOpPlugin extends AbstractOperationServicePlugIn {
    /**
     * Filled in two stages: targets are added during validation, then the source records are added
     * in beginOperationTransaction. All of them are saved together.
     */
    private List<DynamicObject> destBills = new ArrayList<>();
    /**
     * Built in onPreparePropertys and later used to load target records with the same fields,
     * including every period field that carryOver adds to.
     */
    private String selectProperties = null;
    /**
     * Set by the validator from the first record's entity type and applied to every record in the
     * batch. It chooses department or employee for the target filter, the usage queries and the
     * error text.
     */
    private boolean isDeptQuota = false;
    /**
     * Period fields used when the method code is E, indexed 0 to 3 for quarters 1 to 4.
     */
    private static final String[] QUARTER_PROP_NAME_ARR =
            new String[]{"quarter1", "quarter2", "quarter3", "quarter4"};
    /**
     * Period fields used when the method code is A or B, indexed 0 to 11 for months 1 to 12.
     */
    private static final String[] MONTH_PROP_NAME_ARR =
            new String[]{"month1", "month2", "month3", "month4", "month5", "month6",
                    "month7", "month8", "month9", "month10", "month11", "month12"};
    private static final Log logger = LogFactory.getLog(YearForwardOpPlugin.class);

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("id");
        fieldKeys.add("company");
        fieldKeys.add("employee");
        fieldKeys.add("dept");
        fieldKeys.add("expenseitem");
        fieldKeys.add("currency");
        fieldKeys.add("controlmethod");
        fieldKeys.add("totalamount");
        fieldKeys.add("isyearforward");
        fieldKeys.add("month1");
        fieldKeys.add("month2");
        fieldKeys.add("month3");
        fieldKeys.add("month4");
        fieldKeys.add("month5");
        fieldKeys.add("month6");
        fieldKeys.add("month7");
        fieldKeys.add("month8");
        fieldKeys.add("month9");
        fieldKeys.add("month10");
        fieldKeys.add("month11");
        fieldKeys.add("month12");
        fieldKeys.add("quarter1");
        fieldKeys.add("quarter2");
        fieldKeys.add("quarter3");
        fieldKeys.add("quarter4");
        // Joined from the complete key list, so it also includes any keys added by the superclass.
        selectProperties = Er.join(fieldKeys, ",");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.addValidator(new AbstractValidator() {
            @Override
            public void validate() {
                OperateOption option = getOption();
                // The chosen year is the one whose usage is measured; the target is always the
                // current system year.
                int choosedateyear = Integer.parseInt(option.getVariableValue("choosedateyear"));
                boolean isAssignPeriod = Boolean.parseBoolean(option.getVariableValue("isAssignPeriod"));
                int assignedPeriod = 0;
                if (isAssignPeriod) {
                    // assignedPeriod is 1-based: 1 to 12 for monthly methods and 1 to 4 for
                    // quarterly ones. It is only read when isAssignPeriod is true.
                    assignedPeriod = Integer.parseInt(option.getVariableValue("assignedPeriod"));
                }
                String entityName = "";
                ExtendedDataEntity[] dataEntitiesArr = getDataEntities();
                if (dataEntitiesArr.length > 0) {
                    entityName = dataEntitiesArr[0].getDataEntity().getDynamicObjectType().getName();
                }
                YearForwardOpPlugin.this.isDeptQuota = "er_dept_reimctl".equalsIgnoreCase(entityName);
                for (ExtendedDataEntity entity : getDataEntities()) {
                    DynamicObject bill = entity.getDataEntity();
                    // A record already marked by beginOperationTransaction is rejected, so the
                    // same quota cannot be carried twice.
                    if (bill.getBoolean("isyearforward")) {
                        addErrorMessage(entity, String.format(ResManager.loadKDString("%1$s：已执行过跨年结转。", "YearForwardOpPlugin_0", "fi-er-opplugin"), getDesc(bill)));
                        continue;
                    }
                    String thisYear = Year.now().getValue() + "";
                    // The target must match company, expense item, currency, and either department
                    // or employee, with dateyear equal to the current year.
                    QFilter[] qFilters = {new QFilter("company", "=", bill.get("company_id")),
                            new QFilter("expenseitem", "=", bill.get("expenseitem_id")),
                            YearForwardOpPlugin.this.isDeptQuota ? new QFilter("dept", "=", bill.get("dept_id")) : new QFilter("employee", "=", bill.get("employee_id")),
                            new QFilter("currency", "=", bill.get("currency_id")),
                            new QFilter("dateyear", "=", thisYear)};
                    DynamicObject dest = BusinessDataServiceHelper.loadSingleFromCache(entityName, YearForwardOpPlugin.this.selectProperties, qFilters);
                    if (dest == null) {
                        addErrorMessage(entity, String.format(ResManager.loadKDString("%1$s：不存在目标额度。", "YearForwardOpPlugin_1", "fi-er-opplugin"), getDesc(bill)));
                        continue;
                    }
                    BigDecimal yearTotalQuota = bill.getBigDecimal("totalamount");
                    BigDecimal yearUsedQuota = getYearUsedQuota(choosedateyear, bill);
                    // If used is equal to or greater than total, nothing is left to move, and the
                    // record is rejected before anything is changed.
                    if (yearTotalQuota.compareTo(yearUsedQuota) <= 0) {
                        addErrorMessage(entity, String.format(ResManager.loadKDString("%1$s：结转失败，不存在可结转额度。", "YearForwardOpPlugin_2", "fi-er-opplugin"), getDesc(bill)));
                        continue;
                    }
                    carryOver(entity, choosedateyear, isAssignPeriod, assignedPeriod, bill, dest, yearUsedQuota);
                }
            }

            private String getDesc(DynamicObject bill) {
                if (YearForwardOpPlugin.this.isDeptQuota) {
                    return String.format("%1$s%2$s-%3$s", bill.getString("dept.number"), bill.getString("dept.name"), bill.getString("expenseitem.name"));
                }
                return String.format("%1$s%2$s-%3$s", bill.getString("employee.number"), bill.getString("employee.name"), bill.getString("expenseitem.name"));
            }

            private BigDecimal getYearUsedQuota(int year, DynamicObject bill) {
                // The expense item's control method code picks the service from controlServiceMap
                // through the enum mapping.
                String ctlMethod = bill.getString("expenseitem.reimburseamountctlmethod");
                ReimburseAmountControlService service =
                        ReimburseAmountControlService.controlServiceMap.get(ErExpenseItemConstant.ReimburseAmountCtlMethod.getEnumByValue(ctlMethod));
                BigDecimal orgToUsedAmount = null;
                if (YearForwardOpPlugin.this.isDeptQuota) {
                    // Sums reimbursements from 1 January to 31 December of the chosen year,
                    // passing an empty list as the last argument.
                    orgToUsedAmount = service.getDeptReimbursedAmountBetween(bill.getLong("company_id"), bill.getLong("dept.id"), bill.getLong("expenseitem.id"), bill.getLong("currency.id"), LocalDate.of(year, 1, 1), LocalDate.of(year, 12, 31), Lists.newArrayList());
                } else {
                    orgToUsedAmount = service.getUserReimbursedAmountBetween(bill.getLong("company_id"), bill.getLong("employee.id"), bill.getLong("expenseitem.id"), bill.getLong("currency.id"), LocalDate.of(year, 1, 1), LocalDate.of(year, 12, 31), Lists.newArrayList());
                }
                return orgToUsedAmount;
            }

            // Changes the source and the target in memory only; nothing is saved until
            // beginOperationTransaction.
            private void carryOver(ExtendedDataEntity entity, int choosedateyear, boolean isAssignPeriod, int assignedPeriod, DynamicObject bill, DynamicObject dest, BigDecimal yearUsedQuota) {
                BigDecimal totalCarryQuota = BigDecimal.ZERO;
                String ctlMethod = bill.getString("expenseitem.reimburseamountctlmethod");
                BigDecimal used = BigDecimal.ZERO;
                // Codes A, B and E are handled period by period. Code C moves only the yearly
                // remainder. Any other code carries zero, but still sets the source total to the
                // used amount.
                if ("A".equals(ctlMethod) || "B".equals(ctlMethod) || "E".equals(ctlMethod)) {
                    String[] propNameArr = YearForwardOpPlugin.QUARTER_PROP_NAME_ARR;
                    if ("A".equals(ctlMethod) || "B".equals(ctlMethod)) {
                        propNameArr = YearForwardOpPlugin.MONTH_PROP_NAME_ARR;
                    }
                    int periodCount = propNameArr.length;
                    BigDecimal[] usedQuotas = getPeriodUsedQuotas(choosedateyear, bill);
                    if (usedQuotas == null) {
                        addErrorMessage(entity, "usedQuotas is null");
                        return;
                    }
                    // Each source period is set to its used amount. Example: month3 quota 500 and
                    // used 200 sets month3 to 200 and carries 300. Without an assigned period,
                    // those 300 go into the target's month3.
                    for (int i = 1; i <= periodCount; i++) {
                        String propName = propNameArr[i - 1];
                        BigDecimal quarterQuota = bill.getBigDecimal(propName);
                        BigDecimal usedQuota = usedQuotas[i - 1];
                        used = used.add(usedQuota);
                        // An overspent period, e.g. quota 100 and used 150, is set to 150. Only
                        // for the method whose code equals Accumulative is its negative difference
                        // of -50 subtracted from the total carried.
                        if (quarterQuota.compareTo(usedQuota) <= 0) {
                            bill.set(propName, usedQuota);
                            if (ErExpenseItemConstant.ReimburseAmountCtlMethod.Accumulative.getValue().equals(ctlMethod)) {
                                BigDecimal diffQuota = quarterQuota.subtract(usedQuota);
                                totalCarryQuota = totalCarryQuota.add(diffQuota);
                                continue;
                            }
                            continue;
                        }
                        if (quarterQuota.compareTo(usedQuota) > 0) {
                            bill.set(propName, usedQuota);
                            BigDecimal diffQuota = quarterQuota.subtract(usedQuota);
                            if (!isAssignPeriod) {
                                dest.set(propName, dest.getBigDecimal(propName).add(diffQuota));
                            }
                            totalCarryQuota = totalCarryQuota.add(diffQuota);
                        }
                    }
                    // With an assigned period, the whole carried total goes into that single
                    // target period instead of the matching periods.
                    if (isAssignPeriod) {
                        String propName = propNameArr[assignedPeriod - 1];
                        dest.set(propName, dest.getBigDecimal(propName).add(totalCarryQuota));
                    }
                    if (bill.getBigDecimal("totalamount").subtract(yearUsedQuota).compareTo(totalCarryQuota) == 0);
                } else if ("C".equals(ctlMethod)) {
                    // For code C no period fields change. Example: total 1000 and used 600 carry
                    // 400.
                    totalCarryQuota = bill.getBigDecimal("totalamount").subtract(yearUsedQuota);
                }
                // The source total is lowered to exactly what was used in the chosen year.
                bill.set("totalamount", yearUsedQuota);
                YearForwardOpPlugin.logger.info("额度id: {},总额度： {}， 已用额度： {}", new Object[]{bill.getPkValue(), bill.getBigDecimal("totalamount"), used});
                // The target's yearly total grows by the same amount that was spread over its
                // periods.
                dest.set("totalamount", dest.getBigDecimal("totalamount").add(totalCarryQuota));
                YearForwardOpPlugin.this.destBills.add(dest);
            }

            private BigDecimal[] getPeriodUsedQuotas(int year, DynamicObject bill) {
                String ctlMethod = bill.getString("expenseitem.reimburseamountctlmethod");
                ReimburseAmountControlService service =
                        ReimburseAmountControlService.controlServiceMap.get(ErExpenseItemConstant.ReimburseAmountCtlMethod.getEnumByValue(ctlMethod));
                BigDecimal[] result = null;
                // Monthly methods query each calendar month from its first day to its last day.
                if ("A".equals(ctlMethod) || "B".equals(ctlMethod)) {
                    result = new BigDecimal[12];
                    for (int i = 1; i <= 12; i++) {
                        YearMonth yearMonth = YearMonth.of(year, i);
                        BigDecimal reimbursedAmount = null;
                        if (YearForwardOpPlugin.this.isDeptQuota) {
                            reimbursedAmount = service.getDeptReimbursedAmountBetween(bill.getLong("company.id"), bill.getLong("dept.id"), bill.getLong("expenseitem.id"), bill.getLong("currency.id"), yearMonth.atDay(1), yearMonth.atEndOfMonth(), Lists.newArrayList());
                        } else {
                            reimbursedAmount = service.getUserReimbursedAmountBetween(bill.getLong("company.id"), bill.getLong("employee.id"), bill.getLong("expenseitem.id"), bill.getLong("currency.id"), yearMonth.atDay(1), yearMonth.atEndOfMonth(), Lists.newArrayList());
                        }
                        result[i - 1] = reimbursedAmount;
                    }
                } else if ("E".equals(ctlMethod)) {
                    result = new BigDecimal[4];
                    for (int i = 1; i <= 4; i++) {
                        BigDecimal reimbursedAmount = null;
                        if (YearForwardOpPlugin.this.isDeptQuota) {
                            reimbursedAmount = service.getDeptReimbursedAmountByMonth(bill.getLong("company.id"), bill.getLong("dept.id"), bill.getLong("expenseitem.id"), bill.getLong("currency.id"), YearMonth.of(year, i * 3), Lists.newArrayList());
                        } else {
                            reimbursedAmount = service.getReimbursedAmountByMonth(bill.getLong("company.id"), bill.getLong("employee.id"), bill.getLong("expenseitem.id"), bill.getLong("currency.id"), YearMonth.of(year, i * 3), Lists.newArrayList());
                        }
                        result[i - 1] = reimbursedAmount;
                    }
                }
                // Returns null for any code other than A, B or E.
                return result;
            }
        });
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        for (DynamicObject bill : e.getDataEntities()) {
            // Sets the flag that the validator checks, so a later run rejects this record.
            bill.set("isyearforward", true);
            this.destBills.add(bill);
        }
        // One save call writes all queued targets and the marked source records together.
        SaveServiceHelper.save(this.destBills.toArray(new DynamicObject[0]));
    }
}
