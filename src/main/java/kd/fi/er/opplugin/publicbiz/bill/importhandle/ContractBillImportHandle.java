/*
 * Prepares imported contract ledger rows for the shared import base. The head step checks the
 * imported bill status and then forces it to F. It runs the project type check and the contract
 * head handling, and sets fixed values for detail type, change type and the import flag. Entry
 * rows are passed to ContractUtil, whose result is returned as is.
 */
package kd.fi.er.opplugin.publicbiz.bill.importhandle;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.er.business.pub.ContractUtil;
import kd.fi.er.business.pub.PublicBillUtil;
import kd.fi.er.common.ErBillStatusEnum;

/** 
 * 合同台账单初始化导入处理
 * 
 *
 */
public class ContractBillImportHandle  extends ErPubBillInitImportBaseHandle{
	
	private static Log logger = LogFactory.getLog(ContractBillImportHandle.class);
	
	/**
	 * Only these two statuses are accepted from the import file.
	 */
	private static final List<Object> billstatuslist=Arrays.asList("F","G");
	
	@SuppressWarnings("unchecked")
	@Override
	protected String handleCustomHeadData(Map<String, Object> dataMap) {
		logger.info("ContractBillImportHandle.handleCustomHeadData>>>>>>>>>>>>>>>>>>>>>合同台账单开始导入单头数据>>>>>>>>>>");
		// When no status is given, the checks are skipped and the bill still defaults to F below.
		if (dataMap.get("billstatus")!= null) {
			// An unaccepted status returns a message string instead of null, so the head handling
			// stops here.
			if (!(billstatuslist.contains(dataMap.get("billstatus")))) {
				return ResManager.loadKDString("单据状态只能为执行中。", "ContractBillImportHandle_0",
						"fi-er-opplugin", new Object[] {});
			}
			// Status G with no head_paydate throws an exception rather than returning a message.
			if (ErBillStatusEnum.G.toString().equals(dataMap.get("billstatus"))&&dataMap.get("head_paydate")==null) {
					throw new KDBizException(
							ResManager.loadKDString("合同单为已付款状态，付款日期不能为空。", "ContractBillImportHandle_1",
									"fi-er-opplugin", new Object[] {}));
								}
		
		}
		
		// Any accepted status, G included, is stored as F.
		dataMap.put("billstatus", "F");
		
		PublicBillUtil.checkProjecttype(dataMap);
		
		ContractUtil.handleHeadDataForContractBill(dataMap);
		
		dataMap.put("detailtype", "biztype_applybill");
		//变更类型默认为 A
		dataMap.put("changetype", "A");
		//标识位是导入单据
		dataMap.put("isimport", "1");
		logger.info("ContractBillImportHandle.handleCustomHeadData>>>>>>>>>>>>>>>>>>>>>合同台账单初始化单头数据结束>>>>>>>>>>");					
		return null;
	}

	@Override
	protected String handleCustomEntryData(Map<String, Object> dataMap) {
		logger.info("handleCustomEntryData>>>>>>>>>>>>>>>合同台账单初始化签约方分录>>>>>>>>>>>>>>>>");
		return ContractUtil.handleExpEntryDataForContractBill(dataMap);
	}
	

}
