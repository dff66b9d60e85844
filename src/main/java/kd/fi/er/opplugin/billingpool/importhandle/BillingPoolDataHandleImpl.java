/*
 * Checks and completes imported billing pool rows before they are saved. The constructor reads
 * every row once, collects the reference numbers they use (currencies, units, organizations,
 * suppliers, countries, stakeholders) and loads each reference table in one query, so per-row
 * checks are in-memory lookups. handleHeadData then checks one row's header in a fixed order,
 * fills in ids and derived fields, and hands detail lines to handleEntry, duplicates to checkDup
 * and overdue rules to checkOver. Any failure reports through fail with the row's start index and
 * returns false. uniqueKeys keeps state across rows, so one instance should serve a single import
 * batch.
 */
package kd.fi.er.opplugin.billingpool.importhandle;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.ParsePosition;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.ResolverStyle;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.fi.er.business.billingpool.model.BillingPoolConfigModel;
import kd.fi.er.business.billingpool.util.BillingPoolConfigUtils;
import kd.fi.er.business.pub.PublicBillUtil;
import kd.fi.er.business.servicehelper.BaseCurrencyServiceHelper;
import kd.fi.er.business.servicehelper.ExpenseItemServiceHelper;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.business.utils.ErOrgUtils;
import kd.fi.er.opplugin.daily.web.importplugin.utils.ImportUtils;

import org.apache.commons.lang3.StringUtils;

/**
 * 账单池数据的处理的具体实现类
 */
public class BillingPoolDataHandleImpl implements BillingPoolDataHandle {

    /**
     * Shared static logger; checkDup writes to it when a configured unique field is not a property
     * of the billing pool entity.
     */
    private static Log logger = LogFactory.getLog(BillingPoolDataHandleImpl.class);
    /**
     * Billing pool type number used when a row leaves the type column empty; the type found this
     * way does not change mustInputInvoiceType, which stays true.
     */
    private static final String DEFAULT_BILLPOOL_TYPE = "01";
    private static final String NUMBER = "number";
    /**
     * Base field list for every reference lookup; some queries add extra fields such as isinvoice,
     * isoffset, uniquecondition or taxrate.
     */
    private static final String selectFields = "id,number,name";
    /**
     * Comma-wrapped list of invoice type numbers for which the invoice number may be blank; the
     * lookup wraps the type number in commas, so ",11," matches but "1" alone does not match
     * inside "11".
     */
    private static final String noInvoiceNo = ",24,11,";
    /**
     * Same scheme as noInvoiceNo, for invoice types whose invoice date may be blank. An empty
     * invoice type number becomes ",," which is not in the list, so the date is then required.
     */
    private static final String noInvoiceDate = ",24,11,14,";
    /**
     * Pattern used both by isValidDate and by the parse that feeds checkOver; its ten characters
     * are the length isValidDate expects to consume.
     */
    public static final String DATE_FORMAT = "yyyy-MM-dd";

    public static final String BD_UNIT = "bd_measureunits";
    private static final String ER_INVOICE_TYPE = "er_invoicetype";

    /**
     * Fields checkDup compares when the row has no invoice type; with an invoice type, that type's
     * uniquecondition replaces this list.
     */
    private static final String[] DEFAULT_CON = new String[]{"billpooltype", "costcompany", "sellerorg", "invoiceno"};

    /**
     * 账单类型基础资料
     */
    private Collection<DynamicObject> billingPoolTypes = new ArrayList<>();
    /**
     * 发票类型基础资料
     */
    private Collection<DynamicObject> invoiceTypes = new ArrayList<>();
    /**
     * 国家基础资料
     */
    private Collection<DynamicObject> countries = new ArrayList<>();

    /**
     * 初始化币种列表，用于进行币种基础资料的校验
     */
    private Collection<DynamicObject> currencyList = new ArrayList<>();

    /**
     * 初始化组织，用于进行组织基础资料的校验
     */
    private Set<String> buyerList = new HashSet<>();
    /**
     * Numbers of enabled suppliers found for the seller column; a seller number missing from this
     * set fails the row.
     */
    private Set<String> sellerList = new HashSet<>();

    /**
     * 初始化用户，用于进行用户基础资料的校验
     */
    private Map<String, DynamicObject> ownerMap = new HashMap<>();

    /**
     * 初始化税率，用于进行税率基础资料的校验
     */
    private Collection<DynamicObject> taxRateList = new HashSet<>();

    /**
     * 初始化单位，用于进行单位基础资料的校验
     */
    private Set<String> unitList = new HashSet<>();

    /**
     * 初始化当前单据类型
     */
    private DynamicObject formObj = null;

    /**
     * Current user as a JSON object built once, passed to getProjectower when a row has no
     * stakeholder.
     */
    private JSONObject currentUser = new JSONObject();

    /**
     * Maps each composite duplicate key to the start index of the first row that produced it. It
     * lives for the whole instance, so a later row with the same key is reported against the
     * earlier row's index.
     */
    Map<String, Integer> uniqueKeys = new HashMap<>();

