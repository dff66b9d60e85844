/*
 * When expense claim bills are deleted, it resets the "pushed to expense claim" flag on their
 * orders. For each deleted bill, it looks up an order in the form named by the bill's formid for
 * each entry's ordernum, sets pushcheckingexplist to "0", and saves those orders once per bill.
 */
package kd.fi.er.opplugin.trip.dailybiz;

import com.google.common.collect.Lists;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * @Description 支出报账单删除，反写订单关联支出报账单字段
 * 更新订单"是否已下推支出报账" 字段值
 **/

public class ErCheckingExpListDeleteOp extends AbstractOperationServicePlugIn {

	/**
	 * The entries, their ordernum and formid must be loaded because they are read after the bill
	 * is deleted.
	 */
	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e){
		List<String> preparePropertys = e.getFieldKeys();
		preparePropertys.add("entryentity");
		preparePropertys.add("entryentity.ordernum");
		preparePropertys.add("formid");
	}

	@Override
	public void endOperationTransaction(EndOperationTransactionArgs e) {
		// The write-back runs only for the "delete" key, and only after the deletion has run
		// within the transaction.
		super.endOperationTransaction(e);
		// 删除后，将分录中订单的"是否已下推支出报账"字段置为 "0"
		if("delete".equals(e.getOperationKey())) {
			DynamicObject[] dataEntities = e.getDataEntities();
			if(null == dataEntities){
				return;
			}
			for(DynamicObject dataEntity : dataEntities){
				DynamicObjectCollection entryentitys = dataEntity.getDynamicObjectCollection("entryentity");
				if(null == entryentitys){
					continue;
				}
				String formid = dataEntity.getString("formid");
				List<DynamicObject> dynamicObjects = Lists.newArrayListWithExpectedSize(entryentitys.size());
				for(DynamicObject entryentity : entryentitys){
					// Each entry costs one query. An entry whose ordernum matches no order is
					// skipped.
					DynamicObject order = BusinessDataServiceHelper.loadSingle(formid,"id,ordernum,pushcheckingexplist", new QFilter[]{
							new QFilter("ordernum","=",entryentity.getString("ordernum"))
					});
					if(null == order){
						continue;
					}

					order.set("pushcheckingexplist","0");
					dynamicObjects.add(order);

				}

				// The save is skipped for a bill whose entries matched no order.
				if(null == dynamicObjects || dynamicObjects.isEmpty()){
					continue;
				}
				SaveServiceHelper.save(dynamicObjects.toArray(new DynamicObject[dynamicObjects.size()]));

			}
		}
	}
}
