/*
 * Before the bill's transaction starts, the header amount fields are recalculated as sums over the
 * rows of the "accountentry" collection. A validator is also registered that reports rows whose
 * payer bank is disabled. onPreparePropertys adds the row and header fields to the loaded field
 * keys so that both the sums and the bank check have data to read.
 */
package kd.fi.er.opplugin.publicbiz.bill.applypay;

import java.math.BigDecimal;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.fi.er.business.utils.AmountChangeUtil;

/**
 * <p>
 * 申请付款单操作插件
 */
public class ApplyPayBillOP extends AbstractOperationServicePlugIn {

	/**
	 * 属性准备阶段
	 */
	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		// Fields added here are loaded with each bill. Without "accountentry" and its amount
		// fields, the sums below and the payer bank check would have no row data to read.
		super.onPreparePropertys(e);
		List<String> list = e.getFieldKeys();
		list.add("receiveamount");
		list.add("accpayedamount");
		list.add("accnotpayamount");
		list.add("approveamount");
		list.add("loanamount");
		list.add("notpayamount");
		list.add("payamount");
		list.add("accapprovecurramount");
		list.add("accountentry");
		list.add("accountentry.payerbank");
	}

	@Override
	public void beginOperationTransaction(BeginOperationTransactionArgs e) {
		DynamicObject[] dataEntities = e.getDataEntities();
        for (DynamicObject dataEntity : dataEntities) {
            DynamicObjectCollection entrys = dataEntity.getDynamicObjectCollection("accountentry");
            //收款金额
            BigDecimal receiveamount = AmountChangeUtil.sumAmountBy(entrys, "receiveamount");
            // Row "receiveamount" values are summed into the header "loanamount". For example,
            // rows of 100 and 50 give 150.
            dataEntity.set("loanamount", receiveamount);
            // The other header totals follow the same pattern, each from a differently named row
            // field. "notpayamount" comes from "accnotpayamount", "payamount" from
            // "accpayedamount", and "approveamount" from "accapprovecurramount".
            BigDecimal accnotpayamount = AmountChangeUtil.sumAmountBy(entrys, "accnotpayamount");
            dataEntity.set("notpayamount", accnotpayamount);
            BigDecimal accpayedamount = AmountChangeUtil.sumAmountBy(entrys, "accpayedamount");
            dataEntity.set("payamount", accpayedamount);
            BigDecimal approveamount = AmountChangeUtil.sumAmountBy(entrys, "accapprovecurramount");
            dataEntity.set("approveamount", approveamount);
        }
    }

	@Override
	public void onAddValidators(AddValidatorsEventArgs e) {
		// The payer bank check is attached to this operation, so a bill with a disabled bank on
		// any account row gets an error message.
		e.addValidator(new payerBankCheck());
	}
}
