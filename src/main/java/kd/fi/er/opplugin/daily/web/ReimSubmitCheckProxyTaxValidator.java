/*
 * When a bill withholds tax on the payee's behalf (proxytax), this validator checks that its loan
 * write-off amounts do not exceed the approved amounts minus the withheld tax. The helper returns
 * an error message or null. Original write-off compares per-currency original amounts. Any other
 * write-off type compares local-currency totals. A bill without write-off rows passes.
 */
package kd.fi.er.opplugin.daily.web;

import java.math.BigDecimal;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.fi.er.business.daily.reimburse.AmountObject;
import kd.fi.er.business.daily.reimburse.WriteOffTypeEnum;
import kd.fi.er.business.utils.AmountUtils;

/**
 * @classpath kd.fi.er.opplugin.daily.web.ReimSubmitCheckProxyTaxValidator
 * @desc 报销提交代扣代缴金额校验
 */
public class ReimSubmitCheckProxyTaxValidator extends AbstractValidator {

	@Override
	public void validate() {
		for (ExtendedDataEntity dataEntity : getDataEntities()) {
			DynamicObject bill = dataEntity.getDataEntity();
			boolean isProxy = bill.getBoolean("proxytax");
			String message = null;
			// The message is assigned inside the condition, so the helper runs only for proxy-tax
			// bills, and an error is added only when it returns text.
			if (isProxy && (message = proxyAmountValidator(bill, "expeapprovecurramount", "curproxyamt",
					"curraccloanamount", "receiveamount")) != null) {
				addErrorMessage(dataEntity, message);
			}
		}
	}

	/**
	 * The amount field names are passed in as parameters. In the original-currency branch, the
	 * field names are fixed inside the method instead.
	 */
	private String proxyAmountValidator(DynamicObject bill, String approveAmount, String proxyAmount, String woAmount,
			String accAmount) {
		String writeofftype = bill.getString("writeofftype");// 核销方式
		DynamicObjectCollection expColl = bill.getDynamicObjectCollection("expenseentryentity");
		DynamicObjectCollection woColl = bill.getDynamicObjectCollection("writeoffmoney");
		// No write-off rows means nothing to compare, so the bill passes.
		if (woColl.size() == 0) {
			return null;
		}

		if (WriteOffTypeEnum.ORGI_WO.getValue().equals(writeofftype)) {
			Map<String, AmountObject> expeCurrcyAmount = AmountUtils.groupByCurrencyToObject("expquotetype", expColl,
			"expeapproveamount", "expeapprovecurramount", "entrycurrency", "exchangerate");
			Map<String, AmountObject> proxyCurrencyAmount = AmountUtils.groupByCurrencyToObject("expquotetype", expColl,
					"proxyamt", "curproxyamt", "entrycurrency", "exchangerate");
			// Subtracts each currency's proxy tax from its approved amount in place. After this,
			// expeCurrcyAmount holds the net amounts that the write-offs are compared against.
			for (Map.Entry<String, AmountObject> expeEntry : expeCurrcyAmount.entrySet()) {
				String currency = expeEntry.getKey();
				AmountObject expAmount = expeCurrcyAmount.get(currency);
				AmountObject expProxyAmount = proxyCurrencyAmount.get(currency);
				expAmount.setCurrAmount(expAmount.getCurrAmount().subtract(expProxyAmount.getCurrAmount()));
				expAmount.setOrgiAmount(expAmount.getOrgiAmount().subtract(expProxyAmount.getOrgiAmount()));
			}
			Map<String, BigDecimal> woCurrencyAmount = AmountUtils.groupByCurrency(woColl, "loancurrency", "accloanamount");
			// A write-off currency with no expense rows returns null, which passes the bill
			// without checking the remaining currencies. Example: approved 1000 USD, proxy tax 100
			// USD and write-off 950 USD. Since 900 < 950, the error is returned.
			for (Map.Entry<String, BigDecimal> woEntry : woCurrencyAmount.entrySet()) {
				AmountObject expAmount = expeCurrcyAmount.get(woEntry.getKey());
				if (expAmount == null) {
					return null;
				}
				if (expAmount.getOrgiAmount().compareTo(woEntry.getValue()) < 0) {
					return ResManager.loadKDString("冲销金额汇总应小于等于核定金额与代扣代缴金额之差。",
							"ReimSubmitCheckProxyTaxValidator_0", "fi-er-opplugin");
				}
			}
		} else {
			BigDecimal curExpeAmount = AmountUtils.getEntryAmount(expColl, approveAmount);
			// 代扣代缴本位币
			BigDecimal curProxytax = AmountUtils.getEntryAmount(expColl, proxyAmount);
			// 冲销金额汇总
			BigDecimal curWoAmount = AmountUtils.getEntryAmount(woColl, woAmount);
			// Example: approved 1000, proxy tax 200 and write-off 900. Since 900 > 800, the error
			// is returned, while a write-off of 800 passes.
			if (curWoAmount.compareTo(curExpeAmount.subtract(curProxytax)) > 0) {
				return ResManager.loadKDString("冲销金额本位币汇总应小于等于（核定金额本位币-代扣代缴金额本位币）。",
						"ReimSubmitCheckProxyTaxValidator_1", "fi-er-opplugin");
			}
		}
		return null;
	}
}
