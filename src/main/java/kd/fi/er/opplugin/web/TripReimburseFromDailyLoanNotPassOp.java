/*
 * Runs the bill-tracking write-back engine for a trip reimbursement whose audit did not pass,
 * using the Save tracker type. The engine is built in initialize from the bill type, operation
 * metadata and context, and every later hook calls it. onPreparePropertys adds the fields it
 * needs. The transaction hooks then call execute, saveBeforeTrans, saveTrans and saveAfterTrans in
 * that sequence.
 */
package kd.fi.er.opplugin.web;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.plugin.args.InitOperationArgs;
import kd.bos.service.botp.track.BFTrackerEngine;
import kd.bos.service.botp.track.BFTrackerOpType;
import kd.fi.er.business.utils.ErEntityTypeUtils;

/**
 * 审核不通过时，通过单据关联追踪引擎执行反写
 *
 */
public class TripReimburseFromDailyLoanNotPassOp extends AbstractOperationServicePlugIn {

	/**
	 * Shared by all hooks of this plugin instance; it stays null until initialize runs.
	 */
	private BFTrackerEngine trankerEngine;

	@Override
	public void initialize(InitOperationArgs e) {
		super.initialize(e);
		this.trankerEngine = new BFTrackerEngine(this.billEntityType,BFTrackerOpType.Save, this.operateMeta,this.getOperationContext());
	}

	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		List<String> fieldKeys = e.getFieldKeys();
		// Only bills that ErEntityTypeUtils reports as trip reimbursement bills load the two
		// clearing amounts; the null check skips this when no entity type is set.
		if (this.billEntityType != null && ErEntityTypeUtils.isTripReimburseBill(this.billEntityType.getName())) {
			fieldKeys.add("loanclearoriamount");
			fieldKeys.add("loanclearamount");
		}

		trankerEngine.preparePropertys(fieldKeys);
	}

	@Override
	public void beginOperationTransaction(BeginOperationTransactionArgs e) {
		super.beginOperationTransaction(e);
		DynamicObject[] dataEntities = e.getDataEntities();
		//执行关联追踪反写
		trankerEngine.execute(dataEntities);
		// execute computes the write-back on the loaded bills, and the first save stage must
		// follow it inside the transaction start.
		trankerEngine.saveBeforeTrans();
	}

	@Override
	public void endOperationTransaction(EndOperationTransactionArgs e) {
		super.endOperationTransaction(e);
		trankerEngine.saveTrans();
	}

	@Override
	public void afterExecuteOperationTransaction(AfterOperationArgs e) {
		super.afterExecuteOperationTransaction(e);
		trankerEngine.saveAfterTrans();
	}
}
