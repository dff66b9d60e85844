/*
 * Validates each imported expense-type bill and fills in its data map, first for the header and
 * then for the expense detail rows. handleHeadData runs the common header checks and then a
 * subclass hook, and handleExpenseEntry does the same for the detail rows. Each stops at the first
 * non-blank message and reports it through fail. The common header step writes org, company,
 * costcompany and currency into the map, and the common entry step reads them back, so the header
 * must be handled first. The two project or estimate bill helpers then use keys the earlier steps
 * leave, such as each row's exchangerate and quoteType and the currency's amtprecision.
 */
package kd.fi.er.opplugin.publicbiz.bill.importhandle;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.exception.KDBizException;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.bos.form.plugin.impt.ImportEntityMapping;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.ExchangeRateService;
import kd.fi.er.business.servicehelper.BaseCurrencyServiceHelper;
import kd.fi.er.business.servicehelper.CommonServiceHelper;
import kd.fi.er.business.servicehelper.CoreBaseBillServiceHelper;
import kd.fi.er.business.servicehelper.OrgServiceHelper;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.opplugin.daily.web.importplugin.importdatahandle.ErBillImportDataHandle;
import kd.fi.er.opplugin.daily.web.importplugin.utils.ImportUtils;

import org.apache.commons.lang3.StringUtils;

/**
 * Subclasses add bill-specific checks by overriding the two custom hooks. Both hooks return null
 * here, so by default only the common checks apply.
 */
public abstract class ErPubBillInitImportBaseHandle implements ErBillImportDataHandle {
    /**
     * Inside the handle methods, the ImportLogger parameter of the same name hides this static
     * logger.
     */
    private static Log logger = LogFactory.getLog(ErPubBillInitImportBaseHandle.class);

    /**
     * Values a row's entrywltype may take when the template marks that column as required. Checked
     * in handleEntryDataForProjectOrEstimateBill.
     */
    private static final List<String> entrywltypelist = Arrays.asList("bd_supplier","bd_customer","bos_user","bos_org");

    /**
     * The only bill statuses handleHeadDataForProjectOrEstimateBill accepts. It is typed as a list
     * of Object so contains can take the raw map value without a cast.
     */
    private static final List<Object> billstatuslist = Arrays.asList("A","E");
    /**
     * 处理导入校验表头数据
     */
    @Override
    public boolean handleHeadData(ImportBillData data, Iterator<ImportBillData> iterator, ImportLogger logger) {
        // The map is changed in place. Both steps add or replace keys, so later entry handling
        // sees the filled values.
        Map<String, Object> dataMap = data.getData();
        // A null or blank message means the common checks passed. Any text is reported against the
        // bill's first row, and the bill is rejected by returning false.
        String errMsg = this.handleCommonHeadData(dataMap);
        if (StringUtils.isNotBlank(errMsg)) {
            fail(data.getStartIndex(), iterator, logger, errMsg);
            return false;
        }
        // The custom hook runs only after the common checks pass, so subclass code can rely on
        // company, costcompany and currency already being in the map.
        errMsg = this.handleCustomHeadData(dataMap);
        if (StringUtils.isNotBlank(errMsg)) {
            fail(data.getStartIndex(), iterator, logger, errMsg);
            return false;
        }
        return true;
    }

    /**
     * 处理导入校验费用明细数据
     */
    @Override
    public boolean handleExpenseEntry(ImportBillData data, Iterator<ImportBillData> iterator, ImportLogger logger) {
        Map<String, Object> dataMap = data.getData();
        // The required flag comes from the import template's column mapping. It is passed to
        // handleCommonEntryData through the map because that method receives only the map.
        boolean needInput = isMustInput(data, "expenseentryentity", "expenseitem");
        dataMap.put("expenseitemMustInput", needInput);
        String errMsg = this.handleCommonEntryData(dataMap);
        if (StringUtils.isNotBlank(errMsg)) {
            int startIndex = data.getStartIndex();
            // handleCommonEntryData writes the index of the row it is checking to currIndex before
            // checking it, so the reported row moves to the failing entry line. For example, start
            // index 5 and a failure at entry 2 give row 7. When the frameworkcontract flag skips
            // the loop, nothing is written there.
            if (dataMap.get("currIndex") != null) {
                startIndex += Integer.parseInt(String.valueOf(dataMap.get("currIndex")));
            }
            fail(startIndex, iterator, logger, errMsg);
            return false;
        }
        // handleEntryDataForProjectOrEstimateBill reads this key, so it is stored before the
        // custom hook runs.
        needInput = isMustInput(data, "expenseentryentity", "entrywltype");
        dataMap.put("entrywltypeMustInput", needInput);
        errMsg = this.handleCustomEntryData(dataMap);
        if (StringUtils.isNotBlank(errMsg)) {
            // Errors from the custom entry hook are reported at the bill's start index, not offset
            // by currIndex.
            fail(data.getStartIndex(), iterator, logger, errMsg);
            return false;
        }
        return true;
    }

    /**
     * 处理导入校验付款信息明细数据
     */
    @Override
    public boolean handleAccountEntry(ImportBillData data, Iterator<ImportBillData> iterator, ImportLogger logger) {
        return false;
    }

