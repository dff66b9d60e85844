/*
 * Handles imported project budget bills. Head data goes to the base class's shared handling. Entry
 * handling first runs the base step, then checks each expense row when the detail type is
 * biztype_applybill. When the company's unit show type is HEAD, it copies the head unit fields
 * onto each row. It then fills derived head amounts in dataMap. A failed check returns its message
 * at once; otherwise the base step's result is returned.
 */
package kd.fi.er.opplugin.publicbiz.bill.importhandle;

import com.alibaba.fastjson.JSONArray;

import java.math.BigDecimal;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.business.utils.SystemParamterUtil;
import kd.fi.er.common.sysparam.UnitShowTypeEnum;

/** 
 * 项目预算单 导入处理
 */
public class ProjectBillImportHandle extends ErPubBillInitImportBaseHandle {


	@Override
	protected String handleCustomHeadData(Map<String,Object> dataMap) {

		return super.handleHeadDataForProjectOrEstimateBill(dataMap);
	}
	
	@SuppressWarnings({"unchecked","deprecation"})
    @Override
    protected String handleCustomEntryData(Map<String,Object> dataMap) {
    	// The base step runs first and its result is kept; it is returned only if no row fails a
    	// check below.
    	String handleEntryDataForProjectOrEstimateBill = super.handleEntryDataForProjectOrEstimateBill(dataMap);
    	
    	String detailtype = (String)dataMap.get("detailtype");
    	
    	//金额校验：核定金额不能小于税额，申请金额需大于0
   	 	JSONArray expenseEntry = (JSONArray)dataMap.get("expenseentryentity");
   	 	
   	 	//获取系统参数
   	 	Object company = dataMap.get("company");
		boolean isUnitShowHead = false;
		// The unit show type is looked up only when company is a map that has an id; a null key
		// from getPk is looked up as 0L.
		if (null != company && company instanceof Map && null != ((Map<?, ?>) company).get("id")) {
			Long companyId = ErCommonUtils.getPk(((Map<?, ?>) company).get("id"));
			UnitShowTypeEnum type = SystemParamterUtil
					.getUnitShowTypes(companyId == null ? 0L : companyId);
			if (null != type) {
				if ( UnitShowTypeEnum.HEAD == type){
					isUnitShowHead =  true;
				}
			}
		}
		
   	 	// A failing row returns at once, so rows before it may already have had their unit fields
   	 	// replaced.
   	 	for(int i = 0;i < expenseEntry.size(); i++) {
   	 		Map<String, Object> row = (Map<String, Object>) expenseEntry.get(i);
			//核定金额不能小于税额，申请金额需大于0
			if("biztype_applybill".equals(detailtype)) {
				BigDecimal taxamount = getBigDecimal(row, "taxamount");
				BigDecimal expeapproveamount = getBigDecimal(row, "expeapproveamount");
				// Checked only when both amounts are present: an approved amount of 80 with a tax
				// of 100 is rejected, while equal amounts pass.
				if (expeapproveamount != null && taxamount != null && expeapproveamount.compareTo(taxamount) < 0) {
					return ResManager.loadKDString("核定金额不能小于税额。", "ProjectBillImportHandle_1",
							"fi-er-opplugin", new Object[] {});
				}
				
				 BigDecimal expenseamount = getBigDecimal(row, "expenseamount");
				 // A zero or negative applied amount is rejected; a missing one is not checked.
				 if(expenseamount != null &&  expenseamount.compareTo(BigDecimal.ZERO) <= 0) {
					 return  ResManager.loadKDString("申请金额需大于0。", "ProjectBillImportHandle_2",
								"fi-er-opplugin", new Object[] {});
				 }
			}
			if(isUnitShowHead) {//单头显示，明细单位重新赋值
				row.put("entrywltype", dataMap.get("wltype"));
				row.put("entrywlunit", dataMap.get("wlunit"));
			}
			
			//计算新增的字段值
	   	 	BigDecimal nonpayamount = getBigDecimal(dataMap, "nonpayamount");
			if(nonpayamount == null) {
				nonpayamount = BigDecimal.ZERO;
			}
			BigDecimal payamount = getBigDecimal(dataMap, "payamount");
			if(payamount == null) {
				payamount = BigDecimal.ZERO;
			}
			BigDecimal approveamount =  getBigDecimal(dataMap, "approveamount");
			if(approveamount == null) {
				approveamount = BigDecimal.ZERO;
			}
			BigDecimal costimateamount = getBigDecimal(dataMap, "costimateamount");
			if(costimateamount == null) {
				costimateamount = BigDecimal.ZERO;
			}
			BigDecimal contractamount = getBigDecimal(dataMap, "contractamount");
			if(contractamount == null) {
				contractamount = BigDecimal.ZERO;
			}
			// With approveamount 1000, contractamount 300, payamount 200, costimateamount 100 and
			// nonpayamount 50, this gives cancontractamount 700, notpayamount 1000-200-100-300 =
			// 400 and availableamount 350.
			BigDecimal cancontractamount = approveamount.subtract(contractamount); 			/**可签约金额 = 审批金额 - 合同占用金额*/
			
			BigDecimal notpayamount = (approveamount.subtract(payamount)).subtract(costimateamount).subtract(contractamount); /**未付款金额= (审批金额 - 付款金额) - 成本控制金额 - 合同占用金额*/
			
			BigDecimal availableamount = notpayamount.subtract(nonpayamount); 				/**可用金额 = 未付款金额 - nonpayamount*/
			
			dataMap.put("nonpayamount", nonpayamount);
			dataMap.put("payamount", payamount);
			dataMap.put("costimateamount", costimateamount);
			dataMap.put("contractamount", contractamount);
			dataMap.put("cancontractamount", cancontractamount);
			dataMap.put("notpayamount", notpayamount);
			dataMap.put("availableamount", availableamount);
		}
		
    	return handleEntryDataForProjectOrEstimateBill;
	}
	
	/**
	 * Returns null for an absent field and otherwise parses the value's text, so both numbers and
	 * numeric strings work. Any parse failure, such as "abc", becomes a KDBizException with the
	 * amount-format message.
	 */
	private BigDecimal getBigDecimal(Map<String, Object> row, String fieldName) {
		try {
			Object val = row.get(fieldName);
			if (val == null)
				return null;
			return new BigDecimal(val.toString());
		} catch (Exception e) {
			throw new KDBizException(ResManager.loadKDString("请检查金额输入格式是否正确。", "ErPubBillInitImportBaseHandle_28",
					"fi-er-opplugin", new Object[] {}));
		}
	}

}
