package kd.fi.er.opplugin.amount.control;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;

/**
 * @describe 保存维度设置后端插件
 */
public class StandardDimensionSaveOp extends AbstractOperationServicePlugIn {

}
