/*
 * Prepares and cleans trip reimbursement bills for save or submit. It loads a long field list and
 * registers the submit validators. Before the transaction, it recalculates trip totals for each
 * bill and drops loan-clearing rows with no amount, keeping requisition rows when the config asks
 * for it. It also zeroes unpaid amounts on payee rows with no receive amount, removes empty
 * expense rows and renumbers the rest, and checks tax on submit. It then sets notpayamount and
 * snapshots the clearing amounts. After the transaction, each bill is written back to its trip
 * requisition bill.
 */
package kd.fi.er.opplugin.web;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.er.business.servicehelper.ReverseBillServiceHelper;
import kd.fi.er.business.utils.CalculateTripSumUtil;
import kd.fi.er.business.utils.ErStdConfig;
import kd.fi.er.business.utils.InvoiceUtils;
import kd.fi.er.common.field.invoiceentry.InvoiceEntryfields;
import kd.fi.er.validator.LoanAndAccountCurrencyUniqueValidator;
import kd.fi.er.validator.ReverseBillSubmitValidator;
import kd.fi.er.validator.SameCurrencySubmitValidator;
import kd.fi.er.validator.TripDateControlValidator;
import kd.fi.er.validator.TripNoReimburseOrderValidator;
import kd.fi.er.validator.TripReimburseLoanValidator;
import kd.fi.er.validator.TripReimburseSubmitValidator;
import kd.fi.er.validator.TripStandardValidator;
import kd.fi.er.validator.invoicecloud.checkInvoice.TripReimSubmitCheckInvoiceValidator;

import org.apache.commons.lang3.StringUtils;

public class TripReimburseSubmitOp extends TripBaseSubmitOp {

