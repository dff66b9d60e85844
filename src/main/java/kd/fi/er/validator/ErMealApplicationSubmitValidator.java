/*
 * Rejects submission of any bill whose billstatus is neither "A" nor "D", adding one message per
 * such bill.
 */
package kd.fi.er.validator;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

public class ErMealApplicationSubmitValidator extends AbstractValidator {

    @Override
    public void validate() {
        ExtendedDataEntity[] dataEntities = getDataEntities();
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject dynamicObject = dataEntity.getDataEntity();

            // 后台提交单据校验，状态一定是 允许提交的状态
            String billStatus = dynamicObject.getString("billstatus");
            // The literals are the receivers, so a null status is rejected rather than throwing.
            if(!"A".equals(billStatus) && !"D".equals(billStatus)){
                addErrorMessage(dataEntity, ResManager.loadKDString("只有暂存或审核未通过的数据才允许提交。",
                        "TripReqSubmitValidator_15",  "fi-er-opplugin"));
            }
        }
    }
}
