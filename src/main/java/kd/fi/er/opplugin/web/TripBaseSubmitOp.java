/*
 * Registers a long list of bill fields for the submit operation, from header amounts and route
 * fields through trip, account and loan-clearing entries to invoice links and the invoice header
 * fields supplied by InvoiceEntryfields. Before the operation transaction, each data entity is
 * passed to CommonServiceHelper.executeRedundancyField. The plugin adds no validators of its own.
 */
package kd.fi.er.opplugin.web;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.fi.er.business.servicehelper.CommonServiceHelper;
import kd.fi.er.common.field.invoiceentry.InvoiceEntryfields;

/**
 * Keys are added to the event's field-key list, so any field that later steps read from the bill
 * should be registered here for the operation to load it.
 */
public class TripBaseSubmitOp extends AbstractOperationServicePlugIn {
	@Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // The list belongs to the event, so keys are appended in place and nothing is returned.
        // The list is not cleared first, so keys registered elsewhere stay in it.
        List<String> registerList = e.getFieldKeys();
        registerList.add("sourcebillid");
        registerList.add("formid");
        registerList.add("amount");
        registerList.add("rstartdate");
        registerList.add("rfirstenddate");
        registerList.add("renddate");
        registerList.add("rvehicle");
        registerList.add("rfrom");
        registerList.add("rto");
        registerList.add("encashamount");
        registerList.add("notpayamount");
        registerList.add("payamount");
        registerList.add("company");
        registerList.add("costcompany");
        registerList.add("costdept");
        registerList.add("applier");
        registerList.add("applierpositionstr");
        registerList.add("overdesc");
        registerList.add("approveamount");
        registerList.add("balanceamount");
        registerList.add("isloan");
        registerList.add("tripamount");
        registerList.add("usedamount");
        registerList.add("createtime");
        registerList.add("tel");
        registerList.add("creator");
        registerList.add("triporiamount");
        registerList.add("modifytime");
        registerList.add("comment");
        registerList.add("currency");
        registerList.add("monthsettleamount");
        registerList.add("rfirstto");
        registerList.add("loanchecktype");
        registerList.add("trippartneraccstdtype");
        registerList.add("noinvoice");
        registerList.add("from");
        registerList.add("vehicle");
        registerList.add("to");
        registerList.add("startdate");
        registerList.add("enddate");
        registerList.add("tripentryarea");
        registerList.add("tripexpenseitem");
        registerList.add("tripcurrency");
        registerList.add("traveler");
        registerList.add("tripapporiamount");
        registerList.add("expenseitem");
        registerList.add("entryamount");
        registerList.add("entrycurrency");
        registerList.add("orientryamount");
        registerList.add("daycount");
        registerList.add("caldaycount");
        registerList.add("notaxamount");
        registerList.add("taxrate");
        registerList.add("taxamount");
        registerList.add("exchangerate");
        registerList.add("orientryappamount");
        registerList.add("entryappamount");
        registerList.add("expenseseatgrade");
        // 标准相关字段
        registerList.add("tripstandardamount");
        registerList.add("invoiceno_entry");
        registerList.add("useroutstdctrl");
        registerList.add("accsourceentryid"); // 账户来源分录ID
        registerList.add("accloanamount"); // 本次借款金额
        registerList.add("receiveamount"); // 收款金额
        registerList.add("lastaccloanamount"); // 剩余可借款金额
        registerList.add("accexchangerate"); // 账户汇率
        registerList.add("payeraccount"); // 付款方账户
        registerList.add("accountcurrency"); // 结算币别
        registerList.add("paymode"); // 付款方式
        registerList.add("payerbank"); // 付款方银行
        registerList.add("accreimamount"); // 报账金额
        registerList.add("payer"); // 收款方
        registerList.add("oriaccnotpayamount"); // 原币未还款
        registerList.add("accnotpayamount"); // 未还款金额
        registerList.add("reqaccountentryid");
        registerList.add("loancurrency");
        registerList.add("iscurrency");
        registerList.add("loanclearamount");
        registerList.add("loanclearoriamount");
        registerList.add("settlementtype");
        registerList.add("isreimburse");
        registerList.add("expcommitcomnum");
        registerList.add("orderformid");
        registerList.add("snaploanclearoriamount");
        registerList.add("snaploanclearamount");
        registerList.add("checkloanamount");
        registerList.add("loanoribalanceamount");
        registerList.add("ordernum");
        registerList.add("serialno_entry");
        registerList.add("mulseatgrade");
        registerList.add("tripexchangerate");
        registerList.add("tripcurrency");
        
        // 行程分录字段
        registerList.add("tripentry");
        registerList.add("tripentrystatus");
        registerList.add("tripentrysourceid");
        
        // 出差人
        registerList.add("travelers");
        // 多人出差
        registerList.add("istravelers");
        // 行程来源
        registerList.add("itemfrom");
        
        // 分摊费用分录（分摊）：不含税金额
        registerList.add("excludeamount"); 
        registerList.add("itementryid");
        registerList.add("invoiceitemtaxamout");
        // 是否关联发票
        registerList.add("ismapexpense");
        // 发票关联费用信息面板
        registerList.add("mapexpenseinfo");
        //单据上关联发票来源
        registerList.add("invoicefrom");
        
        //是否已经触发发票平台规则取数
        registerList.add("automapinvoice");
        
        //费用发票分摊实体
        registerList.add("invoiceandexpense");
        // These two keys use the entry.field form, naming expenseentryid and invoiceentryid inside
        // the invoiceandexpense entry registered just above.
        registerList.add("invoiceandexpense.expenseentryid");
        registerList.add("invoiceandexpense.invoiceentryid");
        
        // From here on, several keys such as tripentry, sourcebillid, company and costdept are
        // added a second time, and List.add keeps every repeat in the list.
        registerList.add("tripentry");
        
        registerList.add("sourcebillid");
        registerList.add("company");
        registerList.add("costcompany");
        registerList.add("costdept");
        // billno and provider first appear in this method here, next to keys that were already
        // registered above.
        registerList.add("billno");
        registerList.add("entryentity");
        registerList.add("orderformid");
        registerList.add("ordernum");
        registerList.add("provider");
		// clearloanentry is the loan-clearing entry whose loanclearamount rows the approve-submit
		// validator also reads.
		registerList.add("clearloanentry");
		registerList.add("loanclearoriamount");
		
		registerList.add("payername");
		registerList.add("billkind");
		registerList.add("trip2from");
        registerList.add("trip2to");
        registerList.add("trip2startdate");
        registerList.add("trip2enddate");
        
        // 发票明细信息header字段
        registerList.addAll(InvoiceEntryfields.getInstance().getAllFiedName());
        // 是否可完成字段
        registerList.add("isover");
    }

    /**
     * This method registers nothing and does not call super.onAddValidators, so the plugin adds no
     * validation checks.
     */
    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
    	   
    }
    
    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        // The superclass handling runs before the redundancy pass over the entities.
        super.beforeExecuteOperationTransaction(e);
        DynamicObject[] dos = e.getDataEntities();
        if(dos == null) {
        	dos = e.getDataEntities();
        }
        // Reassigning d replaces only the loop variable, so the array still holds the object that
        // was passed in. Only the changes executeRedundancyField makes to that object itself stay
        // on the bill.
        for(DynamicObject d : dos) {
        	// 处理冗余字段
        	d = CommonServiceHelper.executeRedundancyField(d);
        }
    }
}
