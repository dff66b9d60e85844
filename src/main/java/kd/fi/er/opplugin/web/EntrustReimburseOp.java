/*
 * Adds EntrustReimburseSaveValidator to the operation's validators, so each entity the operation
 * processes is passed to that validator.
 */
package kd.fi.er.opplugin.web;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.fi.er.validator.EntrustReimburseSaveValidator;

/**
 * 委托单保存校验操作服务插件
 */
public class EntrustReimburseOp extends AbstractOperationServicePlugIn {

	@Override
	 public void onAddValidators(AddValidatorsEventArgs e) {
        e.getValidators() .add(new EntrustReimburseSaveValidator());
    }
}