    /**
     * 初始化数据，避免每行导入的时候都进行查询
     */
    public BillingPoolDataHandleImpl(List<ImportBillData> rowDataList) {
        // 初始化账单类型，只查询有效的账单类型
        QFilter qFilter = new QFilter("enable", "=", true);
        // Only enabled billing pool types are kept, together with their isinvoice flag. If none
        // exist, the field stays an empty list and every header check fails with "not configured".
        Map<Object, DynamicObject> billPoolTypes = BusinessDataServiceHelper.loadFromCache("er_bd_billingpool_type", selectFields + ",isinvoice", new QFilter[]{qFilter});
        if (null != billPoolTypes && !billPoolTypes.isEmpty()) {
            this.billingPoolTypes = billPoolTypes.values();
        }

        // 初始化发票类型
        Map<Object, DynamicObject> types = BusinessDataServiceHelper.loadFromCache(ER_INVOICE_TYPE, selectFields + ",isoffset,uniquecondition", qFilter.toArray());
        // Invoice types carry isoffset, copied to the offset flags at the end of the header check,
        // and uniquecondition, which drives checkDup.
        this.invoiceTypes = types.values();

        // Tax rates must match enable "1" and status "C"; the same two conditions filter
        // organizations further down.
        QFilter tFilter = QFilter.of("enable=? and status=?", new Object[]{"1", "C"});
        // 初始化税率
        Map<Object, DynamicObject> taxRates = BusinessDataServiceHelper.loadFromCache("bd_taxrate", selectFields + ",taxrate", tFilter.toArray());
        // When no tax rate matches, taxRateList stays empty and any row that names a tax rate
        // fails its lookup.
        if (null != taxRates && !taxRates.isEmpty()) {
            this.taxRateList = taxRates.values();
        }

        // 存储主表中的币种编码
        Set<String> currencyNumList = new HashSet<>();

        // 存储明细中的单位编码
        Set<String> unitNumList = new HashSet<>();

        Set<String> countryNumList = new HashSet<>();

        Set<String> userNumList = new HashSet<>();

        // 存储主表中的行政组织编码
        Set<String> orgNumParams = new HashSet<>();

        // 存储主表中的供应商编码
        Set<String> supplierNumParams = new HashSet<>();

        // One pass over all rows gathers the numbers used in each reference column, so each table
        // is queried once with an "in" filter instead of once per row.
        rowDataList.forEach(item -> {
            JSONObject dataMap = item.getData();

            // 币种
            JSONObject currency = (JSONObject) dataMap.get("invoicecurrency");
            // addNum skips a missing object or one without a number, so blank columns add nothing
            // to the lookup sets.
            addNum(currency, currencyNumList);

            // 获取明细
            JSONArray entries = (JSONArray) dataMap.get("entryentity");

            // 单位基础资料
            Boolean showDetail = dataMap.getBoolean("showdetail");
            // Unit numbers are gathered only for rows with showdetail true, the same condition
            // under which handleEntry runs and checks units.
            if (null != showDetail && showDetail) {
                entries.stream().forEach(entry -> {
                    JSONObject unitObj = ((JSONObject) entry).getJSONObject("unit");
                    // Each entry is cast to JSONObject; entries is read only in this branch, so
                    // rows without detail never touch it.
                    addNum(unitObj, unitNumList);
                });
            }

            // 采购组织
            JSONObject buyerOrg = (JSONObject) dataMap.get("buyerorg");
            addNum(buyerOrg, orgNumParams);

            // 校验组织
            JSONObject validateorg = (JSONObject) dataMap.get("validateorg");
            // Validation organization numbers go into the same set as buyer numbers, so buyerList
            // ends up holding both and serves the validateorg check as well as the buyer check.
            addNum(validateorg, orgNumParams);

            // 供应商
            JSONObject sellerOrg = (JSONObject) dataMap.get("sellerorg");
            addNum(sellerOrg, supplierNumParams);

            // 国家
            JSONObject country = (JSONObject) dataMap.get("country");
            addNum(country, countryNumList);

            // 干系人
            JSONObject projectower = (JSONObject) dataMap.get("projectower");
            // The stakeholder column may hold several comma-separated user numbers; they are split
            // before the query.
            addNum(projectower, userNumList);
        });

        // 初始化用户
        if (CollectionUtils.isNotEmpty(userNumList)) {
            // Example: "u1,u2" becomes the two numbers u1 and u2 in the filter. The parts are not
            // trimmed here, while the header check trims each part before looking it up in
            // ownerMap.
            Set<String> userNumSet = userNumList.stream().map(item -> item.split(",")).
                    flatMap(Arrays::stream).collect(Collectors.toSet());
            QFilter filter = new QFilter(NUMBER, "in", userNumSet);
            filter.and(qFilter);
            Map<Object, DynamicObject> users = BusinessDataServiceHelper.loadFromCache("bos_user",
                    selectFields, filter.toArray());
            if (null != users && !users.isEmpty()) {
                // Keyed by user number; if two users share a number, the merge function keeps the
                // first one.
                this.ownerMap = users.values().stream().collect(
                        Collectors.toMap(w -> w.getString(NUMBER), w -> w, (u1, u2) -> u1));
            }
        }

        // 初始化国家
        if (CollectionUtils.isNotEmpty(countryNumList)) {
            QFilter filter = new QFilter(NUMBER, "in", countryNumList);
            filter.and(qFilter);
            // The local map shadows the field of the same name; only its values are stored in
            // this.countries.
            Map<Object, DynamicObject> countries = BusinessDataServiceHelper.loadFromCache("bd_country",
                    selectFields, filter.toArray());
            if (null != countries && !countries.isEmpty()) {
                this.countries = countries.values();
            }
        }

        // 初始化币种
        if (CollectionUtils.isNotEmpty(currencyNumList)) {
            QFilter filter = new QFilter(NUMBER, "in", currencyNumList);
            filter.and(qFilter);
            Map<Object, DynamicObject> currencyMap = BusinessDataServiceHelper.loadFromCache(
                    "bd_currency", selectFields, filter.toArray());
            if (null != currencyMap && !currencyMap.isEmpty()) {
                this.currencyList = currencyMap.values();
            }
        }

        // 初始化单位
        if (CollectionUtils.isNotEmpty(unitNumList)) {
            QFilter filter = new QFilter(NUMBER, "in", unitNumList);
            filter.and(qFilter);
            Map<Object, DynamicObject> units = BusinessDataServiceHelper.loadFromCache(BD_UNIT,
                    selectFields, filter.toArray());
            if (null != units && !units.isEmpty()) {
                // Only the numbers are kept, because the unit check in handleEntry tests
                // membership and never needs ids.
                this.unitList = units.values().stream().map(item -> item.getString(NUMBER))
                        .collect(Collectors.toSet());
            }
        }

        // 初始化采购组织
        if (CollectionUtils.isNotEmpty(orgNumParams)) {
            // Organizations must be enabled, have status "C" and belong to structure view "15" to
            // count as valid buyer or validation organizations.
            QFilter filter = new QFilter(NUMBER, "in", orgNumParams);
            filter.and(QFilter.of("enable=? and status=?", new Object[]{"1", "C"}));
            filter.and(new QFilter("structure.view.number", "=", "15"));
            Map<Object, DynamicObject> orgList = BusinessDataServiceHelper.loadFromCache("bos_org",
                    selectFields, filter.toArray());
            if (null != orgList && !orgList.isEmpty()) {
                // Only organization numbers are stored; the header check looks up the validation
                // organization again by number to get its id.
                this.buyerList = orgList.values().stream().map(item -> item.getString(NUMBER))
                        .collect(Collectors.toSet());
            }
        }

        // 初始化供应商
        if (CollectionUtils.isNotEmpty(supplierNumParams)) {
            QFilter filter = new QFilter(NUMBER, "in", supplierNumParams);
            filter.and(qFilter);
            Map<Object, DynamicObject> suppliers = BusinessDataServiceHelper.loadFromCache(
                    "bd_supplier", selectFields, filter.toArray());
            if (null != suppliers && !suppliers.isEmpty()) {
                // Supplier numbers only; sellerorg is checked for existence and its id is not set
                // here.
                this.sellerList = suppliers.values().stream().map(item -> item.getString(NUMBER))
                        .collect(Collectors.toSet());
            }
        }

        // 查询当前表单
        this.formObj = BusinessDataServiceHelper.loadSingleFromCache("er_billtype", "id",
                new QFilter[]{new QFilter(NUMBER, "=", "er_billingpool")});
        // 查询当前用户
        this.currentUser = ImportUtils.packageJsonObject(UserServiceHelper.getCurrentUser(NUMBER));
    }

