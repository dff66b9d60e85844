/*
 * Asks the CHAILVYIHAO trip service to unaudit meeting and entertainment apply bills, and blocks
 * the unaudit when the service does not report success. Nothing is checked unless that supplier's
 * server is enabled. For each bill whose company has the meeting-to-trip parameter on, the bill
 * number and the unaudit message from the operation option are sent through
 * T_UnauditMettOrEntertain. An error is added when the first result map is missing or lacks
 * success=true.
 */
package kd.fi.er.validator.trip.dailybiz;

import com.alibaba.fastjson.JSON;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.er.business.trip.supplier.Supplier;
import kd.fi.er.business.trip.util.TripCommonUtil;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.business.utils.SystemParamterUtil;

/**
 * 费用申请单反审核校验 - 检查是否存在商旅订单
 */
public class DailyApplyCheckOrderValidator extends AbstractValidator {

	private static final Log logger = LogFactory.getLog(DailyApplyCheckOrderValidator.class);
	@Override
	public void validate() {
		//判断服务商是否启用
		Boolean isEnble = TripCommonUtil.isEnbleServer(Supplier.CHAILVYIHAO.name());
		// With the server disabled, no bill in the batch is checked, so every bill passes this
		// validator.
		if(!isEnble) {
			logger.info("商旅集成,服务商未启用，费用申请单反审核校验未执行");
			return;
		}
		
		ExtendedDataEntity[] dataEntities = getDataEntities();
		// The unaudit message comes from the "msg" option variable, defaulting to an empty string,
		// and the same value is sent for every bill in the batch.
		String unauditmsg = getOption().getVariableValue("msg", "");
		for (ExtendedDataEntity dataEntity : dataEntities) {
			DynamicObject dynamicObject = dataEntity.getDataEntity();
			Object companyId = dynamicObject.get("company");
			// A null company or a switched-off parameter falls to the else branch, which only logs
			// and adds no error.
			if(companyId != null && SystemParamterUtil.getMeettingToTrip(ErCommonUtils.getPk(companyId))) {
				String reimbursetype = dynamicObject.getString("reimbursetype");
				logger.info("费用申请单反审核校验_申请类型："+reimbursetype + "反审核意见为：" + unauditmsg);
				// Only these two reimbursetype values reach the supplier; any other type passes
				// without a call.
				if("meetting".equals(reimbursetype) || "entertainment".equals(reimbursetype)){
					Map<String, Object> params = new HashMap<>();
					params.put("billno", dynamicObject.getString("billno"));
					params.put("unauditmsg", unauditmsg);
					//反审核
			        Object list = TripCommonUtil.invoke(Supplier.CHAILVYIHAO.getValue(), "er_dailyapplybill", null, "T_UnauditMettOrEntertain", params );
			        logger.info("DailyApplyCheckOrderValidator" + JSON.toJSONString(list));
					// A null or non-List result adds no error, so the bill passes.
					if (null != list && list instanceof List) {
						List<Map<String, Object>> ls = (List<Map<String, Object>>)list;
						Map<String, Object> result = ls.get(0);
						// Only the first map is read, and a missing success key counts as false,
						// so both {success=false} and {} add the error.
						if (null == result || !(Boolean) result.getOrDefault("success", Boolean.FALSE)) {
							addErrorMessage(dataEntity, ResManager.loadKDString("已在差旅壹号预订，存在商旅订单，无法反审核。", "DailyApplyCheckOrderValidator_0",
								"fi-er-opplugin", new Object[0]));
						}
					}
				}
			}else {
				logger.info("费用申请单同步,会议费、招待费未开启商旅预订");
			}
		}
	}
}
