/*
 * Only the user who created a record may disable, enable or delete it. The check is skipped when
 * the app number option is set and CommonServiceHelper.isFullApp rejects it.
 */
package kd.fi.er.validator;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.fi.er.business.servicehelper.CommonServiceHelper;

/**
 * 新建人才允许启用、禁用、删除
 * 	操作：禁用、启用、删除
 * 	校验当前登录人id和创建人id是否相同
 */
public class PayeeValidator extends AbstractValidator {
	
	@Override
	public void validate() {
        String appid = (String) this.getOption().getVariableValue("appnumber", "");
        // The option defaults to "". The early return happens only for a non-null value that
        // isFullApp does not accept.
        if (appid != null && !CommonServiceHelper.isFullApp(appid)) {
            return;
        }
		String operateKey = this.getOperateKey();
		switch (operateKey) {
		case "disable":
		case "enable":
		case "delete":
			deleteEditValidstor();
			break;
		default:
			break;
		}
	}
	/**
	 * 校验当前登录人id和创建人id是否相同
	 */
	public void deleteEditValidstor() {
		ExtendedDataEntity[] dataEntitys = this.getDataEntities();
		for (ExtendedDataEntity dataEntity : dataEntitys) {
			DynamicObject dynamicObject = dataEntity.getDataEntity();
			String creator = dynamicObject.getString("creator_id");
			String currentUser = RequestContext.get().getUserId();
			// Compares the creator_id string with the request's user id string by text equality.
			// Each record created by someone else gets its own error.
			if(!creator.equals(currentUser)) {
				addErrorMessage(dataEntity, ResManager.loadKDString("当前登录用户非该收款信息的创建者，请联系创建人或管理员。", "PayeeValidator_0", "fi-er-opplugin", new Object[0]));
			}
		}
	}

}
