/*
 * Checks an entrusted reimbursement relation on save: the consignor and trustee must differ, and
 * no other saved record may hold the same consignor and trustee pair.
 */
package kd.fi.er.validator;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.fi.er.business.dao.IErDao;
import kd.fi.er.business.dao.factory.ErDaoFactory;

public class EntrustReimburseSaveValidator extends AbstractValidator {

    @Override
    public void validate() {
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        // One DAO for er_entrustreimburse is reused for the duplicate lookup of every entity.
        IErDao idao = ErDaoFactory.getInstance("er_entrustreimburse");
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject dynamicObject = dataEntity.getDataEntity();
            DynamicObject consignor = dynamicObject.getDynamicObject("consignor");
            DynamicObject trustee = dynamicObject.getDynamicObject("trustee");
            // Records missing either party are not checked here.
            if(consignor == null || trustee == null){
                continue;
            }
            QFilter qFilter = new QFilter("trustee", "=", trustee.getPkValue());
            QFilter pFilter = new QFilter("consignor", "=", consignor.getPkValue());
            if (trustee.getPkValue().equals(consignor.getPkValue())) {
                addMessage(dataEntity, ResManager.loadKDString("委托人和受托人相同，无法保存。", "EntrustReimburseSaveValidator_1", "fi-er-opplugin", new Object[0]));
            } else {
                QFilter[] qFilters = {qFilter, pFilter};
                // The two filters are combined, so only a record matching both the trustee and the
                // consignor is returned.
                DynamicObject object = idao.queryOne("id", qFilters);
                if(object != null){
                    Object objectId = object.getPkValue();
                    // A hit on the record's own id is its earlier saved state, so re-saving an
                    // existing relation is not reported.
                    if(!objectId.equals(dynamicObject.getPkValue())){
                        addMessage(dataEntity, ResManager.loadKDString("该委托关系已存在，不允许重复。", "EntrustReimburseSaveValidator_0", "fi-er-opplugin", new Object[0]));
                    }
                }
            }
        }
    }
}
