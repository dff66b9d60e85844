/*
 * Checks each submitted expense bill against reimbursement quota rules when its company has
 * reimbursement control enabled. For each bill it first requires the control-company field, then
 * walks the expense entries to check reimburser, control department and happen date against the
 * company's parameters. Extension services may then veto the quota step. If nothing failed,
 * DailyReimQuotaValidate returns quota messages, and these are reported as errors or warnings
 * depending on the company's limit control type. Web clients get one message per item and other
 * clients get a single summary.
 */
package kd.fi.er.validator.amount.control;

import java.time.LocalDate;
import java.time.Month;
import java.util.Date;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.er.business.daily.service.ReimburseAmountControlService;
import kd.fi.er.business.daily.service.model.ReimburseAmountControlResultBO;
import kd.fi.er.business.expand.ErExpandServiceFacade;
import kd.fi.er.business.ext.enums.ErExtcaseEnum;
import kd.fi.er.business.ext.helper.ErExtHelper;
import kd.fi.er.business.reimamountctl.utils.DailyReimQuotaValidate;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.business.utils.ErEntityTypeUtils;
import kd.fi.er.business.utils.ErStdConfig;
import kd.fi.er.business.utils.ReimburseControlUtils;
import kd.fi.er.business.utils.SystemParamterUtil;

import org.apache.commons.lang3.StringUtils;

/**
 * 描述: 报销单提交时的费用额度校验逻辑。
 */
public class DailyReimAmountControlValidate extends AbstractValidator {

    /**
     * Its toString() value decides whether the bill counts as a daily or a public reimbursement
     * bill, and it is passed on to the quota check.
     */
    protected MainEntityType billEntityType;

    public DailyReimAmountControlValidate(MainEntityType billEntityType) {
        this.billEntityType = billEntityType;
    }

    private static final Log log = LogFactory.getLog(DailyReimAmountControlValidate.class);

