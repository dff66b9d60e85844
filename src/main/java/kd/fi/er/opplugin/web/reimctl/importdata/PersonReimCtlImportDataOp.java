/*
 * Prepares rows of a batch import of per-employee reimbursement quota records, checks them, and
 * hands the rows that pass to the platform's batch save. save first resolves each row's company
 * number to an org id and adds a costcompany object for the company's accounting organization.
 * progressValidData then loads the referenced companies, users, currencies and existing quota
 * records in bulk, so validBillData can check each row against in-memory maps. validBillData
 * checks the expense item's control method, sums period amounts into totalamount and rejects
 * duplicates. When exactly one stored record matches, it writes that record's id into the row so
 * the save overrides it by id; failing rows are logged and dropped, while an unresolvable company
 * aborts the whole batch with an exception.
 */
package kd.fi.er.opplugin.web.reimctl.importdata;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.api.ApiResult;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.exception.KDBizException;
import kd.bos.form.field.ComboItem;
import kd.bos.form.plugin.impt.BatchImportPlugin;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.fi.er.business.servicehelper.CoreBaseBillServiceHelper;
import kd.fi.er.business.utils.ErStdConfig;
import kd.fi.er.common.constant.ErExpenseItemConstant.ReimburseAmountCtlMethod;

import org.apache.commons.lang3.StringUtils;

public class PersonReimCtlImportDataOp extends BatchImportPlugin {

    private static final Log logger = LogFactory.getLog(PersonReimCtlImportDataOp.class);

    /**
     * Import-type value compared against the importtype context option; in this mode a row that
     * matches one stored quota record is rejected instead of overriding it.
     */
    public static final String NEW = "new";

    public static final String OVERRIDE = "override";

    public static final String OVERRIDE_NEW = "overridenew";

    /**
     * Maps an accounting-org number to its org-structure row (org.id, org.number, isfreeze) for
     * view id 10. QueryCostCompany fills it and validBillData's freeze check reads it. Entries are
     * only ever added in this class, so they persist across save calls on the same plugin
     * instance.
     */
    private Map<String, DynamicObject> costCompanyMap = new ConcurrentHashMap<>(3);