    /**
     * 单据头导入校验逻辑
     *
     * @param data 导入数据
     * @return boolean 是否导入成功
     */
    @Override
    public boolean handleHeadData(ImportBillData data, Iterator<ImportBillData> iterator, ImportLogger logger) {
        // The checks run in a fixed order and each writes ids or derived values back into dataMap,
        // so later steps read what earlier ones filled in. The first failing check calls fail with
        // the row's start index and returns false, and nothing further runs.
        JSONObject dataMap = data.getData();
        // 申请人
        JSONObject applierJson = (JSONObject) dataMap.get("applier");
        if (applierJson == null) {
            // A row without an applier object cannot be checked further, so it fails first.
            fail(data.getStartIndex(), iterator, logger, ResManager.loadKDString("导入模板未找到申请人。", "ErBillBaseImportHandle_26", "fi-er-opplugin"));
            return false;
        }
        String applierNumber = applierJson.getString(NUMBER);

        // 校验申请人是否存在
        DynamicObject user = ImportUtils.getUserByNumber(applierNumber);
        // getUserByNumber returns null when no user has this number, which rejects the row.
        if (user == null) {
            fail(data.getStartIndex(), iterator, logger, ResManager.loadKDString("申请人未找到", "ErBillBaseImportHandle_0", "fi-er-opplugin"));
            return false;
        }

        // 校验人员是否被禁用
        if (!user.getBoolean("enable")) {
            fail(data.getStartIndex(), iterator, logger, ResManager.loadKDString("申请人被禁用", "ErBillBaseImportHandle_1", "fi-er-opplugin"));
            return false;
        }
        // userMap supplies the default department, company, cost department, phone and position
        // used whenever the row leaves those columns empty.
        Map<String, Object> userMap = ImportUtils.getUserMap(user);

        // 设置申请人
        applierJson.put("id", ErCommonUtils.getPk(user));
        // The phone falls back to "-" when the user's value is null or an empty string.
        dataMap.put("tel", userMap.get("tel") != null && !"".equals(userMap.get("tel")) ? userMap.get("tel") : "-");
        dataMap.put("applierpositionstr", userMap.get("applierpositionstr"));

        // 申请人部门
        JSONObject jsonOrg = (JSONObject) dataMap.get("org");
        // 校验部门是否存在
        if (jsonOrg != null && jsonOrg.getString(NUMBER) != null) {
            // The applier's departments come from the user's entry rows; a given department must
            // be one of them, not just any existing organization.
            Set<String> orgNumbers = user.getDynamicObjectCollection("entryentity").stream().map(v -> v.getDynamicObject("dpt").getString(NUMBER)).collect(Collectors.toSet());
            String orgNumber = jsonOrg.getString(NUMBER);
            if (!orgNumbers.contains(orgNumber)) {
                fail(data.getStartIndex(), iterator, logger, ResManager.loadKDString("申请人部门不存在。", "ErBillBaseImportHandle_27", "fi-er-opplugin"));
                return false;
            }
            DynamicObject org = ImportUtils.getOrgByNumber(orgNumber);
            // A department that exists but is frozen is also rejected.
            if (ImportUtils.orgFreeze(ErCommonUtils.getPk(org))) {
                fail(data.getStartIndex(), iterator, logger, ResManager.loadKDString("申请人部门已封存。", "ErBillBaseImportHandle_3", "fi-er-opplugin"));
                return false;
            }
            // 设置申请人公司
            Map<String, Object> company = OrgUnitServiceHelper.getCompanyfromOrg(orgNumber);
            // The company derived from the department is stored both as a JSON object and as a raw
            // id, and companyid is read back right after this block.
            JSONObject companyJson = ImportUtils.packageJsonObject(company.get(NUMBER),
                    company.get("name"));
            companyJson.put("id", company.get("id"));
            dataMap.put("company", companyJson);
            dataMap.put("companyid", company.get("id"));

        } else {
            // No department number was given, so the applier's default department and company from
            // userMap are used.
            DynamicObject dyOrg = (DynamicObject) userMap.get("org");
            JSONObject orgJson = ImportUtils.packageJsonObject(dyOrg);
            dataMap.put("org", orgJson);
            // 设置申请人公司
            Long companyID = (Long) userMap.get("company");
            // Without a company id, the cost company range and base currency further down have
            // nothing to work with, so the row fails here.
            if (companyID == null) {
                fail(data.getStartIndex(), iterator, logger, ResManager.loadKDString("找不到申请人公司。", "ErBillBaseImportHandle_4", "fi-er-opplugin"));
                return false;
            }
            // Only the number field is loaded, which is enough to build the company JSON together
            // with the primary key.
            DynamicObject company = BusinessDataServiceHelper.loadSingleFromCache("bos_org",
                    NUMBER, new QFilter[]{new QFilter("id", "=", companyID)});
            JSONObject companyJson = ImportUtils.packageJsonObject(company);
            companyJson.put("id", company.getPkValue());
            dataMap.put("company", companyJson);
            dataMap.put("companyid", companyID);
        }
        // 申请人公司
        Long companyId = (Long) dataMap.get("companyid");

        // 费用承担部门。
        JSONObject costDeptJson = (JSONObject) dataMap.get("costdept");
        // 校验部门
        DynamicObject costOrg = null;

        // A given cost department must exist and not be frozen; otherwise the applier's default
        // cost department is used.
        if (null != costDeptJson && !StringUtils.isBlank(costDeptJson.getString(NUMBER))) {
            // 费用承担部门的去管控已封存就选不到。
            String orgNumber = costDeptJson.getString(NUMBER);
            costOrg = ImportUtils.getOrgByNumber(orgNumber);
            if (costOrg == null) {
                fail(data.getStartIndex(), iterator, logger, ResManager.loadKDString("费用承担部门不存在。", "ErBillBaseImportHandle_5", "fi-er-opplugin"));
                return false;
            }
            if (ImportUtils.orgFreeze(ErCommonUtils.getPk(costOrg))) {
                fail(data.getStartIndex(), iterator, logger, ResManager.loadKDString("费用承担部门已封存。", "ErBillBaseImportHandle_6", "fi-er-opplugin"));
                return false;
            }
        } else {
            // Default cost department taken from the applier; packageJsonObject turns it into the
            // same JSON shape as an imported value.
            costOrg = (DynamicObject) userMap.get("costdept");
            costDeptJson = ImportUtils.packageJsonObject(costOrg);
        }
        dataMap.put("costdept", costDeptJson);
        Long costDeptId = ErCommonUtils.getPk(costOrg);
        // Stores the applier company id in the thread cache under this key before the range check;
        // anything in the same thread can read it back.
        ThreadCache.put("entrycostcompany.number", companyId);
        // Returns a non-empty message when the cost department is outside the range allowed for
        // this user and company; the message is reported as it is.
        String msg = ImportUtils.checkCostDeptSelectInRange(ErCommonUtils.getPk(user), companyId, costDeptId);
        if (!StringUtils.isEmpty(msg)) {
            fail(data.getStartIndex(), iterator, logger, msg);
            return false;
        }
        JSONObject costCompany = (JSONObject) dataMap.get("costcompany");
        // Raw list of cost company numbers selectable for this department and company; it stays
        // empty when the lookup returns none.
        List costcompanyNumbers = new ArrayList();
        // Stays 0 only when the cost company column is blank, and that path fails at the end of
        // the method.
        Long costCompanyId = 0L;
        // 校验费用承担公司
        if (costCompany != null && !StringUtils.isBlank(costCompany.getString(NUMBER))) {
            String costCompanyNumber = costCompany.getString(NUMBER);
            costcompanyNumbers = ErOrgUtils.getCostCompanySelectable(costDeptId, companyId);
            // The parameter decides whether an out-of-range cost company is accepted: null or "2"
            // lets any company pass this check, while other values reject it and label the message
            // "0" or "1" as text, or show the raw value.
            Object costCompanyScope = ErCommonUtils.getEMParameter(companyId, "enablecostcompanyedit");
            if (!costcompanyNumbers.contains(costCompanyNumber)
                    && null != costCompanyScope && !costCompanyScope.toString().equals("2")) {
                String enablecostcompanyedit = costCompanyScope.toString();
                if ("0".equals(costCompanyScope)) {
                    enablecostcompanyedit = ResManager.loadKDString("不可修改", "ContractBillImportDataOp_12", "fi-er-formplugin");
                } else if ("1".equals(costCompanyScope)) {
                    enablecostcompanyedit = ResManager.loadKDString("委托范围内修改", "ContractBillImportDataOp_13", "fi-er-formplugin");
                }
                msg = String.format(ResManager.loadKDString("导入的费用承担公司“%s”不在选择范围内。", "ContractBillImportDataOp_11", "fi-er-formplugin"), enablecostcompanyedit);
                fail(data.getStartIndex(), iterator, logger, msg);
                return false;
            }
            // getCompany returns null for a company that is missing, frozen or not a leaf node,
            // which the message spells out.
            DynamicObject costCompanyObject = ImportUtils.getCompany(costCompanyNumber);
            if (costCompanyObject == null) {
                fail(data.getStartIndex(), iterator, logger, ResManager.loadKDString("单头的“费用承担公司”不存在，或已封存，或非叶子节点。", "ErBillBaseImportHandle_15", "fi-er-opplugin"));
                return false;
            }
            costCompanyId = ErCommonUtils.getPk(costCompanyObject);
            // The id is written into the row's JSON so later filters such as the project type
            // range can read costCompany.getLong("id").
            costCompany.put("id", costCompanyId);

            JSONObject validateOrg = (JSONObject) dataMap.get("validateorg");

            if (null != validateOrg && StringUtils.isNotBlank(validateOrg.getString(NUMBER))) {
                String validateOrgNumber = validateOrg.getString(NUMBER);
                // With a non-empty selectable list, the validation organization must be in it;
                // with an empty list, it must be in buyerList, the enabled organizations of view
                // "15".
                if (!costcompanyNumbers.isEmpty() && !costcompanyNumbers.contains(validateOrgNumber)) {
                    fail(data.getStartIndex(), iterator, logger, ResManager.loadKDString("单头校验组织不在选择权限范围内。",
                            "BillingPoolDataHandleImpl_1", "fi-er-opplugin"));
                    return false;
                }
                if (costcompanyNumbers.isEmpty() && !buyerList.contains(validateOrgNumber)) {
                    fail(data.getStartIndex(), iterator, logger, ResManager.loadKDString("单头校验组织不存在或者不是业务单元。",
                            "BillingPoolDataHandleImpl_22", "fi-er-opplugin"));
                    return false;
                }
                DynamicObject costCompanyObject1 = ImportUtils.getOrgByNumber(validateOrgNumber);
                // The validation organization's id is loaded by number because buyerList holds
                // numbers only.
                validateOrg.put("id", costCompanyObject1.getPkValue());
            } else {
                // A blank validation organization takes the cost company JSON itself, so both keys
                // point to the same object.
                dataMap.put("validateorg", costCompany);
            }

            // 校验单头账单类型
            if (CollectionUtils.isEmpty(billingPoolTypes)) {
                fail(data.getStartIndex(), iterator, logger, ResManager.loadKDString(
                        "未配置账单类型。", "BillingPoolDataHandleImpl_3", "fi-er-opplugin"));
                return false;
            }

            // true means the billing pool type is an invoice type, which makes the invoice type
            // column mandatory; it comes from the chosen type's isinvoice flag.
            boolean mustInputInvoiceType = true;
            JSONObject billPoolType = (JSONObject) dataMap.get("billpooltype");
            if (null == billPoolType) {
                // Picks the enabled type numbered "01" and writes it into the row with its id, so
                // the saved row always carries a billing pool type.
                DynamicObject type = billingPoolTypes.stream().filter(item -> DEFAULT_BILLPOOL_TYPE
                        .equals(item.getString(NUMBER))).findFirst().orElse(null);
                JSONObject json = ImportUtils.packageJsonObject(type);
                json.put("id", ErCommonUtils.getPk(type));
                dataMap.put("billpooltype", json);
            } else {
                String number = billPoolType.getString(NUMBER);
                Optional<DynamicObject> isExists = billingPoolTypes.stream().filter(
                        item -> item.getString(NUMBER).equals(number)).findFirst();
                // A given type number that is not among the enabled types rejects the row.
                if (!isExists.isPresent()) {
                    fail(data.getStartIndex(), iterator, logger,
                            ResManager.loadKDString("单头账单类型不存在。", "BillingPoolDataHandleImpl_2",
                                    "fi-er-opplugin"));
                    return false;
                }
                billPoolType.put("id", ErCommonUtils.getPk(isExists.orElse(null)));
                mustInputInvoiceType = isExists.get().getBoolean("isinvoice");
            }

            if (CollectionUtils.isEmpty(invoiceTypes)) {
                fail(data.getStartIndex(), iterator, logger,
                        ResManager.loadKDString("未配置发票类型。", "BillingPoolDataHandleImpl_5", "fi-er-opplugin"));
                return false;
            }
            DynamicObject invoiceTypeObj = null;
            // 校验发票类型
            JSONObject invoiceType = (JSONObject) dataMap.get("invoicetype");
            String invoiceTypeNo = "";
            // The allowed combinations are: invoice type blank only when the billing pool type is
            // not an invoice type, and invoice type filled only when it is.
            if (null == invoiceType) {
                if (mustInputInvoiceType) {
                    fail(data.getStartIndex(), iterator, logger, ResManager.loadKDString("发票类账单，发票类型必录。"
                            , "BillingPoolDataHandleImpl_4", "fi-er-opplugin"));
                    return false;
                }
            } else {
                invoiceTypeNo = invoiceType.getString(NUMBER);
                // The number is copied to an effectively final local so the lambda below can
                // capture it.
                String finalInvoiceTypeNo = invoiceTypeNo;
                invoiceTypeObj = invoiceTypes.stream().filter(item -> item.getString(NUMBER).
                        equals(finalInvoiceTypeNo)).findFirst().orElse(null);
                if (null == invoiceTypeObj) {
                    fail(data.getStartIndex(), iterator, logger, ResManager.loadKDString("单头发票类型不存在。"
                            , "BillingPoolDataHandleImpl_6", "fi-er-opplugin"));
                    return false;
                }
                // A valid invoice type on a non-invoice billing pool type is rejected instead of
                // ignored.
                if (!mustInputInvoiceType) {
                    fail(data.getStartIndex(), iterator, logger, ResManager.loadKDString("账单类型为非发票，但是填了发票类型。"
                            , "BillingPoolDataHandleImpl_23", "fi-er-opplugin"));
                    return false;
                }
            }
            JSONObject country = (JSONObject) dataMap.get("country");
            // Only checked when given; the country's name is stored in countrystr for display.
            if (null != country) {
                String number = country.getString(NUMBER);
                DynamicObject isExists = countries.stream().filter(item -> item.getString(NUMBER)
                        .equals(number)).findFirst().orElse(null);
                if (null == isExists) {
                    fail(data.getStartIndex(), iterator, logger, ResManager.loadKDString("单头国家不存在。"
                            , "BillingPoolDataHandleImpl_61", "fi-er-opplugin"));
                    return false;
                }
                dataMap.put("countrystr", isExists.get("name"));
            }


            Object invoiceDate = dataMap.get("invoicedate");
            // isValidDate returns true when the text fails the pattern, so true here rejects the
            // row; for example, a one-digit month stops parsing before the tenth character.
            if (null != invoiceDate && !StringUtils.isBlank(invoiceDate.toString())) {
                // 校验日期格式
                if(isValidDate(invoiceDate.toString())){
                    fail(data.getStartIndex(), iterator, logger, ResManager.loadKDString("发票/账单日期格式不正确，应该是‘yyyy-MM-dd’格式。"
                            , "BillingPoolDataHandleImpl_71", "fi-er-opplugin"));
                    return false;
                }
            } else {
                // 特定发票类型的发票日期不是必录项
                if (!(noInvoiceDate.contains("," + invoiceTypeNo + ","))) {
                    fail(data.getStartIndex(), iterator, logger, ResManager.loadKDString("发票/账单日期必须录入。", "BillingPoolDataHandleImpl_7", "fi-er-opplugin"));
                    return false;
                }
            }
            Object expiryPayDate = dataMap.get("expirypaydate");
            if (null != expiryPayDate && StringUtils.isNotBlank(expiryPayDate.toString())) {
                // The payment due date is optional but must follow the same pattern when given.
                if (isValidDate(expiryPayDate.toString())) {
                    fail(data.getStartIndex(), iterator, logger, ResManager.loadKDString("付款到期日格式不正确，应该是‘yyyy-MM-dd’格式。"
                            , "BillingPoolDataHandleImpl_72", "fi-er-opplugin"));
                    return false;
                }
            }
            Object invoiceNo = dataMap.get("invoiceno");
            if (null == invoiceNo || StringUtils.isBlank(invoiceNo.toString())) {
                // 特定发票类型的发票号码不是必录项。
                if (!noInvoiceNo.contains("," + invoiceTypeNo + ",") && mustInputInvoiceType) {
                    fail(data.getStartIndex(), iterator, logger, ResManager.loadKDString("发票号码必须录入。", "BillingPoolDataHandleImpl_73", "fi-er-opplugin"));
                    return false;
                }
                // A blank number is saved as "-"; that placeholder then takes part in checkDup's
                // key and database filter like any other invoice number.
                dataMap.put("invoiceno", "-");
            }

            // Shared project type check; it runs on the row map before the project type is read
            // back from it.
            PublicBillUtil.checkProjecttype(dataMap);

            JSONObject projectType = (JSONObject) dataMap.get("projecttype");
            // 业务分类
            DynamicObject projectTypeDy = null;
            if (projectType != null) {
                String projectTypeNumber = projectType.getString(NUMBER);
                // 费用承担公司下可用的业务分类
                QFilter rangFilter = BaseDataServiceHelper.getBaseDataFilter("er_projecttype", costCompany.getLong("id"));
                rangFilter.and(new QFilter(NUMBER, "=", projectTypeNumber));
                // 单据控制
                rangFilter.and(new QFilter("relbill.fbasedataid_id", "=", ErCommonUtils.getPk(formObj)));

                projectTypeDy = BusinessDataServiceHelper.loadSingleFromCache("er_projecttype"
                        , "id,entryentity.expenseitem,enable", new QFilter[]{rangFilter});
                if (projectTypeDy == null) {
                    String tip = ResManager.loadKDString("编码为%s的业务分类在当前核算组织下不存在。"
                            , "BillingPoolDataHandleImpl_8", "fi-er-opplugin");
                    tip = String.format(tip, projectTypeNumber);
                    fail(data.getStartIndex(), iterator, logger, tip);
                    return false;
                }

                // A project type that is found but has enable "0" is still rejected.
                if ("0".equals(projectTypeDy.get("enable"))) {
                    String tip = ResManager.loadKDString("编码为%s的业务分类不可用。", "ErPubBillInitImportBaseHandle_23", "fi-er-opplugin");
                    tip = String.format(tip, projectTypeNumber);
                    fail(data.getStartIndex(), iterator, logger, tip);
                    return false;
                }
            }
            // 单头费用项目
            JSONObject expenseitem = (JSONObject) dataMap.get("headexpenseitem");
            if (null != expenseitem) {
                String number = expenseitem.getString(NUMBER);
                // 查询当前部门选择范围内的费用项目
                QFilter qf = QFilter.of("number=?", new Object[]{number}).and(QFilter.of("isleaf" + "=?", new Object[]{Boolean.TRUE})).and("enable", "=", Boolean.TRUE);
                QFilter relBillFilter = ExpenseItemServiceHelper.getRelBillFilter("er_billingpool");
                qf = qf.and(relBillFilter);
                Long deptID = ErCommonUtils.getPk(costOrg);
                // The department filter uses the cost department resolved above, either imported
                // or taken from the applier.
                if (null != deptID) {
                    QFilter relDeptFilter = ExpenseItemServiceHelper.getRelDeptFilter(deptID);
                    qf = qf.and(relDeptFilter);
                }
                if (null != costCompany) {
                    qf = qf.and(BaseDataServiceHelper.getBaseDataFilter("er_expenseitemedit", costCompany.getLong("id")));
                }
                // When the project type lists expense items, the header expense item must be one
                // of them; an empty list adds no restriction.
                if (null != projectTypeDy) {
                    List<Long> numbers = projectTypeDy.getDynamicObjectCollection("entryentity").stream()
                            .map(a -> a.getLong("expenseitem.id")).collect(Collectors.toList());
                    if (!numbers.isEmpty()) {
                        QFilter qFilter = new QFilter("id", "in", numbers);
                        qf = qf.and(qFilter);
                    }
                }
                // Only existence is checked; the loaded item is not stored in the row.
                DynamicObject basedataDOFromCache = BusinessDataServiceHelper.loadSingleFromCache("er_expenseitemedit", "id,offset", new QFilter[]{qf});
                if (null == basedataDOFromCache) {
                    String tip = ResManager.loadKDString("费用项目不存在或不在可选范围。", "BillingPoolDataHandleImpl_19", "fi-er-opplugin");
                    fail(data.getStartIndex(), iterator, logger, tip);
                    return false;
                }
            }


            // ****************************   币种   ***********************************
            JSONObject invoicecurrency = (JSONObject) dataMap.get("invoicecurrency");
            DynamicObject objCurrency = null;
            // Every remaining check needs the currency, so a missing currency takes the final else
            // and fails with "currency required".
            if (null != invoicecurrency) {
                // 发票币种
                objCurrency = this.currencyList.stream()
                        .filter(item -> item.getString(NUMBER).equals(invoicecurrency.getString(NUMBER)))
                        .findFirst().orElse(null);
                // The currency must be among those loaded by the constructor, meaning enabled and
                // present in some row of the batch.
                if (null == objCurrency) {
                    String tip = ResManager.loadKDString("币种%s不存在。", "BillingPoolDataHandleImpl_11", "fi-er-opplugin");
                    tip = String.format(tip, invoicecurrency.getString(NUMBER));
                    fail(data.getStartIndex(), iterator, logger, tip);
                    return false;
                }

                JSONObject buyerOrg = (JSONObject) dataMap.get("buyerorg");
                // buyerList also holds validation organization numbers, so any enabled
                // organization of view "15" is accepted as buyer.
                if (null != buyerOrg && !buyerList.contains(buyerOrg.getString(NUMBER))) {
                    String tip = ResManager.loadKDString("购方%s不存在。", "BillingPoolDataHandleImpl_17", "fi-er-opplugin");
                    tip = String.format(tip, buyerOrg.getString(NUMBER));
                    fail(data.getStartIndex(), iterator, logger, tip);
                    return false;
                }
                JSONObject sellerOrg = (JSONObject) dataMap.get("sellerorg");
                if (null != sellerOrg && !sellerList.contains(sellerOrg.getString(NUMBER))) {
                    String tip = ResManager.loadKDString("销方%s不存在。", "BillingPoolDataHandleImpl_18", "fi-er-opplugin");
                    tip = String.format(tip, sellerOrg.getString(NUMBER));
                    fail(data.getStartIndex(), iterator, logger, tip);
                    return false;
                }

                JSONObject projectOwner = (JSONObject) dataMap.get("projectower");
                if (projectOwner != null && StringUtils.isNotBlank(projectOwner.getString(NUMBER))) {
                    String numbers = projectOwner.getString(NUMBER);
                    String[] numberArray = numbers.split(",");
                    // Each comma-separated stakeholder number is trimmed and looked up; all
                    // missing ones are joined into one message, for example "u3,u7".
                    String notExists = Arrays.stream(numberArray).filter(number
                                    -> !ownerMap.containsKey(number.trim())).
                            collect(Collectors.joining(","));
                    if (StringUtils.isNotBlank(notExists)) {
                        String tip = ResManager.loadKDString("干系人%s不存在。", "BillingPoolDataHandleImpl_20", "fi-er-opplugin");
                        tip = String.format(tip, notExists);
                        fail(data.getStartIndex(), iterator, logger, tip);
                        return false;
                    }
                } else {
                    // With no stakeholder given, getProjectower picks one from the company, the
                    // applier and the current user.
                    dataMap.put("projectower", ImportUtils.getProjectower(companyId, applierJson, currentUser));
                }

                // Status "J" is written to the row, and the same value drives the duplicate and
                // overdue checks below.
                dataMap.put("billstatus", "J");
                String billstatus = "J";

                if (billstatus.equals("E") || billstatus.equals("J")) {
                    // 校验账单是否重复
                    List<BillingPoolConfigModel> configs;
                    BillingPoolConfigModel config = null;
                    // Configurations are looked up by cost company and only the first is used;
                    // with none, both checks are skipped.
                    configs = BillingPoolConfigUtils.queryPoolConfigs(costCompanyId);
                    if (!configs.isEmpty()) {
                        config = configs.get(0);
                        // checkDup returns an empty string when the row passes, otherwise a
                        // message naming the earlier row or the existing bills.
                        String tip = checkDup(dataMap, invoiceTypeObj, config, data.getStartIndex());
                        if (StringUtils.isNotBlank(tip)) {
                            fail(data.getStartIndex(), iterator, logger, tip);
                            return false;
                        }

                        //判断是否超期
                        if (StringUtils.isBlank(tip) && invoiceDate != null) {
                            DateTimeFormatter formatter = DateTimeFormatter.ofPattern(DATE_FORMAT);
                            // The date was already checked by isValidDate, so parsing it with the
                            // same pattern here gives the day whose start feeds checkOver.
                            LocalDate date = LocalDate.parse(invoiceDate.toString(), formatter);
                            tip = checkOver(date.atStartOfDay()
                                    , config, invoiceNo == null ? "" : invoiceNo.toString());

                            if (StringUtils.isNotBlank(tip)) {
                                fail(data.getStartIndex(), iterator, logger, tip);
                                return false;
                            }

                        }

                    }
                }

                // handleEntry fills this holder with total, noTax, tax and rate, which are copied
                // into the header below.
                Map<String, Object> totalHolder = new HashMap<>(2);
                BigDecimal totalAmount;
                // 处理明细数据
                Boolean showdetail = dataMap.getBoolean("showdetail");
                if (null != showdetail && showdetail) {
                    // 单头需要显示明细时
                    // 处理明细行
                    if (!handleEntry(data, iterator, dataMap, logger, objCurrency, totalHolder)) {
                        return false;
                    }
                    totalAmount = (BigDecimal) totalHolder.get("total");
                    BigDecimal noTax = (BigDecimal) totalHolder.get("noTax");
                    BigDecimal tax = (BigDecimal) totalHolder.get("tax");
                    // rate is null unless every detail line used the same tax rate, so the header
                    // tax rate is left empty for mixed lines.
                    DynamicObject rate = (DynamicObject) totalHolder.get("rate");
                    dataMap.put("totalamount", totalAmount);
                    dataMap.put("invoicenotaxamount", noTax);
                    dataMap.put("taxamount_invoice", tax);
                    dataMap.put("basealltaxrate", ImportUtils.packageJsonObject(rate));
                } else {
                    // Without detail, any imported lines are dropped and the header amounts must
                    // be given directly.
                    dataMap.remove("entryentity");
                    totalAmount = dataMap.getBigDecimal("totalamount");
                    // A zero total counts as missing, just like a blank one.
                    if (null == totalAmount || totalAmount.compareTo(BigDecimal.ZERO) == 0) {
                        fail(data.getStartIndex(), iterator, logger, ResManager.loadKDString("价税合计必录。",
                                "BillingPoolDataHandleImpl_29", "fi-er-opplugin"));
                        return false;
                    }
                    // 单头税额
                    BigDecimal taxAmount = dataMap.getBigDecimal("taxamount_invoice");
                    // 单头税率基础资料
                    JSONObject taxRate = dataMap.getJSONObject("basealltaxrate");
                    DynamicObject baseTaxRate = null;
                    // A named tax rate must exist among the enabled tax rates; a blank one leaves
                    // baseTaxRate null.
                    if (null != taxRate) {
                        baseTaxRate = taxRateList.stream().filter(item -> item.getString(NUMBER)
                                .equals(taxRate.getString(NUMBER)))
                                .findFirst().orElse(null);
                        // 单头税率基础资料不存在
                        if (null == baseTaxRate) {
                            fail(data.getStartIndex(), iterator, logger, ResManager.loadKDString("税率基础资料不存在。", "BillingPoolDataHandleImpl_28"
                                    , "fi-er-opplugin"));
                            return false;
                        }
                    }

                    if (null == taxAmount && null != baseTaxRate) {
                        // objCurrency cannot be null here because this code only runs inside the
                        // currency-present branch.
                        int precision = objCurrency.getInt("amtprecision");
                        BigDecimal rateVal = baseTaxRate.getBigDecimal("taxrate").divide(new BigDecimal("100"));
                        // Tax is taken out of the gross total: with total 113, rate 13 and
                        // precision 2, rateVal is 0.13 and tax = 113 × 0.13 / 1.13 = 13.00.
                        taxAmount = totalAmount.multiply(rateVal).divide(BigDecimal.ONE.add(rateVal), precision,
                                RoundingMode.HALF_EVEN);
                        dataMap.put("taxamount_invoice", taxAmount);
                    }

                    if (null == taxAmount) {
                        // Neither a tax amount nor a tax rate given means zero tax, so the net
                        // amount equals the total.
                        taxAmount = BigDecimal.ZERO;
                    }

                    // The absolute value is compared, so a negative tax larger in size than the
                    // total is also rejected.
                    if (taxAmount.abs().compareTo(totalAmount) > 0) {
                        // 若税额大于总金额则报错
                        fail(data.getStartIndex(), iterator, logger, ResManager.loadKDString("税额绝对值不能超出价税合计。"
                                , "BillingPoolDataHandleImpl_30", "fi-er-opplugin"));
                        return false;
                    }

                    // 校验抵扣税额，若超出价税合计则报错
                    BigDecimal offsetamount = dataMap.getBigDecimal("offsetamount");
                    // Offset tax and transfer-out amounts are optional, and each is bounded by the
                    // total in absolute value.
                    if (null != offsetamount && offsetamount.abs().compareTo(totalAmount) > 0) {
                        fail(data.getStartIndex(), iterator, logger, ResManager.loadKDString("抵扣税额绝对值不能超出价税合计。",
                                "BillingPoolDataHandleImpl_31", "fi-er-opplugin"));
                        return false;
                    }

                    // 校验转出金额，若超出价税合计则报错
                    BigDecimal inoutamount = dataMap.getBigDecimal("inoutamount");
                    if (null != inoutamount && inoutamount.abs().compareTo(totalAmount) > 0) {
                        fail(data.getStartIndex(), iterator, logger, ResManager.loadKDString("转出金额绝对值不能超出价税合计。",
                                "BillingPoolDataHandleImpl_32", "fi-er-opplugin"));
                        return false;
                    }
                    // 设置不含税金额
                    BigDecimal expTaxAmount = totalAmount.subtract(taxAmount);
                    dataMap.put("invoicenotaxamount", expTaxAmount);
                }

                // A blank used amount counts as 0; the balance written in that branch is replaced
                // further down by total minus used.
                BigDecimal oriusedamount = dataMap.getBigDecimal("oriusedamount");
                // 如果已用金额为空就设置为0
                if (null == oriusedamount) {
                    oriusedamount = BigDecimal.ZERO;
                    dataMap.put("oribalanceamount", oriusedamount);
                } else {
                    // 单据头已用金额
                    if (oriusedamount.compareTo(totalAmount) > 0) {
                        fail(data.getStartIndex(), iterator, logger, ResManager.loadKDString("已用金额不能大于价税合计。",
                                "BillingPoolDataHandleImpl_25", "fi-er-opplugin"));
                        return false;
                    }
                }

                // 获取组织当前本位币
                DynamicObject currency = BaseCurrencyServiceHelper.getBaseCurrencyObject(companyId, costCompanyId);

                // The base currency depends on both the applier company and the cost company;
                // without one the row cannot be saved.
                if (currency == null) {
                    String tip = ResManager.loadKDString("组织本位币未配置。", "BillingPoolDataHandleImpl_12",
                            "fi-er-opplugin");
                    fail(data.getStartIndex(), iterator, logger, tip);
                    return false;
                }

                JSONObject jsonCurr = ImportUtils.packageJsonObject(currency);
                jsonCurr.put("id", currency.get("id"));
                jsonCurr.put("amtprecision", currency.getInt("amtprecision"));
                dataMap.put("currency", jsonCurr);
                // Balance is total minus used: with total 100 and used 30 it becomes 70.
                dataMap.put("oribalanceamount", totalAmount.subtract(oriusedamount));
                dataMap.put("invoicestatus", "normal");
                UUID uuid = UUID.randomUUID();
                // A random UUID with its dashes removed gives a 32-character serial number for
                // each imported row.
                String uuidWithoutDashes = uuid.toString().replace("-", "");
                dataMap.put("serialno", uuidWithoutDashes);
                dataMap.put("invoicestatus", "normal");
                // 是否为红票
                dataMap.put("isred", "0");
                dataMap.put("ie_validatest", "1");
                dataMap.put("sequencenum", false);
                dataMap.put("invoiceischange", false);
                dataMap.put("invoicefrom", "6");
                dataMap.put("billcreatetime", LocalDate.now());
                String passMsg = ResManager.loadKDString("合规性校验通过", "BillingPoolDataHandleImpl_13", "fi-er-opplugin");
                dataMap.put("validatemessage", passMsg);
                // The offset flags are copied from the invoice type only when one was given;
                // otherwise they stay as imported.
                if (invoiceTypeObj != null) {
                    dataMap.put("offset_invoice", invoiceTypeObj.get("isoffset"));
                    dataMap.put("offsetexpense", invoiceTypeObj.get("isoffset"));
                }
                Boolean ismutilreimburse = dataMap.getBoolean("ismutilreimburse");
                // 未填写时默认为否
                if (null == ismutilreimburse) {
                    dataMap.put("ismutilreimburse", false);
                }
                return true;
            } else {
                fail(data.getStartIndex(), iterator, logger, ResManager.loadKDString("币种必录。",
                        "BillingPoolDataHandleImpl_24", "fi-er-opplugin"));
                return false;
            }


        } else {
            // 未填写费用承担公司
            fail(data.getStartIndex(), iterator, logger, ResManager.loadKDString("导入模板未找到费用承担公司。", "ErBillBaseImportHandle_261", "fi-er-opplugin"));
            return false;
        }
    }


