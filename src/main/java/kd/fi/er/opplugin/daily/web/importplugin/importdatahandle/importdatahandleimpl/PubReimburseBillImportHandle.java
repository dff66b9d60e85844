/*
 * Validates and completes one imported public reimbursement bill by reading and writing the map
 * from data.getData(), which all three hooks share. The header hook checks the pay company, the
 * counterparty type and the counterparty. The expense hook checks each expense row, fills in cost
 * organisation, reimburser, currency, rate and tax fields, and stores the summed local amount as
 * reimburseamount, approveamount, notpayamount and payamount. The account hook checks each payee
 * row, converts its amount to local currency and requires the total to equal amount, or
 * reimburseamount when amount is absent, so it needs the expense hook to have run first. Each
 * rejection calls fail and returns false.
 */
package kd.fi.er.opplugin.daily.web.importplugin.importdatahandle.importdatahandleimpl;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.math.RoundingMode;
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
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.basedata.ExchangeRateService;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.fi.er.business.servicehelper.CommonServiceHelper;
import kd.fi.er.business.servicehelper.CoreBaseBillServiceHelper;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.business.utils.ErOrgUtils;
import kd.fi.er.business.utils.ErStdConfig;
import kd.fi.er.common.PayerTypeEnum;
import kd.fi.er.opplugin.daily.web.importplugin.utils.ImportUtils;

import org.apache.commons.lang3.StringUtils;

/**
 * 导入“对公报销单”单据的扩展。
 */
public class PubReimburseBillImportHandle extends ErBillBaseImportHandle {

    /**
     * Runs the base header checks first and stops as soon as they reject the bill, then adds the
     * checks for this bill type. Returns true only when every check passes; each failure here is
     * logged at the bill's start row through fail.
     */
    @Override
    public boolean handleHeadData(ImportBillData data, Iterator<ImportBillData> iterator,
                                  ImportLogger logger) {
        if (!super.handleHeadData(data, iterator, logger)) {
            return false;
        }
        Map<String, Object> dataMap = data.getData();
        // The pay company is optional. When it is given, its number must match an org in
        // bos_org_structure under the view numbered "08", or the bill fails. Only the existence of
        // a match is tested; the selected isfreeze value is not read.
        if (dataMap.get("paycompany") != null) {
            JSONObject paycompany = (JSONObject) dataMap.get("paycompany");
            String selectFields = "isfreeze";
            QFilter treeTypeFilter = new QFilter("view.number", QCP.equals, "08");
            // 资金组织的可用组织条件
            QFilter orgFilter = new QFilter("org.number", QCP.equals, paycompany.get("number"));
            QFilter[] filters = { treeTypeFilter, orgFilter };
            DynamicObject dynamicObject = BusinessDataServiceHelper
                .loadSingleFromCache("bos_org_structure", selectFields, filters);
            if (dynamicObject == null) {
                fail(data.getStartIndex(), iterator, logger, ResManager.loadKDString("支付公司不存在。",
                    "PubReimburseBillInitImportHandle_04", "fi-er-opplugin", new Object[0]));
                return false;
            }
        }
        // The allowed counterparty types are kept as entity names, so the same string can be
        // passed straight to the lookups in the switch below.
        List<String> billpayertypeArr = new ArrayList<String>() {
            {
                add("bd_supplier");
                add("bd_customer");
                add("bos_user");
            }
        };
        //往来类型只允许为 员工、供应商、客户
        if (dataMap.get("billpayertype") != null) {
            // String.valueOf is used because the value may not be a String. Any type outside the
            // list, for example bos_org, rejects the bill. A null type skips this check, and the
            // switch below then sees the text "null" and falls to default.
            if (!billpayertypeArr.contains(String.valueOf(dataMap.get("billpayertype")))) {
                fail(data.getStartIndex(), iterator, logger, ResManager
                    .loadKDString("往来类型不正确。", "PubReimburseBillInitImportHandle_03", "fi-er-opplugin",
                        new Object[0]));
                return false;
            }
        }

        // The counterparty is validated only when it has a number. Types other than supplier,
        // customer or bos_user are not looked up.
        if (dataMap.get("billpayerid") != null
            && ((JSONObject) dataMap.get("billpayerid")).get("number") != null) {
            // The counterparty number is matched against the entity named by the counterparty
            // type, so the type decides which table is searched.
            JSONObject billpayerid = (JSONObject) dataMap.get("billpayerid");
            String payerType = String.valueOf(dataMap.get("billpayertype"));//往来类型
            switch (payerType) {
                case "bd_supplier":
                case "bd_customer":
                    QFilter orgfilter = null;
                    JSONObject costcompany = (JSONObject) dataMap.get("costcompany");
                    // costcompany is read without a null check, so a supplier or customer
                    // counterparty needs a header cost company. When that company has no id, no
                    // use-right filter is built and the lookup matches on number alone.
                    if (costcompany.getLong("id") != null) {
                        orgfilter = BaseDataServiceHelper.getBaseDataFilter(payerType,
                            costcompany.getLong("id"));
                    }
                    Map<Object, DynamicObject> map;
                    if (orgfilter == null) {
                        map = BusinessDataServiceHelper.loadFromCache(payerType, "id, name, enable",
                            new QFilter[] {
                                    new QFilter("number", QCP.equals, billpayerid.get("number")), });
                    } else {
                        map = BusinessDataServiceHelper.loadFromCache(payerType, "id, name, enable",
                            new QFilter[] {
                                    new QFilter("number", QCP.equals, billpayerid.get("number"))
                                            .and(orgfilter), });
                    }
                    // loadFromCache returns the matches keyed by primary key. An empty result
                    // means that no counterparty with that number is usable by the cost company,
                    // and the bill fails. A null map skips the check.
                    if (map != null) {
                        DynamicObject[] accountBanks = map.values().toArray(new DynamicObject[0]);
                        if (accountBanks == null || accountBanks.length == 0) {
                            fail(data.getStartIndex(), iterator, logger, ResManager.loadKDString(
                                "往来单位不存在或费用承担公司无往来单位使用权限，请检查或联系管理员进行设置。",
                                "PubReimburseBillInitImportHandle_08", "fi-er-opplugin", new Object[0]));
                            return false;

                        }
                    }
                    break;
                // Employees are looked up by number only, with no organisation filter.
                case "bos_user":
                    map = BusinessDataServiceHelper.loadFromCache("bos_user", "id,number, name, enable",
                        new QFilter[] { new QFilter("number", QCP.equals, billpayerid.get("number")), });
                    if (map != null) {
                        DynamicObject[] accountBanks = map.values().toArray(new DynamicObject[0]);
                        if (accountBanks == null || accountBanks.length == 0) {
                            fail(data.getStartIndex(), iterator, logger, ResManager
                                .loadKDString("职员不存在。", "PubReimburseBillInitImportHandle_21",
                                    "fi-er-opplugin", new Object[0]));
                            return false;

                        }
                    }
                    break;
                default:
                    break;
            }

        }
        return true;
    }

