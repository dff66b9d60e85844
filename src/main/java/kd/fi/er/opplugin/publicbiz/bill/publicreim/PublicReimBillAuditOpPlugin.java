/*
 * At the end of the operation transaction, runs the superclass hook and then collects the primary
 * keys of the processed bills. It passes those keys to the before-share bill generator registered
 * under the public reimbursement bill key.
 */
package kd.fi.er.opplugin.publicbiz.bill.publicreim;

import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.fi.er.business.share.befshare.BeforeShareBillGeneratorFactory;

public class PublicReimBillAuditOpPlugin extends AbstractOperationServicePlugIn {

	@Override
	public void endOperationTransaction(EndOperationTransactionArgs e) {
		super.endOperationTransaction(e);
		handleBeforeShare(e);
	}
	
	private void handleBeforeShare(EndOperationTransactionArgs e) {

		DynamicObject[] dataEntities = e.getDataEntities();

		// Collecting into a set drops any duplicate keys before generation.
		Set<Object> reimBillIds = Stream.of(dataEntities).map(v -> v.getPkValue()).collect(Collectors.toSet());

		BeforeShareBillGeneratorFactory.get("er_publicreimbursebill").genBeforeShareBill(reimBillIds);

	}
}
