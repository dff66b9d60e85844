/*
 * Recomputes three amount fields on each contract bill in the operation, inside the operation
 * transaction, from other bills that point at its id. usedamount and oriusedamount are summed from
 * public reimbursement bills that reference the id through an expense entry source id or a
 * contract entry contract id. costimateamount is summed from cost estimate bills that reference it
 * in the same two ways. onPreparePropertys must load the id and the three target fields so that
 * beginOperationTransaction can read and set them.
 */
package kd.fi.er.opplugin.publicbiz.bill.contract;

import com.google.common.collect.Lists;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class CostimateAmountUpgrade extends AbstractOperationServicePlugIn {
	
	private static final String[] opArry = {"unsubmit", "closebill", "unaudit", "invalid"};

	/**
	 * Adds the field keys the operation loads, so each entity handed to beginOperationTransaction
	 * carries id, usedamount, oriusedamount and costimateamount.
	 */
	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		e.getFieldKeys().add("relatedbiz");
		e.getFieldKeys().add("er_contractbill");
		e.getFieldKeys().add("er_costestimatebill");
		e.getFieldKeys().add("er_publicreimbursebill");
		e.getFieldKeys().add("expenseentryentity");
		e.getFieldKeys().add("contractentry");
		e.getFieldKeys().add("detailtype");
		e.getFieldKeys().add("wbsrcbillid");
		e.getFieldKeys().add("contractentry.contractsid");
		e.getFieldKeys().add("expenseentryentity.wbsrcbillid");
		e.getFieldKeys().add("expenseentryentity.wbsrcbillid");
		e.getFieldKeys().add("expenseentryentity.expeapproveamount");
		e.getFieldKeys().add("expenseentryentity.expeapprovecurramount");
		e.getFieldKeys().add("contractentry.contractwriteoff");
		e.getFieldKeys().add("contractentry.contractcurrwriteoff");
		e.getFieldKeys().add("expenseentryentity.wbsrcbilltype");
		e.getFieldKeys().add("id");
		e.getFieldKeys().add("expeapprovecurramount");
		e.getFieldKeys().add("expeapproveamount");
		e.getFieldKeys().add("usedamount");
		e.getFieldKeys().add("oriusedamount");
		e.getFieldKeys().add("costimateamount");
	}

	@Override
	public void beginOperationTransaction(BeginOperationTransactionArgs e) {
		super.beginOperationTransaction(e);
		DynamicObject[] dataEntitys = e.getDataEntities();
		for (DynamicObject dataEntity : dataEntitys) {
			// The bill's own id is the key that every query below matches against.
			Long id = dataEntity.getLong("id");
			/**
			 * 已使用金额
			 * 查询关联的对公报销单核定金额
			 */
			DynamicObject[] pubexpcoll;
			// A reimbursement bill matches if any expense entry's source bill id, or any contract
			// entry's contract id, equals this id.
			QFilter expqueryFilter = new QFilter("expenseentryentity.wbsrcbillid", "=", id).or(
		    		"contractentry.contractsid", "=", id);
			String selectPropties = "id,expenseentryentity.wbsrcbillid,expenseentryentity.expeapproveamount,expenseentryentity.expeapprovecurramount";
			
			// The status list is added to the whole OR condition, so it applies to both ways of
			// matching; this list includes 'I', which the cost estimate queries below leave out.
			expqueryFilter.and(new QFilter("billstatus", "in", Lists.newArrayList('B','C','E','F','G','I')));
			pubexpcoll = BusinessDataServiceHelper.load("er_publicreimbursebill",
					selectPropties, new QFilter[] { expqueryFilter });
			BigDecimal expeapproveamount = BigDecimal.ZERO;
			BigDecimal expeapprovecurramount = BigDecimal.ZERO;
			// Each matched bill adds the total of all its expense entries, not only the entries
			// whose wbsrcbillid equals id; a bill with entries of 100 and 50, only one pointing
			// here, adds 150.
			for (int i = 0; i < pubexpcoll.length; i++) {
				DynamicObject pubbillObj = pubexpcoll[i];
				DynamicObjectCollection dynamicObjectCollection = pubbillObj.getDynamicObjectCollection("expenseentryentity");
				// reduce on an empty entry collection yields no value, so orElse makes such a bill
				// add zero; this total sums expeapprovecurramount and goes to usedamount, while
				// the next line sums expeapproveamount into oriusedamount.
				expeapproveamount = expeapproveamount.add((BigDecimal)dynamicObjectCollection.stream().map(entryentity -> {return entryentity.getBigDecimal("expeapprovecurramount");}).reduce((a ,b) -> a.add(b)).orElse(BigDecimal.ZERO));
				expeapprovecurramount = expeapprovecurramount.add((BigDecimal)dynamicObjectCollection.stream().map(entryentity -> {return entryentity.getBigDecimal("expeapproveamount");}).reduce((a ,b) -> a.add(b)).orElse(BigDecimal.ZERO));
			}
			
			
			// Both fields are written even when nothing matched, which sets them to zero.
			dataEntity.set("usedamount", expeapproveamount);
			dataEntity.set("oriusedamount", expeapprovecurramount);
			/**
			 * 成本控制金额
			 * 查询关联该合同的成本控制单
			 */
			
			expeapproveamount = BigDecimal.ZERO;
			// The accumulator is reused, so it is reset to zero above before the cost estimate
			// totals are built.
			QFilter costexpFilter = new QFilter("expenseentryentity.wbsrcbillid", "=", id).and(new QFilter("billstatus", "in", Lists.newArrayList('B','C','E','F','G')));
			costexpFilter.and(new QFilter("expenseentryentity.wbsrcbilltype", "=", "er_contractbill"));
			// Appends wbsrcbilltype to the same selector, so the cost estimate load also returns
			// the entry source type used by the filter below.
			selectPropties += ",expenseentryentity.wbsrcbilltype";
			DynamicObject[] costexpcoll = BusinessDataServiceHelper.load("er_costestimatebill", selectPropties, new QFilter[] {costexpFilter});
			// A second, separate query finds cost estimate bills that list this contract in a
			// contract entry.
			QFilter costconFilter = new QFilter("contractentry.contractsid", "=", id).and(new QFilter("billstatus", "in", Lists.newArrayList('B','C','E','F','G')));
			String conPropties = "id,contractentry.contractsid,contractentry.contractwriteoff,contractentry.contractcurrwriteoff";
			DynamicObject[] costconcoll = BusinessDataServiceHelper.load("er_costestimatebill", conPropties, new QFilter[] {costconFilter});
			
			// A bill can match through one entry while holding other entries, so only entries
			// whose source type is er_contractbill are summed here; their wbsrcbillid is not
			// compared with id again.
			for (int i = 0; i < costexpcoll.length; i++) {
				DynamicObject costbillObj = costexpcoll[i];
				DynamicObjectCollection dynamicObjectCollection = costbillObj.getDynamicObjectCollection("expenseentryentity");
				expeapproveamount = expeapproveamount.add((BigDecimal)dynamicObjectCollection.stream().filter(v -> "er_contractbill".equals(v.getString("wbsrcbilltype"))).map(entryentity -> {return entryentity.getBigDecimal("expeapprovecurramount");}).reduce((a ,b) -> a.add(b)).orElse(BigDecimal.ZERO));
			}
			// Only contract entries whose contractsid equals id add their contractcurrwriteoff. A
			// bill that matches both queries contributes through both loops; expense entries of
			// 200 plus a write-off of 30 give 230.
			for (int i = 0; i < costconcoll.length; i++) {
				DynamicObject costconObj = costconcoll[i];
				DynamicObjectCollection dynamicObjectCollection = costconObj.getDynamicObjectCollection("contractentry");
				for (int j = 0; j < dynamicObjectCollection.size(); j++) {
					DynamicObject condynamicObject = dynamicObjectCollection.get(j);
					Long contractsid = (Long) condynamicObject.get("contractsid");
					if (contractsid.compareTo(id) == 0) {
						expeapproveamount = expeapproveamount.add( (BigDecimal) condynamicObject.get("contractcurrwriteoff"));
					}
				}
			}
			// The combined total is written even when both queries return nothing, which sets the
			// field to zero.
			dataEntity.set("costimateamount", expeapproveamount);
			expeapproveamount = BigDecimal.ZERO;
		}
    }
	
	
	
}
