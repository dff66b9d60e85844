/*
 * Applies quota control rules to travel reimbursement bills at submit time. The controlling
 * company comes from ReimburseControlUtils.getParameterSettingCompany rather than a fixed field.
 * For each travel entry, the nested expense rows are checked for item, traveler count, control
 * department and attribution date, using code "2" in the company's person and department control
 * lists. An extension service can veto the result, but only for entity names listed in the
 * "trip.iscontinueValidate.entityType" setting. Surviving bills go to TripReimQuotaValidate, and
 * its messages are reported with the same error/warning and web/non-web rules as the daily bill
 * validator.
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
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.er.business.daily.service.ReimburseAmountControlService;
import kd.fi.er.business.daily.service.model.ReimburseAmountControlResultBO;
import kd.fi.er.business.expand.ErExpandServiceFacade;
import kd.fi.er.business.reimamountctl.utils.TripReimQuotaValidate;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.business.utils.ErStdConfig;
import kd.fi.er.business.utils.ReimburseControlUtils;
import kd.fi.er.business.utils.SystemParamterUtil;

import org.apache.commons.lang3.StringUtils;

/**
 * 差旅报销单提交时的费用额度校验逻辑。
 */
public class TripReimAmountControlValidate extends AbstractValidator {

    private static final Log log = LogFactory.getLog(TripReimAmountControlValidate.class);

