/*
 * Prepares imported daily application bills before saving. The header step first defers to the
 * base handler and then marks the bill status "A". The expense-entry step fills derived fields on
 * each entry row: it checks the expense item, resolves the cost department and company, parses the
 * amount and exchange rate, and converts the amount to the bill currency. It then copies the
 * original and converted amounts into the approval, balance and loan fields. The converted amounts
 * are summed into the header totals, and any validation failure is reported through fail with the
 * bill's start index, stopping that bill.
 */
package kd.fi.er.opplugin.daily.web.importplugin.importdatahandle.importdatahandleimpl;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Iterator;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.er.business.servicehelper.CoreBaseBillServiceHelper;
import kd.fi.er.business.utils.AmountUtils;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.opplugin.daily.web.importplugin.utils.ImportUtils;

import org.apache.commons.lang3.StringUtils;

/**
 * 日常申请单
 */
public class ErDailyApplyBillImportHandle extends ErBillBaseImportHandle {

	/**
	 * The status is set only when the base header handling succeeds; a false from the base is
	 * returned unchanged and the data is left as it was.
	 */
	@Override
	public boolean handleHeadData(ImportBillData data, Iterator<ImportBillData> iterator, ImportLogger logger) {
		if (super.handleHeadData(data, iterator, logger)) {
			JSONObject dataMap = data.getData();
			dataMap.put("billstatus", "A");
		} else {
			return false;
		}
		return true;
	}

