/*
 * Validates the expense entry rows of an imported reimbursement bill and fills in the row and
 * header fields that depend on them. A first pass over the rows decides whether the bill is
 * multi-currency. A second pass checks each row in order: happen date, expense item, reimburser,
 * cost company and department, amount, exchange rate and deductible tax. It also writes derived
 * values back into the row. The first failing check calls fail and returns false at once, so later
 * rows are not checked. Row 0 can overwrite the header cost department and company, and the summed
 * converted amount goes into the header amount fields.
 */
package kd.fi.er.opplugin.daily.web.importplugin.importdatahandle.importdatahandleimpl;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.fi.er.business.servicehelper.CoreBaseBillServiceHelper;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.business.utils.ErOrgUtils;
import kd.fi.er.business.utils.ErStdConfig;
import kd.fi.er.opplugin.daily.web.importplugin.utils.ImportUtils;

import org.apache.commons.lang3.StringUtils;

public class ReimburseBillImportHandle extends ErBillBaseImportHandle {

    @Override
    public boolean handleExpenseEntry(ImportBillData data, Iterator<ImportBillData> iterator, ImportLogger logger) {//校验分录数据
        String entityName = data.getEntityMapping().getEntityType().getName();
        Map<String, Object> dataMap = data.getData();
        JSONArray expenseEntry = (JSONArray) dataMap.get("expenseentryentity");
        // An empty entry list rejects the bill without logging any message.
        if (expenseEntry.isEmpty()) {
            return false;
        }
        // Only presence is required here, because the flag's value is recomputed from the row
        // currencies below.
        if (dataMap.get("iscurrency") == null) {
            fail(data.getStartIndex(), iterator, logger, ResManager.loadKDString("请输入是否多币种。", "ReimburseBillImportHandle_22", "fi-er-opplugin", new Object[0]));
            return false;
        }
        if (dataMap.get("ismultireimburser") == null) {
            fail(data.getStartIndex(), iterator, logger, ResManager.loadKDString("请输入是否多报销人。", "ReimburseBillImportHandle_23", "fi-er-opplugin", new Object[0]));
            return false;
        }

        //单据上是否多报销人
        boolean isMultiReimburser = (boolean) dataMap.get("ismultireimburser");
        //费用承担分录显示方式
        int costOrgShowTypes = ErCommonUtils.getExpenseAssumeShowTypes((Long) dataMap.get("companyid"));
        BigDecimal amount = new BigDecimal(0);

        //excel行是否多币种
        boolean isCurrency = false;

        // The flag turns true if any row names a currency whose number differs from the header
        // currency. For example, with a CNY header and one USD row, every row goes through the
        // multi-currency branch.
        for (int i = 0; i < expenseEntry.size(); i++) {
            //单行数据
            Map<String, Object> row = (Map<String, Object>) expenseEntry.get(i);
            if (row.get("entrycurrency") != null && dataMap.get("currency") != null) {
                //excel行是否多币种
                if (!((JSONObject) row.get("entrycurrency")).get("number").equals(((JSONObject) (dataMap.get("currency"))).get("number"))) {
                    isCurrency = true;
                }
            }
        }
        // Overwrites whatever the imported file held for this flag.
        dataMap.put("iscurrency", isCurrency);

        for (int i = 0; i < expenseEntry.size(); i++) {
            //单行数据
            Map<String, Object> row = (Map<String, Object>) expenseEntry.get(i);
            //费用承担部门、公司

            JSONObject entryCostDept = (JSONObject) row.get("entrycostdept");
            JSONObject entryCostCompany = (JSONObject) row.get("entrycostcompany");

            //行号
            int expIndex = (int) row.get("rowNum");
            if (row.get("happendate") != null) {
                SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
                try {
                    Date happendate = format.parse(String.valueOf(row.get("happendate")));
                    // The parsed date is midnight of the given day, so a date of today never
                    // counts as after now; only later days fail, and the config flag switches this
                    // check off.
                    if (happendate.after(new Date()) && !ErStdConfig.getBoolean("expense.hanppendDate.noControl")) {
                        fail(expIndex, iterator, logger, ResManager.loadKDString("费用发生日期不应该大于当前时间。", "ReimburseBillImportHandle_40", "fi-er-opplugin", new Object[0]));
                        return false;
                    }
                } catch (ParseException e) {
                    fail(expIndex, iterator, logger, ResManager.loadKDString("费用发生日期格式错误。", "ReimburseBillImportHandle_41", "fi-er-opplugin", new Object[0]));
                    return false;
                }
            }

            //费用项目
            JSONObject expenseitem = (JSONObject) row.get("expenseitem");
            //费用项目null校验
            if (expenseitem == null || StringUtils.isEmpty(expenseitem.getString("number"))) {
                fail(expIndex, iterator, logger, ResManager.loadKDString("请输入费用项目。", "ReimburseBillImportHandle_24", "fi-er-opplugin", new Object[0]));
                return false;
            }

            //费用项目启用
            if (!ImportUtils.isenableExpenseItem(expenseitem.getString("number"), entityName)) {
                fail(expIndex, iterator, logger, ResManager.loadKDString("费用项目不可用，可能原因：费用项目被禁用，或为非叶子节点，或当前单据不可用。", "ReimburseBillImportHandle_19", "fi-er-opplugin", new Object[0]));
                return false;
            }

            //多报销人处理方式：
            // 报销人null，报销人为申请人；
            // 参数为0：只能是本部门员工；
            // 参数为1：只能是本公司员工；
            // 此外只校验存在且启用。
            if (isMultiReimburser) {
                JSONObject jsonReimburser = (JSONObject) row.get("reimburser");
                if (jsonReimburser == null) {
                    row.put("reimburser", dataMap.get("applier"));
                } else {
                    String reimburserNumber = jsonReimburser.getString("number");
                    DynamicObject reimburser = ImportUtils.getUserByNumber(reimburserNumber);
                    if (reimburser == null) {
                        fail(expIndex, iterator, logger, ResManager.loadKDString("报销人不存在。", "ReimburseBillImportHandle_04", "fi-er-opplugin", new Object[0]));
                        return false;
                    }
                    // The scope comes from the company's expense parameter; each value that is not
                    // "0" or "1" leaves only the enable check below.
                    String value = (String) ErCommonUtils.getEMParameter((Long) dataMap.get("companyid"), "scopeofmultireimburser");
                    DynamicObjectCollection entryentity = reimburser.getDynamicObjectCollection("entryentity");
                    //不得跨部门
                    if ("0".equals(value)) {
                        // Passes if any department in the reimburser's entry rows has the same
                        // number as the header org.
                        boolean org = false;
                        for (DynamicObject item : entryentity) {
                            DynamicObject dept = item.getDynamicObject("dpt");
                            if (dept.getString("number").equals(((JSONObject) dataMap.get("org")).getString("number"))) {
                                org = true;
                            }
                        }
                        if (!org) {
                            fail(expIndex, iterator, logger, ResManager.loadKDString("禁止导入非本部门人员。", "ReimburseBillImportHandle_21", "fi-er-opplugin", new Object[0]));
                            return false;
                        }
                    }
                    //仅本公司
                    if ("1".equals(value)) {
                        boolean org = false;
                        List<Long> companyid = new ArrayList<>();
                        //单据公司
                        companyid.add((Long) dataMap.get("companyid"));
                        //本公司所有下级组织
                        List<Long> allOrgList = OrgUnitServiceHelper.getAllSubordinateOrgs(1L, companyid, true);
                        for (DynamicObject item : entryentity) {
                            DynamicObject dept = item.getDynamicObject("dpt");
                            //报销人部门id包含在本公司所有部门id里
                            if (allOrgList.contains(dept.getLong("masterid"))) {
                                org = true;
                            }
                        }
                        if (!org) {
                            fail(expIndex, iterator, logger, ResManager.loadKDString("只能导入本公司人员。", "ReimburseBillImportHandle_25", "fi-er-opplugin", new Object[0]));
                            return false;
                        }
                    }
                    if ("2".equals(value)) {

                    }

                    //校验存在性和启用
                    if (reimburser == null) {
                        fail(expIndex, iterator, logger, ResManager.loadKDString("报销人不存在。", "ReimburseBillImportHandle_04", "fi-er-opplugin", new Object[0]));
                        return false;
                    }
                    // Reached only after the scope checks, so a disabled reimburser outside the
                    // scope is reported as out of scope instead.
                    if (!reimburser.getBoolean("enable")) {
                        fail(expIndex, iterator, logger, ResManager.loadKDString("报销人被禁用。", "ReimburseBillImportHandle_13", "fi-er-opplugin", new Object[0]));
                        return false;
                    }
                }
            } else {
                // With a single reimburser, every row's reimburser is replaced by the header
                // applier, whatever the file held.
                row.put("reimburser", dataMap.get("applier"));
            }

            //费用承担公司
            if (entryCostCompany != null) {
                String costCompanyNumber = entryCostCompany.getString("number");
                DynamicObject costCompanyObject = ImportUtils.getCompany(costCompanyNumber);
                if (costCompanyObject == null) {
                    // The message is logged against the bill's start index, not this row's index.
                    fail(data.getStartIndex(), iterator, logger, ResManager.loadKDString("分录中的“费用承担公司”不存在，或已封存，或非叶子节点。", "ErBillBaseImportHandle_18", "fi-er-opplugin", new Object[0]));
                    return false;
                }
                // A company given without a department is checked against the header cost
                // department, which the row takes below.
                JSONObject costDeptJson = entryCostDept != null && entryCostDept.get("number") != null ? entryCostDept : (JSONObject) dataMap.get("costdept");
                String orgNumber = costDeptJson == null ? null : costDeptJson.getString("number");
                DynamicObject entrycostdeptdyn = ImportUtils.getOrgByNumber(orgNumber);
                //可主动选择的归属公司
                List<Object> costcompanyNumbers = ErOrgUtils.getCostCompanySelectable(ErCommonUtils.getPk(entrycostdeptdyn), (Long) dataMap.get("companyid"));
                // An empty list puts no limit on the company; otherwise the row's company number
                // must be in the list.
                if (costcompanyNumbers.size() > 0 && !(costcompanyNumbers.contains(costCompanyNumber))) {
                    fail(data.getStartIndex(), iterator, logger, ResManager.loadKDString("分录中的“费用承担公司”不在选择权限范围内。", "ErBillBaseImportHandle_20", "fi-er-opplugin", new Object[0]));
                    return false;
                }
            }
            // Either a missing department or show type 1 makes the row take the header cost
            // department; the header company is used only when the row names none.
            if (entryCostDept == null || entryCostDept.get("number") == null || costOrgShowTypes == 1) {
                row.put("entrycostdept", dataMap.get("costdept"));
                if (entryCostCompany == null || entryCostCompany.get("number") == null) {
                    row.put("entrycostcompany", dataMap.get("costcompany"));
                }
            } else {
                if (entryCostDept != null) {
                    String orgNumber = entryCostDept.getString("number");
                    DynamicObject org = ImportUtils.getOrgByNumber(orgNumber);
                    if (org == null) {
                        fail(expIndex, iterator, logger, ResManager.loadKDString("费用承担部门不存在。", "ReimburseBillImportHandle_37", "fi-er-opplugin", new Object[0]));
                        return false;
                    }
                    //根据主业务组织获取账簿主组织
                    Long companyID = CoreBaseBillServiceHelper.getAccountOrgId(false, ErCommonUtils.getPk(org));
                    DynamicObject company = BusinessDataServiceHelper.loadSingleFromCache("bos_org", "number", new QFilter[]{new QFilter("id", "=", companyID)});
                    if (entryCostCompany == null || entryCostCompany.get("number") == null) {
                        row.put("entrycostcompany", ImportUtils.packageJsonObject(company));
                    }
                    // Copying row 0 back to the header matters for later rows: a later row without
                    // a department then inherits row 0's department and company, not the original
                    // header values.
                    if (i == 0) {
                        //第一行分录的承担部门、公司回写到单据头
                        dataMap.put("costdept", (JSONObject) row.get("entrycostdept"));
                        dataMap.put("costcompany", (JSONObject) row.get("entrycostcompany"));
                    }
                }

            }

            //费用承担公司与部门在单头显示
            if (costOrgShowTypes == 1) {
                JSONObject costcompany = (JSONObject) dataMap.get("costcompany");
                //单据头费用承担公司不等于分录
                if (costcompany != null && entryCostCompany != null && !StringUtils.equals(costcompany.getString("number"), entryCostCompany.getString("number"))) {
                    fail(expIndex, iterator, logger, ResManager.loadKDString("费用承担公司与部门在单头显示，要求分录承担公司不填或与单头承担公司一致。", "ReimburseBillImportHandle_36", "fi-er-opplugin", new Object[0]));
                    return false;
                }
            }

            //报销金额
            BigDecimal expenseAmount;
            try {
                // A missing cell reaches the catch as well, because a null string also throws.
                expenseAmount = new BigDecimal((String) row.get("expenseamount"));
            } catch (Exception e) {
                fail(expIndex, iterator, logger, ResManager.loadKDString("报销金额格式不正确。", "ReimburseBillImportHandle_26", "fi-er-opplugin", new Object[0]));
                return false;
            }


            //汇率
            BigDecimal exchangeRate = new BigDecimal(1);
            if (isCurrency) { //多币种
                String exchangeRateStr = (String) row.get("exchangerate");

                // A rate is computed when none is given, or when the row has no currency; in that
                // case the row first takes the header currency.
                if (StringUtils.isBlank(exchangeRateStr) || row.get("entrycurrency") == null) {  //没有汇率且为多币种处理逻辑
                    JSONObject entryCurrency = (JSONObject) row.get("entrycurrency");
                    if (entryCurrency == null || entryCurrency.getString("number") == null) {
                        row.put("entrycurrency", dataMap.get("currency"));
                    }

                    JSONObject jsonCompany = (JSONObject) dataMap.get("company");
                    String currencyNumber = ((JSONObject) (dataMap.get("currency"))).getString("number");
                    String entryCurrcyNumber = ((JSONObject) row.get("entrycurrency")).getString("number");
                    Date bizDate;
                    // A null date is passed on as null; any value that is not a Date is replaced
                    // by the current time.
                    if (dataMap.get("bizdate") == null || dataMap.get("bizdate") instanceof Date) {
                        bizDate = (Date) dataMap.get("bizdate");
                    } else {
                        bizDate = new Date();
                    }

                    //计算汇率
                    exchangeRate = ImportUtils.getExchangeRate(entryCurrcyNumber, currencyNumber, jsonCompany.getString("number"), bizDate);
                    row.put("exchangerate", exchangeRate.toString());
                } else {  //有汇率且为多币种处理逻辑
                    try {
                        exchangeRate = new BigDecimal(exchangeRateStr);
                        // Zero passes this check; only negative rates are rejected.
                        if (exchangeRate.compareTo(new BigDecimal(0)) < 0) {
                            throw new IllegalArgumentException();
                        }
                    } catch (Exception e) {
                        fail(expIndex, iterator, logger, ResManager.loadKDString("汇率数据格式不正确。", "ReimburseBillImportHandle_27", "fi-er-opplugin", new Object[0]));
                        return false;
                    }
                }
            } else {  //单币种处理逻辑
                //补充币种
                row.put("entrycurrency", dataMap.get("currency"));
                row.put("exchangerate", "1");
            }

            //本位币金额 = 报销金额 * 汇率
            BigDecimal expenseOriAmount = expenseAmount.multiply(exchangeRate);
            row.put("currexpenseamount", expenseOriAmount.toString());
            row.put("expeapproveamount", expenseAmount.toString());
            row.put("expeapprovecurramount", expenseOriAmount.toString());
            amount = amount.add(expenseOriAmount);

            //可抵扣金额
            boolean offset = (boolean) row.get("offset");
            BigDecimal deductibletax = new BigDecimal(0);
            // The deductible tax applies only to rows marked for offset; other rows always get
            // "0".
            if (offset) {
                //可抵扣金额不为空处理逻辑
                String deductibletaxeStr = (String) row.get("deductibletax");
                if (!StringUtils.isBlank(deductibletaxeStr)) {
                    try {
                        deductibletax = new BigDecimal(deductibletaxeStr);
                        if (deductibletax.compareTo(new BigDecimal(0)) < 0) {
                            fail(expIndex, iterator, logger, ResManager.loadKDString("可抵扣金额格式应为正数。", "ReimburseBillImportHandle_38", "fi-er-opplugin", new Object[0]));
                            return false;
                        }
                    } catch (Exception e) {
                        fail(expIndex, iterator, logger, ResManager.loadKDString("可抵扣金额格式不正确。", "ReimburseBillImportHandle_39", "fi-er-opplugin", new Object[0]));
                        return false;
                    }
                } else {
                    row.put("deductibletax", "0");
                }
            } else {
                row.put("deductibletax", "0");
            }
            // Net amount in the row currency, e.g. 100 minus 13 deductible gives 87, which is also
            // copied to price.
            row.put("orientryamount", expenseAmount.subtract(deductibletax).toString());
            row.put("price", row.get("orientryamount"));
            // An imported tax amount is kept; only a missing one defaults to the deductible tax.
            if (row.get("taxamount") == null) {
                row.put("taxamount", deductibletax.toString());
            }
        }
        // Reached only when every row passed, so the four header amounts are all set to the same
        // converted total.
        String amountStr = amount.toString();
        dataMap.put("reimburseamount", amountStr);
        dataMap.put("approveamount", amountStr);
        dataMap.put("notpayamount", amountStr);
        dataMap.put("payamount", amountStr);
        return true;
    }


}
