package kd.fi.er.opplugin.amount.control;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;

/**
 * @describe 保存费用标准类型后端插件
 */
public class StandardTypeSaveOp extends AbstractOperationServicePlugIn {

}
