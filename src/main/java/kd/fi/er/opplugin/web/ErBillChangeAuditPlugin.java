/*
 * Approves change bills that rewrite payer and counterparty details on the payment rows of earlier
 * expense bills. Validation blocks approval when a referenced source bill has a status other than
 * E or F and a nonzero built amount on a payment row. Inside the transaction, change rows are
 * grouped by the bill type they target, and the matching payment rows are loaded and overwritten
 * field by field through UPDATE_PROP_MAP before the bills are saved. Public reimbursement changes
 * also flow to downstream apply-pay bills found through the BOTP tracker.
 */
package kd.fi.er.opplugin.web;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.botp.runtime.BFRow;
import kd.bos.entity.botp.runtime.BFRowId;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.business.utils.ErEntityTypeUtils;
import kd.fi.er.business.utils.OperateUtils;

import org.apache.commons.lang.ArrayUtils;

public class ErBillChangeAuditPlugin extends AbstractOperationServicePlugIn {

	/**
	 * Maps each payment-row field to the change-row field holding its new value, e.g. payername is
	 * set from changepayername; Collectors.toMap would throw on a repeated key, and the result is
	 * read-only.
	 */
	public static final Map<String, String> UPDATE_PROP_MAP;
	static {
		Map<String, String> tamp = Arrays.stream(
				new String[][] { { "payertype", "changepayertype" }, { "supplier", "changesupplier" },
						{ "customer", "changecustomer" }, { "casorg", "changecasorg" }, { "payer", "changepayeer" },
						{ "payeraccount", "changepayeraccount" }, { "payeraccountname", "changepayeraccountname" },
						{ "payerbank", "changepayerbank" }, { "payername", "changepayername" } })
				.collect(Collectors.toMap(item -> item[0], item -> item[1]));
		UPDATE_PROP_MAP = Collections.unmodifiableMap(tamp);
	}

	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		super.onPreparePropertys(e);