    @Override
    public ApiResult save(List<ImportBillData> rowdatas, ImportLogger importLogger) {
        // Each of the three stages is timed separately and logged as step1, step2 and step3.
        long startProcessTime = System.currentTimeMillis();
        // Key is the concatenated company, employee, expense item, currency and year numbers. The
        // value is the start index of the first row that passed with that key, and it is used to
        // reject later rows in the same batch.
        HashMap<String, Integer> validMap = new HashMap<>();    //数据重复验证
        Set<String> companyNumberSet = new HashSet<>(rowdatas.size());
        for (ImportBillData rowdata : rowdatas) {
            JSONObject data = rowdata.getData();
            // Rows that already carry a costcompany object are skipped, so only rows still needing
            // the accounting-org lookup contribute company numbers.
            if(data.getJSONObject("costcompany") != null){
                //之前已经修正
                continue;
            }
            JSONObject companyJson = data.getJSONObject("company");
            companyNumberSet.add(companyJson.getString("number"));
        }
        // Stays null when no row needed the lookup; it is only read inside the block below, which
        // runs only when numbers were collected.
        Map<String, Long> companyMap = null;
        // Caches company id to accounting-org id, so getAccountOrgId runs once per company. The
        // same map is passed to validBillData, which reuses and extends it.
        Map<Long, Long> accountCompanyIdMap = new HashMap<>(rowdatas.size());
        if(!companyNumberSet.isEmpty()) {
            //导入数据的相关内容设置
            DynamicObjectCollection colls = QueryServiceHelper.query(
                    "bos_org",
                    "id,number",
                    new QFilter[]{new QFilter("number",
                            "in", companyNumberSet)});
            // The merge function keeps the first id when several orgs share a number, which avoids
            // the IllegalStateException Collectors.toMap throws on duplicate keys.
            companyMap = colls.stream()
                    .collect(Collectors.toMap(col -> col.getString("number"),
                            col -> col.getLong("id"),
                            (a, b) -> a));
            //导入的公司和核算组织按id匹配
            Map<String, Long> accountOrgIdMap = new HashMap<>(rowdatas.size());
            Set<Long> accountOrgIdSet = new HashSet<>(rowdatas.size());
            Set<String> costCompanyNumberSet = new HashSet<String>(rowdatas.size());
            for (ImportBillData rowdata : rowdatas) {
                JSONObject data = rowdata.getData();
                if(data.getJSONObject("costcompany") != null){
                    //之前已经修正
                    continue;
                }
                data.getInteger("rowNum");
                JSONObject companyJson = data.getJSONObject("company");
                // An unknown company throws instead of failing one row. The exception leaves save
                // before super.save, so nothing from this batch is saved by this call.
                if (!companyMap.containsKey(companyJson.getString("number"))) {
                    throw new KDBizException(ResManager.loadKDString("申请人公司在系统中不存在，请核对。", "PersonReimCtlImportDataOp_23", "fi-er-opplugin", new Object[0]));
                }
                long companyId = (Long)companyMap.get(companyJson.getString("number"));
                // The company reference is marked with importprop id and gets the resolved id next
                // to its number.
                companyJson.put("importprop", "id");
                companyJson.put("id", companyId);
                //获取核算组织, 没有则报错
                Long accountOrgId = null;
                // Several rows of the same company hit the cache after the first lookup.
                if(accountCompanyIdMap.containsKey(companyId)){
                    accountOrgId = accountCompanyIdMap.get(companyId);
                }else {
                    accountOrgId = CoreBaseBillServiceHelper.getAccountOrgId(companyId, Boolean.valueOf(true));
                    accountCompanyIdMap.put(companyId, accountOrgId);
                }
                // Null, 0 and -1 all count as having no accounting org, and like an unknown
                // company they abort the entire batch.
                if(accountOrgId == null || (accountOrgId.compareTo(0L) == 0 || accountOrgId.compareTo(-1L) == 0)){
                    throw new KDBizException(ResManager.loadKDString("申请人公司无对应核算组织，请核对“申请人公司”，或联系系统管理员。", "PersonReimCtlImportDataOp_24", "fi-er-opplugin", new Object[0]));
                }
                // Keyed by company number, so every row of one company gets the same
                // accounting-org id in the pass below.
                accountOrgIdMap.put(companyJson.getString("number"), accountOrgId);
                accountOrgIdSet.add(accountOrgId);
            }
            if(!accountOrgIdSet.isEmpty()) {
                // Second bos_org query, this time by id, to get the number of each accounting org
                // found above.
                DynamicObjectCollection accountOrgColls = QueryServiceHelper.query(
                        "bos_org",
                        "id,number",
                        new QFilter[]{new QFilter("id",
                                "in", accountOrgIdSet)});
                Map<Long, String> accountOrgIdMap2 = new HashMap<>(rowdatas.size());
                // Builds the id-to-number map used to fill costcompany, plus the set of
                // accounting-org numbers that QueryCostCompany looks up.
                for(int i = 0; i < accountOrgColls.size(); i++){
                    String accountNumber = accountOrgColls.get(i).getString("number");
                    costCompanyNumberSet.add(accountNumber);
                    accountOrgIdMap2.put(accountOrgColls.get(i).getLong("id"), accountNumber);
                }
                for (ImportBillData rowdata : rowdatas) {
                    JSONObject data = rowdata.getData();
                    if(data.getJSONObject("costcompany") != null){
                        //之前已经修正
                        continue;
                    }
                    JSONObject companyJson = data.getJSONObject("company");
                    JSONObject costcompanyJsonObj = new JSONObject();
                    String companyNum = companyJson.getString("number");
                    Long accountOrgId = accountOrgIdMap.get(companyNum);
                    // A row gets costcompany only when its accounting-org id was found in bos_org;
                    // otherwise the field stays absent and the freeze check later passes it.
                    // Example: company C1 resolving to accounting org 5001 numbered AO1 yields
                    // costcompany {importprop: id, id: 5001, number: AO1}.
                    if(accountOrgIdMap2.containsKey(accountOrgId)){
                        costcompanyJsonObj.put("importprop", "id");
                        costcompanyJsonObj.put("id", accountOrgId);
                        costcompanyJsonObj.put("number", accountOrgIdMap2.get(accountOrgId));
                        data.put("costcompany", costcompanyJsonObj);
                    }
                }
            }
            // Runs only when at least one row needed the lookup, so accounting orgs of rows that
            // arrived with costcompany already set are not added to costCompanyMap by this call.
            QueryCostCompany(costCompanyMap, costCompanyNumberSet);
        }
        long endProcessTime = System.currentTimeMillis();
        logger.info(String.format("step1 导入共耗时：%s ms" , (endProcessTime - startProcessTime)));

        startProcessTime = System.currentTimeMillis();
        // All reference data is fetched once before the per-row loop, so validation itself queries
        // the database only for expense items and accounting orgs.
        Map<String, Map<String, Object>> validData = progressValidData(rowdatas);
        // 数据验证
        Iterator<ImportBillData> it = rowdatas.iterator();
        // Removing through the iterator drops failing rows in place, so super.save receives only
        // rows that passed. Each failure is logged against the row's start index and counted with
        // fail().
        while (it.hasNext()) {
            ImportBillData data = it.next();
            String validMsg = validBillData(data, validMap, validData, accountCompanyIdMap);
            // validBillData returns null on success; isNotBlank treats both null and an empty
            // string as a pass.
            if (StringUtils.isNotBlank(validMsg)) {
                importLogger.log(data.getStartIndex(), validMsg);
                importLogger.fail();
                it.remove();
            }
        }
        endProcessTime = System.currentTimeMillis();
        logger.info(String.format("step2 导入共耗时：%s ms" , (endProcessTime - startProcessTime)));
        validMap.clear();
        validMap = null;
        startProcessTime = System.currentTimeMillis();
        // Rows that passed may now carry the id of a stored quota record, and the id is the key
        // field declared in getDefaultKeyFields.
        ApiResult apiResult = super.save(rowdatas, importLogger);
        endProcessTime = System.currentTimeMillis();
        logger.info(String.format("step3 导入共耗时：%s ms" , (endProcessTime - startProcessTime)));
        return apiResult;
    }

