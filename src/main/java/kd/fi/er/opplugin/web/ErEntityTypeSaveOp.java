/*
 * Save-operation plugin whose only override passes straight to the base class.
 */
package kd.fi.er.opplugin.web;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.AfterOperationArgs;

/**
 *  费用类型操作插件
 *
 */
public class ErEntityTypeSaveOp extends AbstractOperationServicePlugIn {

        /**
         * Only delegates to the base implementation, so this plugin adds no behavior after the
         * transaction.
         */
        @Override
        public void afterExecuteOperationTransaction(AfterOperationArgs e) {
            super.afterExecuteOperationTransaction(e);
        }
}