    /**
     * 处理明细数据，同时对明细和对应的头的总额进行汇总
     */
    public boolean handleEntry(ImportBillData data, Iterator<ImportBillData> iterator, JSONObject dataMap, ImportLogger logger, DynamicObject objCurrency, Map<String, Object> headAmountHolder) {
        // 明细处理
        JSONArray entities = dataMap.getJSONArray("entryentity");
        // 初始化单头汇总数据
        BigDecimal headTotal = BigDecimal.ZERO;
        BigDecimal headNoTaxAmount = BigDecimal.ZERO;
        BigDecimal headTaxAmount = BigDecimal.ZERO;
        Set<DynamicObject> rate = new HashSet<>();
        // Each line is checked in order and the header totals are summed as it goes; the first
        // failing line stops the method, and messages number lines from 1 as i + 1. An empty or
        // missing entry list fails with "at least one line".
        if (null != entities && !entities.isEmpty()) {
            for (int i = 0; i < entities.size(); i++) {
                JSONObject entry = (JSONObject) entities.get(i);
                // unit
                JSONObject unit = (JSONObject) entry.get("unit");
                // Units are checked against numbers loaded in the constructor from rows with
                // showdetail true.
                if (null != unit && !unitList.contains(unit.getString(NUMBER))) {
                    fail(data.getStartIndex(), iterator, logger,
                            ResManager.loadKDString("明细%s单位基础资料不存在。", "BillingPoolDataHandleImpl_14",
                            "fi-er-opplugin", i + 1));
                    return false;
                }

                // 明细价税合计
                BigDecimal total = entry.getBigDecimal("entryamount");
                // Each line needs a non-zero amount, in the same way the header total is required
                // without detail.
                if (null == total || total.compareTo(BigDecimal.ZERO) == 0) {
                    fail(data.getStartIndex(), iterator, logger, ResManager.loadKDString("明细%s明细价税合计必录。",
                            "BillingPoolDataHandleImpl_15", "fi-er-opplugin", i + 1));
                    return false;
                }

                // 税率基础资料
                JSONObject taxRate = entry.getJSONObject("invoiceitembasetaxrate");
                DynamicObject baseTaxRate = null;
                // A named tax rate must exist among the enabled tax rates; a blank one leaves
                // baseTaxRate null.
                if (null != taxRate) {
                    baseTaxRate = taxRateList.stream().filter(item -> item.getString(NUMBER)
                            .equals(taxRate.getString(NUMBER)))
                            .findFirst().orElse(null);

                    // 税率基础资料不存在
                    if (null == baseTaxRate) {
                        fail(data.getStartIndex(), iterator, logger,
                                ResManager.loadKDString("明细%s汇率基础资料不存在。",
                                        "BillingPoolDataHandleImpl_16", "fi-er-opplugin", i + 1));
                        return false;
                    }
                }

                // null is added too, so the header rate logic below can tell when some lines have
                // no rate.
                rate.add(baseTaxRate);

                // 明细税额
                BigDecimal taxAmount = entry.getBigDecimal("invoiceitemtaxamount");
                if (null == taxAmount && null != baseTaxRate) {
                    int precision = objCurrency.getInt("amtprecision");
                    BigDecimal rateVal = baseTaxRate.getBigDecimal("taxrate").divide(new BigDecimal("100"));
                    // Same gross-to-tax formula as the header: amount 226 at rate 13 with
                    // precision 2 gives 226 × 0.13 / 1.13 = 26.00, stored back on the line.
                    taxAmount = total.multiply(rateVal).divide(BigDecimal.ONE.add(rateVal), precision, RoundingMode.HALF_EVEN);
                    entry.put("invoiceitemtaxamount", taxAmount);
                }

                if (null == taxAmount) {
                    taxAmount = BigDecimal.ZERO;
                }

                // 若税额大于总金额则报错
                if (taxAmount.abs().compareTo(total) > 0) {
                    fail(data.getStartIndex(), iterator, logger, ResManager.loadKDString("明细%s税额绝对值不能超出价税合计。",
                            "BillingPoolDataHandleImpl_26", "fi-er-opplugin", i + 1));
                    return false;
                }

                //设置明细不含税金额
                BigDecimal expTaxAmount = total.subtract(taxAmount);
                entry.put("excludeamount", expTaxAmount);
                headTotal = headTotal.add(total);
                headNoTaxAmount = headNoTaxAmount.add(expTaxAmount);
                headTaxAmount = headTaxAmount.add(taxAmount);
                // The holder is overwritten on every line, so after the loop it holds the sums
                // over all lines.
                headAmountHolder.put("total", headTotal);
                headAmountHolder.put("noTax", headNoTaxAmount);
                headAmountHolder.put("tax", headTaxAmount);
                // One shared non-null rate gives a header rate. Example: two lines with the same
                // rate object give a set of size 1 and that rate; one line with a rate and one
                // without give size 2 and null.
                if (CollectionUtils.isEmpty(rate)
                        || rate.stream().allMatch(Objects::isNull) || rate.size() > 1) {
                    headAmountHolder.put("rate", null);
                } else {
                    headAmountHolder.put("rate", rate.stream().findFirst().orElse(null));
                }
            }
        } else {
            fail(data.getStartIndex(), iterator, logger,
                    ResManager.loadKDString("至少填写一行明细。", "BillingPoolDataHandleImpl_27",
                    "fi-er-opplugin"));
            return false;
        }
        return true;
    }


