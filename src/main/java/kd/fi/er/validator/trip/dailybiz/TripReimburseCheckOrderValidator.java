/*
 * Attaches a message through addMessage to each bill for which TripNotReimbursedOrderUtil returns
 * a non-blank warning about unused orders, passing the whole bill object to it.
 */
package kd.fi.er.validator.trip.dailybiz;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.fi.er.business.trip.dailybiz.TripNotReimbursedOrderUtil;

import org.apache.commons.lang.StringUtils;

/**
 * 校验是否存在未使用订单
 *
 */
public class TripReimburseCheckOrderValidator extends AbstractValidator {

    @Override
    public void validate() {
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject dynamicObject = dataEntity.getDataEntity();
            String warningStr = TripNotReimbursedOrderUtil.getNotUsedOrderWarningStrByOrderNum(dynamicObject);
            // isNotBlank treats null, empty and whitespace-only strings alike, so none of them
            // adds a message.
            if (StringUtils.isNotBlank(warningStr)){
                this.addMessage(dataEntity,warningStr);
                continue;
            }
        }
    }
}
