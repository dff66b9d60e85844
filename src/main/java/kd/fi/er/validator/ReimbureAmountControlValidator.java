/*
 * Checks reimbursement amount limits on bills being saved or submitted, but only for bills whose
 * status code is A or D. A bill is skipped when its company has reimbursement control off. If the
 * bill's form has the personal control company field and it is empty, the bill gets a fatal error
 * and no limit check. Otherwise ReimburseAmountHelper.doValidate runs, unless the company's
 * control type is "3" and isContrl returns true, and each message it returns becomes an error on
 * that bill.
 */
package kd.fi.er.validator;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.fi.er.business.daily.service.ReimburseAmountControlService;
import kd.fi.er.business.daily.service.helper.ReimburseAmountHelper;
import kd.fi.er.business.utils.ReimburseControlUtils;
import kd.fi.er.business.utils.SystemParamterUtil;

/**
 * @Description 暂存提交 校验报销金额控制
 *
 */
@Deprecated
public class ReimbureAmountControlValidator extends AbstractValidator {

    @Override
    public void validate() {
        for (final ExtendedDataEntity extendedDataEntity : getDataEntities()) {
            final DynamicObject dataEntity = extendedDataEntity.getDataEntity();

            String billstatus = dataEntity.getString("billstatus");
            // Bills in any other status are passed over with no check at all.
            if ("A".equals(billstatus)
                    || "D".equals(billstatus)) {

                DynamicObject company = dataEntity.getDynamicObject("company");

                // The company's primary key is used both here and in the control type lookup
                // below.
                boolean isEnableReimburseControl = SystemParamterUtil.isEnableReimburseControlByCompany
                        ((Long) company.getPkValue());
                if (!isEnableReimburseControl) {
                    continue;
                }

                String reimburseLimitControlType = ReimburseAmountControlService.getReimburseLimitControlType
                        ((Long) company.getPkValue());

                String ctlCompanyName = ReimburseControlUtils.getPersonReimCtlCompanyField();
                // The field name comes from ReimburseControlUtils. The check applies only when the
                // bill's type has that property, so forms without the field skip this step.
                if (dataEntity.getDynamicObjectType().getProperties().get(ctlCompanyName) != null
                        && dataEntity.get(ctlCompanyName) == null) {
                    // The field's localized display name is put into the error text, so the
                    // message names the field as the user sees it.
                    final String reimCompanyAlias = ((IDataEntityProperty) dataEntity.getDataEntityType()
                            .getProperties()
                            .get(ctlCompanyName))
                            .getDisplayName()
                            .getLocaleValue();
                    //报账公司为空
                    addFatalErrorMessage(extendedDataEntity, String.format(ResManager
                            .loadKDString("%s不能为空", "ReimbureAmountControlValidator_8",
                                    "fi-er-opplugin"), reimCompanyAlias));
                    continue;
                }



                // With control type "3", isContrl returning true skips doValidate for this bill.
                if ("3".equals(reimburseLimitControlType)) {
                    if (ReimburseAmountHelper.isContrl(dataEntity)) {
                        continue;
                    }
                }

                // Every message in the returned list is added separately, so one bill can get
                // several errors.
                List<String> errors = ReimburseAmountHelper.doValidate(dataEntity);

                if (!errors.isEmpty()) {
                    errors.forEach(error -> addErrorMessage(extendedDataEntity, error));
                }
            }

        }
    }
}
