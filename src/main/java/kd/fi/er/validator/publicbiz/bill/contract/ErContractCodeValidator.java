/*
 * Validates each bill's contract code by passing its bill type, contractcode and billno to
 * ContractUtil.checkContractCode. Any non-blank text returned is added as an error on that bill; a
 * blank result means the code is accepted.
 */
package kd.fi.er.validator.publicbiz.bill.contract;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.fi.er.business.pub.ContractUtil;

/**
 * Description 合同编号校验规则
 */
public class ErContractCodeValidator extends AbstractValidator {
    @Override
    public void validate() {
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject bill = dataEntity.getDataEntity();

            // 单据上的合同编号
            String code = bill.getString("contractcode");
            String billNo = bill.getString("billno");
            DynamicObject stdbilltype = (DynamicObject) bill.get("stdbilltype");
            String errorMsg = ContractUtil.checkContractCode(stdbilltype, code, billNo);
            if(StringUtils.isNotBlank(errorMsg)){
                this.addErrorMessage(dataEntity, errorMsg);
            }
        }
    }

}
