/*
 * Runs a named operation on an array of bills of one entity by passing straight through to the
 * platform's OperationServiceHelper.executeOperate and returning its result.
 */
package kd.fi.er.business.servicehelper.operation;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.operation.OperationServiceHelper;

/**
 * 后台执行单据操作
 */
public class ErOperationServiceHelper {

    public static OperationResult execOperate(String operationKey, String entityNumber, DynamicObject[] bills, OperateOption option) {
        return OperationServiceHelper.executeOperate(operationKey, entityNumber, bills, option);
    }
}
