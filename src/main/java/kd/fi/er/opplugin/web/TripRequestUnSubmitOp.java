/*
 * Handles unsubmit for a trip request bill. onPreparePropertys loads a wide set of header, trip,
 * loan, account and payer fields. beginOperationTransaction then hands each selected bill,
 * together with the state code "A", to ErCommonUtils.updateBillEntryState; no validators are added
 * by this operation.
 */
package kd.fi.er.opplugin.web;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.fi.er.business.utils.ErCommonUtils;

/**
 *  撤销提交出差申请单时，将单据分录状态更新为"A"
 */
public class TripRequestUnSubmitOp extends AbstractOperationServicePlugIn {

	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		// Keys added here are loaded onto each bill before the transaction starts, so the state
		// helper can read them.
		List<String> fieldKeys = e.getFieldKeys();
		fieldKeys.add("formid");
		fieldKeys.add("isloan");
		fieldKeys.add("notpayamount");
		fieldKeys.add("loanamount");
		fieldKeys.add("plandays");
		fieldKeys.add("createtime");
		fieldKeys.add("balanceamount");
		fieldKeys.add("payamount");
		fieldKeys.add("usedamount");
		fieldKeys.add("modifytime");
		fieldKeys.add("approveamount");
		fieldKeys.add("sourcebillid");
		fieldKeys.add("tel");
		fieldKeys.add("repaymentdate");
		fieldKeys.add("triptype");
		fieldKeys.add("creator");
		fieldKeys.add("company");
		fieldKeys.add("costdept");
		fieldKeys.add("costcompany");
		fieldKeys.add("rfirstto");
		fieldKeys.add("rfirstenddate");

		fieldKeys.add("from");
		fieldKeys.add("vehicle");
		fieldKeys.add("to");
		fieldKeys.add("startdate");
		fieldKeys.add("enddate");
		fieldKeys.add("rstartdate");
		fieldKeys.add("renddate");
		fieldKeys.add("rvehicle");
		fieldKeys.add("rfrom");
		fieldKeys.add("rto");

		fieldKeys.add("amount");
		fieldKeys.add("tripcurrency");
		fieldKeys.add("triporiamount");
		fieldKeys.add("tripexchangerate");
		fieldKeys.add("tripamount");

		fieldKeys.add("tripentrystatus");
		fieldKeys.add("entryentity");
		fieldKeys.add("accountentry");

		fieldKeys.add("receiveamount");
		fieldKeys.add("entryrepaydate");

		fieldKeys.add("orireceiveamount");
		fieldKeys.add("accexchangerate");

		fieldKeys.add("payeraccount02");

		fieldKeys.add("accountcurrency");
		fieldKeys.add("payer");

		fieldKeys.add("paymode");
		fieldKeys.add("payerbank");
		fieldKeys.add("payeraccount");
		fieldKeys.add("payerdeptid");
		fieldKeys.add("payercompid");
	}

	/**
	 * Runs inside the unsubmit transaction, so the entry-state change commits or rolls back
	 * together with the unsubmit itself.
	 */
	@Override
	public void beginOperationTransaction(BeginOperationTransactionArgs e) {
		DynamicObject[] dynamicObjects = e.getDataEntities();
		for (DynamicObject dynamicObject : dynamicObjects) {
			// Each bill is updated on its own with the same fixed code, and an empty selection
			// does nothing.
			ErCommonUtils.updateBillEntryState(dynamicObject,"A");
		}
	}

}