	private static final Log logger = LogFactory.getLog(TripReimburseSubmitOp.class);

	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		// The list covers header, itinerary, expense detail, payee, loan-clearing and invoice
		// fields, including every field read or set in beforeExecuteOperationTransaction and
		// beforeSaveSubmitOperation.
		List<String> fieldKeys = e.getFieldKeys();
		fieldKeys.add("sourcebillid");
		fieldKeys.add("formid");
		fieldKeys.add("amount");
		fieldKeys.add("rstartdate");
		fieldKeys.add("rfirstenddate");
		fieldKeys.add("renddate");
		fieldKeys.add("rvehicle");
		fieldKeys.add("rfrom");
		fieldKeys.add("rto");
		fieldKeys.add("encashamount");
		fieldKeys.add("notpayamount");
		fieldKeys.add("payamount");
		fieldKeys.add("company");// 申请人公司
		fieldKeys.add("costcompany");// 费用承担公司
		fieldKeys.add("costdept");// 费用承担部门
		fieldKeys.add("applier");
		fieldKeys.add("applierpositionstr");
		fieldKeys.add("overdesc");
		fieldKeys.add("approveamount");
		fieldKeys.add("balanceamount");
		fieldKeys.add("isloan");
		fieldKeys.add("tripamount");
		fieldKeys.add("usedamount");
		fieldKeys.add("createtime");
		fieldKeys.add("tel");
		fieldKeys.add("creator");
		fieldKeys.add("triporiamount");
		fieldKeys.add("modifytime");
		fieldKeys.add("comment");
		fieldKeys.add("currency");
		fieldKeys.add("monthsettleamount");
		fieldKeys.add("rfirstto");
		fieldKeys.add("loanchecktype");
		fieldKeys.add("trippartneraccstdtype");
		fieldKeys.add("noinvoice");
		// 报销分录字段
		fieldKeys.add("from");// 始发地
		fieldKeys.add("vehicle");// 交通工具
		fieldKeys.add("to");// 目的地
		fieldKeys.add("startdate");// 开始日期
		fieldKeys.add("enddate");// 结束日期
		fieldKeys.add("tripentryarea");//行程区域
		fieldKeys.add("tripexpenseitem");// 差旅费用项目
		fieldKeys.add("tripcurrency");// 币种
		fieldKeys.add("traveler");
		fieldKeys.add("tripapporiamount");
		fieldKeys.add("expenseitem");
		fieldKeys.add("entryamount");
		fieldKeys.add("entrycurrency");
		fieldKeys.add("orientryamount");
		fieldKeys.add("daycount");
		fieldKeys.add("caldaycount");
		fieldKeys.add("notaxamount");
		fieldKeys.add("taxrate");
		fieldKeys.add("taxamount");
		fieldKeys.add("exchangerate");
		fieldKeys.add("orientryappamount");
		fieldKeys.add("entryappamount");
		fieldKeys.add("expenseseatgrade");
		fieldKeys.add("tripstandardamount");
		fieldKeys.add("invoiceno_entry"); // 发票号
		fieldKeys.add("useroutstdctrl");
		fieldKeys.add("accsourceentryid");// 核销借款分录
		fieldKeys.add("accloanamount");// 核销借款金额原币
		fieldKeys.add("receiveamount"); // 收款金额
		fieldKeys.add("lastaccloanamount"); // 上次收款金额
		fieldKeys.add("accexchangerate"); // 汇率
		fieldKeys.add("payeraccount"); // 公司银行账号
		fieldKeys.add("accountcurrency"); // 账户币种
		fieldKeys.add("paymode");
		fieldKeys.add("payerbank"); // 公司开户行
		fieldKeys.add("accreimamount"); // 收款金额
		fieldKeys.add("payer");
		fieldKeys.add("oriaccnotpayamount"); // 未支付金额
		fieldKeys.add("accnotpayamount"); // 未支付金额
		fieldKeys.add("reqaccountentryid");// 申请单收款行id
		fieldKeys.add("loancurrency"); // 借款币种
		fieldKeys.add("iscurrency"); // 是否按申请单币种
		fieldKeys.add("loanclearamount");// 本次冲销金额
		fieldKeys.add("loanclearoriamount");// 本次冲销金额原币
		fieldKeys.add("settlementtype");
		fieldKeys.add("isreimburse");// 是否报销
		fieldKeys.add("expcommitcomnum");// 承诺费用数量
		fieldKeys.add("orderformid");// 订单号
		fieldKeys.add("snaploanclearoriamount");// 快照本次冲销金额原币
		fieldKeys.add("snaploanclearamount");// 快照本次冲销金额
		fieldKeys.add("checkloanamount");// 核销实时借款金额
		fieldKeys.add("loanoribalanceamount");// 可冲销金额(原币)
		fieldKeys.add("ordernum");// 订单号
		fieldKeys.add("serialno_entry");// 分录序号
		fieldKeys.add("mulseatgrade");// 非标准坐席等级
		fieldKeys.add("invoiceno_entry"); // 发票号
		fieldKeys.add("tripexchangerate");// 本位币汇率
		fieldKeys.add("tripcurrency");// 本位币
		fieldKeys.add("tripentry");// 行程信息
		fieldKeys.add("tripentrystatus");// 关闭行程状态
		fieldKeys.add("tripentrysourceid");// 来源行程分录ID
		fieldKeys.add("travelers");// 出行人
		fieldKeys.add("istravelers");
		fieldKeys.add("itemfrom");
		fieldKeys.add("excludeamount");
		fieldKeys.add("itementryid");
		fieldKeys.add("invoiceitemtaxamout");
		fieldKeys.add("ismapexpense");
		fieldKeys.add("mapexpenseinfo");
		fieldKeys.add("invoicefrom");
		fieldKeys.add("personalinvoice");
		fieldKeys.add("passverifybuyername");
		fieldKeys.add("passverifybuyertaxno");
		fieldKeys.add("ie_validatest");
		fieldKeys.add("automapinvoice");

		// Dotted keys address fields inside the invoiceandexpense entry, which links expense rows
		// to invoice rows by entry id.
		fieldKeys.add("invoiceandexpense");
		fieldKeys.add("invoiceandexpense.expenseentryid");
		fieldKeys.add("invoiceandexpense.invoiceentryid");

