/*
 * Validates each row of a department reimbursement quota batch import and passes only the rows
 * that pass on to the platform save. save first loads every cost company named in the batch with
 * one query into costCompanyMap. It then runs validBillData on each row and removes any row that
 * returns a message. validBillData checks the cost company, expense item, department and currency,
 * and checks the amounts against the item's control method. It also adds a company block to the
 * row and looks for a stored quota with the same department, item, currency and year. If one
 * exists and the mode allows overriding, it writes that record's id into the row, and id is the
 * configured override key.
 */
package kd.fi.er.opplugin.web.reimctl.importdata;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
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
import kd.bos.form.field.ComboItem;
import kd.bos.form.plugin.impt.BatchImportPlugin;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.fi.er.business.servicehelper.CoreBaseBillServiceHelper;
import kd.fi.er.business.servicehelper.OrgServiceHelper;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.business.utils.ErStdConfig;
import kd.fi.er.common.constant.ErExpenseItemConstant;

import org.apache.commons.lang3.StringUtils;

/**
 * 部门经费控制导入插件类
 */
public class DeptReimCtlImportDataOp extends BatchImportPlugin {
    private static final Log logger = LogFactory.getLog(DeptReimCtlImportDataOp.class);
    public static final String NEW = "new";
    public static final String OVERRIDE = "override";
    public static final String OVERRIDE_NEW = "overridenew";
    /**
     * Maps a cost-company number to its org-structure row (org.id, org.number, isfreeze). save
     * fills it and validBillData reads it. Because it is an instance field, entries stay in it
     * across save calls on the same plugin instance.
     */
    private Map<String, DynamicObject> costCompanyMap = new ConcurrentHashMap<>(3);


    @Override
    public ApiResult save(List<ImportBillData> rowdatas, ImportLogger logger) {
        // Shared across all rows of this batch. It maps the dept+item+currency+year key of each
        // row that passed validation to that row's start index, so a later row with the same key
        // in the same file is rejected.
        HashMap<String, Integer> validMap = new HashMap<>();
        Iterator<ImportBillData> it = rowdatas.iterator();
        // Reads costcompany.number from every row, including rows that will fail later, so one
        // query can resolve all of them.
        Set<String> costCompanyNumberSet = rowdatas.stream().map(row -> row.getData().getJSONObject("costcompany").getString("number")).collect(Collectors.toSet());
        // Must run before the loop, because validBillData treats a number missing from
        // costCompanyMap as a nonexistent cost company.
        QueryCostCompany(costCompanyMap, costCompanyNumberSet);
        while (it.hasNext()) {
            ImportBillData data = it.next();
            String validMsg = validBillData(data, validMap);
            if (StringUtils.isNotBlank(validMsg)) {
                // Here logger is the ImportLogger parameter, which hides the static Log field, so
                // the message is written to the import log against the row's start index.
                logger.log(data.getStartIndex(), validMsg);
                logger.fail();
                // Removing the failed row through the iterator means super.save receives only the
                // rows that passed validation.
                it.remove();
            }
        }
        return super.save(rowdatas, logger);
    }

    /**
     * 批量获取核算组织
     */
    private void QueryCostCompany(Map<String, DynamicObject> costCompanyMap, Set<String> costCompanyNumberSet) {
        QFilter orgFilter = new QFilter("org.number", "in", costCompanyNumberSet);
        // Keeps only org-structure rows whose view id is 10. A number with no row in that view
        // never enters the map and later fails as nonexistent.
        QFilter viewType = new QFilter("view.id", "=", 10);
        DynamicObjectCollection costCompanys = QueryServiceHelper.query("bos_org_structure",
                "org.id,org.number,isfreeze", new QFilter[]{orgFilter, viewType});
        for (DynamicObject costCompany : costCompanys) {
            // Keyed by org.number. If the query returns several rows for one number, the last row
            // read wins.
            costCompanyMap.put(costCompany.getString("org.number"), costCompany);
        }
    }

