/*
 * When an expense claim bill is audited, writes confirmation results back to related records. This
 * applies to er_checking_exp_list or any form whose metadata parent chain reaches it. Each audited
 * bill is reloaded and confirmamount is set to the sum of totalamount over the confirmed entries.
 * Each order's "1"/"0" confirmation flag goes to deptconfirm on the er_allorderbill records, which
 * are reached through er_vehiclecheckingbill.allorderbase. The er_vehiclebill records with the
 * same ordernum are pointed at those orders. The saves run once per audited bill.
 */
package kd.fi.er.opplugin.trip.dailybiz;

import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.er.business.utils.ErCommonUtils;

/**
 * 支出报账单审核操作
 */
public class ErCheckingExpListWriteBackOp extends AbstractOperationServicePlugIn {

	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		List<String> fieldKeys = e.getFieldKeys();
		fieldKeys.add("billno");
		fieldKeys.add("ordernum");
	}

	@Override
	public void afterExecuteOperationTransaction(AfterOperationArgs e) {
		String entityNumber = "";
		String operateKey = "";

		IDataEntityType billEntityType = this.billEntityType;
		BillEntityType mainType = null;
		if (billEntityType instanceof BillEntityType) {
			mainType = ((BillEntityType) billEntityType);
		}
		if (mainType != null) {
			entityNumber = mainType.getName();
		}
		// The form check runs before the key lookup, so other forms leave with no queries beyond
		// the metadata walk.
		if(!compareByGrade(entityNumber,"er_checking_exp_list")) return;

		Map<String, Object> opParameter = this.operateMeta;
		if (opParameter != null) {
			if (opParameter.get("key") != null) {
				operateKey = (String) opParameter.get("key");
			}
		}

		// Only "audit" is handled, and other keys fall through.
		switch (operateKey) {
			case "audit":
				DynamicObject[] dataEntities = e.getDataEntities();
				List<Object> billNos = Lists
						.newArrayListWithCapacity(dataEntities.length);
				for (DynamicObject dataEntity : dataEntities) {
					billNos.add(dataEntity.get("billno"));
				}

				DynamicObject[] expCheckingList = BusinessDataServiceHelper.load("er_checking_exp_list",
														"entryentity,id,entryentity.ordernum,entryentity.isconfirm,entryentity.totalamount,confirmamount",
														new QFilter[]{new QFilter("billno", QCP.in,billNos)});
				for (DynamicObject dynamicObject : expCheckingList) {
					DynamicObjectCollection entryentity = dynamicObject.getDynamicObjectCollection("entryentity");
					Set<String> orderNums = new HashSet<>();
					Map<String, String> orderIsConfirmMap = new HashMap<>(entryentity.size());
					BigDecimal confirmAmount = BigDecimal.ZERO;
					for(DynamicObject object : entryentity) {
						// A null ordernum becomes "", so it is collected and filtered like any
						// other number.
						String orderNum = object.get("ordernum") == null ? "" : object.get("ordernum").toString();
						orderNums.add(orderNum);
						String isconfirm = object.getString("isconfirm");
						// Only the exact string "true" counts as confirmed. For example, entries A
						// (confirmed, 100), B (not confirmed, 50) and C (confirmed, 30) give
						// confirmAmount 130 and flags A=1, B=0, C=1. If two entries share an
						// ordernum, the later entry's flag wins, but each confirmed amount is
						// still added.
						if (StringUtils.isNotEmpty(isconfirm) && isconfirm.equals("true")) {
							orderIsConfirmMap.put(orderNum, "1");
							confirmAmount = confirmAmount.add(object.getBigDecimal("totalamount"));
						} else {
							orderIsConfirmMap.put(orderNum, "0");
						}
					}

					DynamicObjectCollection checkingBills = QueryServiceHelper.query("er_vehiclecheckingbill",
							"allorderbase,id,ordernum", new QFilter[] {new QFilter("ordernum", QCP.in,orderNums)});
					Set<Long> orderIds = new HashSet<>(checkingBills.size());
					Map<Long, String> checkingBillIsConfirmMap = new HashMap<>(orderIsConfirmMap.size());
					for (DynamicObject checkingBill : checkingBills) {
						Long orderId = ErCommonUtils.getPk(checkingBill.get("allorderbase"));
						orderIds.add(orderId);
						// The flag is keyed by order id. It is null when the checking bill's
						// ordernum was not collected from the entries.
						checkingBillIsConfirmMap.put(orderId, orderIsConfirmMap.get(checkingBill.getString("ordernum")));
					}

					DynamicObject[] orderBills = BusinessDataServiceHelper.load("er_allorderbill",
							"deptconfirm,id,ordernum", new QFilter[] {new QFilter("id",QCP.in,orderIds)});
					Map<String, Long> orderNumMap = new HashMap<>(orderBills.length);
					for (DynamicObject orderBill : orderBills) {
						// An order reached through no checking bill gets a null deptconfirm.
						orderBill.set("deptconfirm", checkingBillIsConfirmMap.get(orderBill.getLong("id")));
						orderNumMap.put(orderBill.getString("ordernum"), orderBill.getLong("id"));
					}

					DynamicObject[] vehicleBills = BusinessDataServiceHelper.load("er_vehiclebill",
								"allorderbase,id,ordernum", new QFilter[] {new QFilter("ordernum", QCP.in,orderNums)});

					for (DynamicObject vehicleBill : vehicleBills) {
						// A vehicle bill whose ordernum matches no loaded order has its
						// allorderbase_id set to null.
						vehicleBill.set("allorderbase_id", orderNumMap.get(vehicleBill.getString("ordernum")));
					}
					// The bill, the orders and the vehicle bills are updated separately on each
					// pass of the loop.
					dynamicObject.set("confirmamount", confirmAmount);
					SaveServiceHelper.update(dynamicObject);
					SaveServiceHelper.update(orderBills);
					SaveServiceHelper.update(vehicleBills);
				}
				break;
			default:
				break;
		}
	}

	/**
	 * Returns true when formId equals the target or when a parent in its form metadata chain does.
	 * The lookup climbs through parentid.number recursively and stops with false once no metadata
	 * is found. A "_mob" form with no metadata of its own is retried under the name with "_mob"
	 * removed.
	 */
	private boolean compareByGrade(String formId, String compareFormId){
		if(formId.equals(compareFormId)){
			return true;
		}
		DynamicObject formmeta = BusinessDataServiceHelper.loadSingleFromCache("bos_formmeta", "id,parentid.number", new QFilter[]{
				new QFilter("number","=",formId)
		});
		if(null == formmeta && formId.endsWith("_mob")){
			// replace strips every "_mob" in the name, not only the suffix.
			formmeta = BusinessDataServiceHelper.loadSingleFromCache("bos_formmeta", "id,parentid.number", new QFilter[]{
					new QFilter("number","=",formId.replace("_mob",""))
			});
		}

		if(null != formmeta){
			return compareByGrade(formmeta.getString("parentid.number"),compareFormId);
		}
		return false;
	}
}
