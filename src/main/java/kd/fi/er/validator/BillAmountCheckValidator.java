/*
 * Validator that runs a set of amount checks on bills. The checks are the non-null public fields
 * of a fresh CommonAmountCheckCondition. Each one is used as a Function and passed with the bill
 * to ErDataCheckUtil.assertCondition, and a non-blank result becomes an error message.
 * ErDataCheckUtil decides by field name which checks run. Trip request bills are checked only when
 * isloan is set, and delete, unaudit and unsubmit operations are never checked.
 */
package kd.fi.er.validator;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Set;
import java.util.function.Function;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.er.business.datacheck.validator.CommonAmountCheckCondition;
import kd.fi.er.business.task.datacheck.util.ErDataCheckUtil;
import kd.fi.er.business.utils.ErEntityTypeUtils;

import org.apache.commons.lang3.StringUtils;

public class BillAmountCheckValidator extends AbstractValidator {

    private Log logger = LogFactory.getLog(BillAmountCheckValidator.class);

    @Override
    public Set<String> preparePropertys() {
        Set<String> preparePropertys = super.preparePropertys();
        // ErDataCheckUtil adds the fields the amount checks read, so they are loaded before
        // validate runs.
        ErDataCheckUtil.addPreparePropertys(preparePropertys);
        return preparePropertys;
    }

    @Override
    public void validate() {
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        String entryId = this.getEntityKey();
        if (ErEntityTypeUtils.isTripReqBill(entryId)) {
            dataEntities = Arrays.stream(dataEntities).filter(dataEntity -> ((DynamicObject) dataEntity.getDataEntity()).getBoolean("isloan")).toArray(ExtendedDataEntity[]::new);
        }
        // Any exception from the checks, including reflection failures, is logged and not
        // rethrown. The operation then goes on without messages for the bills not yet checked.
        try {
            doValidate(dataEntities);
        }catch (Exception e){
            logger.error(e);
        }
    }

    private void doValidate(ExtendedDataEntity[] dataEntities) throws IllegalAccessException, InstantiationException {
        if (dataEntities.length == 0) {
            return;
        }

        String operateType = getOperateType();
        String operateKey = getOperateKey();

        if (StringUtils.equalsAny(operateType, "delete", "unaudit", "unsubmit")) {
            return;
        }

        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject bill = (DynamicObject) dataEntity.getDataEntity();
            //保存时单据状态为A或D则不执行校验
            if (StringUtils.equals(operateKey, "save") && isSkipStatus(bill)) {
                continue;
            }
            // A bill without a company gets this message and no amount checks.
            if (null == bill.get("company")) {
                this.addErrorMessage(dataEntity, ResManager.loadKDString("申请人公司为空，请联系管理员设置。", "BillAmountCheckValidator_2", "fi-er-opplugin", new Object[0]));
                continue;
            }

            // A new instance is made for each bill. getFields returns only public fields,
            // inherited ones included.
            CommonAmountCheckCondition commonAmountCheckCondition = CommonAmountCheckCondition.class.newInstance();

            Field[] fields = commonAmountCheckCondition.getClass().getFields();

            for (Field field : fields) {
                if (ErDataCheckUtil.whetherExecuteValidator(field.getName())) {
                    Object validator = field.get(commonAmountCheckCondition);
                    if (validator != null) {
                        String msg = ErDataCheckUtil.assertCondition(bill, (Function) validator);
                        if (StringUtils.isNotBlank(msg)) {
                            // Each failing check adds its own message, so one bill can get
                            // several.
                            this.addErrorMessage(dataEntity, msg);
                        }
                    }
                }
            }
        }
    }

    /**
     * Bills in status A or D are skipped only for the save operation; other operations check them.
     */
    private boolean isSkipStatus(DynamicObject bill) {
        String billStatus = bill.getString("billstatus");
        return StringUtils.equalsAny(billStatus, "A", "D");
    }
}
