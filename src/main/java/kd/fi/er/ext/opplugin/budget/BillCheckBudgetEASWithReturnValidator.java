/*
 * Sends each bill for an EAS budget check like the plain EAS validator, but under the name
 * checkEASBillBudgetReturn, and keeps the reply. A non-blank flow number setting picks the budget
 * service route, otherwise the EAS facade; share-budget bills are skipped. A non-null reply is
 * read as JSON and its isOverBudget value is written to the bill's isoverbudget field. Failures
 * become error messages on the failing bill only, and the loop continues with the next bill.
 */
package kd.fi.er.ext.opplugin.budget;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.er.business.isc.IscHelper;
import kd.fi.er.business.servicehelper.ErExceptionServiceHelper;

/***
 * EAS集成:星瀚单据进行EAS网关预算检查
 */
public class BillCheckBudgetEASWithReturnValidator extends AbstractValidator {
    private static final Log logger = LogFactory.getLog(BillCheckBudgetEASWithReturnValidator.class);

    @Override
    public void validate() {
        try {
            ExtendedDataEntity[] billEntitys = this.getDataEntities();
            for (ExtendedDataEntity billEntity : billEntitys) {
                DynamicObject srcBill = billEntity.getDataEntity();
                try {
                    Object response = null;
                    // 获取预算流程编号
                    String flowNumber = IscHelper.getISCSettingValue("eas_check_bg_flownum");
                    String easBgIscNumber = IscHelper.getEasBgIscNumber(srcBill);
                    //公共款不做控制
                    if (IscHelper.isEasShareBudget(easBgIscNumber)) {
                        // A skipped bill gets no error and its isoverbudget field is left as it
                        // was.
                        continue;
                    }
                    // 调用EAS前置网关
                    if (StringUtils.isNotBlank(flowNumber)) {
                        // 构建目标单据JSON
                        final String targetJson = IscHelper.buildTargetBillJson(srcBill, easBgIscNumber);
                        // 调用预算服务校验
                        response = IscHelper.execBudgetService(flowNumber, "checkEASBillBudgetReturn", targetJson);
                    } else {
                        // 构建目标单据JSON
                        final String targetJson = IscHelper.buildTargetBillJson(srcBill, easBgIscNumber);
                        // 调用EAS前置网关
                        response = IscHelper.doEASFacade("checkEASBillBudgetReturn", targetJson);
                    }
                    // With no reply the flag is not touched, so an earlier value stays on the
                    // bill.
                    if (response != null) {
                        JSONObject responseJson = SerializationUtils.fromJsonString(response.toString(), JSONObject.class);
                        // For example, a reply {"isOverBudget":true} sets isoverbudget to true on
                        // this bill.
                        srcBill.set("isoverbudget", responseJson.getBoolean("isOverBudget"));
                    }
                } catch (KDBizException kdBizExcepetion) {
                    logger.info("EAS集成,苍穹单据进行EAS费用预算检查失败1:" + kdBizExcepetion.getMessage());
                    this.addErrorMessage(billEntity, String.format(ResManager.loadKDString("星瀚费用单据进行EAS费用预算检查失败，请联系管理员。", "EM-W-831271", "fi-er-opplugin")));
                } catch (Exception exception) {
                    logger.info("EAS集成,苍穹单据进行EAS费用预算检查失败2:" + exception.getMessage());
                    final String detail = ErExceptionServiceHelper.getStackTrace(exception);
                    // For example, a trace containing "BgControlException:" gives the detailed
                    // budget message; any other failure gives the generic budget-short message.
                    final int start = detail.lastIndexOf("BgControlException:");
                    if(start == -1){
                        this.addErrorMessage(billEntity, String.format(ResManager.loadKDString("预算不足，请联系管理员。", "EM-W-051134", "fi-er-opplugin")));
                    }else{
                        this.addErrorMessage(billEntity, String.format(ResManager.loadKDString("预算不足,请联系管理员!详细信息为:%s", "BillCheckBudgetEASValidator_0", "fi-er-opplugin"), IscHelper.getExceptionDescription(detail)));
                    }
                }
            }
        } catch (Exception e) {
            logger.error("EAS集成,苍穹单据进行EAS费用预算检查失败3:", e);
            throw e;
        }
    }
}