    /**
     * 处理导入校验表头数据(通用)
     */
    protected String handleCommonHeadData(Map<String, Object> dataMap) {
        // The applier must be a JSON object with a number key. Without one, the check ends before
        // any lookup.
        JSONObject applier = (JSONObject)dataMap.get("applier");
        if(null == applier || !applier.containsKey("number")){
            return ResManager.loadKDString("经办人不存在。", "EM-W-068755", "fi-er-opplugin");
        }
        String applierNumber = applier.getString("number");
        // The user is looked up by number. A missing user and a disabled user give different
        // messages, both naming the applier number.
        DynamicObject user = ImportUtils.getUserByNumber(applierNumber);
        // 查询经办人
        if(user == null){
            return String.format(ResManager.loadKDString("编码为%s的经办人不存在。", "ErPubBillInitImportBaseHandle_0", "fi-er-opplugin"), applierNumber);
        }else if(!user.getBoolean("enable")){
            return String.format(ResManager.loadKDString("编码为%s的申请人被禁用。", "ErPubBillInitImportBaseHandle_1", "fi-er-opplugin"), applierNumber);
        }
        // 查询部门
        Map<String, Object> userMap = ImportUtils.getUserMap(user);
        dataMap.put("tel", userMap.get("tel"));
        dataMap.put("applierpositionstr", userMap.get("applierpositionstr"));
        Long companyId;
        // 处理申请人部门
        JSONObject orgJsonObject = (JSONObject)dataMap.get("org");
        if(orgJsonObject != null && orgJsonObject.getString("number") != null){
            // 申请人部门存在，判断是否兼职部门
            Set<String> orgNumbers = user.getDynamicObjectCollection("entryentity").stream().map(v->v.getDynamicObject("dpt").getString("number")).collect(Collectors.toSet());
            String orgNumber = orgJsonObject.getString("number");
            if(!orgNumbers.contains(orgNumber)){
                return String.format(ResManager.loadKDString("编码为%s的申请人部门不存在。", "ErPubBillInitImportBaseHandle_2", "fi-er-opplugin"), applierNumber);
            }
            DynamicObject org = ImportUtils.getOrgByNumber(orgNumber);
            // A department that exists but is frozen is rejected before the company is derived
            // from it.
            if(ImportUtils.orgFreeze(ErCommonUtils.getPk(org))){
                return String.format(ResManager.loadKDString("编码为%s的申请人部门已封存。", "ErPubBillInitImportBaseHandle_3", "fi-er-opplugin"), applierNumber);
            }
            companyId = CoreBaseBillServiceHelper.initCompanyByDept(ErCommonUtils.getPk(org));
        }else{
            // 申请人部门不存在，赋值申请人默认部门
            DynamicObject orgDy = (DynamicObject)userMap.get("org");
            orgJsonObject = ImportUtils.packageJsonObject(orgDy);
            dataMap.put("org", orgJsonObject);
            companyId = (Long) userMap.get("company");
        }

        // 申请人公司
        DynamicObject company = BusinessDataServiceHelper.loadSingleFromCache(
                "bos_org", "number",
                new QFilter[]{new QFilter("id", "=", companyId)});
        JSONObject jsonObjectCompany =new JSONObject();
        jsonObjectCompany =ImportUtils.packageJsonObject(company);
        dataMap.put("company",jsonObjectCompany);
        // The id is added after the object is put in the map. Both refer to the same JSONObject,
        // so the stored company carries the id.
        jsonObjectCompany.put("id",company.get("id"));

        // 处理费用承担部门
        JSONObject costDept = (JSONObject)dataMap.get("costdept");
        // costOrg feeds the accounting-org lookup when no cost company is given, so both branches
        // below set it.
        DynamicObject costOrg = null;
        if(costDept != null){
            String orgNumber =costDept.getString("number");
            costOrg = ImportUtils.getOrgByNumber(orgNumber);
            if(costOrg == null){
                return String.format(ResManager.loadKDString("编码为%s的费用承担部门不存在。", "ErPubBillInitImportBaseHandle_7", "fi-er-opplugin"), orgNumber);
            }
            if (ImportUtils.orgFreeze(ErCommonUtils.getPk(costOrg))) {
                return String.format(ResManager.loadKDString("编码为%s的费用承担部门已封存。", "ErPubBillInitImportBaseHandle_8", "fi-er-opplugin"), orgNumber);
            }
        } else {
            // Without a cost department, the user's default department serves both as costOrg and
            // as the stored costdept.
            costOrg = (DynamicObject)userMap.get("org");
            orgJsonObject = ImportUtils.packageJsonObject(costOrg);
            dataMap.put("costdept", orgJsonObject);
        }

        Long costCompanyId = null;
        // 处理费用承担公司， 根据费用承担部门获取核算组织默认值
        JSONObject costCompanyJson = (JSONObject)dataMap.get("costcompany");
        JSONObject companyJson = null;
        // A blank number is treated like an absent cost company and falls through to the derived
        // one.
        if(costCompanyJson != null && StringUtils.isNotBlank(costCompanyJson.getString("number"))){
            String orgNumber = costCompanyJson.getString("number");
            DynamicObject costCompany = ImportUtils.getOrgByNumber(orgNumber);
            if(costCompany == null){
                return String.format(ResManager.loadKDString("编码为%s的核算组织不存在。", "ErPubBillInitImportBaseHandle_4", "fi-er-opplugin"), orgNumber);
            }

            // Unlike the department checks, this frozen check for an accounting organisation
            // passes the extra argument shown.
            if (ImportUtils.orgFreeze(ErCommonUtils.getPk(costCompany),"10")) {
                return String.format(ResManager.loadKDString("编码为%s的核算组织已封存。", "ErPubBillInitImportBaseHandle_5", "fi-er-opplugin"), orgNumber);
            }

            // The org must exist, must not be frozen, and must also have the accounting function.
            // Each failure has its own message.
            boolean accountingOrg = OrgServiceHelper.isAccountingOrg(orgNumber);
            if (!accountingOrg) {
                return String.format(ResManager.loadKDString("编码为%s的核算组织的职能不是核算组织。", "ErPubBillInitImportBaseHandle_17",  "fi-er-opplugin"), orgNumber);
            }

            companyJson = ImportUtils.packageJsonObject(costCompany);
            // costCompanyId is kept for the base-currency lookup at the end of the method.
            costCompanyId = (Long) costCompany.get("id");
            companyJson.put("id", costCompanyId);
            dataMap.put("costcompany", companyJson);

        } else {
            //分录核算公司为空
            Long companyID = CoreBaseBillServiceHelper.getAccountOrgId(false,ErCommonUtils.getPk(costOrg));
            DynamicObject costCompany = BusinessDataServiceHelper.loadSingleFromCache(
                    "bos_org", "number",
                    new QFilter[]{new QFilter("id", "=", companyID)});
            //费用适用部门
            DynamicObject dept = null;
            JSONObject  deptJson = (JSONObject)dataMap.get("org");
            if(deptJson != null && StringUtils.isNotBlank(deptJson.getString("number"))){
                String deptNumber = deptJson.getString("number");
                dept = ImportUtils.getOrgByNumber(deptNumber);
            }else{
                dept = (DynamicObject) userMap.get("org");
            }
            Long deptId = (Long)dept.getPkValue();
            costCompanyId = companyID;

            companyJson = ImportUtils.packageJsonObject(costCompany);
            companyJson.put("id", costCompany.getPkValue());
            dataMap.put("costcompany", companyJson);
        }
        // 根据申请人公司和费用承担公司获取本位币
        DynamicObject currency = BaseCurrencyServiceHelper.getBaseCurrencyObject(companyId, costCompanyId);
        if (currency == null) {
            return ResManager.loadKDString("本位币为空", "ErPubBillInitImportBaseHandle_24", "fi-er-opplugin");
        }
        JSONObject jsonCurr = ImportUtils.packageJsonObject(currency);
        jsonCurr.put("id", currency.get("id"));
        // amtprecision is stored as an Integer so the entry step can read it with getInteger and
        // use it as the rounding scale for every converted amount.
        jsonCurr.put("amtprecision", Integer.valueOf(currency.getInt("amtprecision")));
        dataMap.put("currency", jsonCurr);
        // Null signals success to handleHeadData.
        return null;
    }

