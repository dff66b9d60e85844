/*
 * Registers the fields that the approve-time submit checks read and adds two validators in order:
 * an inline one, then TripReimburseLoanValidator. For each bill, the inline validator sums
 * receiveamount over the accountentry rows and requires that sum to equal encashamount. It then
 * requires notpayamount to equal encashamount as well. Finally, it adds every message returned by
 * InvoiceUtils.checkOffsetTaxAmount for a trip reimbursement.
 */
package kd.fi.er.opplugin.web;

import java.math.BigDecimal;
import java.util.Iterator;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.fi.er.business.utils.InvoiceUtils;
import kd.fi.er.validator.TripReimburseLoanValidator;

public class TripReimburseApproveSubmitOp extends AbstractOperationServicePlugIn {

	@Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
		// Calls the superclass first, then appends keys to the event's list.
		super.onPreparePropertys(e);
        // This group holds what the inline validator reads: the trip and expense entries,
        // clearloanentry with loanclearamount, accountentry with receiveamount, and the header
        // amounts encashamount and notpayamount.
        List<String> registerList = e.getFieldKeys();
        registerList.add("entryentity");
        registerList.add("entryappamount");
        registerList.add("clearloanentry");
        registerList.add("loanclearamount");
        registerList.add("accountentry");
        registerList.add("receiveamount");
        registerList.add("tripentry");
        registerList.add("entryentity");
        registerList.add("settlementtype");
        registerList.add("encashamount");
        registerList.add("notpayamount");
        registerList.add("loanchecktype");
        
      	// This second, broader group repeats several keys from above, such as encashamount,
      	// notpayamount and loanchecktype. It also adds fields of the account, loan and invoice
      	// entries.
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
          fieldKeys.add("company");
          fieldKeys.add("costcompany");
          fieldKeys.add("costdept");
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
          fieldKeys.add("from");
          fieldKeys.add("vehicle");
          fieldKeys.add("to");
          fieldKeys.add("startdate");
          fieldKeys.add("enddate");
          fieldKeys.add("tripentryarea");
          fieldKeys.add("tripexpenseitem");
          fieldKeys.add("tripcurrency");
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
          //报销抵扣税额
          fieldKeys.add("deductibletax");
          fieldKeys.add("accsourceentryid"); // 账户来源分录ID
          fieldKeys.add("accloanamount"); // 本次借款金额
          fieldKeys.add("receiveamount"); // 收款金额
          fieldKeys.add("lastaccloanamount"); // 剩余可借款金额
          fieldKeys.add("accexchangerate"); // 账户汇率
          fieldKeys.add("payeraccount"); // 付款方账户
          fieldKeys.add("accountcurrency"); // 结算币别
          fieldKeys.add("paymode"); // 付款方式
          fieldKeys.add("payerbank"); // 付款方银行
          fieldKeys.add("accreimamount"); // 报账金额
          fieldKeys.add("payer"); // 收款方
          fieldKeys.add("reqaccountentryid");
          fieldKeys.add("loancurrency");
          fieldKeys.add("iscurrency");
          fieldKeys.add("loanclearamount");
          fieldKeys.add("loanclearoriamount");
          fieldKeys.add("settlementtype");
          fieldKeys.add("isreimburse");
          fieldKeys.add("expcommitcomnum");
          fieldKeys.add("orderformid");
          fieldKeys.add("snaploanclearoriamount");
          fieldKeys.add("snaploanclearamount");
          fieldKeys.add("checkloanamount");
          fieldKeys.add("loanoribalanceamount");
          fieldKeys.add("ordernum");
          fieldKeys.add("serialno_entry");
          
          fieldKeys.add("tripexchangerate");
          fieldKeys.add("tripcurrency");
          
