/*
 * For each bill that has rows linked to applications, this validator checks that the write-off
 * amounts from those applications do not exceed the approved expense amounts. The company's loan
 * check type selects the check. Type "1" compares original-currency totals per currency. Type "2"
 * compares the local-currency grand totals. Any other type does no check. A bill without an
 * applicant company gets an error and is not checked further.
 */
package kd.fi.er.opplugin.daily.web;

import java.math.BigDecimal;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.fi.er.business.daily.reimburse.AmountObject;
import kd.fi.er.business.utils.AmountUtils;
import kd.fi.er.business.utils.ErCommonUtils;

/**
 * @classpath kd.fi.er.opplugin.daily.web.ReimSubmitCheckAmountValidator
 * @desc 报销提交金额校验类
 */
public class ReimSubmitCheckAmountValidator extends AbstractValidator {

	@Override
	public void validate() {
		for (ExtendedDataEntity dataEntity : getDataEntities()) {
			DynamicObject bill = dataEntity.getDataEntity();
			// The company's primary key is needed to look up the check type, so a bill without a
			// company stops here with an error.
			if (bill.getDynamicObject("company") == null) {
				addErrorMessage(dataEntity,
						ResManager.loadKDString("申请人公司为空，请联系管理员设置。", "ErReimburseBaseBillEdit_0", "fi-er-formplugin"));
				continue;
			}
			String type = (String) ErCommonUtils.getLoanCheckType((Long) bill.getDynamicObject("company").getPkValue());
			BigDecimal approveAmount = BigDecimal.ZERO;
			BigDecimal writeOffAmount = BigDecimal.ZERO;

			DynamicObjectCollection appEntry = bill.getDynamicObjectCollection("writeoffapply");
			// A bill with no linked application rows has nothing to write off, so it passes.
			if (appEntry == null || appEntry.size() == 0) {
				continue;
			}
			DynamicObjectCollection expEntry = bill.getDynamicObjectCollection("expenseentryentity");
			switch (type) {
			case "1":
				// Expense rows are grouped by currency into objects that hold the original and
				// local approved amounts. Application rows are grouped into summed
				// reimbursedamount values per currency.
				Map<String, AmountObject> expeCurrcyAmount = AmountUtils.groupByCurrencyToObject("expquotetype", expEntry,
					"expeapproveamount", "expeapprovecurramount", "entrycurrency", "exchangerate");
				Map<String, BigDecimal> appCurrencyAmount = AmountUtils.groupByCurrency(appEntry, "applycurrency",
					"reimbursedamount");
				// Maps each application currency's primary key string to its currency object, so
				// error messages can show the currency name. If a key appears twice, the later row
				// wins.
				Map<Object, Object> collect = appEntry.stream()
						.collect(Collectors.toMap(v -> ((DynamicObject) v.get("applycurrency")).getPkValue().toString(),
								v -> v.get("applycurrency"), (V1, V2) -> V2));
				// If an application currency has no expense rows, an error is added and the loop
				// stops, so the remaining currencies go unchecked. Example: applications write off
				// 100 USD but approved USD expenses total 80. Since 80 < 100, the bill gets an
				// error.
				for (Map.Entry<String, BigDecimal> appItem : appCurrencyAmount.entrySet()) {
					AmountObject expAmount = expeCurrcyAmount.get(appItem.getKey());
					if (expAmount == null) {
						DynamicObject applycurrency = (DynamicObject) collect.get(appItem.getKey());
						String currencyName = applycurrency.getString("name");
						addErrorMessage(dataEntity, ResManager.loadKDString("关联申请的币种“%s”不在费用明细中，不能冲销。",
							"ReimSubmitCheckAmountValidator_3", "fi-er-opplugin", currencyName));
						break;
					}
					if (expAmount.getOrgiAmount().compareTo(appItem.getValue()) < 0) {
						DynamicObject applycurrency = (DynamicObject) collect.get(appItem.getKey());
						String currencyName = applycurrency.getString("name");
						addErrorMessage(dataEntity,
								String.format(
										ResManager.loadKDString(
												"关联申请的%1$s冲销金额汇总合计大于费用明细%2$s核定金额汇总合计，请修改后再提交。",
												"ReimSubmitCheckAmountValidator_1", "fi-er-opplugin"),
										currencyName, currencyName));
					}

				}
				break;
			case "2":
				// Sums run over all rows regardless of currency, and an empty collection sums to
				// zero. Example: approved 500 and write-off 600 gives an error, while write-off
				// 500 passes.
				approveAmount = expEntry.stream().map(e -> e.getBigDecimal("expeapprovecurramount"))
						.reduce(BigDecimal::add).orElse(BigDecimal.ZERO);
				writeOffAmount = appEntry.stream().map(e -> e.getBigDecimal("reimbursedcurramount"))
						.reduce(BigDecimal::add).orElse(BigDecimal.ZERO);
				if (approveAmount.compareTo(writeOffAmount) < 0) {
					addErrorMessage(dataEntity, ResManager.loadKDString(
							"关联申请的冲销金额（本位币）汇总合计大于费用明细核定金额（本位币）汇总合计，请修改后再提交。",
							"ReimSubmitCheckAmountValidator_2", "fi-er-opplugin"));
				}
				break;
			default:
				break;
			}

		}
	}
}