    /**
     * 处理导入校验表头数据(扩展)
     */
    protected String handleCustomHeadData(Map<String, Object> jsonObject) {
        // Returning null means no extra header checks. Subclasses override this to add their own.
        return null;
    }

    /**
     * 处理导入校验费用明细数据(通用)
     */
    protected String handleCommonEntryData(Map<String, Object> jsonObject) {
        // Depends on currency, costcompany, org and company having been written by
        // handleCommonHeadData.
        JSONArray expenseEntry = (JSONArray)jsonObject.get("expenseentryentity");
        String headCurrencyNumber = ((JSONObject)jsonObject.get("currency")).getString("number");
        // Collects the resolved currency number of every row, so that after the loop it can decide
        // whether the bill is in foreign currency.
        Set<String> entryCurrencySet = new HashSet<>(expenseEntry != null ? expenseEntry.size() : 0);
        Object frameworkcontractobj = jsonObject.get("frameworkcontract");
        // When frameworkcontract is true, every row check and default is skipped. No row then gets
        // an exchange rate, and iscurrency is not set.
        Boolean frameworkcontract = Boolean.FALSE;
        if(frameworkcontractobj != null){
            frameworkcontract = (Boolean)jsonObject.get("frameworkcontract");
        }
        if(!frameworkcontract){
            for (int i = 0; expenseEntry != null && i < expenseEntry.size(); i++) {
                // Written before any check, so an early return leaves the index of the failing row
                // for handleExpenseEntry.
                jsonObject.put("currIndex", i);
                Map<String, Object> row = (Map<String, Object>)expenseEntry.get(i);
                // 处理费用项目分录核算公司
                JSONObject entryCostCompany = (JSONObject)row.get("entrycostcompany");
                JSONObject entryCostDept = (JSONObject)row.get("entrycostdept");
                // An entry cost company given in the file gets the same three checks as the header
                // one. Otherwise the header costcompany object is copied into the row.
                if(null != entryCostCompany && entryCostCompany.get("number")!= null){
                    String entryCostCompanyNumber = entryCostCompany.getString("number");
                    DynamicObject costCompanyOrg = ImportUtils.getOrgByNumber(entryCostCompanyNumber);
                    if(costCompanyOrg == null){
                        return String.format(ResManager.loadKDString("编码为%s的核算组织不存在。", "ErPubBillInitImportBaseHandle_4", "fi-er-opplugin"), entryCostCompanyNumber);
                    }
                    if (ImportUtils.orgFreeze(ErCommonUtils.getPk(costCompanyOrg), "10")) {
                        return String.format(ResManager.loadKDString("编码为%s的核算组织已封存。", "ErPubBillInitImportBaseHandle_5", "fi-er-opplugin"), entryCostCompanyNumber);
                    }
                    boolean accountingOrg = OrgServiceHelper.isAccountingOrg(entryCostCompanyNumber);
                    if (!accountingOrg) {
                        return String.format(ResManager.loadKDString("编码为%s的核算组织的职能不是核算组织。", "ErPubBillInitImportBaseHandle_17",  "fi-er-opplugin"), entryCostCompanyNumber);
                    }
                }else {
                    //分录费用承担公司不填，以表头值为准
                    row.put("entrycostcompany",jsonObject.get("costcompany"));
                }
                // A missing entry cost department is filled from the header org (the applier
                // department), not from the header costdept.
                if(null != entryCostDept && entryCostDept.get("number")!= null){
                    //费用承担部门
                    String entryCostDeptNumber = entryCostDept.getString("number");
                    DynamicObject costDeptOrg = ImportUtils.getOrgByNumber(entryCostDeptNumber);
                    if(costDeptOrg == null){
                        return String.format(ResManager.loadKDString("编码为%s的费用承担部门不存在。", "ErPubBillInitImportBaseHandle_7", "fi-er-opplugin"), entryCostDeptNumber);
                    }
                    if (ImportUtils.orgFreeze(ErCommonUtils.getPk(costDeptOrg))) {
                        return String.format(ResManager.loadKDString("编码为%s的费用承担部门已封存。", "ErPubBillInitImportBaseHandle_8", "fi-er-opplugin"), entryCostDeptNumber);
                    }
                }else {
                    //分录费用承担部门不填，以表头申请人部门为准
                    row.put("entrycostdept",jsonObject.get("org"));
                }
                boolean needInput = false;
                // The flag comes from handleExpenseEntry. When it is absent or false, a row with
                // no expense item passes without further item checks.
                if (jsonObject.containsKey("expenseitemMustInput") && null != jsonObject.get("expenseitemMustInput")) {
                    needInput = (Boolean) jsonObject.get("expenseitemMustInput");
                }
                // 费用项目
                JSONObject expenseitem = (JSONObject)row.get("expenseitem");
                if(expenseitem == null){
                    if(needInput){
                        return ResManager.loadKDString("费用项目不能为空。", "ErPubBillInitImportBaseHandle_9", "fi-er-opplugin");
                    }
                }else {
                    String expenseitemnumber = expenseitem.getString("number");
                    // The expense item is loaded by number with its enable and isleaf fields. It
                    // must exist, be enabled (enable compared as the string "1"), and be a leaf.
                    DynamicObject expenseitemDy = BusinessDataServiceHelper.loadSingleFromCache(
                            "er_expenseitemedit",
                            "enable,isleaf",
                            new QFilter[]{new QFilter("number", "=", expenseitemnumber)});
                    if(expenseitemDy == null){
                        return String.format(ResManager.loadKDString("编码为%s的费用项目不存在。", "ErPubBillInitImportBaseHandle_10", "fi-er-opplugin"),expenseitemnumber);
                    }
                    //是否启用
                    if (!"1".equals(expenseitemDy.getString("enable"))) {
                        return String.format(ResManager.loadKDString("编码为%s的费用项目已禁用。", "ErPubBillInitImportBaseHandle_11", "fi-er-opplugin"), expenseitemnumber);
                    }
                    if (Boolean.FALSE.equals(expenseitemDy.getBoolean("isleaf"))) {
                        return String.format(ResManager.loadKDString("编码为%s的费用项目不是叶子节点。", "ErPubBillInitImportBaseHandle_6", "fi-er-opplugin"), expenseitemnumber);
                    }
                    QFilter filter = new QFilter("expenseitem.number", "=", expenseitemnumber);
                    // If the item has related departments, the row's cost department number, given
                    // or defaulted above, must be among them. An item with no related departments
                    // accepts any department.
                    DynamicObjectCollection relDepts = QueryServiceHelper.query("bd_expitemreldept",
                            "relorg.number",
                            new QFilter[]{filter});
                    if(relDepts!= null&&relDepts.size()>0){
                        JSONObject  entrycostdept = (JSONObject)row.get("entrycostdept");
                        String  number = entrycostdept.getString("number");
                        List<String> relnumbers = relDepts.stream().map(relDept -> relDept.getString("relorg.number")).collect(Collectors.toList());
                        if(!relnumbers.isEmpty() && !relnumbers.contains(number)){
                            return String.format(ResManager.loadKDString("编码为%s的费用项目关联部门与费用承担部门不匹配。", "ErPubBillInitImportBaseHandle_20", "fi-er-opplugin"), expenseitemnumber);
                        }
                    }
                }
                // 币种
                JSONObject entryCurrency = (JSONObject)row.get("entrycurrency");
                String entryCurrencyNumber = entryCurrency.getString("number");
                // The row currency is resolved by number. The record's own number goes into the
                // set used for the foreign-currency decision.
                DynamicObject currencyDy = ImportUtils.getCurrencyIdByNumber(entryCurrencyNumber);
                if(currencyDy == null){
                    return String.format(ResManager.loadKDString("编码为%s的币种不存在。", "ErPubBillInitImportBaseHandle_12", "fi-er-opplugin"), entryCurrencyNumber);
                }
                entryCurrencySet.add(currencyDy.getString("number"));
                Date bizdate;
                // bizdate is parsed from its string form as yyyy-MM-dd and dates the rate lookups.
                // Without one, the current date is used; a value that fails to parse ends the
                // check with a message.
                if (jsonObject.get("bizdate") != null) {
                    SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
                    try {
                        bizdate = format.parse(jsonObject.get("bizdate").toString());
                    } catch (ParseException e) {
                        return ResManager.loadKDString("申请日期格式有问题。", "ErPubBillInitImportBaseHandle_26", "fi-er-opplugin");
                    }
                } else {
                    bizdate = new Date();
                }
                //校验汇率
                BigDecimal exchangerate = null;
                // A supplied rate may be a BigDecimal or a String. Any other type, or an
                // unparseable string, hits the format message, because the catch also covers the
                // cast. The quote type then comes from the rate conversion config between the row
                // currency and the base currency, stored as 1 or 0.
                Object exchangerateobj = row.get("exchangerate");
                if(exchangerateobj != null){
                    if(exchangerateobj instanceof BigDecimal){
                        exchangerate = (BigDecimal)exchangerateobj;
                    }else {
                        try{
                            exchangerate = new BigDecimal((String)exchangerateobj);
                        }catch (Exception e){
                            return ResManager.loadKDString("汇率格式不正确。", "ErBillBaseImportHandle_10", "fi-er-opplugin");
                        }
                    }
                    boolean quoteType = ExchangeRateService.getRateConversionConfig((Long)currencyDy.getPkValue(), ((JSONObject)jsonObject.get("currency")).getLong("id"), bizdate);
                    row.put("quoteType", quoteType ? "1" : "0");
                }else{
                    // When the row currency is the base currency, the rate is 1 and no quoteType
                    // is stored. Later conversions then multiply by 1, so 100 stays 100.
                    if (currencyDy.getPkValue().equals(((JSONObject)jsonObject.get("currency")).getLong("id"))) {
                        exchangerate = BigDecimal.ONE;
                    } else {
                        //根据申请人公司和费用承担公司获取汇率和折算方式
                        if (jsonObject.get("company") != null && jsonObject.get("costcompany") != null) {
                            Map<String,Object> exchangeRateAndQuoteType = CommonServiceHelper.getExchangeRateAndQuoteTypeNoDefault(((JSONObject)jsonObject.get("company")).get("id"),((JSONObject)jsonObject.get("costcompany")).get("id"),
                                    (Long)currencyDy.getPkValue(),((JSONObject)jsonObject.get("currency")).getLong("id"), bizdate);
                            exchangerate = (BigDecimal)exchangeRateAndQuoteType.get("exchangeRate");
                            row.put("quoteType",exchangeRateAndQuoteType.get("quoteType"));
                        }
                    }
                    if(exchangerate == null){
                        return ResManager.loadKDString("该币种在汇率表中没有对应的汇率，请联系管理员进行设置或手工填写汇率。", "ErPubBillInitImportBaseHandle_27", "fi-er-opplugin");
                    }
                }
                // The row now always carries a BigDecimal rate, which the project or estimate
                // entry step divides or multiplies by.
                row.put("exchangerate", exchangerate);
            }
        }
        // 判断是否外币
        if (!entryCurrencySet.isEmpty() && (
                !entryCurrencySet.contains(headCurrencyNumber) ||
                        (entryCurrencySet.contains(headCurrencyNumber) && entryCurrencySet.size() > 1)
        )) { // 存在一条外币币种，则为外币
            jsonObject.put("iscurrency", "1");
        }
        return null;
    }