    /**
     * 预处理需要验证的数据
     * @param rowdatas 数据源
     * @return key: 1.org/company; 2.employee; 3.currency; 5.reimburseAmount
     */
    private Map<String, Map<String, Object>> progressValidData(List<ImportBillData> rowdatas) {
        // Distinct numbers per dimension are collected in one pass over all rows, so each table is
        // queried once with an in filter rather than once per row.
        Set<String> companyNumSet = new HashSet<>(rowdatas.size());
        Set<String> userNumSet = new HashSet<>(rowdatas.size());
        Set<String> currencyNumSet = new HashSet<>(rowdatas.size());
        Set<String> expItemNumSet = new HashSet<>(rowdatas.size());
        Set<String> yearSet = new HashSet<>(rowdatas.size());
        Map<String, Map<String, Object>> tmap = new HashMap<>();
        for (ImportBillData rowdata : rowdatas) {
            JSONObject data = rowdata.getData();
            String companyNum = data.getJSONObject("company").getString("number");
            companyNumSet.add(companyNum);
            String userNum = data.getJSONObject("employee").getString("number");
            userNumSet.add(userNum);
            String currencyNum = data.getJSONObject("currency").getString("number");
            currencyNumSet.add(currencyNum);

            String expenseItemNum = data.getJSONObject("expenseitem").getString("number");
            expItemNumSet.add(expenseItemNum);
            String year = data.getString("dateyear");
            yearSet.add(year);
        }

        // region step 1: 数据预处理

        // 公司
        QFilter qf = new QFilter("number", "in", companyNumSet)
                .and("enable", "=", true);
        // Only enabled orgs are loaded. The map stored under org is keyed by number, and
        // validBillData reads it to get the company's id.
        DynamicObjectCollection companyDO = QueryServiceHelper.query("bos_org",
                "id,number",
                new QFilter[]{qf});
        Map<String, Object> companyMap = new HashMap<>(companyDO.size());
        for (int i = 0; i < companyDO.size(); ++i) {
            companyMap.put(companyDO.get(i).get("number").toString(), companyDO.get(i));
        }
        tmap.put("org", companyMap);

        // 行政组织
        qf = new QFilter("org.number", "in", companyNumSet)
                .and("org.enable", "=", true)
                .and("isfreeze", "=", false)
                .and("view", "=", 1L);
        // Org-structure rows for the same numbers, limited to view 1, enabled orgs and unfrozen
        // entries, are stored under company. validateNumber checks that key, so a company that is
        // frozen or absent in this view fails even if the org itself exists.
        DynamicObjectCollection orgDO = QueryServiceHelper.query("bos_org_structure",
                "id,org.number",
                new QFilter[]{qf});
        Map<String, Object> orgMap = new HashMap<>(orgDO.size());
        for (int i = 0; i < orgDO.size(); ++i) {
            orgMap.put(orgDO.get(i).get("org.number").toString(), orgDO.get(i));
        }
        tmap.put("company", orgMap);

        // 人员
        qf = new QFilter("number", "in", userNumSet)
                .and("enable", "=", true);
        // Only enabled users are kept, under employee, which is the key validateNumber uses for
        // the employee check.
        DynamicObjectCollection userDO = QueryServiceHelper.query("bos_user",
                "id,number",
                new QFilter[]{qf});
        Map<String, Object> userMap = new HashMap<>(userDO.size());
        for (int i = 0; i < userDO.size(); ++i) {
            userMap.put(userDO.get(i).get("number").toString(), userDO.get(i));
        }
        tmap.put("employee", userMap);

        // 币种
        qf = new QFilter("number", "in", currencyNumSet)
                .and("enable", "=", true);
        // Only enabled currencies are kept, under currency, for the currency check.
        DynamicObjectCollection curDO = QueryServiceHelper.query("bd_currency",
                "id,number",
                new QFilter[]{qf});
        Map<String, Object> curMap = new HashMap<>(curDO.size());
        for (int i = 0; i < curDO.size(); ++i) {
            curMap.put(curDO.get(i).get("number").toString(), curDO.get(i));
        }
        tmap.put("currency", curMap);


        // 已经存在的额度表
        QFilter qFilter = new QFilter("company.number", "in", companyNumSet)
                .and("employee.number", "in", userNumSet).and("expenseitem.number", "in", expItemNumSet)
                .and("currency.number", "in", currencyNumSet).and("dateyear", "in", yearSet)
                .and("auditstatus", "!=", Character.valueOf('2'));
        // Stored quota records with auditstatus other than '2' are fetched with a separate in
        // filter per dimension. The result can therefore include combinations that no import row
        // asks for, and the concatenated key below picks out the exact ones.
        DynamicObjectCollection reimburseAmountDOs = QueryServiceHelper.query("er_reimburseamount",
                "id,auditstatus,company.number,employee.number,expenseitem.number,currency.number,dateyear,"
                        + "month1,month2,month3,month4,month5,month6,month7,month8,month9,month10,month11,month12,"
                        + "quarter1,quarter2,quarter3,quarter4",
                new QFilter[] { qFilter });
        DynamicObject reimburseAmountDO = null;
        Map<String, Object> reimburseAmountMap = new HashMap<>(reimburseAmountDOs.size());
        for (int i = 0; i < reimburseAmountDOs.size(); i++) {
            reimburseAmountDO = (DynamicObject)reimburseAmountDOs.get(i);
            // The five numbers are joined without a separator, in the same order validBillData
            // builds pk_key, so the two must stay in step. Example: company A, employee B, item C,
            // currency D and year Y give the key ABCDY.
            String pk_key = reimburseAmountDO.getString("company.number") +
                    reimburseAmountDO.getString("employee.number") + reimburseAmountDO
                    .getString("expenseitem.number") + reimburseAmountDO.getString("currency.number") +
                    reimburseAmountDO.getString("dateyear");
            // Every record sharing a key is kept in one list, so validBillData can refuse the row
            // when the match is not unique.
            if (reimburseAmountMap.containsKey(pk_key)) {
                ((List<DynamicObject>)reimburseAmountMap.get(pk_key)).add(reimburseAmountDO);
                continue;
            }
            List<DynamicObject> raList = new ArrayList<>();
            raList.add(reimburseAmountDO);
            reimburseAmountMap.put(pk_key, raList);
        }
        tmap.put("reimburseAmount", reimburseAmountMap);

        // endregion

        return tmap;
    }

