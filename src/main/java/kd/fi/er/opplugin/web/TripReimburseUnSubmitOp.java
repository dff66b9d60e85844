package kd.fi.er.opplugin.web;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;

/**
 * 撤销提交操作插件
 *
 */
public class TripReimburseUnSubmitOp extends AbstractOperationServicePlugIn {
}