    /**
     * 处理导入校验费用明细数据(扩展)
     */
    protected String handleCustomEntryData(Map<String, Object> jsonObject) {
        // Returning null means no extra entry checks.
        return null;
    }

    /**
     * 处理导入校验表头数据(项目预算单或者费用预算单)
     */
    protected String handleHeadDataForProjectOrEstimateBill(Map<String, Object> jsonObject) {
        // Only status A or E passes. A clears auditdate. E keeps an imported audit date and fills
        // in the current time only when none was given.
        if(!billstatuslist.contains(jsonObject.get("billstatus"))){
            return ResManager.loadKDString("单据状态只能为“暂存”或“审核通过”。", "ErPubBillInitImportBaseHandle_25", "fi-er-opplugin");
        }
        if("A".equals(jsonObject.get("billstatus"))){
            //单据状态为暂存时，审核日期为空
            jsonObject.put("auditdate",null);
        }
        if("E".equals(jsonObject.get("billstatus")) && jsonObject.get("auditdate") == null){
            //单据状态为审核通过时，审核日期为空时给当前时间
            jsonObject.put("auditdate",new Date());
        }

        //校验业务分类
        JSONObject projectType = (JSONObject)jsonObject.get("projecttype");
        if(projectType != null){
            String projectTypeNumber = projectType.getString("number");
            DynamicObject projectTypeDy = BusinessDataServiceHelper.loadSingleFromCache(
                    "er_projecttype",
                    "id,entryentity.expenseitem,enable",
                    new QFilter[]{new QFilter("number", "=", projectTypeNumber)});
            if(projectTypeDy == null){
                return String.format(ResManager.loadKDString("编码为%s的业务分类不存在。", "ErPubBillInitImportBaseHandle_16", "fi-er-opplugin"),projectTypeNumber);
            }

            if("0".equals(projectTypeDy.get("enable"))){
                return String.format(ResManager.loadKDString("编码为%s的业务分类不可用。", "ErPubBillInitImportBaseHandle_23", "fi-er-opplugin"),projectTypeNumber);
            }

            //获取业务分类关联的费用项目，用于后续校验，申请分录的费用项目必须属于关联的费用项目
            DynamicObjectCollection entryentity = projectTypeDy.getDynamicObjectCollection("entryentity");
            if(!entryentity.isEmpty()){
                List<String> entryExpItemNumbers = entryentity.stream().map(e->e.getString("expenseitem.number")).collect(Collectors.toList());
                if (!entryExpItemNumbers.isEmpty()){
                    jsonObject.put("projectTypeExpItemNumbers", entryExpItemNumbers);
                }
            }
        }
        // detailtype selects a bill type number from this map. stdbilltype is set only when a bill
        // type with that number is found. When detailtype is missing, it defaults to
        // biztype_applybill and stdbilltype is left as imported.
        HashMap<String, String> map = new HashMap<>();
        map.put("biztype_applybill","er_costestimatebill_BT_S");
        map.put("biztype_changebill","er_costestimatechgbill_BT_S");
        map.put("biztype_sharebill","er_costestimatesharebill_BT_S");
        map.put("biztype_applyassetbill","er_costestimateassetbill_BT_S");
        //业务流程,如果为空，则给默认值申请单
        if(jsonObject.get("detailtype") != null){
            String detailtype = (String)jsonObject.get("detailtype");
            jsonObject.put("detailtype",detailtype);
            //若有业务流程，赋值单据类型
            String stdbilltypeNumber = map.get(detailtype);
            DynamicObject stdbilltypeDy = BusinessDataServiceHelper.loadSingleFromCache(
                    "bos_billtype", "id",
                    new QFilter[]{new QFilter("number", "=", stdbilltypeNumber)});
            if(stdbilltypeDy != null){
                jsonObject.put("stdbilltype",stdbilltypeDy);
            }
        }else {
            jsonObject.put("detailtype","biztype_applybill");
        }
        //变更类型为新增
        jsonObject.put("changetype","A");
        //导入标记
        jsonObject.put("isimport","1");
        return null;
    }
    /**
     * 处理导入校验费用明细数据（项目预算单或者费用预算单）
     */
    protected String handleEntryDataForProjectOrEstimateBill(Map<String, Object> jsonObject) {
        // Requires expenseentryentity to be present, with each row carrying exchangerate and
        // possibly quoteType from handleCommonEntryData. Also requires the header currency to
        // carry amtprecision from handleCommonHeadData.
        String billstatus = (String)jsonObject.get("billstatus");
        JSONArray expenseEntry = (JSONArray)jsonObject.get("expenseentryentity");
        // Header totals, summed in base currency from each row's converted amounts.
        // acapproveamount grows only for status E.
        BigDecimal applyamount = BigDecimal.ZERO;
        BigDecimal approveamount = BigDecimal.ZERO;
        BigDecimal acapproveamount = BigDecimal.ZERO;
        BigDecimal balanceamount = BigDecimal.ZERO;
        BigDecimal usedamount = BigDecimal.ZERO;
        BigDecimal billcanloanamount = BigDecimal.ZERO;
        BigDecimal loanedamount = BigDecimal.ZERO;
        Object projectTypeExpItemNumbers = jsonObject.get("projectTypeExpItemNumbers");
        for (int i = 0; i < expenseEntry.size(); i++) {
            Map<String, Object> row = (Map<String, Object>)expenseEntry.get(i);
            //判断费用项目是否属于业务分类对应的费用项目
            if(projectTypeExpItemNumbers != null){
                String expenseitemnumber = ((JSONObject)row.get("expenseitem")).getString("number");
                List<String> ptExpItemNumbers = (List)projectTypeExpItemNumbers;
                if(!ptExpItemNumbers.contains(expenseitemnumber)){
                    return String.format(ResManager.loadKDString("编码为%s的费用项目与业务分类所关联的费用项目不匹配。", "ErPubBillInitImportBaseHandle_21", "fi-er-opplugin"),expenseitemnumber);
                }
            }
            // Amounts arrive as strings. A missing or malformed expenseamount throws
            // KDBizException instead of returning a message, so the caller sees an exception
            // rather than a failed row.
            BigDecimal expenseamount = BigDecimal.ZERO;
            try {
                expenseamount = new BigDecimal((String)row.get("expenseamount"));
            } catch (Exception e) {
                throw new KDBizException(ResManager.loadKDString("请检查金额输入格式是否正确。", "ErPubBillInitImportBaseHandle_28", "fi-er-opplugin"));
            }
            //校验可报金额
            BigDecimal orgiexpebalanceamount = expenseamount;
            Object orgiexpebalanceamountobj = row.get("orgiexpebalanceamount");
            if(orgiexpebalanceamountobj != null){
                try {
                    orgiexpebalanceamount = new BigDecimal((String)orgiexpebalanceamountobj);
                } catch (Exception e) {
                    throw new KDBizException(ResManager.loadKDString("请检查金额输入格式是否正确。", "ErPubBillInitImportBaseHandle_28", "fi-er-opplugin"));
                }
                if (orgiexpebalanceamount.compareTo(expenseamount) > 0) {
                    return ResManager.loadKDString("可报销金额不能大于申请金额。", "ErPubBillInitImportBaseHandle_18", "fi-er-opplugin");
                }
            }
            row.put("orgiexpebalanceamount", orgiexpebalanceamount);

            //校验可预付金额
            BigDecimal canloanamount = expenseamount;
            Object canloanamountobj = row.get("canloanamount");
            if(canloanamountobj != null){
                try {
                    canloanamount = new BigDecimal((String)canloanamountobj);
                } catch (Exception e) {
                    throw new KDBizException(ResManager.loadKDString("请检查金额输入格式是否正确。", "ErPubBillInitImportBaseHandle_28", "fi-er-opplugin"));
                }
                if(canloanamount.compareTo(expenseamount) > 0){
                    return ResManager.loadKDString("可预付金额不能大于申请金额。", "ErPubBillInitImportBaseHandle_19", "fi-er-opplugin");
                }
            }
            row.put("canloanamount", canloanamount);

            //校验成本中心
            JSONObject entryCostCenter = (JSONObject)row.get("std_entrycostcenter");
            // The cost center is looked up only when a number is present. An unknown number fails
            // the row.
            if(entryCostCenter != null){
                String entryCostCenterNumber = entryCostCenter.getString("number");
                if(entryCostCenterNumber != null){
                    DynamicObject costCenter = ImportUtils.getCostCenterByNumber(entryCostCenterNumber);
                    if(costCenter == null){
                        return String.format(ResManager.loadKDString("编码为%s的成本中心不存在。", "ErPubBillInitImportBaseHandle_13", "fi-er-opplugin"),entryCostCenterNumber);
                    }
                }
            }
            JSONObject currencyJsonObj = (JSONObject)jsonObject.get("currency");
            // This scale, with rounding mode 4 (BigDecimal's ROUND_HALF_UP), rounds every
            // base-currency amount below.
            int amtprecision = currencyJsonObj.getInteger("amtprecision");

            boolean needInput = false;
            if (jsonObject.containsKey("entrywltypeMustInput") && null != jsonObject.get("entrywltypeMustInput")) {
                needInput = (Boolean) jsonObject.get("entrywltypeMustInput");
            }
            //校验往来单位
            String entrywltypenumber = (String)row.get("entrywltype");
            // The value is checked against entrywltypelist only when the column is required.
            // Otherwise any value, including none, passes.
            if(needInput && !entrywltypelist.contains(entrywltypenumber)){
                return ResManager.loadKDString("往来单位不存在。", "ErPubBillInitImportBaseHandle_14", "fi-er-opplugin");
            }

            //税额
            Object taxamountobj = row.get("taxamount");
            BigDecimal taxamount = BigDecimal.ZERO;
            // A given tax amount wins. If none is given, it is computed from the tax-inclusive
            // amount and a percent rate: 113 at rate 13 gives 113/1.13 = 100.00, times 0.13 =
            // 13.00. With neither value, tax is zero.
            if(taxamountobj == null){
                Object taxrate = row.get("taxrate");
                //计算税额
                if(taxrate != null){
                    BigDecimal rate = new BigDecimal((String)taxrate).divide(new BigDecimal("100"));
                    taxamount = expenseamount.divide(BigDecimal.ONE.add(rate),amtprecision,4).multiply(rate).setScale(amtprecision,4);
                }
            }else {
                taxamount = new BigDecimal((String)taxamountobj);
            }
            row.put("taxamount", taxamount);

            //原币不含税金额
            BigDecimal orientryamount =  expenseamount.subtract(taxamount);
            row.put("orientryamount", orientryamount);

            //本币金额(申请)
            BigDecimal exchangerate = (BigDecimal)row.get("exchangerate");
            // Quote type 1 divides by the rate and anything else multiplies. At rate 7 and
            // precision 2, 100 becomes 14.29 or 700.00. The same rule converts every amount below.
            BigDecimal currexpenseamount = ("1".equals(row.get("quoteType")) ? expenseamount.divide(exchangerate, amtprecision, 4) : expenseamount.multiply(exchangerate).setScale(amtprecision, 4));
            row.put("currexpenseamount", currexpenseamount);
            //核准金额
            BigDecimal expeapproveamount = expenseamount;
            row.put("expeapproveamount", expeapproveamount);
            //本币金额(核准)
            BigDecimal expeapprovecurramount = ("1".equals(row.get("quoteType")) ? expeapproveamount.divide(exchangerate, amtprecision, 4) : expeapproveamount.multiply(exchangerate).setScale(amtprecision, 4));
            row.put("expeapprovecurramount", expeapprovecurramount);
            //核准不含税金额
            BigDecimal price = expeapproveamount.subtract(taxamount);
            row.put("price", expeapproveamount.subtract(taxamount));
            // 当前核准税额
            row.put("approvetax", taxamount);
            //本币核准不含税金额
            BigDecimal curprice = "1".equals(row.get("quoteType")) ? price.divide(exchangerate, amtprecision, 4) : price.multiply(exchangerate).setScale(amtprecision, 4);
            row.put("curprice", curprice);
            //本币金额(可报销)
            BigDecimal expebalanceamount = ("1".equals(row.get("quoteType")) ? orgiexpebalanceamount.divide(exchangerate, amtprecision, 4) : orgiexpebalanceamount.multiply(exchangerate).setScale(amtprecision, 4));
            row.put("expebalanceamount", expebalanceamount);
            //报销金额 -> 冲销金额
            BigDecimal reimbursedamount = expeapproveamount.subtract(orgiexpebalanceamount);
            row.put("reimbursedamount", reimbursedamount);
            //本币报销金额
            BigDecimal reimbursedcurramount = "1".equals(row.get("quoteType")) ? reimbursedamount.divide(exchangerate, amtprecision, 4) : reimbursedamount.multiply(exchangerate).setScale(amtprecision, 4);
            row.put("reimbursedcurramount", reimbursedcurramount);
            //本币可预付
            BigDecimal canloancurramount = "1".equals(row.get("quoteType")) ? canloanamount.divide(exchangerate, amtprecision, 4) : canloanamount.multiply(exchangerate).setScale(amtprecision, 4);
            row.put("canloancurramount", canloancurramount);
            //已预付
            BigDecimal pushedamount = expeapproveamount.subtract(canloanamount);
            row.put("pushedamount", pushedamount);
            //本币已预付
            BigDecimal pushedcurramount = "1".equals(row.get("quoteType")) ? pushedamount.divide(exchangerate, amtprecision, 4) : pushedamount.multiply(exchangerate).setScale(amtprecision, 4);
            row.put("pushedcurramount", pushedcurramount);

            // Row base amounts are added into the header totals, applied to applyamount,
            // reimbursable to balanceamount, and so on.
            applyamount = applyamount.add(currexpenseamount);
            approveamount = approveamount.add(expeapprovecurramount);
            balanceamount = balanceamount.add(expebalanceamount);
            usedamount = usedamount.add(reimbursedcurramount);
            billcanloanamount = billcanloanamount.add(canloancurramount);
            loanedamount = loanedamount.add(pushedcurramount);

            // For approved bills, the ac-prefixed fields copy the current approved, tax and price
            // values, and their base approved amount adds to acapproveamount.
            if("E".equals(billstatus)){
                //核准金额
                BigDecimal acexpeapproveamount = expeapproveamount ;
                row.put("acexpeapproveamount",acexpeapproveamount);
                //本币核准金额
                BigDecimal acexpeapprovecurramount = expeapprovecurramount;
                row.put("acexpeapprovecurramount",acexpeapprovecurramount);

                //核准税额
                BigDecimal actaxamount = taxamount;
                row.put("actaxamount",actaxamount);

                //原币不含税金额
                BigDecimal acorientryamount = orientryamount;
                row.put("acorientryamount",acorientryamount);

               //核准不含税金额
                BigDecimal acprice = price;
                row.put("acprice",acprice);
                //本币核准不含税金额
                BigDecimal accurprice = curprice;
                row.put("accurprice",accurprice);
                acapproveamount = acapproveamount.add(acexpeapprovecurramount);
            }
        }
        // All totals are written to the header, including zeros when no row contributed.
        jsonObject.put("applyamount", applyamount);
        jsonObject.put("approveamount", approveamount);
        jsonObject.put("balanceamount", balanceamount);
        jsonObject.put("usedamount", usedamount);
        jsonObject.put("billcanloanamount", billcanloanamount);
        jsonObject.put("loanedamount", loanedamount);
        jsonObject.put("acapproveamount", acapproveamount);
        return null;
    }
    /**
     * 判断列必填
     */
    private boolean isMustInput(ImportBillData data, String entryName, String filedName) {
        Map<String, ImportEntityMapping> entries = data.getEntityMapping().getEntries();
        if (entries.containsKey(entryName) && null != entries.get(entryName)) {
            ImportEntityMapping mapping = entries.get(entryName);
            Map<String, ImportEntityMapping.ColInfo> colMap = mapping.getCols();
            if (colMap.containsKey(filedName) && null != colMap.get(filedName)) {
                return colMap.get(filedName).isMustInput();
            }
        }
        return false;
    }
}
