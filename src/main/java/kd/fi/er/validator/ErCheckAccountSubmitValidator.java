/*
 * Checks before submit that payees are still enabled, adding at most one error per bill. Checking
 * pay bills are judged on their head payer through resolveBill. Other bills go through
 * resolveEntry, which walks the account entry (recentry for repayment bills) and collects the
 * one-based numbers of rows whose payee fails. Both paths share checkPayer, which reads the
 * payee's enable flag from the entity its payer type names.
 */
package kd.fi.er.validator;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.er.business.utils.ErEntityTypeUtils;
import kd.fi.er.common.PayerTypeEnum;

public class ErCheckAccountSubmitValidator extends AbstractValidator {

    private static final Log logger = LogFactory.getLog(ErCheckAccountSubmitValidator.class);

    public void validate() {
        ExtendedDataEntity[] dataEntities = getDataEntities();
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject dynamicObject = dataEntity.getDataEntity();
            if("er_checkingpaybill".equals(dynamicObject.getDataEntityType().getName())){
                // 如果为对对账单
                if(!resolveBill(dataEntity) ){
                    addErrorMessage(dataEntity, ResManager.loadKDString("收款人信息已禁用，请修改后再提交。",
                            "ErCheckAccountSubmitValidator_1",  "fi-er-opplugin"));
                    // Validation moves on to the next bill, so every bill in the batch is checked.
                    continue;
                }
            } else{
                List<Integer> indexs = resolveEntry(dataEntity);
                if(indexs!= null && ! indexs.isEmpty()){
                    addErrorMessage(dataEntity, ResManager.loadKDString("收款信息第%s行收款人信息已禁用，请修改后再提交。",
                            "ErCheckAccountSubmitValidator_0",  "fi-er-opplugin",indexs.toString().replaceAll("[^\\d|,]","").replaceAll(",", "，")));
                    continue;
                }
            }
        }

    }

    private boolean resolveBill(ExtendedDataEntity dataEntity){
        DynamicObject dynamicObject = dataEntity.getDataEntity();
        // A head without a payer fails just like a disabled one.
        DynamicObject payer = (DynamicObject) dynamicObject.get("payer");
        if (payer == null) {
            return false;
        } else {
            String payerType = dynamicObject.getString("payertype");
            PayerTypeEnum payerTypeEnum = PayerTypeEnum.getValue(payerType);
            return checkPayer(payer, payerTypeEnum);
        }
    }


    /**
     * Payer types in PayeraccountSubmitValidator.validaRange pass without a query. Otherwise
     * enable is read from the entity given by the type's getType, and a payee with no matching row
     * fails.
     */
    private boolean checkPayer(DynamicObject payer, PayerTypeEnum payerTypeEnum) {
        if (PayeraccountSubmitValidator.validaRange.contains(payerTypeEnum)) {
            return Boolean.TRUE;
        }
        String selectFields = "enable";
        QFilter filter = new QFilter("id", "=", payer.getPkValue());
        DynamicObjectCollection orderBills = QueryServiceHelper.query(payerTypeEnum.getType(), selectFields,
                new QFilter[] { filter });
        if (!orderBills.isEmpty()) {
            DynamicObject item = (DynamicObject) orderBills.get(0);
            if (item.getBoolean("enable")) {
                return true;
            }
        }
        return false;
    }

    private List<Integer> resolveEntry(ExtendedDataEntity dataEntity){
        DynamicObject dynamicObject = dataEntity.getDataEntity();

         String entry;
         if( ErEntityTypeUtils.isRepaymentBill(dynamicObject.getDataEntityType().getName())){
             entry = "recentry";
         }else {
             entry = "accountentry";
         }
        DynamicObjectCollection accouts;
        // An entry that cannot be read is treated as empty, so the bill passes.
        try {
            accouts = dynamicObject.getDynamicObjectCollection(entry);
        }catch (Exception e){
            logger.error(e.getMessage());
            accouts = null;
        }
        if(accouts == null || accouts.isEmpty()){
            return null;
        }else {
            List<Integer> indexs = new ArrayList<>();
            int index = 1;
            for ( DynamicObject accout : accouts){
                try {
                    String payerType = accout.getString("payertype");
                    PayerTypeEnum payerTypeEnum = PayerTypeEnum.getValue(payerType);
                    // The payee sits in the row field named after the enum constant; a row without
                    // a payee is not flagged.
                    DynamicObject payer = (DynamicObject) accout.get(payerTypeEnum.name());
                    if(payer != null) {

                        if(!checkPayer(payer, payerTypeEnum)){
                            indexs.add(index);
                        }
                    }
                }catch (Exception e){
                    logger.info("当前单据没有此种收款人类型，不做判断");
                }finally {
                    // Incrementing in finally keeps row numbers equal to row positions even when a
                    // row throws.
                    index++;
                }
            }
            return indexs;
        }


    }

}
