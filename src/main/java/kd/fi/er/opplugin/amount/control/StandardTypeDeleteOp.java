package kd.fi.er.opplugin.amount.control;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;

/**
 * @describe 费用标准类型删除后端插件
 */
public class StandardTypeDeleteOp extends AbstractOperationServicePlugIn {
}