    /**
     * Only configurations with control type STRICT_CONTROL are checked; any other type returns an
     * empty string, meaning the date is accepted.
     */
    private String checkOver(LocalDateTime invoiceDate, BillingPoolConfigModel config, String invoiceNo) {

        String ctltype = config.getCtlType();
        int periodDay = config.getPeriod();

        LocalDate now = LocalDate.now();
        // Oldest allowed date: today minus the configured period in days, so a period of 90
        // accepts invoices from the last 90 days.
        LocalDate start = now.minusDays(periodDay);
        if ("STRICT_CONTROL".equals(ctltype)) {
            // Older than the window means overdue, and the year rules are not checked.
            if (invoiceDate.isBefore(start.atStartOfDay())) {
                return addTip(invoiceNo,"overDue");
            } else {
                int currentYear = now.getYear();
                int invoiceYear = invoiceDate.getYear();
                // 不同年
                if (invoiceYear < currentYear) {
                    // 不跨年 直接报错
                    if (!config.isCrossYear()) {
                        return  addTip(invoiceNo,"overYear");
                    } else {
                        // 跨年 校验截止月份，小于当前月份
                        int month = config.getUpToMonth();
                        // A cut-off month of 12 rolls over to 1 January of the next year, because
                        // month + 1 would be 13.
                        if (month == 12) {
                            month = 0;
                            currentYear = currentYear + 1;
                        }
                        // The limit is the first day of the month after the cut-off: with cut-off
                        // month 3, an old-year invoice is accepted until the first day of month 4
                        // of the current year.
                        LocalDate end = LocalDate.of(currentYear, month + 1, 1);
                        if (now.isAfter(end)) {
                            return  addTip(invoiceNo,"overMonth");
                        }
                    }
                }
            }
        }
        return "";
    }