    /**
     * Walks the expenseentryentity rows in order, validates each one and writes derived values
     * back into the same row maps. On the first bad row it logs a failure at that row's rowNum and
     * returns false. Local amounts are summed across rows and written to the header only after
     * every row has passed.
     */
    @Override
    public boolean handleExpenseEntry(ImportBillData data, Iterator<ImportBillData> iterator, ImportLogger logger) {
        String entityName = data.getEntityMapping().getEntityType().getName();
        Map<String, Object> dataMap = data.getData();
        JSONArray expenseEntry = (JSONArray) dataMap.get("expenseentryentity");
        // An empty entry list returns false without calling fail, so no message is logged here for
        // that case.
        if (expenseEntry.isEmpty()) {// 判断费用明细是否为空
            return false;
        }
        // Defaulting to false lets the unboxing cast on the next line succeed when the column was
        // left blank.
        if (dataMap.get("ismultireimburser") == null) {// 是否多报销人
            dataMap.put("ismultireimburser", false);
        }
        boolean isMultiReimburser = (Boolean) dataMap.get("ismultireimburser");
        //费用承担公司与部门的显示方式
        int costOrgShowTypes = ErCommonUtils.getExpenseAssumeShowTypes((Long) dataMap.get("companyid"));
        // 校验费用明细信息
        BigDecimal amount = new BigDecimal(0);
        // Each row is a map whose rowNum is used for error reporting. Row index 0 can also set the
        // header cost department and company further down.
        for (int i = 0; i < expenseEntry.size(); i++) {
            Map<String, Object> row = (Map<String, Object>) expenseEntry.get(i);
            int expIndex = (int) row.get("rowNum");
            if (row.get("expenseamount") == null) {
                fail(expIndex, iterator, logger, ResManager
                    .loadKDString("报销金额不能为空。", "PubReimburseBillInitImportHandle_15",
                        "fi-er-opplugin", new Object[0]));
                return false;
            }
            if (row.get("expenseitem") == null) {
                fail(expIndex, iterator, logger, ResManager
                    .loadKDString("费用项目不能为空。", "PubReimburseBillInitImportHandle_16",
                        "fi-er-opplugin", new Object[0]));
                return false;
            }
            if (row.get("offset") == null) {
                fail(expIndex, iterator, logger, ResManager
                    .loadKDString("可抵扣不能为空。", "PubReimburseBillInitImportHandle_17",
                        "fi-er-opplugin", new Object[0]));
                return false;
            }
            // These are the values the row supplied. They are read before any defaults are filled
            // in, and the later checks rely on that.
            JSONObject entryCostDept = (JSONObject) row.get("entrycostdept");
            JSONObject entryCostCompany = (JSONObject) row.get("entrycostcompany");
            if (row.get("happendate") != null) { // 费用发生日期
                // The date is parsed with the pattern yyyy-MM-dd, and any parse error rejects the
                // row. A parsed date falls at midnight, so today's date is before new Date() and
                // passes; only later days fail, unless the configuration switch turns the check
                // off.
                SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
                try {
                    Date happendate = format.parse(String.valueOf(row.get("happendate")));
                    if (happendate.after(new Date())
                            && !ErStdConfig.getBoolean("expense.hanppendDate.noControl")) {// 费用日期不能大于当前日期
                        fail(expIndex, iterator, logger, ResManager.loadKDString("费用发生日期不应该大于当前时间。",
                            "ReimburseBillImportHandle_40", "fi-er-opplugin",
                            new Object[0]));
                        return false;
                    }
                } catch (ParseException e) {
                    fail(expIndex, iterator, logger, ResManager
                        .loadKDString("费用发生日期格式不对。", "PubReimburseBillInitImportHandle_01",
                            "fi-er-opplugin", new Object[0]));
                    return false;
                }
            }
            JSONObject expenseitem = (JSONObject) row.get("expenseitem");
            // Besides repeating the null test, this also rejects an item whose number is empty.
            if (expenseitem == null || StringUtils.isEmpty(expenseitem.getString("number"))) {// 费用项目
                fail(expIndex, iterator, logger, ResManager.loadKDString("请输入费用项目。",
                    "ReimburseBillImportHandle_24", "fi-er-opplugin", new Object[0]));
                return false;
            }
            if (!ImportUtils.isenableExpenseItem(expenseitem.getString("number"), entityName)) {// 根据数据控制必填、使用范围、可用
                fail(expIndex, iterator, logger, ResManager.loadKDString(
                    "费用项目不可用，可能原因：费用项目被禁用，或为非叶子节点，或当前单据不可用。",
                    "ReimburseBillImportHandle_19", "fi-er-opplugin", new Object[0]));
                return false;
            }
            // An entry cost company must exist. It must then also appear among the companies
            // selectable for the cost department, taken from the entry or else from the header.
            if (entryCostCompany != null) {// 费用承担公司
                String costCompanyNumber = entryCostCompany.getString("number");
                DynamicObject costCompanyObject = ImportUtils.getCompany(costCompanyNumber);
                if (costCompanyObject == null) {
                    // This failure is reported at the bill's start row rather than at the entry's
                    // rowNum.
                    fail(data.getStartIndex(), iterator, logger,
                        ResManager.loadKDString("分录中的“费用承担公司”不存在，或已封存，或非叶子节点。",
                            "ErBillBaseImportHandle_18", "fi-er-opplugin",
                            new Object[0]));
                    return false;
                }
                // This reads the entry's cost department number, or the header's when the entry has
                // none. It runs whenever an entry cost company is present.
                JSONObject checkCostDept = entryCostDept != null ? entryCostDept : (JSONObject) dataMap.get("costdept");
                String orgNumber = checkCostDept != null ? checkCostDept.getString("number") : null;
                DynamicObject entrycostdeptdyn = ImportUtils.getOrgByNumber(orgNumber);
                // An empty list from getCostCompanySelectable imposes no restriction. Only a
                // non-empty list that lacks costCompanyNumber fails the row; for example, the list
                // [A, B] with number C fails.
                List<Object> costcompanyNumbers = ErOrgUtils.getCostCompanySelectable(
                    ErCommonUtils.getPk(entrycostdeptdyn), (Long) dataMap.get("companyid"));
                if (costcompanyNumbers.size() > 0 && !costcompanyNumbers.contains(costCompanyNumber)) {// 费用承担公司不在选择权限的范围内
                    fail(expIndex, iterator, logger, ResManager
                        .loadKDString("分录中的“费用承担公司”不在选择权限范围内。",
                            "ErBillBaseImportHandle_20", "fi-er-opplugin",
                            new Object[0]));
                    return false;
                }
            }
            // 费用承担部门
            if (entryCostDept == null || entryCostDept.get("number") == null || costOrgShowTypes == 1) {// 若为空，取头上的费用承担部门
                // When the entry has no department number, or the display type is 1, the row takes
                // the header cost department. It also takes the header cost company if it has none
                // of its own. A company the row did give is kept and compared with the header
                // further down.
                row.put("entrycostdept", dataMap.get("costdept"));
                if (entryCostCompany == null || entryCostCompany.get("number") == null) {// 费用承担公司
                    row.put("entrycostcompany", dataMap.get("costcompany"));
                }
            } else if (entryCostDept != null) {// 费用承担部门
                // When the entry gives a department, that department must exist. Its accounting
                // org then supplies the cost company when the row lacks one. A company that was
                // given only gets its id filled in, so that later steps such as the project filter
                // can read it.
                String orgNumber = entryCostDept.getString("number");
                DynamicObject costDeptOrg = ImportUtils.getOrgByNumber(orgNumber);
                if(costDeptOrg==null){
                    fail(expIndex, iterator, logger, ResManager
                            .loadKDString("费用承担部门不存在。", "ReimburseBillImportHandle_32",
                                "fi-er-opplugin", new Object[0]));
                    return false;
                }
                // getAccountOrgId returns the department's accounting org. Its number is then
                // loaded from bos_org to build the row's company object.
                Long companyID = CoreBaseBillServiceHelper.getAccountOrgId(false, ErCommonUtils.getPk(costDeptOrg));// 按费用承担部门
                DynamicObject company = BusinessDataServiceHelper.loadSingleFromCache("bos_org", "number",
                    new QFilter[] { new QFilter("id", QCP.equals, companyID) });
                // 如没有承担公司则取承担部门的核算公司，如有则回填承担公司的id
                if (entryCostCompany == null || entryCostCompany.get("number") == null) {
                    // packageJsonObject builds the company object, and the primary key is added as
                    // id so that it matches the shape of the other company objects.
                    JSONObject jsonObject = ImportUtils.packageJsonObject(company);
                    jsonObject.put("id", company.getPkValue());
                    row.put("entrycostcompany", jsonObject);
                }else{
                    JSONObject entrycostcompany  = (JSONObject) row.get("entrycostcompany");;
                    // The id is taken from a fresh company lookup. If that lookup finds nothing,
                    // the row's company object is left without an id.
                    DynamicObject costCompany = ImportUtils.getCompany(entryCostCompany.getString("number"));
                    if(costCompany!=null){
                        entrycostcompany.put("id",costCompany.getPkValue());
                    }
                }
                // Only row index 0 writes back to the header, and only when that row supplied its
                // own department. The header cost department and company then follow that row.
                // Later rows never change them.
                if(i==0) {
                    dataMap.put("costdept", row.get("entrycostdept"));
                    dataMap.put("costcompany", row.get("entrycostcompany"));
                }
            }
            if (costOrgShowTypes == 1) {// 存在不同承担公司、承担部门则提示，值不允许不一致
                // entryCostCompany still holds the value read at the start of the row. A company
                // filled in from the header above is therefore not compared; only a company the
                // row supplied is compared by number.
                JSONObject costcompany = (JSONObject) dataMap.get("costcompany");
                if (costcompany != null && entryCostCompany != null && !StringUtils.equals(costcompany.getString("number"), entryCostCompany.getString("number"))) {
                    fail(expIndex, iterator, logger, ResManager
                            .loadKDString("费用承担公司与部门在单头显示，要求分录承担公司不填或与单头承担公司一致。",
                                    "ReimburseBillImportHandle_36",
                                    "fi-er-opplugin", new Object[0]));
                    return false;
                }
            }
            // 校验项目
            if (row.get("std_project") != null) {
                // The company is read again because it may have been filled in from the header or
                // from the department above. Its id selects the use-right filter for bd_project.
                entryCostCompany = (JSONObject) row.get("entrycostcompany");
                JSONObject std_project = (JSONObject) row.get("std_project");// 项目
                String number = std_project.getString("number");
                QFilter bdProjectFilter = BaseDataServiceHelper.getBaseDataFilter("bd_project",
                    entryCostCompany.getLong("id"));
                // The project must match by number, have status C and pass the use-right filter.
                // Otherwise the row fails.
                DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingleFromCache("bd_project",
                    "number", new QFilter[] { new QFilter("number", QCP.equals, number),
                            new QFilter("status", QCP.equals, "C"), bdProjectFilter });
                if (dynamicObject == null) {
                    fail(expIndex, iterator, logger, ResManager
                        .loadKDString("项目不存在或核算组织无使用权限。", "PubReimburseBillInitImportHandle_20",
                            "fi-er-opplugin", new Object[0]));
                    return false;
                }
            }
            // When several reimbursers are allowed, a row without pubreimburser takes the header
            // applier. A given reimburser must exist, satisfy the scope parameter and be enabled.
            // Without that option every row takes the applier, replacing any value it had.
            if (isMultiReimburser) {// 是否多报销人
                JSONObject jsonReimburser = (JSONObject) row.get("pubreimburser");
                if (jsonReimburser == null) {// 报销人
                    row.put("pubreimburser", dataMap.get("applier"));
                } else {
                    String reimburserNumber = jsonReimburser.getString("number");
                    DynamicObject reimburser = ImportUtils.getUserByNumber(reimburserNumber);
                    if (reimburser == null) {// 报销人不存在
                        fail(expIndex, iterator, logger, ResManager.loadKDString("报销人不存在。",
                            "ReimburseBillImportHandle_04", "fi-er-opplugin", new Object[0]));
                        return false;
                    }
                    // 根据单据个性化参数，校验报销人
                    String value = (String) ErCommonUtils.getEMParameter((Long) dataMap.get("companyid"),
                        "scopeofmultireimburser");
                    // entryentity holds the user's department assignments. A user qualifies if any
                    // one assignment matches; for example, two assignments where only the second
                    // is in the header org still pass.
                    DynamicObjectCollection entryentity = reimburser
                        .getDynamicObjectCollection("entryentity");
                    if ("0".equals(value)) {// 禁止跨部门选择多报销人
                        boolean isSameDept = false;
                        for (DynamicObject item : entryentity) {
                            DynamicObject dept = item.getDynamicObject("dpt");
                            // The department's number is compared with the number of the header
                            // org field, not with its id.
                            if (dept.getString("number").equals(
                                ((JSONObject) dataMap.get("org")).getString("number"))) {
                                isSameDept = true;
                            }
                        }
                        if (!isSameDept) {// 禁止导入非本部门人员
                            fail(expIndex, iterator, logger, ResManager
                                .loadKDString("禁止导入非本部门人员。", "ReimburseBillImportHandle_21",
                                    "fi-er-opplugin", new Object[0]));
                            return false;
                        }
                    }
                    if ("1".equals(value)) {// 可跨部门，不可跨公司选择多报销人
                        boolean isSameCompany = false;
                        List<Long> companyid = new ArrayList<Long>();
                        companyid.add((Long) dataMap.get("companyid"));
                        // The header company's id is expanded through getAllSubordinateOrgs. Each
                        // assignment's department masterid is then tested against the returned
                        // list.
                        List<Long> allOrgList = OrgUnitServiceHelper
                            .getAllSubordinateOrgs(1L, companyid, true);
                        for (DynamicObject item : entryentity) {
                            DynamicObject dept = item.getDynamicObject("dpt");
                            if (allOrgList.contains(dept.getLong("masterid"))) {
                                isSameCompany = true;
                            }
                        }
                        if (!isSameCompany) {// 只能导入本公司人员
                            fail(expIndex, iterator, logger, ResManager
                                .loadKDString("只能导入本公司人员。", "ReimburseBillImportHandle_25",
                                    "fi-er-opplugin", new Object[0]));
                            return false;
                        }
                    }
                    if ("2".equals(value)) {// 可跨公司选择多报销人
                        // 无需校验
                    }
                    if (reimburser == null) {// 校验报销人是否存在
                        fail(expIndex, iterator, logger, ResManager.loadKDString("报销人不存在。",
                            "ReimburseBillImportHandle_04", "fi-er-opplugin", new Object[0]));
                        return false;
                    }
                    // A user who exists but is disabled is rejected after the scope checks.
                    if (!reimburser.getBoolean("enable")) {
                        fail(expIndex, iterator, logger, ResManager.loadKDString("报销人被禁用。",
                            "ReimburseBillImportHandle_13", "fi-er-opplugin", new Object[0]));
                        return false;
                    }
                }
            } else {
                row.put("pubreimburser", dataMap.get("applier"));
            }
            BigDecimal expenseAmount;
            try {
                // expenseamount is cast to String. A non-string value or text such as "12a" raises
                // an exception that is caught and reported as a format error.
                expenseAmount = new BigDecimal((String) row.get("expenseamount"));
            } catch (Exception e) {
                fail(expIndex, iterator, logger,
                    ResManager.loadKDString("报销金额格式不正确。", "ReimburseBillImportHandle_20",
                        "fi-er-opplugin", new Object[0]));
                return false;
            }
            // 校验币种和汇率
            int entryPriceprecision = -1;
            // These are the defaults when the row has no entry currency. The rate is 1 and there
            // is no entry precision, so tax rounding falls back to the header precision.
            BigDecimal exchangeRate = BigDecimal.ONE;
            if (row.get("entrycurrency") != null
                    && ((JSONObject) row.get("entrycurrency")).get("number") != null) {
                // iscurrency is shared by all rows and by the account hook. Any row in another
                // currency sets it to true, and putIfAbsent stops a later row in the same currency
                // from clearing it.
                if (!((JSONObject) dataMap.get("currency")).get("number")
                    .equals(((JSONObject) row.get("entrycurrency")).get("number"))) {// 如果币种和单据币种不一致，则为外币
                    dataMap.put("iscurrency", true);
                } else {
                    dataMap.putIfAbsent("iscurrency", false);
                }
                Date bizDate;
                // bizdate is used as is only when it is already a Date or is null. Any other type,
                // such as text, is replaced by the current time for the rate lookups.
                if (dataMap.get("bizdate") != null && !(dataMap.get("bizdate") instanceof Date)) {
                    bizDate = new Date();
                } else {
                    bizDate = (Date) dataMap.get("bizdate");
                }
                JSONObject entrycurrency = (JSONObject) row.get("entrycurrency");
                // exchangeRateStr is the rate the user typed, if any; blank text is treated the
                // same as no rate.
                String exchangeRateStr = (String) row.get("exchangerate");
                DynamicObject currencyDy = ImportUtils
                    .getCurrencyIdByNumber(entrycurrency.getString("number"));
                if (currencyDy == null) {
                    fail(expIndex, iterator, logger,
                            String.format(ResManager.loadKDString("编码为%s的币种不存在。",
                                    "ErPubBillInitImportBaseHandle_12", "fi-er-opplugin",
                                    new Object[0]), entrycurrency.getString("number")));
                    return false;
                }
                // The entry currency's amount precision is kept for rounding the tax amount.
                entryPriceprecision = currencyDy.getInt("amtprecision");
                // 汇率为空时根据规则获取，若根据规则无法获取到汇率则报错
                if (!StringUtils.isBlank(exchangeRateStr)) {
                    try {
                        // A typed rate takes priority over the rate table. The quote type still
                        // comes from the conversion config between the entry and header
                        // currencies: "1" when getRateConversionConfig returns true, else "0".
                        exchangeRate = new BigDecimal(exchangeRateStr);
                    } catch (Exception e) {
                        fail(expIndex, iterator, logger, ResManager
                                .loadKDString("汇率数据格式不正确。", "ReimburseBillImportHandle_33",
                                        "fi-er-opplugin", new Object[0]));
                        return false;
                    }
                    boolean quoteType = ExchangeRateService.getRateConversionConfig(
                        (Long) currencyDy.getPkValue(), ((JSONObject) dataMap.get("currency")).getLong("id"), bizDate);
                    row.put("expquotetype", quoteType ? "1" : "0");// 汇率报价方式
                } else if (dataMap.get("currency") != null
                        && currencyDy.getPkValue().equals(((JSONObject) dataMap.get("currency")).getLong("id"))) {// 如果本币和单据报销币种一样，汇率为1
                    // When the entry currency equals the header currency the rate is fixed at 1,
                    // and the quote type is still read from the config.
                    boolean quoteType = ExchangeRateService.getRateConversionConfig(
                        (Long) currencyDy.getPkValue(), ((JSONObject) dataMap.get("currency")).getLong("id"), bizDate);
                    exchangeRate = BigDecimal.ONE;
                    row.put("expquotetype", quoteType ? "1" : "0");// 汇率报价方式
                } else {// 校验汇率
                    // The rate table lookup needs both the header company and the cost company. If
                    // either is missing, the row gets the same no-rate message as a failed lookup.
                    if (dataMap.get("company") == null || dataMap.get("costcompany") == null) {
                        fail(expIndex, iterator, logger, ResManager.loadKDString(
                                "该币种在汇率表中没有对应的汇率，请联系管理员进行设置或手工填写汇率。",
                                "PubReimburseBillInitImportHandle_22", "fi-er-opplugin", new Object[0]));
                        return false;
                    }
                    Map<String, Object> exchangeRateAndQuoteType = CommonServiceHelper
                        .getExchangeRateAndQuoteTypeNoDefault(
                            ((JSONObject) dataMap.get("company")).get("id"),
                            ((JSONObject) dataMap.get("costcompany")).get("id"),
                            (Long) currencyDy.getPkValue(),
                            ((JSONObject) dataMap.get("currency")).getLong("id"), bizDate);
                    // The lookup returns no rate when none is set, and the row then fails.
                    // Otherwise both the rate and the quote type come from its result.
                    if (exchangeRateAndQuoteType.get("exchangeRate") == null) {
                        fail(expIndex, iterator, logger, ResManager.loadKDString(
                                "该币种在汇率表中没有对应的汇率，请联系管理员进行设置或手工填写汇率。",
                                "PubReimburseBillInitImportHandle_22", "fi-er-opplugin", new Object[0]));
                        return false;
                    }
                    exchangeRate = (BigDecimal) exchangeRateAndQuoteType.get("exchangeRate");
                    row.put("expquotetype", exchangeRateAndQuoteType.get("quoteType"));
                }
            } else {
                // With no entry currency, the row inherits the header currency with quote type "0"
                // and keeps the default rate of 1.
                row.put("entrycurrency", dataMap.get("currency"));
                row.put("expquotetype", "0");
                ImportUtils.getCurrencyIdByNumber(((JSONObject) dataMap.get("currency")).getString("number"));
            }
            // A zero rate, whether typed or looked up, is replaced by 1 so the later divisions
            // never divide by zero. The final rate is stored back on the row as a BigDecimal.
            exchangeRate = exchangeRate.compareTo(BigDecimal.ZERO) == 0 ? BigDecimal.ONE
                    : exchangeRate;
            row.put("exchangerate", exchangeRate);
            // 计算税额
            int amtprecision = ((JSONObject) dataMap.get("currency")).getInteger("amtprecision");
            // amtprecision comes from the header currency and rounds every local amount. The tax
            // uses the entry currency's precision when one was found, and this one otherwise.
            Object taxrate = row.get("taxrate");// 税率
            BigDecimal taxamount = BigDecimal.ZERO;// 税额（用来计算不含税金额）
            // The tax is computed only when the row has no taxamount key. When the row supplies
            // its own tax, that value is used for the amount before tax below.
            if (!row.containsKey("taxamount") && taxrate != null) {
                // taxrate is a percentage string. The tax is taken out of a tax-inclusive amount
                // after the airport construction fee is removed: (amount − fee) × r ÷ (1 + r),
                // rounded half up (mode 4). For example, amount 110 with fee 0 and rate "10" gives
                // r = 0.1 and 110 × 0.1 ÷ 1.1 = 10.00 at precision 2. Any parse or cast error is
                // reported as a tax-rate format error.
                try {
                    BigDecimal rate = new BigDecimal((String) taxrate).divide(new BigDecimal("100"));
                    String airportconstructionfee = (String) row.get("airportconstructionfee");
                    BigDecimal airport = BigDecimal.ZERO;
                    if (StringUtils.isNotBlank(airportconstructionfee)) {
                        airport = new BigDecimal(airportconstructionfee);
                    }
                    taxamount = expenseAmount.subtract(airport).multiply(rate).divide(
                        BigDecimal.ONE.add(rate), entryPriceprecision > -1 ? entryPriceprecision : amtprecision, 4);
                    row.put("taxamount", taxamount);
                } catch (Exception e) {
                    fail(expIndex, iterator, logger, ResManager.loadKDString("税率格式有误。",
                        "PubReimburseBillInitImportHandle_23", "fi-er-opplugin", new Object[0]));
                    return false;
                }
            } else if (row.get("taxamount") != null) {
                try {
                    // A supplied taxamount that does not parse as a number is treated as zero, and
                    // the row is not failed.
                    taxamount = new BigDecimal(String.valueOf(row.get("taxamount")));
                } catch (NumberFormatException e) {
                    taxamount = BigDecimal.ZERO;
                }
            }
            // Local amount: quote type "1" divides by the rate and any other value multiplies,
            // both rounded half up to amtprecision. With rate 7.1 and precision 2, an amount of
            // 100 gives 710.00 when multiplied, or 100 ÷ 7.1 = 14.08 when the quote type is "1".
            BigDecimal expenseOriAmount = "1".equals(row.get("expquotetype"))
                    ? expenseAmount.divide(exchangeRate, amtprecision, 4)
                    : expenseAmount.multiply(exchangeRate).setScale(amtprecision, 4);// 本币报销金额
            // The entered amount becomes the approved amount in the entry currency, and the local
            // amount fills both local fields.
            row.put("currexpenseamount", expenseOriAmount.toString());// 本币报销金额
            row.put("expeapproveamount", expenseAmount.toString());// 报销金额
            row.put("expeapprovecurramount", expenseOriAmount.toString());// 本币报销金额
            /* 报销金额 */
            amount = amount.add(expenseOriAmount);
            // offset was checked for null above and must be a Boolean here. When the row is
            // deductible, a blank deductibletax becomes "0". A given value must parse, be zero or
            // more, and not exceed the amount in the entry currency; for example, 120 against 110
            // fails.
            boolean offset = (boolean) row.get("offset");
            BigDecimal deductibletax = new BigDecimal(0);
            if (offset) {// 可抵扣
                String deductibletaxeStr = (String) row.get("deductibletax");
                if (StringUtils.isBlank(deductibletaxeStr)) {
                    row.put("deductibletax", "0");
                } else {
                    try {
                        deductibletax = new BigDecimal(deductibletaxeStr);
                        if (deductibletax.compareTo(new BigDecimal(0)) < 0) {
                            fail(expIndex, iterator, logger, ResManager
                                    .loadKDString("可抵扣金额格式应为正数。", "ReimburseBillImportHandle_34",
                                            "fi-er-opplugin", new Object[0]));
                            return false;
                        }
                        if (deductibletax.compareTo(expenseAmount) > 0) {// 可抵扣金额应小于报销金额
                            fail(expIndex, iterator, logger, ResManager.loadKDString("抵扣税额超过报销金额。",
                                "ReimburseBillImportHandle_31", "fi-er-opplugin", new Object[0]));
                            return false;
                        }
                    } catch (Exception e) {
                        fail(expIndex, iterator, logger, ResManager
                                .loadKDString("抵扣金额格式有误，请重新输入。", "ReimburseBillImportHandle_35",
                                        "fi-er-opplugin", new Object[0]));
                        return false;
                    }
                }

            } else {// 不可抵扣,抵扣金额0
                row.put("deductibletax", "0");
            }
            // 不含税金额=报销金额-税额
            row.put("orientryamount", expenseAmount.subtract(taxamount));
            // price defaults to the amount before tax, for example 110 − 10 = 100, but only when
            // the row has no price key. A row that supplies its own price keeps it.
            if (!row.containsKey("price")) {
                row.put("price", row.get("orientryamount"));
            }
            if (!row.containsKey("curprice")) {
                BigDecimal price = (BigDecimal) row.get("price");
                Object quoteTypeObj = row.get("expquotetype");
                BigDecimal curprice;
                // 直接汇率
                if ("0".equals(quoteTypeObj)) {
                    // Quote type "0" multiplies by the rate and any other value divides by it,
                    // rounded half up to the header precision. For example, price 100 at rate 7.1
                    // with quote type "0" gives 710.00.
                    curprice = price.multiply(exchangeRate).setScale(amtprecision, RoundingMode.HALF_UP);
                } else {
                    exchangeRate = exchangeRate.compareTo(BigDecimal.ZERO) == 0 ? BigDecimal.ONE : exchangeRate;
                    curprice = price.divide(exchangeRate, amtprecision, RoundingMode.HALF_UP);
                }
                row.put("curprice", curprice);
            }
            // approvetax copies taxamount, whether computed or supplied, unless the row already
            // has an approvetax value.
            if (row.get("taxamount") != null && row.get("approvetax") == null) {
                row.put("approvetax", row.get("taxamount"));
            }
        }
        // All four header amounts get the same total of local expense amounts as text. When there
        // is no header amount, the account hook compares its receive total against
        // reimburseamount.
        String amountStr = amount.toString();
        dataMap.put("reimburseamount", amountStr);// 报销金额
        dataMap.put("approveamount", amountStr);// 批准金额
        dataMap.put("notpayamount", amountStr);
        dataMap.put("payamount", amountStr);
        
        return true;
    }