		OperateUtils.addAllFields(e, this.billEntityType, this.operateMeta);
		// The validator reads seq from each original row for its error text, so seq must be loaded
		// explicitly.
		e.getFieldKeys().add("originalentry.seq");

	}

	static class InnerValidator extends AbstractValidator {

		@Override
		public void validate() {

			// Source ids from every bill's original rows are pooled per source type, so each type
			// costs one query; duplicate ids collapse in the set, and a sourcebillid that does not
			// parse as a long makes Long.valueOf throw.
			ExtendedDataEntity[] dataEntities = this.getDataEntities();
			// 按源单类型合并源单id
			Map<String, Set<Long>> idMap = Arrays.stream(dataEntities)
					.flatMap(dataEntity -> dataEntity.getDataEntity().getDynamicObjectCollection("originalentry")
							.stream())
					.collect(Collectors.groupingBy(row -> row.getString("sourcebilltype"),
							Collectors.mapping(row -> Long.valueOf(row.getString("sourcebillid")), Collectors.toSet())));
			// 获取状态不在E、F之内且已生成金额不为0的源单集合
			QFilter statusFilter = new QFilter("billstatus", "not in", Arrays.asList("E", "F"));
			statusFilter.and("accountentry.buildedamount", "!=", 0);
			Map<String, Set<String>> errorBillmap = new HashMap<>(idMap.size());
			for (Map.Entry<String, Set<Long>> entry : idMap.entrySet()) {
				QFilter qFilter = new QFilter("id", "in", entry.getValue());
				qFilter.and(statusFilter);
				DynamicObjectCollection bills = QueryServiceHelper.query(entry.getKey(), "billno, id",
						new QFilter[] { qFilter });
				// Ids are kept as strings so they can be compared directly with the sourcebillid
				// string read from each row below.
				errorBillmap.put(entry.getKey(), bills.stream().map(bill -> String.valueOf(bill.getLong("id")))
						.collect(Collectors.toSet()));
			}
			// 根据校验结果，进行对应提示
			String template = ResManager.loadKDString("审核失败。第%1$s行，单据%2$s，单据类型%3$s不符合变更要求，无法变更。",
					"ErBillChangeAuditPlugin_01", "fi-er-opplugin", new Object[0]);
			// Each offending original row adds its own message to its bill, e.g. rows with seq 1
			// and 3 pointing at a blocked bill give two errors on that bill; a type whose query
			// found nothing yields an empty set and no error.
			for (ExtendedDataEntity dataEntity : dataEntities) {
				DynamicObjectCollection entry = dataEntity.getDataEntity().getDynamicObjectCollection("originalentry");
				for (DynamicObject row : entry) {
					Set<String> errBillIdSet = errorBillmap.get(row.getString("sourcebilltype"));
					if (errBillIdSet != null && errBillIdSet.contains(row.getString("sourcebillid"))) {
						String errMsg = String.format(template, row.getString("seq"), row.getString("sourcebillno"),
								row.getString("sourcebilltype"));
						this.addErrorMessage(dataEntity, errMsg);
					}
				}
			}
		}
	}

	@Override
	public void onAddValidators(AddValidatorsEventArgs e) {
		super.onAddValidators(e);

		e.addValidator(new InnerValidator());

	}

	@Override
	public void beginOperationTransaction(BeginOperationTransactionArgs e) {
		super.beginOperationTransaction(e);
		
		DynamicObject[] data = e.getDataEntities();
		// 源头单据类型为key,分录的集合为value
		Map<String, List<DynamicObject>> typeMaps = Arrays.stream(data)
				.flatMap(billObj -> billObj.getDynamicObjectCollection("changeentry").stream())
				.collect(Collectors.groupingBy(changeRow -> changeRow.getString("changebilltype"),
						Collectors.mapping(changeRow -> changeRow, Collectors.toList())));
		
		// applyPayBillTableId is fetched from metadata at most once and reused across source
		// types. Once the index from apply-pay entry id to public reimbursement entry id is built,
		// it is also kept for the types that follow.
		Long applyPayBillTableId = 0L;
		Map<Long, Long> indexOfApplyPayAndPublicReim = null;
		for (Map.Entry<String, List<DynamicObject>> entry : typeMaps.entrySet()) {
			// Change rows are keyed by target payment-row id; when two change rows name the same
			// id, the first one wins.
			Map<Long, DynamicObject> entryIDMap = entry.getValue().stream().collect(Collectors.toMap(changeRow -> Long.valueOf(changeRow.getString("changeentryid")),changeRow -> changeRow,(existing,replacement) -> existing));
			
			QFilter qFilter = new QFilter(" accountentry.id", "in", entryIDMap.keySet());
			String srcBillEntityId = entry.getKey();
			DynamicObject[] bills = BusinessDataServiceHelper.load(srcBillEntityId,
					this.getQueryFields(srcBillEntityId), new QFilter[] { qFilter });
			
			if(ErEntityTypeUtils.isPublicReimburseBill(srcBillEntityId)) {
				// 对公报销单需找到下游的申请支付单一并处理
				String applyPayBillEntityId ="er_applypaybill";
				if(applyPayBillTableId.longValue() == 0L) {
					applyPayBillTableId = EntityMetadataCache.loadMainTableDefine("er_applypaybill").getTableId();
				}
				List<BFRow> publicReimBurseDownNodes = BFTrackerServiceHelper.loadTargetRowIds( "er_publicreimbursebill", Arrays.stream(bills).map(billObj -> billObj.getLong("id")).toArray(Long[]::new), OperateOption.create());
				indexOfApplyPayAndPublicReim = new HashMap<>(publicReimBurseDownNodes.size());
				List<Long> applyPayBillPks = new ArrayList<>(publicReimBurseDownNodes.size());
				
				for(BFRow publicReimBurseDownNode : publicReimBurseDownNodes) {
					BFRowId srcBFRow = publicReimBurseDownNode.getSId();
					BFRowId tgtBFRow = publicReimBurseDownNode.getId();
					
					// 只处理主表为申请支付单的下游行
					if(tgtBFRow.getMainTableId().compareTo(applyPayBillTableId) != 0) {
						continue;
					}
					applyPayBillPks.add(tgtBFRow.getBillId());
					
					// Maps the apply-pay entry id to the public reimbursement entry it came from.
					// For example, apply-pay entry 55 generated from entry 11 stores 55 to 11, so
					// the apply-pay row can later find the change row keyed by 11.
					indexOfApplyPayAndPublicReim.put(tgtBFRow.getEntryId(),srcBFRow.getEntryId());
				}
				if(!applyPayBillPks.isEmpty()) {
					DynamicObject[] applypayBills = BusinessDataServiceHelper.load(applyPayBillEntityId,
							this.getQueryFields(applyPayBillEntityId), 
							new QFilter[] { new QFilter("id", "in", applyPayBillPks)});
					// The apply-pay bills are appended so the same update loop below handles both
					// kinds of bill.
					bills = (DynamicObject[]) ArrayUtils.addAll(bills, applypayBills);
				}
			}
			Set<DynamicObject> changeBills = new HashSet<>(bills.length);
			// 对公报销单下游的申请支付单与其它单据分开保存
			Set<DynamicObject> changeBills_tmp = new HashSet<>(bills.length/2);
			for(DynamicObject bill: bills) {
				String entityId = bill.getDataEntityType().getName();
				DynamicObjectCollection accountEntry = bill.getDynamicObjectCollection("accountentry");
				List<DynamicObject> rows ;
				// 由对公报销单关联出的申请支付单
				boolean isPublicReimWithApplyPay = ErEntityTypeUtils.isApplyPayBill(entityId) && indexOfApplyPayAndPublicReim != null;
				if(isPublicReimWithApplyPay) {
					Map<Long, Long> finalIndexOfApplyPayAndPublicReim = indexOfApplyPayAndPublicReim;
					rows = accountEntry.stream().filter(entryRow -> finalIndexOfApplyPayAndPublicReim.containsKey(entryRow.getLong("id"))).collect(Collectors.toList());
				}else {
					rows = accountEntry.stream().filter(entryRow -> entryIDMap.containsKey(entryRow.getLong("id"))).collect(Collectors.toList());
				}
				for(DynamicObject row: rows) {
					long entryId = row.getLong("id");
					// 申请支付单分录映射回对公报销单分录id
					if(isPublicReimWithApplyPay) {
						entryId = indexOfApplyPayAndPublicReim.get(entryId);
					}
					DynamicObject changeInfo = entryIDMap.get(entryId);
					DataEntityPropertyCollection properties = row.getDataEntityType().getProperties();
					// A row with no change entry is left untouched and does not by itself mark its
					// bill for saving.
					if(changeInfo != null) {
						if(isPublicReimWithApplyPay) {
							changeBills_tmp.add(bill);
						}else {
							changeBills.add(bill);
						}
						for(Map.Entry<String,String> propEntry : UPDATE_PROP_MAP.entrySet() ) {
							if(!properties.containsKey(propEntry.getKey())) {
								continue;
							}
							Object  value = changeInfo.get(propEntry.getValue());
							// Reference values such as a supplier object are stored as their
							// primary key via ErCommonUtils.getPk; plain values are copied as
							// read.
							row.set(propEntry.getKey(), value instanceof DynamicObject ? ErCommonUtils.getPk(value) : value);
						}
					}
				}			
			}
			// Saving happens once per source type, with the apply-pay bills saved in a separate
			// call after the other bills.
			if(!changeBills.isEmpty()) {
				SaveServiceHelper.save(changeBills.toArray(new DynamicObject[0]));
			}
			if(!changeBills_tmp.isEmpty()) {
				SaveServiceHelper.save(changeBills_tmp.toArray(new DynamicObject[0]));
			}
		}
	}
	
	/**
	 * Every type loads the bill number, id and payer columns of accountentry. Public
	 * reimbursement, daily loan, prepay and apply-pay bills also load supplier, customer and
	 * casorg, while any other type gets only the base list.
	 */
	protected String getQueryFields(String billType) {
		String fields = "billno, id,accountentry.id, "
				+ "accountentry.payertype, accountentry.payer,"
				+ "accountentry.payername,accountentry.payeraccount,"
				+ "accountentry.payeraccountname,accountentry.payerbank";
		switch (billType) {
		case "er_publicreimbursebill":
		case "er_dailyloanbill":
		case "er_prepaybill":
		case "er_applypaybill":
			return fields+", accountentry.supplier,accountentry.customer, accountentry.casorg";
		default: return fields;
		}
	}
}