    /**
     * 唯一性校验逻辑
     */
    private String checkDup(JSONObject dataMap, DynamicObject invoiceTypeObj,
                            BillingPoolConfigModel config,
                            int index) {

        // Uniqueness is checked only when the configuration turns it on.
        if (null == config || !config.isUniqueCon()) {
            return "";
        }

        StringBuilder keyBuilder = new StringBuilder();

        String[] fields = DEFAULT_CON;
        // With an invoice type, its uniquecondition lists the fields to compare; a blank value or
        // the text "null" turns the check off for that type.
        if (null != invoiceTypeObj) {
            String uniquecondition = invoiceTypeObj.getString("uniquecondition");
            if ("null".equals(uniquecondition) || StringUtils.isBlank(uniquecondition)) {
                return "";
            } else {
                if (StringUtils.isNotBlank(uniquecondition)) {
                    fields = uniquecondition.split(",");
                }
            }
        }
        List<QFilter> qFilters = new ArrayList<>();
        MainEntityType entity = MetadataServiceHelper.getDataEntityType("er_billingpool");
        DataEntityPropertyCollection properties = entity.getProperties();

        // Only fields that exist on the billing pool entity are used; unknown names are logged and
        // skipped.
        for (String field : fields) {
            if (properties.containsKey(field)) {
                Object fieldObj = dataMap.get(field);
                Object val = fieldObj;
                // Reference columns are compared by their id, plain columns by their raw value.
                if (fieldObj instanceof JSONObject) {
                    val = ((JSONObject)fieldObj).get("id");
                }
                // A null value is left out of both the filter and the key, so rows that differ
                // only in blank fields produce the same key.
                if (null != val) {
                    qFilters.add(new QFilter(field, "=", val));
                    keyBuilder.append(val).append("|");
                }
            } else {
                logger.error("账单池唯一校验属性配置错误：", field);
            }
        }
        // Example: cost company id 5, seller id 9 and invoice number "A1" give the key
        // "type|5|9|A1|", where type is the billing pool type id. A second row with that key is
        // reported against the first row's index.
        String key = keyBuilder.toString();
        if (uniqueKeys.containsKey(key)) {
            String tip = ResManager.loadKDString("与第%s行账单重复。"
                    , "BillingPoolDataHandleImpl_33", "fi-er-opplugin");
            return  String.format(tip, uniqueKeys.get(key));
        } else {
            // The key is registered before the database check, so a row that later fails against
            // saved bills still claims it.
            uniqueKeys.put(key, index);
        }

        // Saved bills count as duplicates only when they were created within the last year up to
        // now.
        qFilters.add(new QFilter("billcreatetime", "<=", LocalDateTime.now()));
        qFilters.add(new QFilter("billcreatetime", ">=", LocalDate.now().minusYears(1)));

        // The filters from the compared fields are combined, so a saved bill must match every
        // compared value.
        DynamicObject[] dups = BusinessDataServiceHelper.load(
                "er_billingpool", "id,billno,createtime,modifytime",
                qFilters.toArray(new QFilter[0]));

        if (null != dups && dups.length > 0) {
            String bills = Arrays.stream(dups).map(item -> item.getString("billno"))
                    .collect(Collectors.joining(","));
            String tip = ResManager.loadKDString("发票或消费账单已生成账单%s。"
                    , "BillingPoolSubmitValidator_2", "fi-er-opplugin");
            // The matching saved bill numbers are listed, joined by commas.
            return  String. format(tip, String.join(",", bills));
        }
        return "";
    }

