/*
 * Asks the platform to load the isstopreim field for this operation. Its end-of-transaction hook
 * does nothing.
 */
package kd.fi.er.opplugin.daily;

import java.util.List;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;

/**
 * @description 停止报销操作插件
 */
public class ErStopReimOp extends AbstractOperationServicePlugIn {

    // 报销单停止报销字段
    private static final String ISSTOPREIM_PROP = "isstopreim";

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add(ISSTOPREIM_PROP);
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
    }
}
