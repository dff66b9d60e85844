/*
 * Guards the invalidate operation for a trip request bill. A nested validator looks up each
 * selected bill's number in the oabillnum field of er_allorderbill, and adds an invalidate error
 * to any bill with at least one matching record. onAddValidators registers that validator, and the
 * transaction hook only defers to the base class.
 */
package kd.fi.er.opplugin.web;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 出差申请单废弃操作，已存在商旅订单的申请单不允许废弃
 */
public class TripRequestInvalidOp extends AbstractOperationServicePlugIn {

	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		List<String> preparePropertys = e.getFieldKeys();
		preparePropertys.add("ischange");
	}

	@Override
	public void onAddValidators(AddValidatorsEventArgs e) {
		e.addValidator(new InvalidOpForTripChangeValidator());
	}

	@Override
	public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
		super.beforeExecuteOperationTransaction(e);
	}

	private static class InvalidOpForTripChangeValidator extends AbstractValidator {

		@Override
		public void validate() {
			ExtendedDataEntity[] dataEntities = getDataEntities();
			for (ExtendedDataEntity dataEntity : dataEntities) {
				DynamicObject reqbill = dataEntity.getDataEntity();
				QFilter[] filters = { new QFilter("oabillnum", "=", reqbill.getString("billno")) };
				// One matching order is enough, since exists checks only for any row. The message
				// is tied to this bill, and the loop carries on with the remaining bills.
				if (QueryServiceHelper.exists("er_allorderbill", filters)) {
					addErrorMessage(dataEntity, ResManager.loadKDString("出差申请单已存在商旅订单不允许废弃。",
							"TripRequestInvalidOp_0", "fi-er-opplugin", new Object[0]));
				}
			}
		}
	}
}