		fieldKeys.add("tripentry");// 行程信息
		fieldKeys.add("sourcebillid");// 来源单据ID
		fieldKeys.add("company");// 申请人公司
		fieldKeys.add("costcompany");// 费用承担公司
		fieldKeys.add("costdept");// 费用承担部门
		fieldKeys.add("billno");// 单据编号
		fieldKeys.add("entryentity");// 差旅明细
		fieldKeys.add("orderformid");// 订单号
		fieldKeys.add("ordernum");// 订单号
		fieldKeys.add("provider");// 差旅供应商
		fieldKeys.add("clearloanentry");// 核销借款分录
		fieldKeys.add("loanclearoriamount");// 本次冲销金额原币
		fieldKeys.add("payername");
		fieldKeys.add("writeoffapply");// 是否冲销借款申请
		fieldKeys.add("applybillno");// 冲销借款申请单
		fieldKeys.add("billkind");// 单据来源
		fieldKeys.add("trip2from");
		fieldKeys.add("trip2to");
		fieldKeys.add("trip2startdate");
		fieldKeys.add("trip2enddate");
		fieldKeys.add("needsuppleinvoice");//需要补充发票
		// The invoice entry field names come from InvoiceEntryfields, so that list is kept in one
		// place rather than named here.
		fieldKeys.addAll( InvoiceEntryfields.getInstance().getAllFiedName());
		fieldKeys.add("isover");
		// seq and rowseq must be loaded because expense detail rows are renumbered before save.
		fieldKeys.add("entryentity.seq"); // 行程顺序号
		fieldKeys.add("rowseq");

		fieldKeys.add("entryentity");
		fieldKeys.add("accountentry");
		fieldKeys.add("accountentry.payerbank");
		fieldKeys.add("tripvehicleamount");
		fieldKeys.add("tripvehicleover");
		fieldKeys.add("tripaccommodationamt");
		fieldKeys.add("tripaccommodationover");
		fieldKeys.add("tripallowanceamount");
		fieldKeys.add("tripallowanceover");
		fieldKeys.add("tripotheramount");
		fieldKeys.add("stdexpquotetype");
		fieldKeys.add("stdentrycurrency");
		fieldKeys.add("stdexchangerate");

