/*
 * Lets a cashier send back a bill only when its status is E and no ai_daptracker record names it
 * as source bill; each failing bill gets one message with its bill number.
 */
package kd.fi.er.validator;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.er.common.ErBillStatusEnum;

public class ErCashierRepulseValidator extends AbstractValidator {

    public void validate() {
        ExtendedDataEntity[] dataEntitys = getDataEntities();
        for (ExtendedDataEntity dataEntity : dataEntitys) {
            DynamicObject dynamicObject = dataEntity.getDataEntity();
            Object billPkId = dataEntity.getBillPkId();
            String billNo = dataEntity.getBillNo();
            String billStatus = dynamicObject.getString("billstatus");
            // Status is compared case-insensitively with the enum constant's name, and a bill
            // failing here skips the voucher lookup.
            if (!billStatus.equalsIgnoreCase(String.valueOf(ErBillStatusEnum.E))) {
                addErrorMessage(dataEntity, String.format(ResManager.loadKDString("%s该单据状态非审核通过状态，无法打回。", "ErCashierRepulseValidator_0",
                        "fi-er-opplugin"), billNo));
            } else if (billPkId != null) {
                boolean flag = QueryServiceHelper.exists("ai_daptracker",
                        new QFilter[]{new QFilter("sourcebillid", "=", billPkId)});
                if (flag) {
                    addErrorMessage(dataEntity, String.format(ResManager.loadKDString("%s该单据已生成凭证，无法打回。", "ErCashierRepulseValidator_1",
                            "fi-er-opplugin",new Object[0]), billNo));
                }
            }
        }
    }
}