	@Override
	public boolean handleExpenseEntry(ImportBillData data, Iterator<ImportBillData> iterator, ImportLogger logger) {
		JSONObject dataMap = data.getData();
		JSONArray expenseEntry = (JSONArray) dataMap.get("expenseentryentity");

		// An empty entry list returns false without calling fail, so no message is logged for it
		// here.
		if (expenseEntry.isEmpty()) {
			return false;
		}

		String entityName = data.getEntityMapping().getEntityType().getName();
		// When this show type is 1, every row inherits the header cost department and company,
		// even if the row names its own department.
		int costOrgShowTypes = ErCommonUtils.getExpenseAssumeShowTypes((Long) dataMap.get("companyid"));
		BigDecimal amount = new BigDecimal(0);
		for (int i = 0; i < expenseEntry.size(); i++) {
			Map<String, Object> row = (Map<String, Object>) expenseEntry.get(i);

			JSONObject expenseitem = (JSONObject) row.get("expenseitem");
			if (!ImportUtils.isenableExpenseItem(expenseitem.getString("number"), entityName)) {
				this.fail(data.getStartIndex(), iterator, logger, ResManager.loadKDString(
						"费用项目不可用，可能原因：费用项目被禁用，或为非叶子节点，或当前单据不可用。", "ReimburseBillImportHandle_19", "fi-er-opplugin"));
				return false;
			}

			// 费用承担部门校验
			JSONObject entryCostDept = (JSONObject) row.get("entrycostdept");
			if (entryCostDept != null && entryCostDept.get("number") != null && costOrgShowTypes != 1) {
				if (entryCostDept != null) {
					String orgNumber = entryCostDept.getString("number");
					DynamicObject costDeptOrg = ImportUtils.getOrgByNumber(orgNumber);
					if (costDeptOrg == null) {
						this.fail(data.getStartIndex(), iterator, logger,
								ResManager.loadKDString("费用承担部门不存在。", "ReimburseBillImportHandle_32", "fi-er-opplugin"));
						return false;
					} else {
						// The company stored on the row is the accounting organization derived
						// from the department, loaded from cache with only its number field and
						// then packed.
						Long companyID = CoreBaseBillServiceHelper.getAccountOrgId(false,
								ErCommonUtils.getPk(costDeptOrg));
						DynamicObject company = BusinessDataServiceHelper.loadSingleFromCache("bos_org", "number",
								new QFilter[] { new QFilter("id", "=", companyID) });
						row.put("entrycostcompany", ImportUtils.packageJsonObject(company));
					}
				}
			} else {
				row.put("entrycostdept", dataMap.get("costdept"));
				row.put("entrycostcompany", dataMap.get("costcompany"));
			}

			// 校验报销金额
			BigDecimal expenseAmount;
			// A missing or non-numeric expense amount fails the bill; the value is expected to
			// arrive as a String.
			try {
				expenseAmount = new BigDecimal((String) row.get("expenseamount"));
			} catch (Exception e) {
				this.fail(data.getStartIndex(), iterator, logger, ResManager
						.loadKDString("报销金额格式不正确。", "ReimburseBillImportHandle_20", "fi-er-opplugin"));
				return false;
			}

			// 单据币别
			JSONObject currency = (JSONObject) dataMap.get("currency");
			// 分录币别
			JSONObject entryCurrency = (JSONObject) row.get("entrycurrency");
			// 汇率
			BigDecimal exchangeRate = new BigDecimal(1);

			// iscurrency is a header flag but is rewritten by each row that has an entry currency,
			// so after the loop it reflects the last such row.
			if (entryCurrency != null) {
				if (!entryCurrency.get("number").equals(currency.get("number"))) {
					dataMap.put("iscurrency", true);
				} else {
					dataMap.put("iscurrency", false);
				}

				String exchangeRateStr = (String) row.get("exchangerate");
				// An explicit rate may be zero but not negative; a blank rate is looked up from
				// the entry currency to the bill currency for the header company at the business
				// date.
				if (!StringUtils.isBlank(exchangeRateStr)) {
					try {
						exchangeRate = new BigDecimal(exchangeRateStr);
						if (exchangeRate.compareTo(new BigDecimal(0)) < 0) {
							throw new IllegalArgumentException();
						}
					} catch (Exception e) {
						this.fail(data.getStartIndex(), iterator, logger, ResManager
								.loadKDString("汇率数据格式不正确。", "ReimburseBillImportHandle_33", "fi-er-opplugin"));
						return false;
					}
				} else {
					exchangeRate = ImportUtils.getExchangeRate(entryCurrency.getString("number"),
							currency.getString("number"), ((JSONObject) dataMap.get("company")).getString("number"),
							dataMap.getDate("bizdate"));
				}
			} else {
				// Without an entry currency the row takes the bill currency and keeps a rate of 1.
				row.put("entrycurrency", currency);
			}
			row.put("exchangerate", exchangeRate);

			// The converted amount is rounded to the bill currency precision with HALF_EVEN, e.g.
			// 100.005 at rate 1 and precision 2 becomes 100.00, while 100.015 becomes 100.02.
			BigDecimal expenseOriAmount = expenseAmount.multiply(exchangeRate)
					.setScale(AmountUtils.getCurrencyPrecision(currency.getString("number")), RoundingMode.HALF_EVEN);
			row.put("currexpenseamount", expenseOriAmount.toString());// 本币报销金额
			row.put("expeapproveamount", expenseAmount.toString());// 审批金额
			row.put("expeapprovecurramount", expenseOriAmount.toString());// 审批金额(本位币)
			row.put("orgiexpebalanceamount", expenseAmount.toString());
			row.put("expebalanceamount", expenseOriAmount.toString());
			row.put("canloanamount", expenseAmount.toString());// 可冲借款
			row.put("canloancurramount", expenseOriAmount.toString());// 可冲借款(本币)
			// The total adds the already rounded converted amounts, e.g. two rows of 0.005 at
			// precision 2 give 0.00 each and a total of 0.00.
			amount = amount.add(expenseOriAmount);
			row.put("orientryamount", expenseAmount);
		}

		// All six header amount fields receive the same total string.
		String amountStr = amount.toString();
		dataMap.put("applyamount", amountStr);// 申请金额
		dataMap.put("approveamount", amountStr);// 审批金额
		dataMap.put("notpayamount", amountStr);
		dataMap.put("payamount", amountStr);
		dataMap.put("balanceamount", amountStr);
		dataMap.put("billcanloanamount", amountStr);
		return true;
	}

}