    /**
     * Checks each accountentry row in turn: the payee, required fields, bank, settlement type,
     * currency and rate. It then converts the receive amount to local currency. Row errors are
     * reported at the bill's start row. After the loop the local receive total must equal the
     * expected amount, and the on-account total and flag are stored in the header.
     */
    @Override
    public boolean handleAccountEntry(ImportBillData data, Iterator<ImportBillData> iterator, ImportLogger logger) {
        Map<String, Object> dataMap = data.getData();
        BigDecimal reimburseAmountSum = null;
        // A header amount value takes priority; otherwise the reimburseamount written by
        // handleExpenseEntry is used. A missing or non-numeric value fails the bill with a format
        // message.
        String amountStr = (String)dataMap.get("amount");
        if(amountStr==null){
            amountStr = (String)dataMap.get("reimburseamount");
        }
        try {
            reimburseAmountSum = new BigDecimal(amountStr);
        } catch (Exception e) {
            fail(data.getStartIndex(), iterator, logger, ResManager
                .loadKDString("报销金额格式不正确。", "ErBillBaseImportHandle_7", "fi-er-opplugin",
                    new Object[0]));
            return false;
        }
        BigDecimal receiveAmountSum = new BigDecimal(0);
        // bizdate defaults to now. It is taken as is when it is already a Date and parsed as
        // yyyy-MM-dd when it is text. It sets the date for the rate lookups below.
        Date bizdate = new Date();
        if (dataMap.get("bizdate") instanceof Date) {
            bizdate = (Date)dataMap.get("bizdate");
        }
        if (dataMap.get("bizdate") != null && dataMap.get("bizdate") instanceof String) {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
            try {
                bizdate = sdf.parse(String.valueOf(dataMap.get("bizdate")));
            } catch (ParseException e) {
                fail(data.getStartIndex(), iterator, logger, ResManager
                    .loadKDString("申请日期格式有误。", "TripReimburseBillImportHandle_13",
                        "fi-er-opplugin", new Object[0]));
                return false;
            }
        }
        // onaccountamount sums the local receive amounts of rows that are not paid at once.
        // isOnAccount becomes true at the first such row.
        BigDecimal onaccountamount = BigDecimal.ZERO;
        boolean isOnAccount = false;
        JSONArray accountEntry = (JSONArray) dataMap.get("accountentry");
        for (int i = 0; i < accountEntry.size(); i++) {
            DynamicObject accountInfo = null;
            Map<String, Object> row = (Map<String, Object>) accountEntry.get(i);
            // 校验收款人
            if (row.get("payertype") == null) {
                fail(data.getStartIndex(), iterator, logger, ResManager
                    .loadKDString("收款人类型不能为空。", "PubReimburseBillInitImportHandle_05",
                        "fi-er-opplugin", new Object[0]));
                return false;
            }
            if (row.get("payername") == null) {
                fail(data.getStartIndex(), iterator, logger, ResManager
                    .loadKDString("收款人不能为空。", "PubReimburseBillInitImportHandle_11",
                        "fi-er-opplugin", new Object[0]));
                return false;
            }
            // At this point payername holds the payee's number. It is replaced by the display name
            // once the payee is found.
            String payername = (String) row.get("payername");
            String payerType = String.valueOf(row.get("payertype"));
            // Supplier and customer payees are found by number within the cost company's use-right
            // filter. Org payees must exist in bos_org_structure under view "08" and then in
            // bos_org. er_payeer payees are found by payer.number. Any other type is not looked
            // up, and accountInfo stays null.
            switch (payerType) {
                case "bd_supplier":
                case "bd_customer":
                    QFilter orgfilter = null;
                    // As in the header hook, costcompany is read without a null check, and a
                    // missing id drops the use-right filter.
                    JSONObject costcompany = (JSONObject) dataMap.get("costcompany");
                    if (costcompany.getLong("id") != null) {
                        orgfilter = BaseDataServiceHelper.getBaseDataFilter(payerType,
                            costcompany.getLong("id"));
                    }
                    if (orgfilter == null) {
                        accountInfo = BusinessDataServiceHelper.loadSingleFromCache(payerType,
                            "id, name, enable", new QFilter[] {
                                    new QFilter("number", QCP.equals, payername), });
                    } else {
                        accountInfo = BusinessDataServiceHelper.loadSingleFromCache(payerType,
                            "id, name, enable",
                            new QFilter[] { new QFilter("number", QCP.equals, payername).and(orgfilter), });
                    }
                    if (accountInfo == null) {
                        fail(data.getStartIndex(), iterator, logger, String
                            .format(ResManager.loadKDString(
                                    "编码为%s的收款人查找不到或该组织无使用权限，请检查或联系管理员进行设置。",
                                    "LoanBillImportDataOp_50", "fi-er-opplugin", new Object[0]),
                                payername));
                        return false;
                    }
                    break;
                case "bos_org":
                    String selectFields = "isfreeze";
                    QFilter treeTypeFilter = new QFilter("view.number", QCP.equals, "08");
                    // 资金组织的可用组织条件
                    QFilter orgFilter = new QFilter("org.number", QCP.equals, payername);
                    QFilter[] filters = { treeTypeFilter, orgFilter };
                    DynamicObject dynamicObject = BusinessDataServiceHelper
                        .loadSingleFromCache("bos_org_structure", selectFields, filters);
                    if (dynamicObject == null) {
                        fail(data.getStartIndex(), iterator, logger, ResManager
                            .loadKDString("该资金组织收款人不存在。", "PubReimburseBillInitImportHandle_06",
                                "fi-er-opplugin", new Object[0]));
                        return false;
                    } else {
                        // Once the org-structure entry is found, the org itself is loaded to get
                        // its id, number and name.
                        accountInfo = BusinessDataServiceHelper.loadSingleFromCache("bos_org",
                            "id,number, name, enable",
                            new QFilter[] { new QFilter("number", QCP.equals, payername), });
                        if (accountInfo == null) {
                            fail(data.getStartIndex(), iterator, logger, ResManager
                                .loadKDString("该资金组织收款人不存在。", "PubReimburseBillInitImportHandle_06",
                                    "fi-er-opplugin", new Object[0]));
                            return false;
                        }
                    }
                    break;
                case "er_payeer":
                    QFilter userFilter = new QFilter("payer.number", QCP.equals,
                        payername);
                    // An er_payeer record is matched through its payer's number, and its outpayer
                    // supplies the name written back below.
                    DynamicObject applier = BusinessDataServiceHelper.loadSingleFromCache("er_payeer",
                    		"outpayer, enable", new QFilter[] { userFilter });
                    if (applier == null) {
                        fail(data.getStartIndex(), iterator, logger, ResManager
                            .loadKDString("收款人不存在。", "PubReimburseBillInitImportHandle_07",
                                "fi-er-opplugin", new Object[0]));
                        return false;
                    }
                    accountInfo = applier;
                    break;
                default:
                    break;
            }
            // 回填收款人名称
            if (accountInfo != null) {
            	// For er_payeer records the name comes from outpayer; every other type uses name.
            	if(!"er_payeer".equals(payerType))
            		row.put("payername", accountInfo.get("name"));
            	else
            		row.put("payername", accountInfo.get("outpayer"));
            }
            // casorg carries the payee's number and is stored under a key chosen by the enum
            // value. For PAYER the number is taken from payeraccount instead. A type with no
            // matching enum branch stores nothing.
            PayerTypeEnum payerEnum = PayerTypeEnum.getValue(payerType);
            JSONObject casorg = new JSONObject();
            if (accountInfo != null && payerEnum != PayerTypeEnum.PAYER) {
                casorg.put("number", accountInfo.getString("number"));
            }
            if (PayerTypeEnum.CASORG == payerEnum) {
                row.put("casorg", casorg);
            } else if (PayerTypeEnum.SUPPLIER == payerEnum) {
                row.put("supplier", casorg);
            } else if (PayerTypeEnum.CUSTOMER == payerEnum) {
                row.put("customer", casorg);
            } else if (PayerTypeEnum.PAYER == payerEnum) {
                casorg.put("number", row.get("payeraccount"));
                row.put("payer", casorg);
            }

            // These required-field checks run after the payee lookup, so a bad payee is reported
            // before a missing bank.
            if (row.get("payerbank") == null) {
                fail(data.getStartIndex(), iterator, logger, ResManager
                    .loadKDString("开户银行不能为空。", "PubReimburseBillInitImportHandle_09",
                        "fi-er-opplugin", new Object[0]));
                return false;
            }
            if (row.get("orireceiveamount") == null) {
                fail(data.getStartIndex(), iterator, logger, ResManager
                    .loadKDString("收款金额不能为空。", "PubReimburseBillInitImportHandle_13",
                        "fi-er-opplugin", new Object[0]));
                return false;
            }
            if (row.get("ispaynow") == null) {
                fail(data.getStartIndex(), iterator, logger, ResManager
                    .loadKDString("立即支付不能为空。", "PubReimburseBillInitImportHandle_14",
                        "fi-er-opplugin", new Object[0]));
                return false;
            }
            if (row.get("payeraccount") == null) {
                fail(data.getStartIndex(), iterator, logger, ResManager
                    .loadKDString("银行账号不能为空。", "PubReimburseBillInitImportHandle_12",
                        "fi-er-opplugin", new Object[0]));
                return false;
            }
            // The bank must exist by number and be enabled. Only its existence is tested; the
            // loaded number is not used.
            JSONObject payerbank = (JSONObject) row.get("payerbank");
            QFilter treeTypeFilter = new QFilter("number", QCP.equals, payerbank.get("number"));
            QFilter[] filters = { treeTypeFilter, new QFilter("enable", QCP.equals, "1") };
            DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingleFromCache("bd_bebank",
                "number", filters);
            if (dynamicObject == null) {
                fail(data.getStartIndex(), iterator, logger, ResManager
                    .loadKDString("开户银行不存在。", "PubReimburseBillInitImportHandle_10",
                        "fi-er-opplugin", new Object[0]));
                return false;
            }
            // 校验币种和汇率
            BigDecimal exchangeRate = BigDecimal.ONE;
            // This follows the same shared iscurrency rule as the expense rows: a different
            // account currency sets it to true, and otherwise only an unset flag becomes false.
            if (row.get("accountcurrency") != null
                    && !((JSONObject) dataMap.get("currency")).get("number").equals(
                        ((JSONObject) row.get("accountcurrency")).get("number"))) {// 如果币种和单据币种不一致，则为外币
                dataMap.put("iscurrency", true);
            } else {
                dataMap.putIfAbsent("iscurrency", false);
            }
            // 设置结算方式
            if (row.get("paymode") == null) {
                // Without a settlement type, the enabled default one is filled in. If no enabled
                // type is marked as default, paymode stays empty.
                QFilter qFilter = new QFilter("isdefault", QCP.equals, true);
                qFilter.and(new QFilter("enable", QCP.equals, true));
                DynamicObject payMode = BusinessDataServiceHelper.loadSingleFromCache(
                    "bd_settlementtype", "number,name,enable", new QFilter[] { qFilter });
                if (payMode != null) {
                    row.put("paymode", ImportUtils.packageJsonObject(payMode));
                }
            } else {
                // A given settlement type fails only when it is found and disabled; an unknown
                // number passes here.
                JSONObject jsonPaymode = (JSONObject) row.get("paymode");
                QFilter qFilter = new QFilter("number", QCP.equals, jsonPaymode.getString("number"));
                DynamicObject payMode = BusinessDataServiceHelper.loadSingleFromCache(
                    "bd_settlementtype", "number,name,enable", new QFilter[] { qFilter });
                if (payMode != null && !payMode.getBoolean("enable")) {
                    fail(data.getStartIndex(), iterator, logger, ResManager
                        .loadKDString("结算方式已禁用。", "ErBillBaseImportHandle_8", "fi-er-opplugin", new Object[0]));
                    return false;
                }
            }
            // 收款币种和汇率
            if (row.get("accountcurrency") != null
                    && ((JSONObject) row.get("accountcurrency")).getString("number") != null) {
                // The account currency follows the expense rate rules. A given accexchangerate is
                // parsed and the quote type is read from the conversion config. The header
                // currency itself uses rate 1 with quote type "0". Other currencies use the rate
                // table.
                JSONObject accountcurrency = (JSONObject) row.get("accountcurrency");
                String accountcurrencyNumber = accountcurrency.getString("number");
                DynamicObject currencyDy = ImportUtils.getCurrencyIdByNumber(accountcurrencyNumber);
                if (currencyDy == null) {
                    fail(data.getStartIndex(), iterator, logger,
                            String.format(ResManager.loadKDString("编码为%s的币种不存在。",
                                    "ErPubBillInitImportBaseHandle_12", "fi-er-opplugin",
                                    new Object[0]), accountcurrencyNumber));
                    return false;
                }
                String exchangeRateStr = (String) row.get("accexchangerate");
                // 汇率为空时根据规则获取，若根据规则无法获取到汇率则报错
                if (row.get("accexchangerate") != null) {
                    try {
                        exchangeRate = new BigDecimal(exchangeRateStr);
                    } catch (Exception e) {
                        fail(data.getStartIndex(), iterator, logger, ResManager
                                .loadKDString("汇率数据格式不正确。", "ReimburseBillImportHandle_33",
                                        "fi-er-opplugin", new Object[0]));
                        return false;
                    }
                    boolean quoteType = ExchangeRateService.getRateConversionConfig(
                        (Long) currencyDy.getPkValue(), ((JSONObject) dataMap.get("currency")).getLong("id"), bizdate);
                    row.put("accquotetype", quoteType ? "1" : "0");// 汇率报价方式
                } else if (currencyDy.getPkValue() // 如果账户币种和单据币种一样，则汇率为1
                        .equals(((JSONObject) dataMap.get("currency")).getLong("id"))) {
                    // When the currency is the same as the header currency, the quote type is "0"
                    // and exchangeRate stays at its default of 1.
                    row.put("accquotetype", "0");// 汇率报价方式
                } else {// 校验汇率
                    if (dataMap.get("company") == null || dataMap.get("costcompany") == null) {
                        fail(data.getStartIndex(), iterator, logger, ResManager.loadKDString(
                                "该币种在汇率表中没有对应的汇率，请联系管理员进行设置或手工填写汇率。",
                                "PubReimburseBillInitImportHandle_22", "fi-er-opplugin", new Object[0]));
                        return false;
                    }
                    Map<String, Object> exchangeRateAndQuoteType = CommonServiceHelper
                        .getExchangeRateAndQuoteTypeNoDefault(
                            ((JSONObject) dataMap.get("company")).get("id"),
                            ((JSONObject) dataMap.get("costcompany")).get("id"),
                            (Long) currencyDy.getPkValue(),
                            ((JSONObject) dataMap.get("currency")).getLong("id"), bizdate);
                    if (exchangeRateAndQuoteType.get("exchangeRate") == null) {
                        fail(data.getStartIndex(), iterator, logger, ResManager.loadKDString(
                                "该币种在汇率表中没有对应的汇率，请联系管理员进行设置或手工填写汇率。",
                                "PubReimburseBillInitImportHandle_22", "fi-er-opplugin", new Object[0]));
                        return false;
                    }
                    exchangeRate = (BigDecimal) exchangeRateAndQuoteType.get("exchangeRate");
                    row.put("accquotetype", exchangeRateAndQuoteType.get("quoteType"));
                }
            } else {
                // With no account currency, the row takes the header currency, quote type "0" and
                // rate 1.
                row.put("accountcurrency", dataMap.get("currency"));
                row.put("accquotetype", "0");// 汇率报价方式
            }
            // A zero rate is replaced by 1 before the division below. The rate used is stored on
            // the row as accexchangerate.
            exchangeRate = exchangeRate.compareTo(BigDecimal.ZERO) == 0 ? BigDecimal.ONE
                    : exchangeRate;
            row.put("accexchangerate", exchangeRate);
            // 收款金额和原币未付金额、本币未付金额
            int amtprecision = ((JSONObject) dataMap.get("currency")).getInteger("amtprecision");
            // orireceiveamount is in the account currency. It must be text that parses as a
            // number, and is converted using the header currency's precision.
            String orireceiveAmountStr = (String) row.get("orireceiveamount");
            BigDecimal orireceiveAmount;
            try {
                orireceiveAmount = new BigDecimal(orireceiveAmountStr);
            } catch (Exception e) {
                fail(data.getStartIndex(), iterator, logger,
                    ResManager.loadKDString("请输入正确格式的收款金额。", "ErBillBaseImportHandle_11",
                        "fi-er-opplugin", new Object[0]));
                return false;
            }

            // The conversion follows the expense rule: "1" divides and any other value multiplies,
            // rounded half up. For example, 1000 at rate 0.14 with precision 2 and quote type "0"
            // gives 140.00.
            BigDecimal receiveAmount = "1".equals(row.get("accquotetype"))
                    ? orireceiveAmount.divide(exchangeRate, amtprecision, 4)
                    : orireceiveAmount.multiply(exchangeRate).setScale(amtprecision, 4);
            receiveAmountSum = receiveAmountSum.add(receiveAmount);
            row.put("receiveamount", receiveAmount);
            // The unpaid amounts start out equal to the received amounts, in both the account and
            // the local currency.
            row.put("oriaccnotpayamount", orireceiveAmount);
            row.put("accnotpayamount", receiveAmount);
            // Only an explicit false counts as on account. ispaynow was already required to be
            // non-null above, and must be a Boolean for the cast.
            if(row.containsKey("ispaynow") && null != row.get("ispaynow") && !(boolean)row.get("ispaynow")){
                onaccountamount = onaccountamount.add(receiveAmount);
                isOnAccount = true;
            }
            
        }
        // These are written before the total check, so they stay in the map even when that check
        // fails.
        dataMap.put("onaccountamount", onaccountamount);
        dataMap.put("isonaccount", isOnAccount);
        // Both sides are rounded half up to 10 decimals before the comparison, and compareTo
        // ignores scale, so 100.00 matches 100. Any difference in value, for example 99.99 against
        // 100, fails the bill.
        if (receiveAmountSum.setScale(10, 4).compareTo(reimburseAmountSum.setScale(10, 4)) != 0) {
            fail(data.getStartIndex(), iterator, logger,
                ResManager.loadKDString("收款金额不等于报销金额。", "ErBillBaseImportHandle_12",
                    "fi-er-opplugin", new Object[0]));
            return false;
        }
        // encashamount stores the checked receive total, and isimport and reimbursetype are set on
        // the header only when every row and the total have passed.
        dataMap.put("encashamount", receiveAmountSum);// 收款总金额
        dataMap.put("isimport", Boolean.TRUE);
        dataMap.put("reimbursetype", "expense");
        return true;
    }
}