    /**
     * 查询核算组织用来做对应
     */
    private void QueryCostCompany(Map<String, DynamicObject> costCompanyMap, Set<String> costCompanyNumberSet){
        // Loads the org-structure rows of the accounting-org numbers in view id 10, including the
        // freeze flag the validation reads.
        QFilter orgFilter = new QFilter("org.number", "in", costCompanyNumberSet);
        QFilter viewType = new QFilter("view.id", "=", 10);
        DynamicObjectCollection costCompanys = QueryServiceHelper.query("bos_org_structure",
                "org.id,org.number,isfreeze", new QFilter[]{orgFilter, viewType});
        for (DynamicObject costCompany : costCompanys) {
            // A later row with the same org number replaces an earlier one.
            costCompanyMap.put(costCompany.getString("org.number"), costCompany);
        }
    }

    /**
     * Returns null when the row passes, otherwise a localized message; checks run in a fixed order
     * and the first failure is returned. On success it may rewrite totalamount and id in the row,
     * and it records the row's key in validMap.
     */
    private String validBillData(ImportBillData data, HashMap<String, Integer> validMap,
                                 Map<String, Map<String, Object>> validData, Map<Long, Long> accountCompanyIdMap) {
        String validMsg = "";
        // Company is checked first, against the org-structure map, before the enabled-org map is
        // read below.
        validMsg = validateNumber(data, "company", validData, ResManager.loadKDString("公司", "PersonReimCtlImportDataOp_0", "fi-er-opplugin", new Object[0]));
        if (validMsg != null) {
            return validMsg;
        }
        String expenseItemNumber = data.getData().getJSONObject("expenseitem").getString("number");
        QFilter qfNumber = new QFilter("number", "=", expenseItemNumber);
        QFilter qfEnable = new QFilter("enable", "=", Boolean.valueOf(true));
        // The enabled-org map supplies the company's id for the accounting-org lookup.
        DynamicObject company = (DynamicObject)((Map)validData.get("org")).get(getBasedataNumber(data, "company"));
        // 获取核算组织
        Long costCompanyPK = null;
        // Reuses the cache filled in save; a company seen only on rows that arrived with
        // costcompany set is resolved here for the first time.
        if(accountCompanyIdMap.containsKey(company.getLong("id"))){
            costCompanyPK = accountCompanyIdMap.get(company.getLong("id"));
        }else {
            costCompanyPK = CoreBaseBillServiceHelper.getAccountOrgId(company.getLong("id"), true);
            accountCompanyIdMap.put(company.getLong("id"), costCompanyPK);
        }
        QFilter baseDataFilter = null;
        // When no usable accounting org is found, baseDataFilter stays null.
        if(costCompanyPK != null && costCompanyPK.longValue() != 0L) {
            baseDataFilter = BaseDataServiceHelper.getBaseDataFilter("er_expenseitemedit", costCompanyPK);
        }
        //冻结的核算组织验证
        JSONObject costcompanyJSONObject = data.getData().getJSONObject("costcompany");
        DynamicObject costCompany = null;
        // A row is rejected here only when its costcompany number is in costCompanyMap and flagged
        // frozen; a missing costcompany or an unknown number passes this check.
        if (costCompanyMap != null && costcompanyJSONObject != null && (costCompany = this.costCompanyMap.get(costcompanyJSONObject.getString("number"))) != null && costCompany.getBoolean("isfreeze")){
            validMsg = ResManager.loadKDString("此条数据中的核算组织已封存。", "DeptReimCtlImportDataOp_20", "fi-er-opplugin", new Object[0]);
            logger.info("核算组织已经封存, 这条数据导入失败:" + JSONObject.toJSONString(data.getData()));
            return validMsg;
        }
        DynamicObject expenseItemDO = QueryServiceHelper.queryOne("er_expenseitemedit",
                "reimburseamountctlmethod,isreimburseamountctl",
                new QFilter[] { qfNumber, qfEnable, baseDataFilter });
        if (expenseItemDO == null) {
            validMsg = ResManager.loadKDString("此条数据中的费用项目在系统中不存在或不可用，请修改费用项目编码。", "PersonReimCtlImportDataOp_1", "fi-er-opplugin", new Object[0]);
            logger.info("对应的费用项目不存在, 这条数据导入失败:" + JSONObject.toJSONString(data.getData()));
            return validMsg;
        }
        // The item must have its amount-control flag set to 1; otherwise the row is not a
        // per-person quota.
        if (!"1".equals(expenseItemDO.getString("isreimburseamountctl"))) {
            validMsg = ResManager.loadKDString("此条数据中的费用项目不是个人额度控制。", "PersonReimCtlImportDataOp_2", "fi-er-opplugin", new Object[0]);
            logger.info("费用项目不是个人额度控制, 这条数据导入失败:" + JSONObject.toJSONString(data.getData()));
            return validMsg;
        }
        validMsg = validateNumber(data, "employee", validData, ResManager.loadKDString("职员", "PersonReimCtlImportDataOp_3", "fi-er-opplugin", new Object[0]));
        if (validMsg != null) {
            return validMsg;
        }
        validMsg = validateNumber(data, "currency", validData, ResManager.loadKDString("币种", "PersonReimCtlImportDataOp_4", "fi-er-opplugin", new Object[0]));
        if (validMsg != null) {
            return validMsg;
        }

        // region step 2: 检查数据完整性及合法性
        List<Object> recorder = Lists.newArrayListWithExpectedSize(0);
        // Becomes true when any period cell of a monthly or quarterly row is empty; totalamount is
        // then rebuilt from the stored record instead of from the row alone.
        boolean isUpdatePartOfData = false;  // 标识是否为更新部分数据
        // A control method that matches none of the branches below skips every amount check and
        // leaves recorder empty.
        String ctrlMethod = expenseItemDO.getString("reimburseamountctlmethod");

        // 检查总额及各月金额时，不允许出现负数
        if (StringUtils.equals(ctrlMethod, ReimburseAmountCtlMethod.Yearly.getValue())) {  // 按年
            // A month1 column means the monthly template was used for a yearly item, so the row is
            // rejected.
            if (data.getData().containsKey("month1")) {
                validMsg = ResManager.loadKDString("此条费用项目为按年控制，请使用“额度表维护（按年控制）”模板导入。", "PersonReimCtlImportDataOp_5", "fi-er-opplugin", new Object[0]);
                logger.info("按年控制, 这条数据导入失败:" + JSONObject.toJSONString(data.getData()));
                return validMsg;
            }

            //验证数据
            String totalAmountStr = data.getData().getString("totalamount");
            // For yearly items, totalamount is taken as entered and must be present and
            // non-negative.
            if (StringUtils.isBlank(totalAmountStr)) {
                validMsg = ResManager.loadKDString("总额度不能为空。", "PersonReimCtlImportDataOp_25", "fi-er-opplugin", new Object[0]);
                return validMsg;
            }
            BigDecimal totalAmount = new BigDecimal(totalAmountStr);
            if(totalAmount.compareTo(BigDecimal.ZERO) < 0){
                validMsg = ResManager.loadKDString("总额度不能为负数。", "PersonReimCtlImportDataOp_6", "fi-er-opplugin", new Object[0]);
                return validMsg;
            }
        } else if (StringUtils.equals(ctrlMethod, ReimburseAmountCtlMethod.Monthly.getValue())
                || StringUtils.equals(ctrlMethod, ReimburseAmountCtlMethod.Accumulative.getValue())) {  // 按月/累计
            // The row is rejected only when no key contains month; with at least one month column
            // it continues, and the missing months count as empty.
            if (data.getData().keySet().stream().noneMatch(key -> key.contains("month"))) {  // 均非填写
                validMsg = ResManager.loadKDString("此条费用项目为按月/累积控制，请使用“额度表维护”模板导入。", "PersonReimCtlImportDataOp_7", "fi-er-opplugin", new Object[0]);
                logger.info("按月/累积控制, 这条数据导入失败:" + JSONObject.toJSONString(data.getData()));
                return validMsg;
            }

            // 计算总金额
            BigDecimal totalAmount = BigDecimal.ZERO;
            recorder = new ArrayList<>(12);
            // Missing months add zero and set isUpdatePartOfData. Example: month1 to month12 all
            // 100 give totalamount "1200" written as a string. If month12 is empty, no sum is
            // written here.
            for (int i = 1; i <= 12; ++i) {
                Object rawAmount = data.getData().get("month" + i);
                recorder.add(rawAmount);
                isUpdatePartOfData = isUpdatePartOfData || (rawAmount == null);
                totalAmount = totalAmount.add(rawAmount == null ? BigDecimal.ZERO : new BigDecimal(rawAmount.toString()));
            }
            if (!isUpdatePartOfData) {
                data.getData().put("totalamount", totalAmount.toString());
            }

            // 验证数据
            for (int i = 1; i <= 12; ++i) {
                String name = "month" + i;
                Object rawAmount = data.getData().get(name);
                BigDecimal amount = rawAmount == null ? BigDecimal.ZERO : new BigDecimal(rawAmount.toString());

                if (amount.compareTo(BigDecimal.ZERO) < 0) {
                    // The message names the offending field, such as month3.
                    validMsg = String.format(ResManager.loadKDString("%s额度不能为负数", "PersonReimCtlImportDataOp_21", "fi-er-opplugin", new Object[0]), name);
                    return validMsg;
                }
            }
        } else if (StringUtils.equals(ctrlMethod, ReimburseAmountCtlMethod.Quarterly.getValue())) {  // 按季
            // Quarterly rows need at least one column whose key contains quarter; otherwise they
            // are sent to the quarterly template.
            if (data.getData().keySet().stream().noneMatch(key -> key.contains("quarter"))) {  // 均非填写
                validMsg = ResManager.loadKDString("此条费用项目为按季控制，请使用“额度表维护（按季控制）”模板导入。", "PersonReimCtlImportDataOp_9", "fi-er-opplugin", new Object[0]);
                logger.info("按季控制, 这条数据导入失败:" + JSONObject.toJSONString(data.getData()));
                return validMsg;
            }

            // 计算总金额
            BigDecimal totalAmount = BigDecimal.ZERO;
            recorder = new ArrayList<>(4);
            // Unlike the monthly branch, each quarter is checked for a negative value while it is
            // summed, and it is read with getBigDecimal. Example: 10, 20, 30 and 40 give
            // totalamount "100".
            for (int i = 1; i <= 4; ++i) {
                BigDecimal rawAmount = data.getData().getBigDecimal("quarter" + i);
                recorder.add(rawAmount);
                isUpdatePartOfData = isUpdatePartOfData || (rawAmount == null);
                if (rawAmount != null && rawAmount.compareTo(BigDecimal.ZERO) < 0) {
                    // Formatted from the literal quarter and the index, such as quarter2.
                    validMsg = String.format(ResManager.loadKDString("%1$s%2$s额度不能为负数", "PersonReimCtlImportDataOp_22", "fi-er-opplugin", new Object[0]),
                            "quarter", i);
                    return validMsg;
                }
                totalAmount = totalAmount.add(rawAmount == null ? BigDecimal.ZERO : rawAmount);
            }
            if (!isUpdatePartOfData) {
                data.getData().put("totalamount", totalAmount.toString());
            }
        }
        // endregion

        String importType = (String)this.ctx.getOption().get("importtype");
        String companyNumber = getBasedataNumber(data, "company");
        String employeeNumber = getBasedataNumber(data, "employee");
        String currencyNumber = getBasedataNumber(data, "currency");
        String year = data.getData().getString("dateyear");
        // Built in the same order as the key in progressValidData, so it finds that map's entries.
        String pk_key = companyNumber + employeeNumber + expenseItemNumber + currencyNumber + year;

        // 本次导入数据内的重复校验
        if (null != validMap.get(pk_key)) {
            validMsg = String.format(
                    ResManager.loadKDString(
                            "第%1$s行报销额度数据（年：%2$s，职员：%3$s，公司：%4$s，费用项目：%5$s，币种：%6$s）已存在，不能新增，请选择覆盖方式导入。",
                            "PersonReimCtlImportDataOp_10", "fi-er-opplugin", new Object[0]),
                    validMap.get(pk_key), year, employeeNumber, companyNumber, expenseItemNumber,
                    currencyNumber);
            return validMsg;
        }

        //查询已存在的额度表
        List<DynamicObject> reimburseAmountDOs = (List<DynamicObject>)((Map)validData.get("reimburseAmount"))
                .get(pk_key);
        // With no stored match the row keeps no id and goes to the save as a new record.
        if(reimburseAmountDOs != null){
            // Two or more stored records on the same five dimensions make the target ambiguous, so
            // the row is refused.
            if (reimburseAmountDOs.size() > 1) {
                // 额度数据重复
                validMsg = ResManager.loadKDString("查询结果不唯一，请先清理后再导入。（数据匹配维度：公司、职员、费用项目、币种、年度）", "PersonReimCtlImportDataOp_11", "fi-er-opplugin", new Object[0]);
                logger.info(String.format("公司(%s)+职员(%s)+费用项目(%s)+币种(%s)+年度(%s) 查询结果不唯一, 有脏数据, 查询结果为:%s",
                        companyNumber, employeeNumber, expenseItemNumber, currencyNumber, year, SerializationUtils.toJsonString(reimburseAmountDOs)));
                return validMsg;
            }
            if (reimburseAmountDOs.size() == 1) {
                // 当前导入模式为“新增”，数据库中已存在该条额度数据，新增失败
                if (StringUtils.equals(importType, NEW)) {
                    String errorMsg = String.format(
                            ResManager.loadKDString(
                                    "报销额度数据（年：%1$s, 职员：%2$s，公司：%3$s, 费用项目：%4$s, 币种：%5$s）已存在，不能新增，请选择覆盖方式导入。",
                                    "PersonReimCtlImportDataOp_12", "fi-er-opplugin", new Object[0]),
                            year, employeeNumber, companyNumber, expenseItemNumber, currencyNumber);
                    validMsg = errorMsg;
                    logger.info(errorMsg);
                    logger.info(String.format(
                            ResManager.loadKDString(
                                    "当前导入模式为“新增”，但数据库中已经存在对应的额度数据，新增失败。",
                                    "PersonReimCtlImportDataOp_13", "fi-er-opplugin", new Object[0]),
                            SerializationUtils.toJsonString(reimburseAmountDOs)));
                    return validMsg;
                }

                DynamicObject reimburseAmountDO = reimburseAmountDOs.get(0);
                // Unless the configuration allows overwriting audited records, a stored record
                // with auditstatus 1 cannot be overridden.
                boolean iscover = ErStdConfig.getIsCoverAuditForReimburseAmount();
                if (!iscover && "1".equals(reimburseAmountDO.getString("auditstatus"))) {
                    String errorMsg = String.format(
                            ResManager.loadKDString(
                                    "%1$s年，职员%2$s在%3$s公司，费用项目为%4$s，币种为%5$s的报销额度数据状态为已审核，不允许覆盖，请反审核后重新导入。",
                                    "PersonReimCtlImportDataOp_14", "fi-er-opplugin", new Object[0]),
                            year, employeeNumber, companyNumber, expenseItemNumber, currencyNumber);
                    validMsg = errorMsg;
                    logger.info(errorMsg);
                    return validMsg;
                }
                // For a partial row, the empty periods are filled from the stored record, and the
                // total is the sum of imported and stored values. Example: quarters 10, empty, 30
                // and 40 with a stored quarter2 of 25 give totalamount 105.
                if (isUpdatePartOfData) {
                    int size = recorder.size();
                    // A size of 4 marks the quarterly branch; any other size can only come from
                    // the monthly branch, which always fills 12 entries.
                    if (size == 4) {
                        for (int i = 0; i < 4; ++i) {
                            if (recorder.get(i) == null) {
                                recorder.set(i, reimburseAmountDO.getBigDecimal("quarter" + (i + 1)));
                            } else {
                                recorder.set(i, new BigDecimal(recorder.get(i).toString()));
                            }
                        }
                    } else {
                        for (int i = 0; i < 12; ++i) {
                            if (recorder.get(i) == null) {
                                recorder.set(i, reimburseAmountDO.getBigDecimal("month" + (i + 1)));
                            } else {
                                recorder.set(i, new BigDecimal(recorder.get(i).toString()));
                            }
                        }
                    }

                    BigDecimal sum = (BigDecimal) recorder.stream().reduce((a, b) -> {
                        return ((BigDecimal)a).add((BigDecimal)b);
                    }).orElse(BigDecimal.ZERO);
                    // Here totalamount is stored as a BigDecimal, whereas the earlier branches
                    // store it as a string.
                    data.getData().put("totalamount", sum);
                }
                // Writing the stored id makes the save override that record, because id is the key
                // field in getDefaultKeyFields.
                data.getData().put("id", reimburseAmountDO.getLong("id"));
            }
        }
        // The key is recorded only after every check passed, so failed rows never block later rows
        // with the same key.
        validMap.put(pk_key, data.getStartIndex());
        return null;
    }

