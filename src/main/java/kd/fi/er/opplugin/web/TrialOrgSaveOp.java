/*
 * Attaches TrialOrgSaveValidator to the operation so that its checks run before saving. No fields
 * or other hooks are added.
 */
package kd.fi.er.opplugin.web;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.fi.er.validator.TrialOrgSaveValidator;

/**
 * @description 试算组织保存前校验
 *
 **/
public class TrialOrgSaveOp extends AbstractOperationServicePlugIn {

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.addValidator(new TrialOrgSaveValidator());

    }
}
