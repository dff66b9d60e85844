package kd.fi.er.opplugin.amount.control;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;

/**
 * @describe 费用标准维度删除后端插件
 */
public class StandardDimensionDeleteOp extends AbstractOperationServicePlugIn {
}
