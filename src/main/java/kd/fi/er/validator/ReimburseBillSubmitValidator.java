/*
 * Runs the main submit checks on each daily reimbursement bill, in a fixed order, and stops
 * checking a bill at the first bill-level failure. It checks, in order, that the company is set,
 * then the approved amount where the company requires it to be positive, then each expense row's
 * date, amount and tax. After that it checks the payment amount against the payee rows, disabled
 * payee banks, and, for the saveapprove operation only, the offset tax amount. Errors found in the
 * expense rows do not stop the later checks on that bill.
 */
package kd.fi.er.validator;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.fi.er.business.invoicecloud.ItemFrom;
import kd.fi.er.business.utils.ErStdConfig;
import kd.fi.er.business.utils.InvoiceUtils;
import kd.fi.er.business.utils.SystemParamterUtil;

import org.apache.commons.lang3.StringUtils;

public class ReimburseBillSubmitValidator extends AbstractValidator {

	@Override
	public void validate() {
		ExtendedDataEntity[] dataEntitys = this.getDataEntities();
		for (ExtendedDataEntity dataEntity : dataEntitys) {
			DynamicObject dynamicObject = dataEntity.getDataEntity();
			// A missing company skips the rest of this bill's checks and moves on to the next bill.
			if(dynamicObject.getDynamicObject("company")==null){
				this.addErrorMessage(dataEntity, ResManager.loadKDString("申请人公司为空，请联系管理员设置。", "ErReimburseBaseBillEdit_0", "fi-er-formplugin"));
				continue;
			}

			//控制核定金额必须大于0
			Long companyId = (Long) dynamicObject.getDynamicObject("company").getPkValue();
			// This company parameter decides whether an approved amount of zero or less blocks
			// submission.
			boolean isFlag = SystemParamterUtil.isReimburseAmountLargerZero(companyId);
			BigDecimal approveAmount = dynamicObject.getBigDecimal("approveamount");
			// A null approved amount counts as failing. With the flag on, an amount of 0 or -5
			// adds the error and ends this bill's checks.
			if (isFlag && (approveAmount == null || approveAmount.compareTo(BigDecimal.ZERO) <= 0)) {
				this.addErrorMessage(dataEntity, ResManager.loadKDString("报销金额必须大于0，请修改。", "ReimburseBillSubmitValidator_6",
						"fi-er-opplugin"));
				continue;
			}

			DynamicObjectCollection expenseEntrys = dynamicObject.getDynamicObjectCollection("expenseentryentity");
			// A continue inside this loop only moves on to the next row, so one bill can collect
			// an error for each bad row.
			for (DynamicObject expenseEntry : expenseEntrys) {
				Date happenDate = expenseEntry.getDate("happendate");
				if(happenDate == null) {
					// A null happen date skips only this row; later rows, the account checks and
					// later bills are still checked.
					continue;
				}
				// A future happen date is rejected only when neither of the two config switches
				// allows it. If either is true, a date after now passes.
				boolean noControl = ErStdConfig.getBoolean("expense.hanppendDate.noControl");
				boolean happendDateAfterCurrentDate = happenDate.after(new Date());
				boolean happendDateFuturePermission = ErStdConfig.getBoolean("happendate_future_permission");
				if(!noControl && happendDateAfterCurrentDate && !happendDateFuturePermission){
					this.addErrorMessage(dataEntity,
							ResManager.loadKDString("费用发生日期应早于当前日期。", "ReimburseBillSubmitValidator_0", "fi-er-opplugin"));
					continue;
				}
				if(expenseEntry.getBigDecimal("expenseamount")==null){
					this.addErrorMessage(dataEntity, ResManager.loadKDString("报销金额不能为空。", "ReimburseBillSubmitValidator_1", "fi-er-opplugin"));
					continue;
				}
				String itemFrom = expenseEntry.getString("itemfrom");
				// Rows whose item source is not InvoiceCloud compare absolute values. For example,
				// an approved amount of -100 with a tax of 13 passes (100 ≥ 13), while 10 against
				// 13 fails.
				if(!StringUtils.equals(itemFrom, ItemFrom.InvoiceCloud.getValue())) {
					BigDecimal expenAmount = expenseEntry.getBigDecimal("expeapproveamount").abs();
					BigDecimal taxAmount = expenseEntry.getBigDecimal("taxamount").abs();
					if(expenAmount.compareTo(taxAmount) < 0){
						this.addErrorMessage(dataEntity, ResManager.loadKDString("核定金额不得小于税额。", "ReimburseBillSubmitValidator_2",
								"fi-er-opplugin"));
					}
				}
			}

			//核销借款金额之和不得大于费用明细的报销金额之和
			BigDecimal payAmount = dynamicObject.getBigDecimal("payamount");
			DynamicObjectCollection accountEntrys = dynamicObject.getDynamicObjectCollection("accountentry");
			List<Integer> indexs = new ArrayList<>();
			// Row numbers start at 1 so that they match the rows the user sees. Each row whose
			// bank is set but not enabled is recorded.
			if(!accountEntrys.isEmpty()){
				int index = 1;
				for(DynamicObject accountEntry : accountEntrys){
					DynamicObject payerbank = accountEntry.getDynamicObject("payerbank");
					if(payerbank != null && !payerbank.getBoolean("enable")) indexs.add(index);
					index++;
				}
			}else {
				//无收款信息时校验借款金额和报销金额
				if(payAmount.compareTo(BigDecimal.ZERO)<0){
					this.addErrorMessage(dataEntity,
							ResManager.loadKDString("核销借款金额之和不得大于费用明细的报销金额之和。", "ReimburseBillSubmitValidator_3", "fi-er-opplugin"));
					continue;
				}else if(payAmount.compareTo(BigDecimal.ZERO) != 0){
					this.addErrorMessage(dataEntity, ResManager.loadKDString("请填写收款信息", "ReimburseBillSubmitValidator_4", "fi-er-opplugin"));
					continue;
				}
			}
			if(!indexs.isEmpty()){
				// The list text such as "[2, 5]" has everything except digits, commas and pipes
				// stripped, giving "2,5". The commas are then replaced with full-width commas, so
				// "2，5" fills the %s.
				this.addErrorMessage(dataEntity,
						ResManager.loadKDString("收款信息第%s行中的开户银行已被禁用。", "ReimburseBillSubmitValidator_7", "fi-er-opplugin", indexs.toString().replaceAll("[^\\d|,]", "").replaceAll(",", "，")));
				continue;
			}
			// 保存并审核时校验抵扣税额
			if (StringUtils.equals("saveapprove", getOperateKey())) {
				List<String> results = InvoiceUtils.checkOffsetTaxAmount(dynamicObject, InvoiceUtils.BillEntityType.DailyReimburse);
				for(String result : results) {
					this.addErrorMessage(dataEntity, result);
				}
			}
		}
	}
}
