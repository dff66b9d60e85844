/*
 * Makes sure every deptrelation entry has reimdeptstruct and deptstruct set before the save
 * transaction runs. onPreparePropertys requests the entry and its four org fields so they are
 * loaded. beforeExecuteOperationTransaction fills any empty struct field, and getOrgStructureDO
 * derives that value from the entry's org and the view configured on the field.
 */
package kd.fi.er.opplugin.web.reimctl.deptrelation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.property.OrgProp;
import kd.fi.er.business.servicehelper.OrgServiceHelper;
import kd.fi.er.business.utils.ErCommonUtils;

public class SaveOp extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // Without these keys, the fields read in beforeExecuteOperationTransaction might not be
        // loaded on the data entities.
        e.getFieldKeys().add("deptrelation");
        e.getFieldKeys().add("reimdeptstruct");
        e.getFieldKeys().add("reimdept");
        e.getFieldKeys().add("deptstruct");
        e.getFieldKeys().add("dept");

    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        DynamicObject[] dataEntitys = e.getDataEntities();
        for (DynamicObject dataEntity : dataEntitys) {
            DynamicObjectCollection deptRelationEntrys = dataEntity.getDynamicObjectCollection("deptrelation");
            for (int i = 0; i < deptRelationEntrys.size(); i++) {
                DynamicObject deptRelationEntry = deptRelationEntrys.get(i);

                // Only empty struct fields are filled, so values already set by the Excel import
                // or by the user are kept.
                if (deptRelationEntry.getDynamicObject("reimdeptstruct") == null) {
                    deptRelationEntry.set("reimdeptstruct",
                            ErCommonUtils.getPk(getOrgStructureDO(deptRelationEntry, "reimdept")));
                }

                if (deptRelationEntry.getDynamicObject("deptstruct") == null) {
                    deptRelationEntry.set("deptstruct",
                            ErCommonUtils.getPk(getOrgStructureDO(deptRelationEntry, "dept")));
                }
            }
        }
    }

    /**
     * The view scheme comes from the entry's own property metadata, so the structure matches the
     * view the field is configured with. The org field must already hold an org for getPkValue to
     * be read.
     */
    private DynamicObject getOrgStructureDO(DynamicObject entryEntity, String orgFieldName) {

        IDataEntityType entityType = entryEntity.getDataEntityType();

        OrgProp reimDeptProp = (OrgProp) entityType.getProperties().get(orgFieldName);
        String orgViewId = reimDeptProp.getOrgViewScheme().getId();

        DynamicObject orgDO = entryEntity.getDynamicObject(orgFieldName);

        DynamicObject bosOrgStructureDO = OrgServiceHelper.getBosOrgStructureDO((Long) orgDO.getPkValue(), Long.valueOf(orgViewId));
        return bosOrgStructureDO;
    }

}
