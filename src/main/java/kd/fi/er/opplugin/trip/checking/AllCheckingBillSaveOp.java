/*
 * After summary checking rows are saved, copies their isreconciliation and vouchernum values back
 * onto the individual checking bills they reference. Each row names its source through
 * checkingformid and checkingid. The source bill is loaded with only id and the copied fields,
 * updated, and then all source bills are saved in one batch.
 */
package kd.fi.er.opplugin.trip.checking;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

import org.apache.commons.lang.StringUtils;

public class AllCheckingBillSaveOp extends AbstractOperationServicePlugIn {
	private static final Log logger = LogFactory.getLog(AllCheckingBillSaveOp.class);

	/**
	 * Serves both as the list of fields copied back and, with id, as the select list used to load
	 * each source bill.
	 */
	protected static final String[] reverseProps = {
			"isreconciliation",
			"vouchernum"
	};

	@Override
	public void endOperationTransaction(EndOperationTransactionArgs e) {
		super.endOperationTransaction(e);
		saveDetailCheckingBill(e);
	}

	/**
	 * 反向更新对账单据对账状态和凭证号码
	 * @param e
	 */
	private void saveDetailCheckingBill(EndOperationTransactionArgs e) {
		logger.info("save detail checking bill begin");

		DynamicObject[] dataEntities = e.getDataEntities();

		String checkingSelectStr = "id," + StringUtils.join(reverseProps, ",");

		// The property collection of the first entity's type decides, for every entity, which of
		// the fields are copied.
		IDataEntityType dataEntityType = dataEntities[0].getDataEntityType();

		DataEntityPropertyCollection properties = dataEntityType.getProperties();

		List<DynamicObject> checkingBills = new ArrayList<>();

		for (DynamicObject dataEntity : dataEntities) {
			String checkingFormId = dataEntity.getString("checkingformid");
			String checkingId = dataEntity.getString("checkingid");//就是各个对账单据的ID
			// A row missing either the form id or the bill id cannot locate its source, so it is
			// logged and skipped.
			if (StringUtils.isBlank(checkingFormId) || StringUtils.isBlank(checkingId)) {
				logger.info("save detail checkingbill error.");
				continue;
			}

			logger.info("save detail checkingbill:" + checkingId);
			//来源单据id
			long checkingIdLong = Long.valueOf(checkingId);
			//查询来源单据
			DynamicObject detailCheckingBill = BusinessDataServiceHelper.loadSingle(checkingIdLong, checkingFormId, checkingSelectStr);

			for (String reverseProp : reverseProps) {
				// A field is copied only if this entity type defines it; otherwise the source bill
				// keeps its loaded value.
				if (properties.get(reverseProp) != null) {
					//需要反向的字段，更新值
					detailCheckingBill.set(reverseProp, dataEntity.get(reverseProp));
				}
			}
			//来源单据，加入缓存后，批量保存
			checkingBills.add(detailCheckingBill);
		}
		//有数据才保存
		if (!checkingBills.isEmpty()) {
			SaveServiceHelper.save(checkingBills.toArray(new DynamicObject[checkingBills.size()]));
		}
		logger.info("save detail checking bill end");
	}
}
