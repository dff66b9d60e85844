/*
 * Adds a validator that asks an EAS system, through the ISC integration helpers, to check expense
 * budget for each bill in the operation. All bill fields are loaded first so that the target JSON
 * can be built from the whole bill. For each bill, the JSON is built, a connection config is
 * looked up and the facade method checkEASBillBudget is called. Any failure becomes an error on
 * that bill, and the loop moves on to the next bill.
 */
package kd.fi.er.ext.opplugin.checkeasbudget;

import com.google.common.collect.Maps;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.er.business.isc.IscHelper;
import kd.fi.er.business.servicehelper.ErExceptionServiceHelper;
import kd.fi.er.business.utils.OperateUtils;

/**
 * 单据提交前，EAS集成进行费用预算检查。
 */
@Deprecated
public class SubmitBillCheckEASBudgetOp extends AbstractOperationServicePlugIn {
	private static final Log logger = LogFactory.getLog(SubmitBillCheckEASBudgetOp.class);
	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		super.onPreparePropertys(e);
		// Adds every field of the bill type to the loaded properties so the JSON builder can read
		// any of them.
		OperateUtils.addAllFields(e, this.billEntityType, this.operateMeta);
	}
	
	@Override
	public void onAddValidators(AddValidatorsEventArgs e) {
		super.onAddValidators(e);
		e.addValidator(new AbstractValidator(){
			@Override
			public void validate() {
				ExtendedDataEntity[] billEntitys = this.getDataEntities();
				for (ExtendedDataEntity billEntity : billEntitys) {
					DynamicObject srcBill = billEntity.getDataEntity();
					//获取EAS集成的ISC单据编号
                    String number = IscHelper.getEasBgIscNumber(srcBill);
			        String targetJson = "";
                    try {
                        targetJson = IscHelper.buildTargetBillJson(srcBill,number);
					}
					catch (KDBizException e) {
						this.addErrorMessage(billEntity, e.getMessage());
						continue;
					}catch(RuntimeException e){
                        SubmitBillCheckEASBudgetOp.logger.info("EAS集成,预算检查失败:获取目标系统连接超时,异常信息为:"+e.getMessage());
                        this.addErrorMessage(billEntity,ResManager.loadKDString("预算检查失败：获取目标系统连接超时，请联系管理员。","SubmitBillCheckEASBudgetOp_0","fi-er-opplugin",new Object[0]));
						continue;
                    }											
					try {
						Map<String, Object> linkMap = Maps.newHashMap();
						linkMap = IscHelper.getErLinkMap();
						// The expense-side link config is tried first, then the config for this
						// ISC number. The budget call is made only when one of them is non-empty.
						if (linkMap == null || linkMap.size() < 1) {//再从集成中取
							linkMap = IscHelper.getIscLinkMap(number);
						}
						if (linkMap == null || linkMap.size() < 1) {//两个都为空
							this.addErrorMessage(billEntity, ResManager.loadKDString("预算检查失败：未获取到目标系统连接配置信息，请联系管理员。","SubmitBillCheckEASBudgetOp_1","fi-er-opplugin",new Object[0]));
							continue;
						}	
						// The result is not read; a check fails only when this call throws.
						IscHelper.doEASFacade("checkEASBillBudget", targetJson);
					}catch (Exception e) {
						String detail =	ErExceptionServiceHelper.getStackTrace(e);
                        SubmitBillCheckEASBudgetOp.logger.info("EAS集成,苍穹单据进行EAS费用预算检查失败:"+detail);
						// When the stack trace mentions BgControlException, its description is
						// pulled out for the message; otherwise a generic budget-shortage text is
						// shown.
						int start = detail.lastIndexOf("BgControlException:");
						if(start==-1){
							this.addErrorMessage(billEntity, String.format(ResManager.loadKDString("预算不足，请联系管理员。", "EM-W-051134","fi-er-opplugin",new Object[0])));
						}else{
							this.addErrorMessage(billEntity, String.format(ResManager.loadKDString("预算不足,请联系管理员!详细信息为:%s", "SubmitBillCheckEASBudgetOp_2","fi-er-opplugin",new Object[0]),IscHelper.getExceptionDescription(detail)));
						}						
					}
				}
			}	
		});		
	}
	
}
