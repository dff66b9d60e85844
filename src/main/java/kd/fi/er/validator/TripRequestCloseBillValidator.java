/*
 * Refuses to close a trip request (formid er_tripreqbill) while it has downstream reimbursement
 * bills whose status still blocks closing; bills with any other formid pass unchecked. Downstream
 * bills are found by sourcebillid, which is compared with the string form of this bill's key.
 */
package kd.fi.er.validator;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class TripRequestCloseBillValidator extends AbstractValidator {

    @Override
    public void validate() {
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        for (ExtendedDataEntity dataEntity : dataEntities) {

            DynamicObject bill = dataEntity.getDataEntity();

            String formId = bill.getString("formid");
            if ("er_tripreqbill".equals(formId)) {

                Long billId = (Long)dataEntity.getBillPkId();
                QFilter billFilter = new QFilter("sourcebillid", "=", billId.toString());
                DynamicObjectCollection reimBills = QueryServiceHelper.query("er_tripreimbursebill", "billstatus,encashamount", new QFilter[]{billFilter});
                if (null != reimBills && reimBills.size() > 0) {
                    for (DynamicObject reimbill : reimBills) {
                        String billstatus = reimbill.getString("billstatus");
                        // 下游单据状态为H、D、G，或状态为E且付现金额为0时，才允许关闭
                        if (!"H".equals(billstatus) && !"D".equals(billstatus) && !"G".equals(billstatus)
                                && (!"E".equals(billstatus) || BigDecimal.ZERO.compareTo(reimbill.getBigDecimal
                                ("encashamount")) != 0)) {

                            this.addErrorMessage(dataEntity, ResManager.loadKDString("关闭失败。已存在下游单据。", "TripRequestCloseBillValidator_0", "fi-er-opplugin", new Object[0]));
                        }
                    }

                }
            }

        }

    }
}
