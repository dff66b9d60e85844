/*
 * Guards the delete operation for a trip request bill. A nested validator looks up each selected
 * bill's billno in the oabillnum field of er_allorderbill, and adds a delete error to every bill
 * that has at least one matching record. billno is loaded in onPreparePropertys so the validator
 * can read it, and the transaction hook only defers to the base class.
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
 * 出差申请单删除操作，已存在商旅订单的申请单不允许删除
 */
public class TripRequestDeleteOp extends AbstractOperationServicePlugIn {

	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		List<String> preparePropertys = e.getFieldKeys();
		preparePropertys.add("ischange");
		preparePropertys.add("billno");
	}

	@Override
	public void onAddValidators(AddValidatorsEventArgs e) {
		e.addValidator(new DeleteOpForTripChangeValidator());
	}

	@Override
	public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
		super.beforeExecuteOperationTransaction(e);
	}

	private static class DeleteOpForTripChangeValidator extends AbstractValidator {

		@Override
		public void validate() {
			ExtendedDataEntity[] dataEntities = getDataEntities();
			for (ExtendedDataEntity dataEntity : dataEntities) {
				DynamicObject reqbill = dataEntity.getDataEntity();
				QFilter[] filters = { new QFilter("oabillnum", "=", reqbill.getString("billno")) };
				// exists only asks whether any row matches, so a single order is enough to block
				// the bill. The error is attached to this bill alone, and the loop goes on to
				// check the rest.
				if (QueryServiceHelper.exists("er_allorderbill", filters)) {
					addErrorMessage(dataEntity, ResManager.loadKDString("出差申请单已存在商旅订单不允许删除。",
							"TripRequestDeleteOp_0", "fi-er-opplugin", new Object[0]));
				}
			}
		}
	}
}
