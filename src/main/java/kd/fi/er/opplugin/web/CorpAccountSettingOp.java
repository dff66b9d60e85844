/*
 * Registers a CorpAccountSettingValidator in the operation's validator list whenever the platform
 * asks this plugin to add validators.
 */
package kd.fi.er.opplugin.web;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.fi.er.validator.CorpAccountSettingValidator;

public class CorpAccountSettingOp extends AbstractOperationServicePlugIn {

	@Override
	public void onAddValidators(AddValidatorsEventArgs e) {
		e.getValidators().add(new CorpAccountSettingValidator());
	}
}
