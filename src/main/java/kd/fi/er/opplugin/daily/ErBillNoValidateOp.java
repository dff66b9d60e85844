/*
 * Rejects any operated bill whose billno is blank. The check runs at the end of the operation
 * transaction rather than in a validator, and billno is added to the loaded fields so it can be
 * read there.
 */
package kd.fi.er.opplugin.daily;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.exception.KDBizException;

import org.apache.commons.lang3.StringUtils;

/**
 * 校验单据编号不能为空
 *
 */
public class ErBillNoValidateOp extends AbstractOperationServicePlugIn {
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        e.getFieldKeys().add("billno");
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        DynamicObject[] operateDynamicObjects = e.getDataEntities();
        String errorInfo = ResManager.loadKDString("单据编号不能为空。", "ErBillNoValidateOp_0","fi-er-opplugin", new Object[0]);
        for(DynamicObject dataEntity:operateDynamicObjects){
            String billno = dataEntity.getString("billno");
            // isBlank treats null, "" and whitespace alike; the first blank number throws and ends
            // the operation, so later bills are not checked.
            if(StringUtils.isBlank(billno)){
                throw new KDBizException(errorInfo);
            }
        }
    }
}
