/*
 * Handles save and submit of the employee reimbursement bill. It lists the fields the operation
 * loads for each bill, including the expense, write-off, invoice, payment-account and budget
 * fields. It then registers validators according to the operation key: one validator for every
 * operation, and a larger set only for "submit". Inside the operation transaction, it clears the
 * unpaid amounts on payment-account rows that pay nothing. On submit, it also runs the invoice
 * tax-amount check.
 */
package kd.fi.er.opplugin.daily.web;

import java.math.BigDecimal;
import java.util.Iterator;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.fi.er.business.utils.InvoiceUtils;
import kd.fi.er.business.utils.ReimburseControlUtils;
import kd.fi.er.common.field.invoiceentry.InvoiceEntryfields;
import kd.fi.er.common.field.writeoffmoney.DailyReimburseWriteOffFields;
import kd.fi.er.validator.BillPoolOverDescValidator;
import kd.fi.er.validator.ErBillCheckExpItemCanUseValidator;
import kd.fi.er.validator.LoanAndAccountCurrencyUniqueValidator;
import kd.fi.er.validator.LoanClearAmountSubmitValidator;
import kd.fi.er.validator.PayeraccountSubmitValidator;
import kd.fi.er.validator.ReimBillOverApplySubmitValidator;
import kd.fi.er.validator.ReimburseBillSubmitValidator;
import kd.fi.er.validator.invoicecloud.checkInvoice.ReimSubmitCheckInvoiceValidator;

import org.apache.commons.lang3.StringUtils;

/**
 * 员工报销单提交-操作插件
 */
public class ReimburseBillSubmitOp extends AbstractOperationServicePlugIn {

	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		// The base class adds its keys first, and the ones below extend that list.
		super.onPreparePropertys(e);
		List<String> list = e.getFieldKeys();
		list.add("expenseentryentity");
		list.add("expenseamount");
		list.add("entrycostdept");
		list.add("entrycostcompany");
		list.add("projecttype");
		list.add("currexpenseamount");
		list.add("expeapproveamount");
		list.add("taxamount");
		list.add("expenseitem");
		list.add("expeapprovecurramount");
		list.add("happendate");
		list.add("entrycurrency");
		list.add("reimburser");
		list.add("proxytax");
		list.add("writeofftype");
		list.add("expquotetype");
		list.add("exchangerate");
		list.add("billstatus");
		list.add("currency");
		list.add("abovequota");
		list.add("org");
		list.add("reimburseamount");
		list.add("writeoffmoney");
		list.add("accloanamount");
		list.add("currloanamount");
		list.add("payamount");
		list.add("loanamount");
		list.add("totalaccloanamount");
		list.add("curraccloanamount");
		list.add("approveamount");
		list.add("costcompany");
		list.add("applier");
		list.add("ismultireimburser");
		list.add("reimctldept");
		list.add("company");
		list.add("noinvoice");
		list.add("deductibletax");
		list.add("invoiceno_entry");

		// 代扣代缴单位信息
		list.add("proxyamt");
		list.add("curproxyamt");

		// 对公付款
		list.add("accountentry");
		list.add("orireceiveamount");
		list.add("receiveamount");
		list.add("oriaccnotpayamount");
		list.add("accnotpayamount");
		list.add("payer");

		//报销管控组织
		list.add("reimbursecontrolcomany");

		// 申请关联冲销信息
		list.add("writeoffapply");
		list.add("applycurrency");
		list.add("reimbursedamount");
		list.add("reimbursedcurramount");
		list.add("orgiexpebalanceamount");
		list.add("expebalanceamount");

		// 发票商品信息
		list.add("invoiceitementry");
		list.add("itementryid");
		list.add("excludeamount");
		list.add("invoiceitemtaxamout");
		list.add("excludeamount");
		list.add("itemfrom");

		// 发票关联费用
		list.add("invoiceandexpense.expenseentryid");
		list.add("invoiceandexpense.invoiceentryid");
		list.add("invoiceandexpense");
		list.add("automapinvoice");
		list.add("ismapexpense");
		list.add("taxamount_invoice");
		list.add("personalinvoice");
		list.add("passverifybuyername");
		list.add("passverifybuyertaxno");

