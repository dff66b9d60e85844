/*
 * Prepares trip request bills before they are saved. For each bill it runs the common
 * redundancy-field handling and defaults empty entry traveler lists from the applier. It then
 * passes the bill with its trip entries to TripReqBillUtil.setMultiTravelers.
 */
package kd.fi.er.opplugin.web;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.er.business.servicehelper.CommonServiceHelper;
import kd.fi.er.business.utils.BillRelateUtils;
import kd.fi.er.business.utils.TripReqBillUtil;

import org.apache.commons.lang3.StringUtils;

/**
 * 差旅申请单保存前处理
 */
public class TripRequestSaveOp extends AbstractOperationServicePlugIn {

	private static Log logger = LogFactory.getLog(TripRequestSaveOp.class);

	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		// origin, applier and travelers are read by the entry loop in
		// beforeExecuteOperationTransaction.
		List<String> fieldKeys = e.getFieldKeys();
		fieldKeys.add("origin");
		fieldKeys.add("applier");
		fieldKeys.add("travelers");
		fieldKeys.add("company");
		fieldKeys.add("multitravelers");
		
	}
	
	@Override
	public void beforeExecuteOperationTransaction(BeforeOperationArgs args) {
		super.beforeExecuteOperationTransaction(args);
		DynamicObject[] dos = args.getDataEntities();

		// Runs before the save transaction starts, so changes made to each bill here are part of
		// what gets saved.
		for (DynamicObject dynamicObject : dos) {
			CommonServiceHelper.executeRedundancyField(dynamicObject);
			DynamicObjectCollection tripenrtys = dynamicObject.getDynamicObjectCollection("tripentry");

			// 单据来源为"3"且该行出行人为空时，以申请人作为该行出行人
			for (DynamicObject tripenrty : tripenrtys) {
				DynamicObject traveler = dynamicObject.getDynamicObject("applier");
				// origin and applier are header values, so every entry of a bill sees the same
				// condition. StringUtils.equals is null-safe, so a missing origin just skips the
				// default. Example: with origin "3" and an applier set, an entry with no travelers
				// gets the applier, while an entry that already lists travelers keeps them.
				if (StringUtils.equals(dynamicObject.getString("origin"), "3") && traveler != null) {
					// The applier collection is built before the emptiness check, and it is stored
					// only when the entry has no travelers.
					DynamicObjectCollection travelerSet = BillRelateUtils.generateMultiPropValue(tripenrty, null,
							"travelers", traveler);
					DynamicObjectCollection travelers = tripenrty.getDynamicObjectCollection("travelers");
					if (travelers == null || travelers.size() == 0) {
						tripenrty.set("travelers", travelerSet);
					}
				}
			}

			// Called after the loop so that it sees the entries whose travelers were just
			// defaulted.
			TripReqBillUtil.setMultiTravelers(dynamicObject, tripenrtys);
		}
	}
}
