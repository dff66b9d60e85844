/*
 * Restores bill status from operation variables. At the start of the transaction, for each bill, a
 * variable keyed "caswber" plus the bill's primary key overwrites billstatus when it is present
 * and not empty.
 */
package kd.fi.er.opplugin.daily;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;

import org.apache.commons.lang3.StringUtils;

/**
 * @description 按操作参数中记录的值恢复单据状态
 */
public class WbsourcebillOp extends AbstractOperationServicePlugIn {
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        e.getFieldKeys().add("billstatus");
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        Map<String,String> map = getOption().getVariables();
        for(DynamicObject d : e.getDataEntities()){
            String billstatus = map.get("caswber"+d.getPkValue());
            // A missing or empty variable leaves the current status unchanged.
            if(StringUtils.isNotEmpty(billstatus)) {
                d.set("billstatus", billstatus);
            }
        }
    }
}
