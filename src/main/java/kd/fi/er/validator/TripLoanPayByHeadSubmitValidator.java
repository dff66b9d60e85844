/*
 * Narrows the parent's header-level payee submit check to loan bills by also loading isloan and
 * requiring it.
 */
package kd.fi.er.validator;

import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 差旅借款单收款级别提交校验
 */
public class TripLoanPayByHeadSubmitValidator extends TripBillPayByHeadSubmitValidator {

    @Override
    public Set<String> preparePropertys(){
        Set<String> prePropertys = super.preparePropertys();
        prePropertys.add("isloan");
        return prePropertys;
    }

    @Override
    protected boolean isNeedValidate(DynamicObject bill) {
        // Validation applies only when the parent's condition and isloan are both true.
        boolean isNeedValidate = super.isNeedValidate(bill);
        return isNeedValidate & bill.getBoolean("isloan");
    }
}
