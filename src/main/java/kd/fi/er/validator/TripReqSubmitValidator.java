/*
 * Checks each trip request before it is submitted. A missing applicant stops that bill at once.
 * Only bills in status A or D go on to the content checks; any other status gets one of two
 * messages, chosen by the isloan flag. For loan bills the checks run in a fixed order: repayment
 * date, receiving rows, disabled banks, currencies, amount total, then the loan balance lookup.
 * Each failure adds one message and moves to the next bill, so a loan bill reports at most one of
 * these. Loan or traveler bills then have every trip row checked for an expense item.
 */
package kd.fi.er.validator;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.fi.er.business.servicehelper.LoanBalanceServiceHelper;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.common.ErBillStatusEnum;

import org.apache.commons.lang3.StringUtils;

/**
 * 提交前校验
 * 
 */
public class TripReqSubmitValidator extends AbstractValidator {

	@Override
	public void validate() {
		ExtendedDataEntity[] dataEntities = getDataEntities();
		for (ExtendedDataEntity dataEntity : dataEntities) {
			DynamicObject dynamicObject = dataEntity.getDataEntity();
			// 申请人为空
			DynamicObject user = dynamicObject.getDynamicObject("applier");
			if (user == null) {
				addErrorMessage(dataEntity,
						ResManager.loadKDString("申请人为空，请联系管理员设置。", "TripReqSubmitValidator_20", "fi-er-opplugin", new Object[0]));
				continue;
			}
			String billStatus = dynamicObject.getString("billstatus");
			boolean isLoan = dynamicObject.getBoolean("isloan");
			boolean istravelers = dynamicObject.getBoolean("istravelers");
			if (ErBillStatusEnum.A.toString().equals(billStatus) || ErBillStatusEnum.D.toString().equals(billStatus)) {
				if (isLoan) {// 处理借款的情况
					Date repaydate = dynamicObject.getDate("repaymentdate");
					Date bizdate = dynamicObject.getDate("bizdate");
					// A missing repayment date also fails. A repayment date equal to the business
					// date passes, because only a strictly earlier date fails.
					if (repaydate == null || repaydate.before(bizdate)) {
						addErrorMessage(dataEntity,
								ResManager.loadKDString("预计还款日期应晚于申请日期。", "TripReqSubmitValidator_12", "fi-er-opplugin",
										new Object[0]));
						continue;
					}
					DynamicObjectCollection accountEntrys = dynamicObject
							.getDynamicObjectCollection("accountentry");
					if (accountEntrys == null || accountEntrys.isEmpty()) {
						addErrorMessage(dataEntity,
								ResManager.loadKDString("请填写收款信息。", "TripReqSubmitValidator_3", "fi-er-opplugin",
										new Object[0]));
						continue;
					} else {
						// Positions start at 1 so they match the row numbers the user sees.
						List<Integer> indexs = new ArrayList<>();
						int index = 1;
						for (DynamicObject accountEntry : accountEntrys) {
							DynamicObject payerbank = accountEntry.getDynamicObject("payerbank");
							// 开户银行禁用了，则不能提交
							if (payerbank != null && !payerbank.getBoolean("enable")) {
								indexs.add(index);
							}
							index++;
						}
						if (!indexs.isEmpty()) {
							// The list prints as "[2, 5]". Stripping every character except
							// digits, '|' and commas gives "2,5", and the comma is then swapped
							// for a full-width one, giving "2，5" for the %s slot.
							addErrorMessage(dataEntity,
									ResManager.loadKDString("收款信息第%s行中的开户银行已被禁用。", "TripReqSubmitValidator_14",
											"fi-er-opplugin", new Object[] {
													indexs.toString().replaceAll("[^\\d|,]", "").replaceAll(",",
															"，") }));
							continue;
						}
					}
					BigDecimal totalReceiveAmount = BigDecimal.ZERO;
					boolean currencyMissing = false;
					// The loop stops at the first row with no currency, so the total is only
					// compared when every row has one.
					for (DynamicObject accountEntry : accountEntrys) {// 计算收款金额总和
						BigDecimal receiveAmount = accountEntry.getBigDecimal("receiveamount");
						totalReceiveAmount = totalReceiveAmount.add(receiveAmount);
						if (accountEntry.getDynamicObject("accountcurrency") == null) {
							addErrorMessage(dataEntity,
									ResManager.loadKDString("请填写收款信息币种。", "TripReqSubmitValidator_13", "fi-er-opplugin",
											new Object[0]));
							currencyMissing = true;
							break;
						}
					}
					if (currencyMissing) {
						continue;
					}
					BigDecimal encashamount = dynamicObject.getBigDecimal("encashamount");
					// compareTo ignores scale, so a receiving total of 100.00 matches a cash
					// amount of 100.
					if (totalReceiveAmount.compareTo(encashamount) != 0) {
						addErrorMessage(dataEntity,
								ResManager.loadKDString("付现金额和收款金额合计不相等，请核对申请金额、收款金额。", "TripReqSubmitValidator_7",
										"fi-er-opplugin", new Object[0]));
						continue;
					}
					// 校验借款余额
					Set<Long> itemSet = dynamicObject.getDynamicObjectCollection("tripentry").stream()
							.map(row -> ErCommonUtils.getPk(row.getDynamicObject("tripexpenseitem")))
							.filter(pk -> pk != null).collect(Collectors.toSet());
					String msg = LoanBalanceServiceHelper.getloanBillMsg(dynamicObject.getDynamicObject("company"),
							dynamicObject.getDynamicObject("applier"), itemSet);
					if (StringUtils.isNotBlank(msg)) {
						addFatalErrorMessage(dataEntity, msg);
						continue;
					}
				}
				// Reached by loan bills that passed every check above and by non-loan traveler
				// bills. At most one message is added, at the first row with no expense item.
				if (isLoan || istravelers) { // 校验行程分录的费用项目必填
					DynamicObjectCollection tripentrys = dynamicObject.getDynamicObjectCollection("tripentry");
					for (DynamicObject tripentry : tripentrys) {
						if (tripentry.get("tripexpenseitem") == null) {
							addErrorMessage(dataEntity,
									ResManager.loadKDString("请按要求填写“费用项目”。", "TripReqSubmitValidator_9",
											"fi-er-opplugin", new Object[0]));
							break;
						}
					}
				}
			} else {
				// Only statuses A and D can be submitted; the message differs for loan and
				// non-loan bills.
				if (!isLoan) {
					addErrorMessage(dataEntity, ResManager
							.loadKDString("出差申请单需先暂存后才能提交。", "TripReqSubmitValidator_10", "fi-er-opplugin", new Object[0]));
				} else {
					addErrorMessage(dataEntity, ResManager.loadKDString("暂存的出差申请单(借)才允许提交。",
							"TripReqSubmitValidator_11", "fi-er-opplugin", new Object[0]));
				}
			}
		}
	}
}
