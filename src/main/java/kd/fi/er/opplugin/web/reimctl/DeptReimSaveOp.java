package kd.fi.er.opplugin.web.reimctl;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;

/**
 * 部门控制额度调整单 保存
 */
public class DeptReimSaveOp extends AbstractOperationServicePlugIn {
}
