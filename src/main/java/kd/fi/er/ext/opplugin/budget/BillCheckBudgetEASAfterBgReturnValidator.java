/*
 * Sends each bill of the operation to the EAS facade as checkEASBillBudgetAfterBgReturn and copies
 * the reply's isOverBudget value onto the bill. The bill becomes target JSON under its budget ISC
 * number; a failure becomes an error on that bill alone, and the loop goes on. Unlike the other
 * EAS validators here, it has no share-budget skip and no budget-service route.
 */
package kd.fi.er.ext.opplugin.budget;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.er.business.isc.IscHelper;
import kd.fi.er.business.servicehelper.ErExceptionServiceHelper;

/***
 * EAS集成:星瀚单据进行EAS网关预算返回检查
 */
public class BillCheckBudgetEASAfterBgReturnValidator extends AbstractValidator {
    private static final Log logger = LogFactory.getLog(BillCheckBudgetEASAfterBgReturnValidator.class);

    @Override
    public void validate() {
        try {
            ExtendedDataEntity[] billEntitys = this.getDataEntities();
            for (ExtendedDataEntity billEntity : billEntitys) {
                DynamicObject srcBill = billEntity.getDataEntity();
                try {
                    // Stays null unless the facade returns something; a null reply leaves
                    // isoverbudget as it was.
                    Object response = null;
                    // 构建目标单据JSON
                    String targetJson = IscHelper.buildTargetBillJson(srcBill, IscHelper.getEasBgIscNumber(srcBill));
                    // 调用EAS前置网关
                    response = IscHelper.doEASFacade("checkEASBillBudgetAfterBgReturn", targetJson);
                    if (response != null) {
                        JSONObject responseJson = SerializationUtils.fromJsonString(response.toString(), JSONObject.class);
                        srcBill.set("isoverbudget", responseJson.getBoolean("isOverBudget"));
                    }
                } catch (KDBizException kdBizExcepetion) {
                    logger.info("EAS集成,苍穹单据进行EAS费用预算检查失败1:" + kdBizExcepetion.getMessage());
                    this.addErrorMessage(billEntity, String.format(ResManager.loadKDString("星瀚费用单据进行EAS费用预算检查失败，请联系管理员。", "EM-W-831271", "fi-er-opplugin")));
                } catch (Exception exception) {
                    logger.info("EAS集成,苍穹单据进行EAS费用预算检查失败2:" + exception.getMessage());
                    final String detail = ErExceptionServiceHelper.getStackTrace(exception);
                    // Only whether the marker occurs matters, and start is not used further; with
                    // the marker, the detail text taken from the trace is put into the message.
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