    /**
     * 验证一支导入的数据是否合法
     *
     * @param data     当前的单行数据
     * @param validMap 验证规则中继数据存储map
     * @return 验证结果，合法的话，当前返回值为 null
     */
    private String validBillData(ImportBillData data, HashMap<String, Integer> validMap) {
        // Checks run in a fixed order and the first failure returns its message. A null return
        // means the row is valid and has been changed where needed (company, totalamount, id).
        String validMsg = "";

        //核算组织编码校验
        String costCompanyNumber = data.getData().getJSONObject("costcompany").getString("number");
        DynamicObject costCompany = costCompanyMap.get(costCompanyNumber);
        if (costCompany == null) {
            validMsg = ResManager.loadKDString("此条数据中的核算组织在系统中不存在。", "DeptReimCtlImportDataOp_19",
                    "fi-er-opplugin");
            // In this method logger is the static server Log, so these info lines go to the
            // application log, not the import log.
            logger.info("核算组织不存在, 这条数据导入失败:" + JSONObject.toJSONString(data.getData()));
            return validMsg;
        }
        //已封存校验
        if (costCompany.getBoolean("isfreeze")) {
            validMsg = ResManager.loadKDString("此条数据中的核算组织已封存。", "DeptReimCtlImportDataOp_20",
                    "fi-er-opplugin");
            logger.info("核算组织已经封存, 这条数据导入失败:" + JSONObject.toJSONString(data.getData()));
            return validMsg;
        }
        //费用项目校验
        String expenseItemNumber = data.getData().getJSONObject("expenseitem").getString("number");
        long costCompanyPk = costCompany.getLong("org.id");
        // Finds the expense item by number among the items visible to this cost company, and only
        // if it is enabled and has isreimburseamountctl set to "2". Any other item yields null and
        // the "does not exist or is unavailable" message.
        QFilter qfilters = BaseDataServiceHelper.getBaseDataFilter(
                "er_expenseitemedit", costCompanyPk).and(new QFilter(
                        "isreimburseamountctl", "=", "2")).and(
                        new QFilter("enable", "=", true)).and(
                        new QFilter("number", "=", expenseItemNumber));

        //费用项目
        DynamicObject expenseItemDO = QueryServiceHelper.queryOne("er_expenseitemedit",
                "id,reimburseamountctlmethod,isreimburseamountctl", new QFilter[]{qfilters});
        if (expenseItemDO == null) {
            validMsg = ResManager.loadKDString("此条数据中的费用项目在系统中不存在或不可用，请修改费用项目编码。", "DeptReimCtlImportDataOp_0", "fi-er-opplugin");
            logger.info("对应的费用项目不存在, 这条数据导入失败:" + JSONObject.toJSONString(data.getData()));
            return validMsg;
        }

        //是报销金额控制
        if (!"2".equals(expenseItemDO.getString("isreimburseamountctl"))) {
            validMsg = ResManager.loadKDString("此条数据中的费用项目不是部门额度控制。", "DeptReimCtlImportDataOp_1", "fi-er-opplugin");
            logger.info("费用项目不是部门额度控制, 这条数据导入失败:" + JSONObject.toJSONString(data.getData()));
            return validMsg;
        }
        //部门编码校验
        validMsg = validateNumber(data, "dept", "bos_org", ResManager.loadKDString("部门", "DeptReimCtlImportDataOp_2", "fi-er-opplugin"));
        if (validMsg != null) {
            return validMsg;
        }
        //币种校验
        validMsg = validateNumber(data, "currency", "bd_currency", ResManager.loadKDString("币种", "DeptReimCtlImportDataOp_3", "fi-er-opplugin"));
        if (validMsg != null) {
            return validMsg;
        }
        //记录导入的各期额度，未填的期间在覆盖时取已有数据
        List<Object> recorder = Lists.newArrayListWithExpectedSize(0);
        // Becomes true when any period column is missing from the row. Then totalamount is not
        // computed here, and a stored record's values fill the gaps later.
        boolean isUpdatePartOfData = false;

        //费用项目
        //比较费用项目，一共四类
        String ctrlMethod = expenseItemDO.getString("reimburseamountctlmethod");
        //按年
        if (StringUtils.equals(ctrlMethod, ErExpenseItemConstant.ReimburseAmountCtlMethod.Yearly.getValue())) {
            // A yearly item must use the yearly template. The presence of a month1 key alone marks
            // the row as coming from the wrong template.
            if (data.getData().containsKey("month1")) {
                validMsg = ResManager.loadKDString("此条费用项目为按年控制，请使用“额度表维护（按年控制）”模板导入。", "DeptReimCtlImportDataOp_4", "fi-er-opplugin");
                logger.info("按年控制, 这条数据导入失败:" + JSONObject.toJSONString(data.getData()));
                return validMsg;
            }
            String rawTotalAmount = data.getData().getString("totalamount");
            if (StringUtils.isBlank(rawTotalAmount)) {
                validMsg = ResManager.loadKDString("总额度不能为空。", "DeptReimCtlImportDataOp_21", "fi-er-opplugin");
                return validMsg;
            }
            // totalamount must be a numeric string here. It is only checked for being blank or
            // negative.
            BigDecimal totalAmount = new BigDecimal(rawTotalAmount);
            if (totalAmount.compareTo(BigDecimal.ZERO) < 0) {
                validMsg = ResManager.loadKDString("总额度不能为负数。", "DeptReimCtlImportDataOp_5", "fi-er-opplugin");
                return validMsg;
            }
        }
        //按月或累计
        else if (StringUtils.equals(ctrlMethod, ErExpenseItemConstant.ReimburseAmountCtlMethod.Monthly.getValue()) ||
                StringUtils.equals(ctrlMethod, ErExpenseItemConstant.ReimburseAmountCtlMethod.Accumulative.getValue())) {
            // Any key containing "month" counts as the monthly template. A row without one is
            // rejected as coming from the wrong template.
            if (data.getData().keySet().stream().noneMatch(key -> key.contains("month"))) {
                validMsg = ResManager.loadKDString("此条费用项目为按月/累积控制，请使用“额度表维护”模板导入。", "DeptReimCtlImportDataOp_6", "fi-er-opplugin");
                logger.info("按月/累积控制, 这条数据导入失败:" + JSONObject.toJSONString(data.getData()));
                return validMsg;
            }
            BigDecimal totalAmount = BigDecimal.ZERO;
            recorder = new ArrayList<>(12);
            for (int i = 1; i <= 12; i++) {
                Object rawAmount = data.getData().get("month" + i);
                recorder.add(rawAmount);
                // The flag only ever turns on. For example, month1=100 with month5 absent makes it
                // true, even if every other month is present.
                isUpdatePartOfData = isUpdatePartOfData || rawAmount == null;
                totalAmount = totalAmount.add(rawAmount == null ? BigDecimal.ZERO : new BigDecimal(rawAmount.toString()));
            }
            // When all 12 months are present, totalamount is overwritten with their sum. For
            // example, twelve months of 10 give 120, whatever total the file supplied.
            if (!isUpdatePartOfData) {
                data.getData().put("totalamount", totalAmount.toString());
            }
            for (int i = 1; i <= 12; i++) {
                String name = "month" + i;
                // getOrDefault returns null, not zero, for a key that is present with a null
                // value. The ternary on the next line then treats that case as zero.
                Object monthAmount = data.getData().getOrDefault(name, BigDecimal.ZERO);
                BigDecimal amount = monthAmount != null ? new BigDecimal(monthAmount.toString()) : BigDecimal.ZERO;
                if (amount.compareTo(BigDecimal.ZERO) < 0) {
                    // The message names the raw column, for example month3.
                    validMsg = String.format(ResManager.loadKDString("%s额度不能为负数。", "DeptReimCtlImportDataOp_7", "fi-er-opplugin"), name);
                    return validMsg;
                }
            }
        } else if (StringUtils.equals(ctrlMethod, ErExpenseItemConstant.ReimburseAmountCtlMethod.Quarterly.getValue())) {
            //按季
            if (data.getData().keySet().stream().noneMatch(key -> key.contains("quarter"))) {
                validMsg = ResManager.loadKDString("此条费用项目为按季控制，请使用“额度表维护（按季控制）”模板导入。", "DeptReimCtlImportDataOp_8", "fi-er-opplugin");
                logger.info("按季控制, 这条数据导入失败:" + JSONObject.toJSONString(data.getData()));
                return validMsg;
            }

            recorder = new ArrayList<>(4);
            BigDecimal totalAmount = BigDecimal.ZERO;

            for (int i = 1; i <= 4; i++) {
                // getBigDecimal converts each quarter cell, and an empty cell comes back as null.
                // Unlike the monthly branch, the negative check happens inside the summing loop.
                BigDecimal rawAmount = data.getData().getBigDecimal("quarter" + i);
                recorder.add(rawAmount);
                isUpdatePartOfData = isUpdatePartOfData || rawAmount == null;

                if (rawAmount != null && rawAmount.compareTo(BigDecimal.ZERO) < 0){
                    validMsg = String.format(ResManager.loadKDString("%1$s%2$s额度不能为负数", "PersonReimCtlImportDataOp_22",
                            "fi-er-opplugin",new Object[0]), "quarter", i);
                    return validMsg;
                }
                totalAmount = totalAmount.add(rawAmount == null ? BigDecimal.ZERO : rawAmount);
            }
            if (!isUpdatePartOfData){
                data.getData().put("totalamount", totalAmount.toString());
            }
        }

        //导入模式
        String importType = (String) ctx.getOption().get("importtype");

        //导入文件数据重复校验
        String deptNumber = getBasedataNumber(data, "dept");
        String currencyNumber = getBasedataNumber(data, "currency");
        String year = data.getData().getString("dateyear");
        // The four numbers are joined directly, with no separator, to form the in-file duplicate
        // key.
        String pk_key = deptNumber+ expenseItemNumber+ currencyNumber+ year;
        if (null != validMap.get(pk_key)){
            validMsg = String.format(ResManager.loadKDString("第%1$s行报销额度数据（年：%2$s，部门：%3$s，费用项目：%4$s，币种：%5$s）已存在，不能新增，请选择覆盖方式导入。",
                            "DeptReimCtlImportDataOp_9", "fi-er-opplugin", new Object[0]),
                    validMap.get(pk_key), year,deptNumber,expenseItemNumber,currencyNumber);
            return validMsg;
        }

        //部门信息
        QFilter qfDeptNumber = new QFilter("number", "=", deptNumber);
        QFilter qfDeptEnable = new QFilter("enable", "=", true);
        // The department is read from cache by number, limited to enabled orgs. Its primary key is
        // used to find the owning company.
        DynamicObject deptDO = BusinessDataServiceHelper.loadSingleFromCache("bos_org", "id", new QFilter[]{qfDeptNumber, qfDeptEnable});
        ErCommonUtils.getPk(deptDO);
        //公司信息
        DynamicObject companyDO = OrgServiceHelper.getCompanyBy(ErCommonUtils.getPk(deptDO));
        if (companyDO == null) {
            validMsg = String.format(ResManager.loadKDString("未找到%s部门的上级公司。", "DeptReimCtlImportDataOp_10", "fi-er-opplugin"), deptNumber);
            return validMsg;
        }
        //公司
        Long companyId = ErCommonUtils.getPk(companyDO);
        data.getData().get("dept");
        // Builds a company reference matched by number, with the localized name as text. It is
        // stored on the row so the save resolves the company from it.
        JSONObject companyJson = new JSONObject();
        companyJson.put("importprop", "number");
        companyJson.put("number", companyDO.getString("number"));
        companyJson.put("name", companyDO.getLocaleString("name").toString());
        data.getData().put("company", companyJson);

        //校验费用项目是否在公司的核算组织使用范围内
        Long accountOrgId = CoreBaseBillServiceHelper.getAccountOrgId(companyId, true);
        QFilter baseDataFilter = BaseDataServiceHelper.getBaseDataFilter(
                "er_expenseitemedit", accountOrgId);
        DynamicObject single = QueryServiceHelper.queryOne("er_expenseitemedit", "id",
                new QFilter[]{baseDataFilter, QFilter.of("id = ?", new Object[]{expenseItemDO.getLong("id")})});
        if (single == null) {
            String msg = ResManager.loadKDString("费用项目“%s”不在当前组织使用范围内。", "DeptReimCtlImportDataOp_11", "fi-er-opplugin");
            return String.format(msg, expenseItemNumber);
        }
        //是否是新增
        QFilter qFilter = QFilter.of("dept.number=? and expenseitem.number=? and currency.number=? and dateyear=? and auditstatus != '2'", new Object[]{deptNumber, expenseItemNumber, currencyNumber, year});
        DynamicObjectCollection reimburseAmountDOs = QueryServiceHelper.query("er_dept_reimctl", "id,auditstatus,month1,month2,month3,month4,month5,month6,month7,month8,month9,month10,month11,month12,quarter1,quarter2,quarter3,quarter4", new QFilter[]{qFilter});
        if (reimburseAmountDOs != null) {
            //查询结果不唯一
            if (reimburseAmountDOs.size() > 1) {
                validMsg = ResManager.loadKDString("查询结果不唯一，请先清理后再导入。（数据匹配维度：部门、费用项目、币种、年度）", "DeptReimCtlImportDataOp_12", "fi-er-opplugin", new Object[0]);
                logger.info(String.format("部门(%s)+费用项目(%s)+币种(%s)+年度(%s) 查询结果不唯一, 有脏数据, 查询结果为:%s", deptNumber, expenseItemNumber, currencyNumber, year, SerializationUtils.toJsonString(reimburseAmountDOs)));
                return validMsg;
            }
            if (reimburseAmountDOs.size() == 1) {
                //导入模式为新增时数据已存在
                if (StringUtils.equals(importType,NEW)) {
                    String errorMsg = String.format(ResManager.loadKDString("报销额度数据（年：%1$s，部门： %2$s，费用项目：%3$s，币种：%4$s）已存在，不能新增，请选择覆盖方式导入。", "DeptReimCtlImportDataOp_13", "fi-er-opplugin"), year, deptNumber, expenseItemNumber,currencyNumber);
                    validMsg = errorMsg;
                    logger.info(errorMsg);
                    logger.info(String.format("%1$s%2$s", ResManager.loadKDString("当前导入模式为“新增”。但数据库中已经存在对应的额度数据，新增失败。", "DeptReimCtlImportDataOp_14", "fi-er-opplugin"), SerializationUtils.toJsonString(reimburseAmountDOs)));
                    return validMsg;
                } else {
                    boolean iscover=ErStdConfig.getIsCoverAuditForReimburseAmount();
                    //是否能覆盖审核数据表
                    if (!iscover&&"1".equals(reimburseAmountDOs.get(0).getString("auditstatus"))) {
                        String errorMsg = String.format(ResManager.loadKDString("%1$s年, %2$s部门, 费用项目为%3$s, 币种为%4$s的报销额度数据状态为已审核,不允许覆盖, 请反审核后重新导入。", "DeptReimCtlImportDataOp_15", "fi-er-opplugin", new Object[0]),
                                year, deptNumber, expenseItemNumber, currencyNumber);
                        validMsg = errorMsg;
                        logger.info(errorMsg);
                        return validMsg;
                    }
                    //按季或按月的额度导入
                    if (isUpdatePartOfData) {
                        int size = recorder.size();
                        if (size == 12) {
                            for (int i = 0; i < 12; i++){
                                if (recorder.get(i) == null) {
                                    recorder.set(i, reimburseAmountDOs.get(0).getBigDecimal("month" + (i + 1)));
                                } else {
                                    // Imported cells are turned into BigDecimal through toString,
                                    // so the reduce below can cast every element.
                                    recorder.set(i, new BigDecimal(recorder.get(i).toString()));
                                }
                            }
                        }
                        else if (size == 4) {
                            for (int i = 0; i < 4; i++) {
                                if (recorder.get(i) == null) {
                                    recorder.set(i, reimburseAmountDOs.get(0).getBigDecimal("quarter" + (i + 1)));
                                } else {
                                    recorder.set(i, new BigDecimal(recorder.get(i).toString()));
                                }
                            }
                        }
                        BigDecimal sum = (BigDecimal) recorder.stream().reduce((a, b) -> ((BigDecimal)a).add((BigDecimal)b)).orElse(BigDecimal.ZERO);
                        data.getData().put("totalamount", sum);
                    }
                    //更新操作数据单据id
                    data.getData().put("id", reimburseAmountDOs.get(0).getLong("id"));
                }
            }
        }
        //中继记录行号，存入校验map

        validMap.put(pk_key, data.getStartIndex());
        return null;
    }