		fieldKeys.add("billkind");
		fieldKeys.add("tripentryarea");
		fieldKeys.add("triparea");
	}

	@Override
	public void onAddValidators(AddValidatorsEventArgs e) {

		// Validators are registered in the order listed here.
		e.addValidator(new TripReimburseSubmitValidator());

		e.addValidator(new TripReimburseLoanValidator());// 出差报销单关联出差借款单获取可关联的出差借款单进行校验
		// 出差标准校验
		e.addValidator(new TripStandardValidator());
		//反冲销单据提交校验
		e.addValidator(new ReverseBillSubmitValidator());
		//同币种提交校验
		e.addValidator(new SameCurrencySubmitValidator());

		// 发票校验
		e.addValidator(new TripReimSubmitCheckInvoiceValidator());

		// 订单报销校验
		e.addValidator(new TripNoReimburseOrderValidator());
		// 出差日期控制校验
		e.addValidator(new TripDateControlValidator());

		// 付款金额本位币与借款本位币一致性校验
		e.addValidator(new LoanAndAccountCurrencyUniqueValidator());

		e.addValidator(new TripChangedValidator());


	}

	@Override
	public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
		super.beforeExecuteOperationTransaction(e);

		// Read once per call; the value "1" keeps zero-amount clearing rows whose srcbilltype is
		// er_tripreqbill.
		final String clearloanentry_of_tripreimbill = ErStdConfig.get("clearloanentry_of_tripreimbill");

		DynamicObject[] dataEntities = e.getDataEntities();

		for (DynamicObject dynamicObject : dataEntities) {
			// Trip totals are recalculated for each bill before any row is removed.
			CalculateTripSumUtil.calculate(dynamicObject, null);

			// 过滤冲销金额为空或者为0的核销借款分录
			DynamicObjectCollection clearLoanEntry = dynamicObject.getDynamicObjectCollection("clearloanentry");
			// Rows are removed through the iterator itself while walking the collection.
			Iterator<DynamicObject> clearLoanIterator = clearLoanEntry.iterator();
			while (clearLoanIterator.hasNext()) {
				final DynamicObject clearLoan = clearLoanIterator.next();
				BigDecimal clearLoanAmount = clearLoan.getBigDecimal("loanclearoriamount");
				final boolean isTripReqBill = "er_tripreqbill".equalsIgnoreCase(clearLoan.getString("srcbilltype"));
				// 核销金额为空或为0，且不是按配置需保留的差旅申请单行时，删除该行数据
				if (null != clearLoanAmount && clearLoanAmount.compareTo(BigDecimal.ZERO) != 0
						|| "1".equals(clearloanentry_of_tripreimbill) && isTripReqBill) {
					continue;
				}
				clearLoanIterator.remove();
			}

			//收款金额为空或者为0的收款分录，未支付金额置为0
			DynamicObjectCollection accpEntrys = dynamicObject.getDynamicObjectCollection("accountentry");
			Iterator<DynamicObject> accIterator = accpEntrys.iterator();
			while (accIterator.hasNext()) {
				DynamicObject accEntry = accIterator.next();
				BigDecimal accEntryAmount = accEntry.getBigDecimal("receiveamount");
				// Payee rows are never removed here; a null or zero receiveamount only resets both
				// unpaid amounts to zero.
				if (null != accEntryAmount && accEntryAmount.compareTo(BigDecimal.ZERO) != 0) {
					continue;
				}
				accEntry.set("oriaccnotpayamount", BigDecimal.ZERO);
				accEntry.set("accnotpayamount", BigDecimal.ZERO);
			}

			// 过滤无发票号且金额为空或为0的费用明细，并重排序号
			DynamicObjectCollection tripEntrys = dynamicObject.getDynamicObjectCollection("tripentry");
			// Expense detail rows belong to each itinerary row, so pruning and numbering restart
			// for every itinerary.
			for (DynamicObject tripEntry : tripEntrys) {
				DynamicObjectCollection entrys = tripEntry.getDynamicObjectCollection("entryentity");
				Iterator<DynamicObject> entrysIterator = entrys.iterator();
				// index advances only for kept rows, so seq and rowseq run 1, 2, 3 without gaps
				// after removals.
				int index=1;
				while(entrysIterator.hasNext()) {
					DynamicObject entry = entrysIterator.next();
					BigDecimal entryAmount = entry.getBigDecimal("entryamount");
					String entryInvoiceNo = entry.getString("invoiceno_entry");
					// The config flag is read per row. A row is removed only when the flag is
					// false, the invoice number is blank and entryamount is null or zero. Example:
					// rows of 100, 0 without invoice, and 50 leave two rows, numbered 1 and 2.
					if (!ErStdConfig.getBoolean("orientryamount_of_tripreimbill")
							&& StringUtils.isBlank(entryInvoiceNo)
							&& (null == entryAmount || entryAmount.compareTo(BigDecimal.ZERO) == 0)) {
						entrysIterator.remove();
					} else {
						entry.set("seq", index);
						entry.set("rowseq",index++);
					}
				}
			}

			// The tax check runs only when the operation key is submit (case ignored), so other
			// operations using this plugin skip it.
			if (StringUtils.equalsIgnoreCase((String) operateMeta.get("key"), "submit")) {
				InvoiceUtils.checkTaxAmount(dynamicObject, InvoiceUtils.BillEntityType.TripReimburse);
			}

		}
		// Called after the loop, so it sees the pruned clearing rows of every bill.
		beforeSaveSubmitOperation(dataEntities);
	}

	/**
	 * Copies encashamount into notpayamount for each bill. When clearing rows remain, it snapshots
	 * each row's two clearing amounts and totals loanclearamount into checkloanamount, e.g. rows
	 * of 300 and 200 give 500. A bill with no clearing rows leaves checkloanamount unchanged.
	 */
	private void beforeSaveSubmitOperation(DynamicObject[] dataEntities) {
		for (DynamicObject dynamicObject : dataEntities) {
			//未冲销金额
			dynamicObject.set("notpayamount",dynamicObject.get("encashamount"));

			//核销快照金额=本次冲销金额
			DynamicObjectCollection clearloanentrys = dynamicObject.getDynamicObjectCollection("clearloanentry");
			if(clearloanentrys.size() > 0){
				BigDecimal checkloanamount=BigDecimal.ZERO;
				for (DynamicObject entry : clearloanentrys ) {
					BigDecimal loanclearoriamount = entry.getBigDecimal("loanclearamount");
					checkloanamount = checkloanamount.add(loanclearoriamount);
					entry.set("snaploanclearoriamount",entry.getBigDecimal("loanclearoriamount"));
					entry.set("snaploanclearamount",entry.getBigDecimal("loanclearamount"));
				}

				//核销实时借款金额
				dynamicObject.set("checkloanamount",checkloanamount);
			}
		}
	}

	@Override
	public void afterExecuteOperationTransaction(AfterOperationArgs e) {
		// Each bill updates its trip requisition bill through the service helper; the four boolean
		// flags are fixed here and their meaning is set by the helper.
		Arrays.stream(e.getDataEntities()).forEach(tripReimburseBill -> {
			// 更新出差申请单
			ReverseBillServiceHelper.writeTripreqbillFromTripreimbursebill(tripReimburseBill, false, true, false, false);
		});
	}
}
