/*
 * Checks and fills in one imported reimbursement bill row before it is saved. handleHeadData
 * resolves the applier, department, company, cost-bearing department, cost-bearing company and
 * base currency, and writes ids and JSON objects back into the row's data map. handleAccountEntry
 * then fills settlement mode, currency and exchange rate for each payee entry, and checks the
 * converted total against the reimbursement amount. Subclasses supply handleExpenseEntry.
 * handleAccountEntry reads the "currency" entry that handleHeadData stores, so head handling must
 * run first. On each failure the inherited fail logs at the row's start index, marks the logger
 * failed and removes the row through the iterator, and the method returns false.
 */
package kd.fi.er.opplugin.daily.web.importplugin.importdatahandle.importdatahandleimpl;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.fi.er.business.servicehelper.BaseCurrencyServiceHelper;
import kd.fi.er.business.servicehelper.CoreBaseBillServiceHelper;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.business.utils.ErOrgUtils;
import kd.fi.er.opplugin.daily.web.importplugin.importdatahandle.ErBillImportDataHandle;
import kd.fi.er.opplugin.daily.web.importplugin.utils.ImportUtils;

import org.apache.commons.lang3.StringUtils;

/**
 * 导入父页面抽取出来的公共方法
 */
public abstract class ErBillBaseImportHandle implements ErBillImportDataHandle {
	// 导入 抽离的方法
	@Override
	public boolean handleHeadData(ImportBillData billData, Iterator<ImportBillData> billDataIterator, ImportLogger logger) {
		// 表头数据
		Map<String, Object> dataMap = billData.getData();

		// 校验 申请人是否存在，如果不存在报错
		JSONObject applierJson = (JSONObject) dataMap.get("applier");
		// A template with no applier object fails at once, because every later check depends on
		// the user it names.
		if(applierJson == null){
			fail(billData.getStartIndex(), billDataIterator, logger, ResManager.loadKDString("导入模板未找到申请人。", "ErBillBaseImportHandle_26", "fi-er-opplugin", new Object[0]));
			return false;
		}
		String applierNumber = applierJson.getString("number");
		// The number comes straight from the template JSON, and the lookup's result is
		// null-checked next.
		DynamicObject user = ImportUtils.getUserByNumber(applierNumber);
		// 可能存在找不到这个申请人的情况，如果找不到 报错
		if (null == user) {
			fail(billData.getStartIndex(), billDataIterator, logger, ResManager.loadKDString("申请人未找到", "ErBillBaseImportHandle_0", "fi-er-opplugin", new Object[0]));
			return false;
		}
		// 如果查到的这个人 已经被禁用 报错
		if (!user.getBoolean("enable")){
			fail(billData.getStartIndex(), billDataIterator, logger, ResManager.loadKDString("申请人被禁用", "ErBillBaseImportHandle_1", "fi-er-opplugin", new Object[0]));
			return false;
		}
		// userMap supplies the phone (stored as "-" when null or empty), the position, the default
		// org, the company id and the default cost department used below.
		Map<String, Object> userMap = ImportUtils.getUserMap(user);

		// 申请人字段
		applierJson.put("id", ErCommonUtils.getPk(user));
		// 联系方式
		dataMap.put("tel", (userMap.get("tel") != null && !"".equals(userMap.get("tel"))) ? userMap.get("tel") : "-");
		// 岗位
		dataMap.put("applierpositionstr", userMap.get("applierpositionstr"));

		// 校验 申请人部门信息 如果部门不存在 或不属于该人员的部门范围 报错
		JSONObject jsonOrg = (JSONObject) dataMap.get("org");
		// 根据部门编号 把部门详细信息查询出来
		if (jsonOrg != null && jsonOrg.getString("number") != null) {
			// 根据申请人任职信息获取部门编号
			Set<String> orgNumbers = user.getDynamicObjectCollection("entryentity").stream().map(v -> v.getDynamicObject("dpt").getString("number")).collect(Collectors.toSet());
			// The template department must be one of the departments on the applier's entryentity
			// rows. For example, an applier posted to D01 and D02 who is imported with D03 fails
			// here.
			String orgNumber = jsonOrg.getString("number");
			if (!orgNumbers.contains(orgNumber)){
				fail(billData.getStartIndex(), billDataIterator, logger, ResManager.loadKDString("申请人部门不存在。", "ErBillBaseImportHandle_27", "fi-er-opplugin", new Object[0]));
				return false;
			}
			// 报错 申请人部门已封存
			DynamicObject dptOrg = ImportUtils.getOrgByNumber(orgNumber);
			// The department is loaded again by number only to test whether it is frozen, after
			// membership has already passed.
			if (ImportUtils.orgFreeze(ErCommonUtils.getPk(dptOrg))) {
				fail(billData.getStartIndex(), billDataIterator, logger, ResManager.loadKDString("申请人部门已封存。", "ErBillBaseImportHandle_3", "fi-er-opplugin", new Object[0]));
				return false;
			}

			// 根据部门获取公司信息
			Map<String, Object> company = OrgUnitServiceHelper.getCompanyfromOrg(orgNumber);

			// The company is derived from the department number. It is stored both as a JSON
			// object and as the bare companyid, which later checks read as a Long.
			JSONObject companyJson = ImportUtils.packageJsonObject(company.get("number"), company.get("name"));
			companyJson.put("id", company.get("id"));
			dataMap.put("company", companyJson);
			dataMap.put("companyid", company.get("id"));
		} else {
			// 申请人部门信息
			// 直接拿到申请人部门 将申请人的部门信息放到模板
			DynamicObject dyOrg = (DynamicObject) userMap.get("org");
			// With no department number in the template, the applier's own org is written into the
			// map. The company then comes from userMap instead of from the org.
			JSONObject orgJson = ImportUtils.packageJsonObject(dyOrg);
			dataMap.put("org", orgJson);

			// 根据申请人部门查询 申请人公司信息
			Long companyID = (Long) userMap.get("company");
			// Without a company id, the companyid needed by the cost-company and cost-department
			// checks would be missing, so the row stops here.
			if(companyID == null){
				fail(billData.getStartIndex(), billDataIterator, logger, ResManager.loadKDString("找不到申请人公司。", "ErBillBaseImportHandle_4", "fi-er-opplugin", new Object[0]));
				return false;
			}
			// Only the number is selected, and the id is added to the JSON from the primary key.
			DynamicObject company = BusinessDataServiceHelper.loadSingleFromCache("bos_org",
					"number", new QFilter[] {new QFilter("id", "=", companyID) });
			JSONObject companyJson = ImportUtils.packageJsonObject(company);
			companyJson.put("id", company.getPkValue());
			dataMap.put("company", companyJson);
			dataMap.put("companyid", companyID);
		}

		// 费用承担部门 没有给出设置用户所在部门为默认值 给出了校验是否存在
		DynamicObject costOrg;
		// costOrg is set on both branches, because the cost-company and range checks below need
		// its primary key.
		JSONObject costDept = (JSONObject) dataMap.get("costdept");
		if (costDept != null) {
			String orgNumber = costDept.getString("number");
			costOrg = ImportUtils.getOrgByNumber(orgNumber);
			if (costOrg == null) {
				fail(billData.getStartIndex(), billDataIterator, logger, ResManager.loadKDString("费用承担部门不存在。", "ErBillBaseImportHandle_5", "fi-er-opplugin", new Object[0]));
				return false;
			} else {
				// 报错 费用承担部门已封存
				if (ImportUtils.orgFreeze(ErCommonUtils.getPk(costOrg))) {
					fail(billData.getStartIndex(), billDataIterator, logger, ResManager.loadKDString("费用承担部门已封存。", "ErBillBaseImportHandle_6", "fi-er-opplugin", new Object[0]));
					return false;
				}
			}
		} else {
			// 用户所在部门为默认值
			costOrg = (DynamicObject) userMap.get("costdept");
			// The applier's default cost department is written back so that the saved bill carries
			// it.
			JSONObject orgJson = ImportUtils.packageJsonObject(costOrg);
			dataMap.put("costdept", orgJson);
		}

		// 费用承担公司 未填写时根据费用承担部门带出，填写了则校验
		JSONObject costCompany = (JSONObject) dataMap.get("costcompany");
		if (costCompany == null){
			// With no cost company given, it is derived as the accounting org of the cost
			// department, and is null-checked through the loaded org.
			Long companyID = CoreBaseBillServiceHelper.getAccountOrgId(false, ErCommonUtils.getPk(costOrg));
			DynamicObject company = BusinessDataServiceHelper.loadSingleFromCache("bos_org", "number", new QFilter[] { new QFilter("id", "=", companyID) });
			if (company == null) {
				fail(billData.getStartIndex(), billDataIterator, logger, ResManager.loadKDString("单头的“费用承担部门”找不到对应的费用承担公司。", "ErBillBaseImportHandle_24", "fi-er-opplugin", new Object[0]));
				return false;
			}
			JSONObject jsonObject = ImportUtils.packageJsonObject(company);
			jsonObject.put("id", company.getPkValue());
			dataMap.put("costcompany", jsonObject);
		}else {
			// 校验费用承担公司是否存在及是否在可选范围内
			String costCompanyNumber = costCompany.getString("number");
			DynamicObject costCompanyObject = ImportUtils.getCompany(costCompanyNumber);
			if (costCompanyObject == null) {
				fail(billData.getStartIndex(), billDataIterator, logger, ResManager.loadKDString("单头的“费用承担公司”不存在，或已封存，或非叶子节点。", "ErBillBaseImportHandle_15", "fi-er-opplugin", new Object[0]));
				return false;
			}
			// An empty selectable list skips the range check, so any existing cost company is
			// accepted in that case.
			List<Object> costcompanyNumbers = ErOrgUtils.getCostCompanySelectable(ErCommonUtils.getPk(costOrg), (Long) dataMap.get("companyid"));
			if (costcompanyNumbers.size() > 0 && !costcompanyNumbers.contains(costCompanyNumber)) {
				fail(billData.getStartIndex(), billDataIterator, logger, ResManager.loadKDString("单头费用承担公司不在选择权限范围内。", "ErBillBaseImportHandle_17", "fi-er-opplugin", new Object[0]));
				return false;
			}
			costCompany.put("id", costCompanyObject.getPkValue());
		}
		// 校验费用承担部门是否在权限范围内
		String msg = ImportUtils.checkCostDeptSelectInRange(ErCommonUtils.getPk(user), (Long) dataMap.get("companyid"), ErCommonUtils.getPk(costOrg));
		// A non-empty message means the cost department is out of range, and that message is
		// logged as is.
		if(!StringUtils.isEmpty(msg)){
			fail(billData.getStartIndex(), billDataIterator, logger, msg);
			return false;
		}

		// 根据申请人公司与费用承担公司获取本位币作为报销币种
		JSONObject costcompany = (JSONObject) dataMap.get("costcompany");
		// The map's costcompany holds either the derived or the template value. It is reloaded by
		// number to get a Long id for the currency lookup.
		DynamicObject costcompanyDyn = BusinessDataServiceHelper.loadSingleFromCache("bos_org",
				"id", new QFilter[] {new QFilter("number", "=", costcompany.getString("number")) });
		Long costCompanyId = (Long) costcompanyDyn.get("id");
		// The base currency depends on both the applier's company and the cost company, and
		// becomes the bill currency.
		DynamicObject currency = BaseCurrencyServiceHelper.getBaseCurrencyObject(dataMap.get("companyid"), costCompanyId);
		if(currency == null) {
			fail(billData.getStartIndex(), billDataIterator, logger, ResManager.loadKDString("请联系管理员设置本位币。", "DataCopyUtils_16", "fi-er-business", new Object[0]));
			return false;
		}
		JSONObject jsonObject = ImportUtils.packageJsonObject(currency);
		jsonObject.put("id", currency.getPkValue());
		// amtprecision is carried along with the currency so that amount precision follows it.
		jsonObject.put("amtprecision", currency.getInt("amtprecision"));
		dataMap.put("currency", jsonObject);

		// 补充制单状态为待提交
		dataMap.put("billstatus", "E");
		return true;
	}
	@Override
	public abstract boolean handleExpenseEntry(ImportBillData billData, Iterator<ImportBillData> billDataIterator, ImportLogger logger);
	@Override
	public boolean handleAccountEntry(ImportBillData billData, Iterator<ImportBillData> billDataIterator, ImportLogger logger){
		// A missing iscurrency flag means multi-currency is off, so every entry uses the bill
		// currency at rate 1.
		boolean isCurrency = false;
		Map<String, Object> dataMap = billData.getData();
		if(dataMap.get("iscurrency") != null){
			isCurrency = (boolean) dataMap.get("iscurrency");
		}
		JSONArray accountEntry = (JSONArray) dataMap.get("accountentry");
		BigDecimal exchangeRate = null;
		BigDecimal reimburseAmountSum = null;
		// "amount" takes precedence over "reimburseamount". If both are null, the BigDecimal
		// constructor throws, and the row fails with the amount-format message.
		String amountStr = (String) dataMap.get("amount");
		if (amountStr == null) {
			amountStr = (String) dataMap.get("reimburseamount");
		}
		try {
			reimburseAmountSum = new BigDecimal(amountStr);
		} catch (Exception e) {
			fail(billData.getStartIndex(), billDataIterator, logger, ResManager.loadKDString("报销金额格式不正确。", "ErBillBaseImportHandle_7", "fi-er-opplugin", new Object[0]));
			return false;
		}
		// The sum is kept in bill currency, since each entry amount is multiplied by its rate
		// before it is added.
		BigDecimal receiveAmountSum = new BigDecimal(0);
		for (int i = 0; i < accountEntry.size(); i++) {
			Map<String, Object> row = (Map<String, Object>) accountEntry.get(i);
			// 校验 结算方式
			if (row.get("paymode") == null) {
				// 如未填写结算方式 默认给出系统中的默认值
				QFilter qFilter = new QFilter("isdefault", "=", true);
				// The default settlement type must be marked default and be enabled. If none is
				// found, the entry is left without a pay mode.
				qFilter.and(new QFilter("enable", "=", true));
				DynamicObject payMode = BusinessDataServiceHelper.loadSingleFromCache("bd_settlementtype", "number,name,enable",
						new QFilter[] { qFilter });
				if (payMode != null) {
					row.put("paymode", ImportUtils.packageJsonObject(payMode));
				}
			} else {
				JSONObject jsonPaymode = (JSONObject) row.get("paymode");
				// 如果填写了结算方式 判断字典是否有此结算方式
				QFilter qFilter = new QFilter("number", "=", jsonPaymode.getString("number"));
				DynamicObject payMode = BusinessDataServiceHelper.loadSingleFromCache("bd_settlementtype", "number,name,enable",
						new QFilter[] { qFilter });
				// 判断有此结算方式 校验状态 如果已经失效 报错
				if (payMode != null) {
					// Only a found but disabled settlement type fails. A number not found passes
					// without change.
					if (!payMode.getBoolean("enable")) {
						fail(billData.getStartIndex(), billDataIterator, logger, ResManager.loadKDString("结算方式已禁用。", "ErBillBaseImportHandle_8", "fi-er-opplugin", new Object[0]));
						return false;
					}
				}
			}

			// 收款人类型
			row.putIfAbsent("payertype", "other");
			// 校验币种
			if (!isCurrency) {
				// 如果未启用多币种 分录里面币种填充为本位币且汇率强制为1
				row.put("accountcurrency", dataMap.get("currency"));
				// The rate is kept as the string "1" in the row, while the BigDecimal 1 is used
				// for the amounts below.
				row.put("accexchangerate", "1");
				exchangeRate = new BigDecimal(1);
			} else {
				// 校验汇率
				if (row.get("accexchangerate") == null && row.get("accountcurrency") != null) {
					// 校验申请日期 汇率
					JSONObject currency = (JSONObject) dataMap.get("currency");
					// This branch runs only in multi-currency mode, when the entry names a
					// currency but gives no rate. The rate is then looked up from entry currency
					// to bill currency for the applier company.
					JSONObject company = (JSONObject) dataMap.get("company");
					JSONObject accountcurrency = (JSONObject) row.get("accountcurrency");
					// The business date defaults to now. A Date value is used as is, and a String
					// value must parse as yyyy-MM-dd or the row fails.
					Date bizdate = new Date();
					if (dataMap.get("bizdate") instanceof Date) {
						bizdate = (Date) dataMap.get("bizdate");
					}
					if (dataMap.get("bizdate") != null && dataMap.get("bizdate") instanceof String) {
						SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
						try {
							bizdate = sdf.parse(String.valueOf(dataMap.get("bizdate")));
						} catch (ParseException e) {
							fail(billData.getStartIndex(), billDataIterator, logger, ResManager.loadKDString("申请日期格式有误。", "TripReimburseBillImportHandle_13", "fi-er-opplugin", new Object[0]));
							return false;
						}
					}
					// 如果没有汇率 拿申请日期查询系统中的汇率
					exchangeRate = ImportUtils.getExchangeRate(accountcurrency.getString("number"),
							currency.getString("number"), company.getString("number"), bizdate);
					// The looked-up rate is stored back as a string, matching the form of a rate
					// typed into the template.
					row.put("accexchangerate", exchangeRate.toString());
				} else {
					// 已填写汇率或未指定币种的情况
					if (row.get("accountcurrency") == null) {
						// Reaching here with no entry currency means a rate was given without a
						// currency. An entry with neither value also lands here.
						fail(billData.getStartIndex(), billDataIterator, logger, ResManager.loadKDString("导入汇率但未指定币种。", "ErBillBaseImportHandle_9", "fi-er-opplugin", new Object[0]));
						return false;
					} else {
						try {
							// A rate typed as "6.5" parses directly, and an unparsable rate fails
							// the row.
							exchangeRate = new BigDecimal((String) row.get("accexchangerate"));
						} catch (NumberFormatException e) {
							fail(billData.getStartIndex(), billDataIterator, logger, ResManager.loadKDString("请输入正确格式的汇率。", "ErBillBaseImportHandle_25", "fi-er-opplugin", new Object[0]));
							return false;
						}
					}
				}
			}
			// 校验结算方式里面的收款金额
			String orireceiveAmountStr = (String) row.get("orireceiveamount");
			BigDecimal orireceiveAmount;
			try {
				// A null or unparsable amount throws, and both cases fail the row with the same
				// message.
				orireceiveAmount = new BigDecimal(orireceiveAmountStr);
			} catch (Exception e) {
				fail(billData.getStartIndex(), billDataIterator, logger, ResManager.loadKDString("请输入正确格式的收款金额。", "ErBillBaseImportHandle_11", "fi-er-opplugin", new Object[0]));
				return false;
			}
			// For example, orireceiveamount 100 at rate 6.5 gives receiveamount 650.0, which is
			// also stored as the not-yet-paid amount, while the original 100 is kept as
			// oriaccnotpayamount.
			BigDecimal receiveAmount = orireceiveAmount.multiply(exchangeRate);
			receiveAmountSum = receiveAmountSum.add(receiveAmount);
			row.put("receiveamount", receiveAmount);
			row.put("oriaccnotpayamount", orireceiveAmount);
			row.put("accnotpayamount", orireceiveAmount.multiply(exchangeRate));
		}
		// Both sides are scaled to 10 places, so 650 and 650.00 count as equal. For example,
		// entries of 300 and 350 match an amount of "650.00", while 300 and 349 fail.
		if(receiveAmountSum.setScale(10, BigDecimal.ROUND_HALF_UP).compareTo(reimburseAmountSum.setScale(10, BigDecimal.ROUND_HALF_UP)) != 0){
			fail(billData.getStartIndex(), billDataIterator, logger, ResManager.loadKDString("收款金额不等于报销金额。", "ErBillBaseImportHandle_12", "fi-er-opplugin", new Object[0]));
			return false;
		}
		
		// The converted total is stored as the cash amount, and the row is flagged as imported.
		dataMap.put("encashamount", receiveAmountSum);
		dataMap.put("isimport", Boolean.TRUE);
		return true;
	}

}