    /**
     * 测试编码是否存在
     */
    private String validateNumber(ImportBillData data, String fieldName, String entityName, String showName) {
        String validMsg = "";
        String number = data.getData().getJSONObject(fieldName).getString("number");
        QFilter qfNumber = new QFilter("number", "=", number);
        QFilter qfEnable = new QFilter("enable", "=", true);
        DynamicObject DO = QueryServiceHelper.queryOne(entityName, "id", new QFilter[]{qfNumber, qfEnable});
        // For departments, a matching bos_org row is not enough. It also needs an org-structure
        // row that points to it and is not frozen, or the department is treated as missing.
        if ("bos_org".equals(entityName) && DO != null) {//部门校验补充校验是否封存
            QFilter isFreezeFilter = new QFilter("org", "=", DO.getLong("id")).and("isfreeze", "=", false);
            DO = QueryServiceHelper.queryOne("bos_org_structure", "id", new QFilter[]{isFreezeFilter});
        }
        if (DO == null) {
            validMsg = String.format(ResManager.loadKDString("此条数据中的%s编码不存在, 请修改正确后再导入", "DeptReimCtlImportDataOp_16", "fi-er-opplugin", new Object[0]), showName);
            logger.info("此条数据中的" + showName + "编号不存在, 这条数据导入失败:" + JSONObject.toJSONString(data.getData()));
            return validMsg;
        }
        return null;
    }

    /**
     * 获取数据的编码值
     */
    private String getBasedataNumber(ImportBillData data, String fieldName) {
        // Assumes the field exists as a JSON object with a number entry. validateNumber has
        // already read the same path for dept and currency.
        return data.getData().getJSONObject(fieldName).getString("number");
    }

    @Override
    public List<ComboItem> getOverrideFieldsConfig() {
        // Offers only the internal id as an override match field, consistent with the id that
        // validBillData writes for existing records.
        List<ComboItem> configs = Lists.newArrayList();
        configs.add(new ComboItem(new LocaleString(ResManager.loadKDString("内码", "DeptReimCtlImportDataOp_18", "fi-er-opplugin")), "id"));
        return configs;
    }

    public String getDefaultKeyFields() {
        return "id";
    }

    @Override
    public List<String> getDefaultLockUIs() {
        // Locks the key-field selector in the import UI, so the id key set by getDefaultKeyFields
        // is used.
        return Lists.newArrayList("keyfields");
    }
}