          //发票信息
          //发票抵扣税额
          fieldKeys.add("deductibletax");
          //  发票税额
          fieldKeys.add("taxamount_invoice");
          //发票报销单分摊表体
          fieldKeys.add("invoiceitementry");
          fieldKeys.add("itementryid");
          fieldKeys.add("invoiceheadentryid");
          //发票费用分摊汇总表体
          fieldKeys.add("invoiceandexpense");
          fieldKeys.add("expenseentryid");
          fieldKeys.add("invoiceentryid");
          
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
    	// The superclass runs first, so any validators it adds come before the two added here.
    	super.onAddValidators(e);
    	 // The checks for each bill run in a fixed order. A failed amount check uses continue, which
    	 // skips the remaining checks for that bill only, so later bills in the same batch are
    	 // still checked in this validator.
    	 e.addValidator(new AbstractValidator() {
             @Override
             public void validate() {
                 // Each bill is checked on its own, and errors are attached to that bill's entity.
                 for (final ExtendedDataEntity entity : getDataEntities()) {
                     DynamicObjectCollection tripEntrys = entity.getDataEntity()
                             .getDynamicObjectCollection("tripentry");
                     BigDecimal totalEntryAppAmount = BigDecimal.ZERO;
                     Iterator<DynamicObject> dt = tripEntrys.iterator();
                     while(dt.hasNext()) {
                    	 DynamicObject tripEntity = dt.next();
                    	 DynamicObjectCollection entrys = tripEntity.getDynamicObjectCollection("entryentity");
                    	 Iterator<DynamicObject> de = entrys.iterator();
                    	 while(de.hasNext()) {
                    		 DynamicObject entry = de.next();
                    		 BigDecimal entryAppAmount = entry.getBigDecimal("entryappamount");
                             totalEntryAppAmount = totalEntryAppAmount.add(entryAppAmount);
                    	 }
                         
                     }
                     
                     BigDecimal totalLoanClearAmount = BigDecimal.ZERO;
                     DynamicObjectCollection clearLoanEntry = entity.getDataEntity()
                             .getDynamicObjectCollection("clearloanentry");
                     if (clearLoanEntry != null) {
                    	 totalLoanClearAmount = clearLoanEntry.stream()
                                 .map(row -> row.getBigDecimal("loanclearamount"))
                                 .reduce((a, b) -> a.add(b))
                                 .orElseGet(() -> BigDecimal.ZERO);
                     }
                     
                     BigDecimal totalReceiveAmount = BigDecimal.ZERO;
                     DynamicObjectCollection accountEntry = entity.getDataEntity()
                             .getDynamicObjectCollection("accountentry");
                     // If a bill has no accountentry, totalReceiveAmount stays at zero. An empty
                     // collection also gives zero, because reduce returns an empty Optional and
                     // orElseGet supplies zero. For example, rows of 300 and 200 reduce to 500.
                     if (accountEntry != null) {
                    	 totalReceiveAmount = accountEntry.stream()
                                 .map(row -> row.getBigDecimal("receiveamount"))
                                 .reduce((a, b) -> a.add(b))
                                 .orElseGet(() -> BigDecimal.ZERO);
                     }
                     BigDecimal encashamount = entity.getDataEntity().getBigDecimal("encashamount");
                     // compareTo ignores scale, so 500 and 500.00 count as equal where equals
                     // would not. With encashamount 500 and receive rows of 300 and 200, the bill
                     // passes this check.
                     if (totalReceiveAmount.compareTo(encashamount) != 0) {
                         addErrorMessage(entity, ResManager.loadKDString("收款金额本位币之和应等于付现金额。",
                		     "TripReimburseApproveSubmitOp_0", "fi-er-opplugin", new Object[0]));
                         // This ends validation for this bill only, not the whole batch.
                         continue;
                     }
                     BigDecimal notpayamount = entity.getDataEntity().getBigDecimal("notpayamount");
                     // This check compares notpayamount with the same encashamount that the
                     // receive total has just matched. For example, notpayamount 480 against
                     // encashamount 500 fails.
                     if (notpayamount.compareTo(encashamount) != 0) {
                         addErrorMessage(entity, ResManager.loadKDString("未付金额必须等于付现金额。",
                			"TripReimburseApproveSubmitOp_1", "fi-er-opplugin", new Object[0]));
                         continue;
                     }
                     // Each returned string becomes a separate error on the bill, and an empty
                     // list adds none.
                     List<String> results = InvoiceUtils.checkOffsetTaxAmount(entity.getDataEntity(), InvoiceUtils.BillEntityType.TripReimburse);
                     for (String result : results) {
                         addErrorMessage(entity, result);
                     }
                 }
             }
         });
         // This is a separate validator with its own pass over the bills, added after the inline
         // one.
         e.addValidator(new TripReimburseLoanValidator());
    }

    

}