    /**
     * Looks up the row's number in the prefetched map named by fieldName and returns null when
     * found, or a message naming showName otherwise. For company the map used is the org-structure
     * one, not the enabled-org one.
     */
    private String validateNumber(ImportBillData data, String fieldName, Map<String, Map<String, Object>> validData,
                                  String showName) {
        String validMsg = "";
        String number = data.getData().getJSONObject(fieldName).getString("number");
        DynamicObject DO = null;
        if (validData.get(fieldName) != null && ((Map)validData.get(fieldName)).containsKey(number))
            DO = (DynamicObject)((Map)validData.get(fieldName)).get(number);
        if (DO == null) {
            validMsg = String.format(ResManager.loadKDString("此条数据中的%s编码不存在, 请修改正确后再导入", "PersonReimCtlImportDataOp_15", "fi-er-opplugin", new Object[0]), showName);
            logger.info("此条数据中的" + showName + "编号不存在, 这条数据导入失败:" +
                    JSONObject.toJSONString(data.getData()));
            return validMsg;
        }
        return null;
    }

    private String getBasedataNumber(ImportBillData data, String fieldName) {
        // Every part of pk_key except the expense item and year comes from this reader.
        String number = data.getData().getJSONObject(fieldName).getString("number");
        return number;
    }

    /**
     * 覆盖规则字段设置：默认为id不可修改
     */
    @Override
    public List<ComboItem> getOverrideFieldsConfig() {
        // Only the internal id is offered as a field for matching rows to override.
        return Lists.newArrayList(
                new ComboItem(new LocaleString(ResManager.loadKDString("内码", "PersonReimCtlImportDataOp_17", "fi-er-opplugin", new Object[0])), "id"));
    }


    /**
     * 覆盖匹配字段ID
     */
    @Override
    public String getDefaultKeyFields(){
        // Matches the id that validBillData writes into rows that have a stored record.
        return "id";
    }

    /**
     * 单据类型实体默认锁定的页面元素
     * 不允许修改
     */
    @Override
    public List<String> getDefaultLockUIs() {
        // Locks the keyfields element so the match field stays id.
        return Lists.newArrayList("keyfields");
    }

    /**
     * 强制批量导入
     */
    @Override
    protected boolean isForceBatch() {
        // Forces batch mode, so save receives rows as a list and the in-filter prefetch covers the
        // whole batch.
        return true;
    }
}