    @Override
    public void validate() {
        ExtendedDataEntity[] datas = this.getDataEntities();
        // Each bill in the batch is handled on its own, and every message is attached to that
        // bill's ExtendedDataEntity.
        for (ExtendedDataEntity extendedDataEntity : datas) {
            DynamicObject billData = extendedDataEntity.getDataEntity();
            DynamicObject companyObj = billData.getDynamicObject("company");
            // A bill without a company is skipped with no message.
            if (companyObj != null) {
                Long companyId = ErCommonUtils.getPk(companyObj);
                boolean isControl = SystemParamterUtil.isEnableReimburseControlByCompany(companyId);
                if (isControl) {
                    String ctrlCompanyName = ReimburseControlUtils.getPersonReimCtlCompanyField();
                    // This only applies when the bill type declares the control-company property.
                    // An empty value is fatal, and continue skips every later check for this bill.
                    if (billData.getDynamicObjectType().getProperties().get(ctrlCompanyName) != null && billData.get(ctrlCompanyName) == null) {
                        String reimCompanyAlias = ((IDataEntityProperty) billData.getDataEntityType().getProperties().get(ctrlCompanyName)).getDisplayName().getLocaleValue();
                        addFatalErrorMessage(extendedDataEntity, String.format(ResManager.loadKDString("%s不能为空",
                                "DailyReimAmountControlValidate_5", "fi-er-opplugin", new Object[0]), reimCompanyAlias));
                        continue;
                    }
                    // This flag is cleared by any failed entry check or extension veto. Once it is
                    // false, the quota computation at the end is skipped, but messages already
                    // added remain.
                    boolean iscontinueValidate = true;
                    // These lists hold bill codes: "1" paired with daily reimbursement bills and
                    // "3" with public reimbursement bills.
                    List<String> empCltList = SystemParamterUtil.getEmpCltBillList(companyId);
                    List<String> deptCltList = SystemParamterUtil.getDeptCltBillList(companyId);

                    // 系统参数：允许报销上年
                    boolean allowOverYear = ReimburseControlUtils.isAllowPreviousYear(companyId);
                    // 系统参数：报销上年的截至月
                    Month maxMonth = ReimburseControlUtils.deadlineMonthOfAllowPreviousYes(companyId);

                    DynamicObjectCollection expenseentryentitys = billData.getDynamicObjectCollection("expenseentryentity");
                    for (DynamicObject expenseentryentity : expenseentryentitys) {
                        DynamicObject expenseitem = expenseentryentity.getDynamicObject("expenseitem");
                        // An entry without an expense item adds no message, but it disables the
                        // quota step for the whole bill. Scanning continues with the next entry.
                        if (expenseitem == null) {
                            iscontinueValidate = false;
                            continue;
                        }
                        // Codes "0" and "3" need no checks. "1" leads to the reimburser checks and
                        // "2" to the control-department checks.
                        String isreimburseamountctl = expenseitem.getString("isreimburseamountctl");

                        // 判断费用项目是否需要后续逻辑
                        if ("0".equals(isreimburseamountctl) || "3".equals(isreimburseamountctl)) {
                            continue;
                        }

                        DynamicObject reimburser;
                        // On public bills the reimburser is the entry's pubreimburser if the entry
                        // has that property, otherwise the bill's applier. Other bills use the
                        // entry's reimburser.
                        if (ErEntityTypeUtils.isPublicReimburseBill(billEntityType.toString())) {
                            if (expenseentryentity.containsProperty("pubreimburser")) {
                                reimburser = expenseentryentity.getDynamicObject("pubreimburser");
                            } else {
                                reimburser = billData.getDynamicObject("applier");
                            }
                        } else {
                            reimburser = expenseentryentity.getDynamicObject("reimburser");
                        }
                        // Because && binds tighter than ||, this reads: personal control, no
                        // reimburser, and either (list has "1" and daily bill) or (list has "3"
                        // and public bill). The break stops the entry scan, so the bill gets at
                        // most one entry-level message.
                        if ("1".equals(isreimburseamountctl) && reimburser == null && (empCltList.contains("1") &&
                                ErEntityTypeUtils.isDailyReimburseBill(billEntityType.toString())
                                || empCltList.contains("3") && ErEntityTypeUtils.isPublicReimburseBill(billEntityType.toString()))) {

                            iscontinueValidate = false;
                            addErrorMessage(extendedDataEntity, ResManager.loadKDString("分录报销人为空，请选择报销人。",
                                    "DailyReimAmountControlValidate_1", "fi-er-opplugin", new Object[0]));
                            break;
                        }
                        DynamicObject reimctldept = expenseentryentity.getDynamicObject("reimctldept");
                        // This mirrors the reimburser rule for department control ("2"), using the
                        // department list instead of the person list.
                        if ("2".equals(isreimburseamountctl)
                                && reimctldept == null && (deptCltList.contains("1") && ErEntityTypeUtils.isDailyReimburseBill(billEntityType.toString())
                                || deptCltList.contains("3") && ErEntityTypeUtils.isPublicReimburseBill(billEntityType.toString()))) {

                            iscontinueValidate = false;
                            addErrorMessage(extendedDataEntity, ResManager.loadKDString("部门额度控制的费用项目，额度控制部门不允许为空。",
                                    "DailyReimAmountControlValidate_3", "fi-er-opplugin", new Object[0]));
                            break;
                        }
                        // Date checks run only when the entry's control type is enabled for this
                        // bill kind in the matching list. For example, on a daily bill with code
                        // "2", the department list must contain "1".
                        if ((ErEntityTypeUtils.isDailyReimburseBill(billEntityType.toString()) && ("2".equals(isreimburseamountctl) && deptCltList.contains("1")
                                || "1".equals(isreimburseamountctl) && empCltList.contains("1")))
                                || (ErEntityTypeUtils.isPublicReimburseBill(billEntityType.toString()) && ("2".equals(isreimburseamountctl) && deptCltList.contains("3")
                                || "1".equals(isreimburseamountctl) && empCltList.contains("3")))) {
                            // 选择控制部门或者人员，则校验费用发生日期
                            Date happendate = expenseentryentity.getDate("happendate");
                            LocalDate happenLocalDate = ErCommonUtils.getLocalDateFromDate(happendate);
                            if (happenLocalDate == null) {
                                iscontinueValidate = false;
                                addErrorMessage(extendedDataEntity, ResManager.loadKDString("费用发生日期不允许为空。",
                                        "DailyReimAmountControlValidate_4", "fi-er-opplugin", new Object[0]));
                                break;
                            }
                            // 费用发生日期年份小于当前年份，并且不允许报销上年 取消提交
                            LocalDate currentLocalDate = ReimburseControlUtils.currentLocalDate();
                            // For example, if the current year is Y and allowOverYear is false,
                            // any happen date in Y-1 or earlier is rejected here.
                            if (!allowOverYear && (happenLocalDate.getYear() < currentLocalDate.getYear())) {
                                iscontinueValidate = false;
                                addErrorMessage(extendedDataEntity, ResManager.loadKDString("额度不允许跨年报销，请修改费用发生日期。",
                                        "DailyReimAmountControlValidate_6", "fi-er-opplugin", new Object[0]));
                                break;
                            }
                            // 判断截止月
                            if (allowOverYear && happenLocalDate.getYear() == (currentLocalDate.getYear() - 1)
                                    && currentLocalDate.getMonthValue() > maxMonth.getValue()) {
                                iscontinueValidate = false;
                                addErrorMessage(extendedDataEntity, String.format(ResManager.loadKDString(
                                        "不允许在截止月份（%d月）后报销跨年额度，请修改费用发生日期。",
                                        "DailyReimAmountControlValidate_7", "fi-er-opplugin", new Object[0]),
                                        maxMonth.getValue()));
                                break;
                            }
                            // 取消两年前报销的提交
                            if (happenLocalDate.getYear() <= (currentLocalDate.getYear() - 2)) {
                                iscontinueValidate = false;
                                addErrorMessage(extendedDataEntity, ResManager.loadKDString("费用发生日期在两年前，不允许报销，请修改费用发生日期。",
                                        "DailyReimAmountControlValidate_8", "fi-er-opplugin", new Object[0]));
                                break;
                            }
                        }
                    }
                    // Only a Boolean FALSE result blocks the quota step. Any other result,
                    // including null or "-1", leaves the flag as it is.
                    Object amountControlExtObj = ErExpandServiceFacade.get().invokeExtService("ext.service.er.amountControl",
                            "amountControl", new Object[]{billData}, new Class[]{DynamicObject.class});
                    if (!"-1".equals(amountControlExtObj) && Boolean.FALSE.equals(amountControlExtObj)) {
                        iscontinueValidate = false;
                    }

                    // 多个扩展点存在的可能性
                    List<?> extExtObjs = ErExtHelper.invokeMutiParamsExpandPlugin(ErExtcaseEnum.ER_EXTCASE_AMOUNTCT, new Object[]{billData});
                    for (Object o : extExtObjs) {
                        if (Boolean.FALSE.equals(o)) {
                            iscontinueValidate = false;
                            break;
                        }
                    }

                    // 额度控制校验
                    if (iscontinueValidate) {
                        // The whole batch of data entities is passed along with the current bill
                        // and its entity type.
                        List<String> ctrlMsg = DailyReimQuotaValidate.validDailyReimQuota(billData, billEntityType.toString(), this.getDataEntities());
                        if (!ctrlMsg.isEmpty()) {
                            // The default is Error. Limit control type "3" lowers this to Warning,
                            // unless quotaZeroIsCtrl is on and the messages include the no-quota
                            // message, which raises it back to Error.
                            ErrorLevel errorLevel = ErrorLevel.Error;
                            String reimburseLimitControlType = ReimburseAmountControlService.getReimburseLimitControlType(companyId);
                            if ("3".equals(reimburseLimitControlType)) {
                                errorLevel = ErrorLevel.Warning;
                                if (ErStdConfig.quotaZeroIsCtrl()) {
                                    if (ctrlMsg.contains(ReimburseAmountControlResultBO.getNoQuotaMsg())
                                    ) {
                                        errorLevel = ErrorLevel.Error;
                                    }
                                }
                            }
                            // Web端逐条提示，其他端只提示一条
                            if (StringUtils.equalsIgnoreCase("web", RequestContext.get().getClient())) {
                                // This copy is needed because the lambda can only capture an
                                // effectively final variable.
                                ErrorLevel finalErrorLevel = errorLevel;
                                ctrlMsg.forEach(e -> {
                                    addMessage(extendedDataEntity, e, finalErrorLevel);
                                });
                            } else {
                                String err = ctrlMsg.get(0);
                                // Only the first message is reported here. If it is longer than 20
                                // characters, it is replaced by the generic over-quota text.
                                if (err.length() > 20) {
                                    err = ResManager.loadKDString("超额度或者超次数报销。", "DailyReimAmountControlValidate_9", "fi-er-opplugin", new Object[0]);
                                }
                                addMessage(extendedDataEntity, err, errorLevel);
                            }
                        }
                    }

                }
            }
        }
    }
}
