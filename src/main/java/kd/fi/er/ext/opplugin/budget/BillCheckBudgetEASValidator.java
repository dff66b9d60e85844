/*
 * Sends each bill for an EAS budget check and reports a failed check as an error on that bill,
 * without using any reply. For each bill it reads the ISC setting eas_check_bg_flownum and the
 * bill's budget ISC number, skips share-budget numbers, builds the target JSON and sends
 * checkEASBillBudget to the budget service flow when a flow number is set, otherwise straight to
 * the EAS facade. A passing check is simply the absence of an exception; each step's time is
 * logged.
 */
package kd.fi.er.ext.opplugin.budget;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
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
public class BillCheckBudgetEASValidator extends AbstractValidator {
    private static final Log logger = LogFactory.getLog(BillCheckBudgetEASValidator.class);

    @Override
    public void validate() {
        try {
            ExtendedDataEntity[] billEntitys = this.getDataEntities();
            for (ExtendedDataEntity billEntity : billEntitys) {
                DynamicObject srcBill = billEntity.getDataEntity();
                try {
                    // 获取预算流程编号
                    String flowNumber = IscHelper.getISCSettingValue("eas_check_bg_flownum");
                    //获取isc编码
                    String easBgIscNumber = IscHelper.getEasBgIscNumber(srcBill);
                    //公共款不做控制
                    if (IscHelper.isEasShareBudget(easBgIscNumber)) {
                        // Skipped bills get no error, so they pass without any remote call.
                        continue;
                    }
                    // t1 is reset before each timed step, so each log line measures one call only,
                    // in milliseconds.
                    long t1 = System.currentTimeMillis();
                    // 构建目标单据JSON
                    String targetJson = IscHelper.buildTargetBillJson(srcBill, easBgIscNumber);
                    logger.info("iscbudgeteas buildTargetBillJson耗时: " + (System.currentTimeMillis() - t1));
                    // 调用EAS前置网关
                    if (StringUtils.isNotBlank(flowNumber)) {
                        // 调用预算服务校验
                        t1 = System.currentTimeMillis();
                        // The return value is ignored; only an exception from the service counts
                        // as a failed check.
                        IscHelper.execBudgetService(flowNumber, "checkEASBillBudget", targetJson);
                        logger.info("iscbudgeteas execBudgetService耗时: " + (System.currentTimeMillis() - t1));
                    } else {
                        t1 = System.currentTimeMillis();
                        IscHelper.doEASFacade("checkEASBillBudget", targetJson);
                        logger.info("iscbudgeteas doEASFacade耗时: " + (System.currentTimeMillis() - t1));
                    }
                } catch (KDBizException kdBizExcepetion) {
                    logger.info("EAS集成,苍穹单据进行EAS费用预算检查失败1:", kdBizExcepetion);
                    this.addErrorMessage(billEntity, String.format(ResManager.loadKDString("星瀚费用单据进行EAS费用预算检查失败，请联系管理员。", "EM-W-831271", "fi-er-opplugin")));
                } catch (Exception exception) {
                    logger.info("EAS集成,苍穹单据进行EAS费用预算检查失败2:", exception);
                    final String detail = ErExceptionServiceHelper.getStackTrace(exception);
                    // A "BgControlException:" anywhere in the trace text means the check refused
                    // the bill for budget; then the detail text taken from the trace is shown in
                    // the message.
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
