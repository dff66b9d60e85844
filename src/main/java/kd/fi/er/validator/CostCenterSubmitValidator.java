/*
 * Validator requiring a cost center on each expense entry when the applicant's company uses cost
 * centers. A company uses them when ErCommonUtils.getCostOrgUseMode returns anything other than
 * "0".
 */
package kd.fi.er.validator;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.fi.er.business.utils.ErCommonUtils;

/**
 * 提交校验成本中心，公司启用成本中心后，所有费用明细的成本中心必须录入
 */
public class CostCenterSubmitValidator extends AbstractValidator {
    @Override
    public void validate() {
        ExtendedDataEntity[] dataEntities = this.getDataEntities();

        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject item = dataEntity.getDataEntity();
            // A bill without a company gets the missing-company message and no cost-center check.
            if (item.getDynamicObject("company") == null) {
                this.addErrorMessage(dataEntity, ResManager.loadKDString("申请人公司为空，请联系管理员设置。",
                        "ErReimburseBaseBillEdit_0", "fi-er-formplugin", new Object[0]));
                continue;
            }
            // Bills whose type has no expenseentryentity grid pass.
            if (!"0".equals(ErCommonUtils.getCostOrgUseMode(ErCommonUtils.getPk(item.get("company"))))&&item.getDynamicObjectType().getProperties().containsKey("expenseentryentity")){
            DynamicObjectCollection expenseentryentity = item.getDynamicObjectCollection("expenseentryentity");
             for(DynamicObject ite:expenseentryentity){
                 // Entries whose type lacks entrycostcenter are not checked. Each entry with an
                 // empty cost center adds its own message, so several empty entries give several
                 // messages.
                 if(ite.getDynamicObjectType().getProperties().containsKey("entrycostcenter")){
                     if(ite.get("entrycostcenter")==null){
                         this.addErrorMessage(dataEntity, ResManager.loadKDString("成本中心不能为空。",
                                 "CostCenterSubmitValidator_01", "fi-er-opplugin", new Object[0]));
                     }
                 }
             }
            }
        }

    }
}
