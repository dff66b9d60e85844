/*
 * Checks each submitted reimbursement bill's expense entries against the cross-year rules of the
 * company whose parameters govern the bill. For each bill the company, its allow-previous-year
 * flag and its deadline month are read once. Entries without a happen date, without an expense
 * item, or whose item is not under limit control are skipped. Each remaining entry runs through
 * three year checks in order. The first failing entry adds one error and ends that bill's entry
 * loop, and the next bill is then checked.
 */
package kd.fi.er.validator.amount.control;

import java.time.LocalDate;
import java.time.Month;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.er.business.daily.service.ReimburseAmountControlService;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.business.utils.ReimburseControlUtils;

@Deprecated
public class AllowOverYearReimburesValidate extends AbstractValidator {

    private static final Log log = LogFactory.getLog(AllowOverYearReimburesValidate.class);

    @Override
    public void validate() {
        for (ExtendedDataEntity extendedDataEntity : getDataEntities()) {
            DynamicObject dataEntity = extendedDataEntity.getDataEntity();

            // The whole bill is serialized to JSON for the log before any check runs, so the log
            // line carries the full entity.
            log.info(String.format("费用报销单提交时, 进行费用发生日期是否允许跨年校验:%s", SerializationUtils.toJsonString(dataEntity)));

            // Both the flag and the deadline month below are read for this company's id, so every
            // entry of one bill is judged by the same settings.
            DynamicObject parameterSettingCompanyDO = ReimburseControlUtils.getParameterSettingCompany(dataEntity);
            Long parameterSettingCompanyId = ErCommonUtils.getPk(parameterSettingCompanyDO);
            // 是否允许跨年(使用配置项校验是否允许跨年报销)
            boolean allowOverYear = ReimburseControlUtils.isAllowPreviousYear(parameterSettingCompanyId);

            // 截止月份
            Month maxMonth = ReimburseControlUtils.deadlineMonthOfAllowPreviousYes(parameterSettingCompanyId);

            DynamicObjectCollection expenseEntrys = dataEntity.getDynamicObjectCollection("expenseentryentity");
            for (DynamicObject expenseEntry : expenseEntrys) {
                LocalDate happenDate = ErCommonUtils.getLocalDateFromDate(expenseEntry.getDate("happendate"));

                // The current date is read inside the loop, once per entry, and only its year and
                // month are compared below.
                LocalDate currentLocalDate = ReimburseControlUtils.currentLocalDate();

                if (happenDate == null) {
                    // An entry with a null happen date is skipped; later entries are still
                    // validated.
                    continue;
                }

                DynamicObject expenseItemDO = expenseEntry.getDynamicObject("expenseitem");
                if (Objects.isNull(expenseItemDO)) {
                    // An entry with no expense item is also skipped; the remaining entries are
                    // still checked.
                    continue;
                }

                Long expenseItemId = (Long) expenseItemDO.getPkValue();
                // 费用项目需要额度控制
                boolean isReimburseControl = ReimburseAmountControlService
                        .isReimburseLimitControlByExpensenItem(parameterSettingCompanyId, expenseItemId);
                // Entries whose expense item has no limit control never reach the year checks.
                if (!isReimburseControl) {
                    continue;
                }

                // 不允许跨年报销且费用发生在往年 -> 报错
                if (!allowOverYear && happenDate.getYear() < currentLocalDate.getYear()) {
                    // Example: with current year Y and happen year Y-1 when the flag is false,
                    // this error is added; a happen year of Y passes.
                    addErrorMessage(extendedDataEntity, ResManager.loadKDString("额度不允许跨年报销，请修改费用发生日期。",
                            "AllowOverYearReimburesValidate_0", "fi-er-opplugin", new Object[0]));
                    // The break stops checking this bill's later entries, so each bill gets at
                    // most one of these three errors.
                    break;
                }

                if (allowOverYear && happenDate.getYear() == currentLocalDate.getYear() - 1) {
                    // 费用发生日期是上一年份
                    if (currentLocalDate.getMonthValue() > maxMonth.getValue()) {
                        // Example: deadline month 3 and current month 4 gives 4 > 3, so this error
                        // is added; in month 3 itself the entry still passes, because the
                        // comparison is strict.
                        addErrorMessage(extendedDataEntity,
                                String.format(ResManager.loadKDString(
                                        "不允许在截止月份（%d月）后报销跨年额度，请修改费用发生日期。",
                                        "AllowOverYearReimburesValidate_1", "fi-er-opplugin", new Object[0]),
                                        maxMonth.getValue()));
                        break;
                    }
                }

                // 若已经是 -> 两年之前, 都不允许进行报销
                if (happenDate.getYear() <= currentLocalDate.getYear() - 2) { // 两年之前
                    // When the flag is false, a year two or more back was already rejected by the
                    // first check, so this message only appears when cross-year reimbursement is
                    // allowed.
                    addErrorMessage(extendedDataEntity, ResManager.loadKDString("费用发生日期在两年前, 不允许报销, 请修改费用发生日期。",
                            "AllowOverYearReimburesValidate_2", "fi-er-opplugin", new Object[0]));
                    break;
                }

            }

        }
    }

}
