/*
 * On submit, checks the payee information on reimbursement bills whose company has
 * reimbursement-to-payable integration turned on. Such a bill passes only when its account entry
 * has exactly one row and that row has both required fields set. Otherwise it gets a single error.
 */
package kd.fi.er.validator;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.fi.er.business.utils.SystemParamterUtil;

/**
 * 报销单提交时，校验报销单与应付集成时收款信息的校验。
 *
 */
public class ReimbAccEntryForPayableValidator extends AbstractValidator {
    //必填字段：收款人类型/收款人名称
    private static final String[] mustInputPropertyArr = new String[]{"payertype", "payername"};

    @Override
    public void validate() {
        ExtendedDataEntity[] dataEntitys = this.getDataEntities();
        for (ExtendedDataEntity dataEntity : dataEntitys) {
            // The company key is read from the raw company_id field and is used only to look up
            // whether integration is on.
            Long companyId = dataEntity.getDataEntity().getLong("company_id");

            if (!SystemParamterUtil.isPublicreimToPayable(companyId)) {
                // This is continue, not break: a bill whose company has integration off is skipped,
                // and later bills are still checked.
                continue;
            }
            DynamicObject reimBill = dataEntity.getDataEntity();

            DynamicObjectCollection accountEntrys = reimBill.getDynamicObjectCollection("accountentry");

            boolean isHasOnlyOneAccount = true;//是否有且只有一条收款信息
            // Exactly one row is required: a null collection, 0 rows or 2 rows all fail, and so
            // does a single row missing either required field.
            if (accountEntrys != null && accountEntrys.size() == 1) {
                DynamicObject acctEntry = accountEntrys.get(0);
                for (String propName : mustInputPropertyArr) {
                    if (acctEntry.get(propName) == null) {
                        isHasOnlyOneAccount = false;
                        break;
                    }
                }
            } else {
                isHasOnlyOneAccount = false;
            }

            if (!isHasOnlyOneAccount) {
                this.addErrorMessage(dataEntity, ResManager.loadKDString("与应付集成时，必须有且只有一条收款信息。", "ReimbAccEntryForPayableValidator_1", "fi-er-opplugin"));
            }
        }
    }

}