    @Override
    public void validate() {
        ExtendedDataEntity[] datas = this.getDataEntities();
        for (ExtendedDataEntity extendedDataEntity : datas) {
            DynamicObject billData = extendedDataEntity.getDataEntity();
            // 参数设置的归属公司
            DynamicObject parameterSettingCompanyDO = ReimburseControlUtils.getParameterSettingCompany(billData);
            if (parameterSettingCompanyDO != null) {
                Long parameterSettingCompanyId = ErCommonUtils.getPk(parameterSettingCompanyDO);
                boolean isControl = SystemParamterUtil.isEnableReimburseControlByCompany(parameterSettingCompanyId);
                if (isControl) {
                    String ctrlCompanyName = ReimburseControlUtils.getPersonReimCtlCompanyField();
                    // A declared but empty control-company field is fatal, and continue skips
                    // every later check for this bill.
                    if (billData.getDynamicObjectType().getProperties().get(ctrlCompanyName) != null && billData.get(ctrlCompanyName) == null) {
                        String reimCompanyAlias = ((IDataEntityProperty) billData.getDataEntityType().getProperties().get(ctrlCompanyName)).getDisplayName().getLocaleValue();
                        addFatalErrorMessage(extendedDataEntity, String.format(ResManager.loadKDString("%s不能为空",
                                "TripReimAmountControlValidate_0", "fi-er-opplugin", new Object[0]), reimCompanyAlias));
                        continue;
                    }
                    List<String> empCltList = SystemParamterUtil.getEmpCltBillList(parameterSettingCompanyId);
                    List<String> deptCltList = SystemParamterUtil.getDeptCltBillList(parameterSettingCompanyId);

                    // 系统参数：允许报销上年
                    boolean allowOverYear = ReimburseControlUtils.isAllowPreviousYear(parameterSettingCompanyId);
                    // 系统参数：报销上年的截至月
                    Month maxMonth = ReimburseControlUtils.deadlineMonthOfAllowPreviousYes(parameterSettingCompanyId);

                    DynamicObjectCollection tripentrys = billData.getDynamicObjectCollection("tripentry");
                    // A bill with no travel entries skips every check, including the quota
                    // computation.
                    if (tripentrys != null && tripentrys.size() > 0) {
                        // This flag is shared by all travel entries of this bill. Any failure
                        // clears it, and then the quota step is skipped.
                        boolean iscontinueValidate = true;
                        for (int i = 0; i < tripentrys.size(); i++) {
                            DynamicObject tripentryObj = (DynamicObject) tripentrys.get(i);
                            DynamicObjectCollection entryentitys = tripentryObj.getDynamicObjectCollection("entryentity");
                            if (entryentitys != null && entryentitys.size() > 0) {
                                // A break inside this loop only leaves the current travel entry's
                                // rows. The outer loop moves on to the next travel entry, so a
                                // bill can collect one message per travel entry.
                                for (int j = 0; j < entryentitys.size(); j++) {
                                    DynamicObject entryObj = (DynamicObject) entryentitys.get(j);
                                    DynamicObject travelexpenseitem = entryObj.getDynamicObject("travelexpenseitem");
                                    // A row without an expense item adds no message, but it still
                                    // blocks the quota step for the bill.
                                    if (travelexpenseitem == null) {
                                        iscontinueValidate = false;
                                        continue;
                                    }

                                    String isreimburseamountctl = travelexpenseitem.getString("isreimburseamountctl");
                                    // 判断费用项目是否需要后续逻辑
                                    if ("0".equals(isreimburseamountctl) || "3".equals(isreimburseamountctl)) {
                                        continue;
                                    }

                                    DynamicObjectCollection travelers = entryObj.getDynamicObjectCollection("trip2travelers");
                                    // "个人额度控制必须选择单个出差人"
                                    if ("1".equals(isreimburseamountctl) && (travelers == null || travelers.size() != 1)) {
                                        iscontinueValidate = false;
                                        addErrorMessage(extendedDataEntity, ResManager.loadKDString("不支持多出差人的个人额度控制，请重新选择单个出差人。",
                                                "TripReimAmountControlValidate_2", "fi-er-opplugin", new Object[0]));
                                        break;
                                    }

                                    DynamicObject reimctldept = entryObj.getDynamicObject("travelquotactldept");
                                    // A department-controlled row must have a control department
                                    // when the department list contains "2".
                                    if ("2".equals(isreimburseamountctl)
                                            && reimctldept == null && deptCltList.contains("2")) {
                                        iscontinueValidate = false;
                                        addErrorMessage(extendedDataEntity, ResManager.loadKDString("部门额度控制的费用项目，额度控制部门不允许为空。",
                                                "TripReimAmountControlValidate_4", "fi-er-opplugin", new Object[0]));
                                        break;
                                    }
                                    // Date checks run when either list contains "2", whatever this
                                    // row's control code ("1" or "2").
                                    if (deptCltList.contains("2") || empCltList.contains("2")) {
                                        Date travelhappendate = entryObj.getDate("travelhappendate");
                                        LocalDate happenLocalDate = ErCommonUtils.getLocalDateFromDate(travelhappendate);
                                        if (happenLocalDate == null) {
                                            iscontinueValidate = false;
                                            addErrorMessage(extendedDataEntity, ResManager.loadKDString("费用归属月份不允许为空。",
                                                    "TripReimAmountControlValidate_5", "fi-er-opplugin", new Object[0]));
                                            break;
                                        }
                                        // 费用发生日期年份小于当前年份，并且不允许报销上年 取消提交
                                        LocalDate currentLocalDate = ReimburseControlUtils.currentLocalDate();
                                        // If the current year is Y and previous years are not
                                        // allowed, any attribution date in Y-1 or earlier is
                                        // rejected.
                                        if (!allowOverYear && (happenLocalDate.getYear() < currentLocalDate.getYear())) {
                                            iscontinueValidate = false;
                                            addErrorMessage(extendedDataEntity, ResManager.loadKDString("额度不允许跨年报销，请修改费用归属月份。",
                                                    "TripReimAmountControlValidate_6", "fi-er-opplugin", new Object[0]));
                                            break;
                                        }
                                        // 判断截止月
                                        if (allowOverYear && happenLocalDate.getYear() == (currentLocalDate.getYear() - 1)
                                                && currentLocalDate.getMonthValue() > maxMonth.getValue()) {
                                            iscontinueValidate = false;
                                            addErrorMessage(extendedDataEntity, String.format(ResManager.loadKDString(
                                                            "不允许在截止月份（%d月）后报销跨年额度，请修改费用归属月份。",
                                                            "TripReimAmountControlValidate_7", "fi-er-opplugin", new Object[0]),
                                                    maxMonth.getValue()));
                                            break;
                                        }
                                        // 取消两年前报销的提交
                                        if (happenLocalDate.getYear() <= (currentLocalDate.getYear() - 2)) {
                                            iscontinueValidate = false;
                                            addErrorMessage(extendedDataEntity, ResManager.loadKDString("费用归属月份在两年前，不允许报销，请修改费用归属月份。",
                                                    "TripReimAmountControlValidate_8", "fi-er-opplugin", new Object[0]));
                                            break;
                                        }
                                    }

                                }
                            }
                        }
                        // A null value or "none" turns the extension call off. Otherwise contains
                        // is a substring match of the bill's entity name against the configured
                        // text.
                        String iscontinueValidateEntityType = ErStdConfig.get("trip.iscontinueValidate.entityType");
                        if (iscontinueValidateEntityType != null && !"none".equals(iscontinueValidateEntityType)) {
                            String billEntityType = billData.getDataEntityType().getName();
                            if (iscontinueValidateEntityType.contains(billEntityType)) {
                            Object amountControlExtObj = ErExpandServiceFacade.get().invokeExtService("ext.service.er.amountControl", "amountControl",
                                    new Object[]{billData}, new Class[]{DynamicObject.class});
                            // A FALSE answer moves on to the next bill at once, so this bill gets
                            // no quota messages.
                            if (!"-1".equals(amountControlExtObj) && Boolean.FALSE.equals(amountControlExtObj)) {
                                iscontinueValidate = false;
                                continue;
                            }
                            }
                        }
                        if (iscontinueValidate) {
                            // The whole batch is passed along with the current bill.
                            List<String> ctrlMsg = TripReimQuotaValidate.validTripReimQuota(billData, this.getDataEntities());
                            // A null or empty result means the bill is within quota.
                            if (ctrlMsg == null || ctrlMsg.isEmpty()) {
                                continue;
                            }
                            // Type "3" lowers the level to Warning, unless quotaZeroIsCtrl is on
                            // and the no-quota message appears, which keeps Error.
                            ErrorLevel errorLevel = ErrorLevel.Error;
                            String reimburseLimitControlType = ReimburseAmountControlService.getReimburseLimitControlType(parameterSettingCompanyId);
                            if ("3".equals(reimburseLimitControlType)) {
                                errorLevel = ErrorLevel.Warning;
                                if (ErStdConfig.quotaZeroIsCtrl()) {
                                    if (ctrlMsg.contains(
                                            ReimburseAmountControlResultBO.getNoQuotaMsg())
                                    ) {
                                        errorLevel = ErrorLevel.Error;
                                    }
                                }
                            }
                            // Web端逐条提示，其他端只提示一条
                            if (StringUtils.equalsIgnoreCase("web", RequestContext.get().getClient())) {
                                ErrorLevel finalErrorLevel = errorLevel;
                                ctrlMsg.forEach(e -> addMessage(extendedDataEntity, e, finalErrorLevel));
                            } else {
                                String err = ctrlMsg.get(0);
                                if (err.length() > 20) {
                                    err = ResManager.loadKDString("超额度或者超次数报销。", "TripReimAmountControlValidate_9", "fi-er-opplugin", new Object[0]);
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
