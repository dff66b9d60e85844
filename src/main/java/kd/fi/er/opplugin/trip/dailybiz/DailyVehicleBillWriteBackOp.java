/*
 * After an operation on er_dailyvehiclebill, writes an audit status text to the er_allorderbill
 * records whose oabillnum matches the bills' numbers. Audit writes the approved text and unaudit
 * writes the not-approved text. Before the orders are loaded, any bill number that also exists as
 * an er_tripreqbill number is removed from the list.
 */
package kd.fi.er.opplugin.trip.dailybiz;

import com.google.common.collect.Lists;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.CollectionUtils;

/**
 * @description: 日常用车申请操作插件
 */
public class DailyVehicleBillWriteBackOp extends AbstractOperationServicePlugIn {
	private static final Log logger = LogFactory
			.getLog(DailyVehicleBillWriteBackOp.class);

	/**
	 * billno is the only field read after the operation.
	 */
	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		List<String> fieldKeys = e.getFieldKeys();
		fieldKeys.add("billno");
	}

	@Override
	public void afterExecuteOperationTransaction(AfterOperationArgs e) {
		String entityNumber = "";
		String operateKey = "";

		// If the entity type is not a BillEntityType, entityNumber stays empty and the switch
		// below does nothing.
		IDataEntityType billEntityType = this.billEntityType;
		BillEntityType mainType = null;
		if (billEntityType instanceof BillEntityType) {
			mainType = ((BillEntityType) billEntityType);
		}
		if (mainType != null) {
			entityNumber = mainType.getName();
		}

		// The operation key comes from the "key" entry of operateMeta and defaults to empty.
		Map<String, Object> opParameter = this.operateMeta;
		if (opParameter != null) {
			if (opParameter.get("key") != null) {
				operateKey = (String) opParameter.get("key");
			}
		}

		switch (entityNumber) {
		case "er_dailyvehiclebill":
			this.handleBillAuditStatus(e, operateKey);
			break;
		default:
			break;
		}

	}

	/**
	 * 审核或反审核时修改关联订单的审核状态为审核通过/审核未通过
	 */
	private void handleBillAuditStatus(AfterOperationArgs e,
			String operateKey) {
		DynamicObject[] dataEntities = e.getDataEntities();
		List<Object> billNos = Lists
				.newArrayListWithCapacity(dataEntities.length);
		for (DynamicObject dataEntity : dataEntities) {
			billNos.add(dataEntity.get("billno"));
		}
		logger.info("Line 69 当前操作单据编号" + billNos);
		// billNos is shortened in place, so the order query below uses only the numbers that
		// remain.
		judgeIsTripReqBill(billNos);
		// 查询当前单据关联的所有订单 所有单据统一处理
		DynamicObject[] bills = BusinessDataServiceHelper
				.load("er_allorderbill", "billauditstatus,oabillnum",
						new QFilter[] {
								new QFilter("oabillnum", QCP.in, billNos) });

		// Any other key leaves the orders unchanged, but they are still passed to update.
		switch (operateKey) {
		case "audit":
			for (DynamicObject bill : bills) {
				// The stored status is the localized text returned by loadKDString, not a code.
				bill.set("billauditstatus",
						ResManager.loadKDString("审核通过", "AbstractOrderDao_1",
								"fi-er-business"));
			}
			break;
		case "unaudit":
			for (DynamicObject bill : bills) {
				bill.set("billauditstatus",
						ResManager.loadKDString("审核未通过",
								"AbstractOrderDao_2", "fi-er-business"));
			}
			break;
		default:
			break;
		}
		SaveServiceHelper.update(bills);
	}

	/**
	 * 移除属于出差申请单的单据编号
	 */
	private void judgeIsTripReqBill(List<Object> billNos) {
		DynamicObjectCollection reqBills = QueryServiceHelper.query(
				"er_tripreqbill", "id,billno",
				new QFilter[] { new QFilter("billno", QCP.in, billNos) });
		if (CollectionUtils.isEmpty(reqBills)) {
			return;
		}
		// 先收集再统一移除，防止遍历时修改集合报异常
		List<Object> needRemoveBillNo = Lists
				.newArrayListWithCapacity(billNos.size());
		for (int i = 0; i < reqBills.size(); i++) {
			DynamicObject dynamicObject = (DynamicObject) reqBills.get(i);
			// removeAll later drops every occurrence of each matched number.
			if (billNos.contains(dynamicObject.get("billno"))) {
				needRemoveBillNo.add(dynamicObject.get("billno"));
			}
		}

		if (CollectionUtils.isNotEmpty(needRemoveBillNo)) {
			billNos.removeAll(needRemoveBillNo);
		}
	}
}
