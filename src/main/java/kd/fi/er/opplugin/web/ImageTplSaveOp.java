/*
 * Save plugin that passes the event, the bill type and the operation metadata to
 * OperateUtils.addAllFields when properties are prepared, and adds an ImageTplSaveOpValidator when
 * validators are collected.
 */
package kd.fi.er.opplugin.web;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.fi.er.business.utils.OperateUtils;
import kd.fi.er.validator.ImageTplSaveOpValidator;

/**
 * 影像模板保存插件
 */
public class ImageTplSaveOp extends AbstractOperationServicePlugIn {

	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		// billEntityType and operateMeta are fields inherited from the plugin base class.
		OperateUtils.addAllFields(e, billEntityType, operateMeta);
	}

	@Override
	public void onAddValidators(AddValidatorsEventArgs e) {
		e.getValidators().add(new ImageTplSaveOpValidator());
	}
}