		// 发票正文
		list.addAll(InvoiceEntryfields.getInstance().getAllFiedName());
		//冲销
		list.addAll(DailyReimburseWriteOffFields.getInstance().getAllFiedName());
		// The field name comes from ReimburseControlUtils, so this key follows whatever that
		// method returns.
		list.add(ReimburseControlUtils.getPersonReimCtlCompanyField());
		//预算相关
		list.add("currency");
		list.add("needsuppleinvoice");
		list.add("expenseitem");
		list.add("writeoffapply");
		list.add("expenseitemfield");
		list.add("writeoffmoney");

		list.add("sourceexpenseitem");
		list.add("sourceapplyentryid");

		list.add("accountentry");
		list.add("accountentry.payerbank");
		list.add("accountentry.payertype");
		list.add("accountentry.casorg");
		list.add("accountentry.payer");
		list.add("accountentry.payeraccount");


	}

	@Override
	public void onAddValidators(AddValidatorsEventArgs e) {
		super.onAddValidators(e);
		// 提交和保存
		e.addValidator(new ReimburseBillSubmitValidator());
		// The operation key is read from the operation metadata and compared case-insensitively.
		// Only "submit" adds the validators below, so other operations run only
		// ReimburseBillSubmitValidator.
		if (StringUtils.equalsIgnoreCase((String) this.operateMeta.get("key"), "submit")) {
			e.addValidator(new ReimSubmitCheckInvoiceValidator()); // 发票提交校验
			e.addValidator(new ReimSubmitCheckProxyTaxValidator()); // 代扣代缴金额校验
			e.addValidator(new ReimBillOverApplySubmitValidator());//超支申请
			e.addValidator(new LoanClearAmountSubmitValidator(DailyReimburseWriteOffFields.getInstance()));
			e.addValidator(new LoanAndAccountCurrencyUniqueValidator());//冲销币种重复校验
			e.addValidator(new ReimSubmitCheckAmountValidator());//报销冲销校验
			e.addValidator(new PayeraccountSubmitValidator()); //付款账户校验
			List<AbstractValidator> validators = e.getValidators();
			// Class equality is exact, so an instance of a subclass does not count as present.
			// This keeps the expense item check from being registered twice when another plugin
			// has already added it.
			if (validators.stream().noneMatch(validator -> validator.getClass() == ErBillCheckExpItemCanUseValidator.class)) {
				e.addValidator(new ErBillCheckExpItemCanUseValidator());//尚未添加时才添加费用项目可用校验
			}
			e.addValidator(new BillPoolOverDescValidator());
		}
		if (StringUtils.equalsIgnoreCase((String) this.operateMeta.get("key"), "saveapprove")) {
        }
	}

	@Override
	public void beginOperationTransaction(BeginOperationTransactionArgs e) {
		// Each bill first gets its account rows cleaned, then the tax check.
		super.beginOperationTransaction(e);

		for (DynamicObject dataEntity : e.getDataEntities()) {
			dealAccountEntry(dataEntity);
			dealTaxAmountDiffenrence(dataEntity);
		}
	}

	/**
	 * A null or zero receiveamount zeroes both the original and local unpaid amounts. Because
	 * compareTo is used, 0.00 counts as zero. Example: a row with receiveamount 0 and
	 * oriaccnotpayamount 300 ends with 0 unpaid.
	 */
	private void dealAccountEntry(DynamicObject dataEntity) {
		// 如果对公付款信息的“本次付款”为空或0，则对应的未付款金额清0
		DynamicObjectCollection accpEntrys = dataEntity.getDynamicObjectCollection("accountentry");
		Iterator<DynamicObject> accIterator = accpEntrys.iterator();
		while (accIterator.hasNext()) {
			DynamicObject accEntry = accIterator.next();
			BigDecimal accEntryAmount = accEntry.getBigDecimal("receiveamount"); // 本次付款
			if (null == accEntryAmount || accEntryAmount.compareTo(BigDecimal.ZERO) == 0) {
				accEntry.set("oriaccnotpayamount", BigDecimal.ZERO);// 原币未付款
				accEntry.set("accnotpayamount", BigDecimal.ZERO);// 本位币未付款
			}
		}
	}

	/**
	 * 提交校验发票金额差异
	 * @param dataEntity
	 */
	private void dealTaxAmountDiffenrence(DynamicObject dataEntity){
		// The invoice tax check runs only for the "submit" key, even though this transaction step
		// runs for every operation the plugin is bound to.
		if (StringUtils.equalsIgnoreCase((String) this.operateMeta.get("key"), "submit")) {
			InvoiceUtils.checkTaxAmount(dataEntity, InvoiceUtils.BillEntityType.DailyReimburse);
		}
	}
}
