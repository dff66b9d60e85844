/*
 * On submit, bills whose company has the "isiscxk" parameter equal to "1" must use a single
 * currency across all loan write-off rows and all receipt rows. A bill with no company is reported
 * and not checked further.
 */
package kd.fi.er.validator;

import java.util.HashSet;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.business.utils.ErEntityTypeUtils;

/**
 * @Description 提交时校验收款信息和冲销借款信息的币种是否一致，如果不一致则报错 <br>
 */
public class LoanAndAccountCurrencyUniqueValidator extends AbstractValidator {
    /**
     * Set anew for each bill before it is read, so a value left from the previous bill is never
     * used.
     */
    private String entryName;

    @Override
    public void validate() {
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject bill = dataEntity.getDataEntity();
            if (bill.getDynamicObject("company") == null) {
                this.addErrorMessage(dataEntity, ResManager.loadKDString("申请人公司为空，请联系管理员设置。",
                    "ErReimburseBaseBillEdit_0", "fi-er-formplugin"));
                continue;
            }
            if (!isNeedValidate(bill)) {
                continue;
            }
            String name = bill.getDataEntityType().getName();
            // Daily and public reimbursement bills keep write-offs in "writeoffmoney", and other
            // bills keep them in "clearloanentry".
            if(ErEntityTypeUtils.isDailyReimburseBill(name) || ErEntityTypeUtils.isPublicReimburseBill(name)) {
                entryName = "writeoffmoney";
            } else {
                entryName = "clearloanentry";
            }

            Set<Long> loanCurrency = bill.getDynamicObjectCollection(entryName).stream().
                map(loanEntry -> ErCommonUtils.getPk(loanEntry.getDynamicObject("loancurrency"))).collect(Collectors.toSet());
            Set<Long> accountCurrency = bill.getDynamicObjectCollection("accountentry").stream()
                .map(accountEntry -> ErCommonUtils.getPk(accountEntry.getDynamicObject("accountcurrency"))).collect(Collectors.toSet());
            // Example: loan currencies {1} and receipt currencies {1} give a union of size 1,
            // which passes. Receipt currencies {1,2} give size 2, which fails. Two empty entries
            // pass.
            Set<Long> set = new HashSet<>();
            set.addAll(loanCurrency);
            set.addAll(accountCurrency);
            if (set.size() > 1) {
                this.addErrorMessage(dataEntity,
                    ResManager.loadKDString("与星空集成，收款币种与冲销借款币种需一致，请修改后再提交。", "LoanAndAccountCurrencyUniqueValidator_0", "fi-er-opplugin"));
            }
        }
    }

    private boolean isNeedValidate(DynamicObject bill) {
        DynamicObject company = bill.getDynamicObject("company");
        Long companyId = ErCommonUtils.getPk(company);
        Object isiscxk = ErCommonUtils.getEMParameter(companyId,"isiscxk");
        // Only the exact string "1" turns the check on, so any other value, including null, skips
        // it.
        if ("1".equals(isiscxk)) {
            return true;
        }
        return false;
    }


}