    private boolean isValidDate(String strDate) {
        DateTimeFormatter formatter = DateTimeFormatter.ofPattern(DATE_FORMAT).
                withResolverStyle(ResolverStyle.STRICT);

        // parseUnresolved moves the position forward past what it matched; on failure the position
        // stays at 0.
        ParsePosition position = new ParsePosition(0);
        formatter.parseUnresolved(strDate,position);

        // Returns true when the position is not exactly ten, the length of yyyy-MM-dd, so true
        // means the text is rejected and callers fail the row.
        return position.getIndex() != 10;
    }

    private void addNum(JSONObject obj, Collection<String> numList) {
        // A missing object or a missing number adds nothing to the collected set.
        if (null != obj && null != obj.get(NUMBER)) {
            numList.add(obj.getString(NUMBER));
        }
    }

    private String addTip(String invoiceNo,String type) {
        String tip = "";
        // Each control result maps to a localized message containing the invoice number; an
        // unknown type gives an empty string, which callers treat as passing.
        switch (type) {
            case "overYear":
                tip = ResManager.loadKDString("发票(%s)跨年报销。"
                        , "BillingPoolSubmitValidator_4", "fi-er-opplugin");
                tip = String.format(tip, invoiceNo);
                break;
            case "overMonth":
                tip = ResManager.loadKDString("发票(%s)超截止月份报销。"
                        , "BillingPoolSubmitValidator_5", "fi-er-opplugin");
                tip = String.format(tip, invoiceNo);
                break;
            case "overDue":
                tip = ResManager.loadKDString("发票(%s)超期报销。"
                        , "BillingPoolSubmitValidator_3", "fi-er-opplugin");
                tip = String.format(tip, invoiceNo);
                break;
            default:
                break;
        }

        return tip;
    }
}
