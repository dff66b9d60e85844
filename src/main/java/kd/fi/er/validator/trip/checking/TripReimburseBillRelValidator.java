/*
 * Requires a trip reimbursement bill to be linked to a travel request when the company's
 * needtripreq parameter is "1". The link counts as present when writeoffapply has any row, or when
 * any clearloanentry row has srcbilltype er_tripreqbill.
 */
package kd.fi.er.validator.trip.checking;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.fi.er.business.utils.ErCommonUtils;

/**
 * 校验是否关联出差申请
 */
public class TripReimburseBillRelValidator extends AbstractValidator {

    @Override
    public void validate() {
        ExtendedDataEntity[] dataEntitys = this.getDataEntities();
        for (ExtendedDataEntity dataEntity : dataEntitys) {
            DynamicObject dynamicObject = dataEntity.getDataEntity();
            // The parameter is looked up by the company's primary key, which is cast to Long.
            Long companyId = (Long) dynamicObject.getDynamicObject("company").getPkValue();
            String need = (String) ErCommonUtils.getEMParameter(companyId, "needtripreq");
            // A null parameter, or any value other than "1", turns the requirement off.
            boolean needTripReq = need != null && need.equals("1");
            // Because of short-circuiting, haveTripReq is only queried when the requirement is on.
            if (needTripReq && !haveTripReq(dataEntity)) {
                addErrorMessage(dataEntity, ResManager.loadKDString("请关联出差申请后再提交。", "TripReimburseBillRelValidator_0", "fi-er-opplugin"));
            }
        }
    }

    private boolean haveTripReq(ExtendedDataEntity dataEntity) {
        DynamicObjectCollection writeoffapply = dataEntity.getDataEntity().getDynamicObjectCollection("writeoffapply");
        //判断是否已关联申请单
        if (writeoffapply.size() > 0) {
            return true;
        }
        // This line is reached only when writeoffapply is empty. anyMatch on an empty collection
        // gives false, so a bill with neither kind of row fails.
        DynamicObjectCollection clearloanentry = dataEntity.getDataEntity().getDynamicObjectCollection("clearloanentry");
        //判断冲借款明细是否来源于出差申请单
        return clearloanentry.stream().anyMatch(v -> "er_tripreqbill".equals(v.getString("srcbilltype")));
    }
}
