/*
 * Checks and completes the data of one imported trip reimbursement bill before it is saved.
 * handleExpenseEntry reads the header map, then each "tripentry" row, then each row's nested
 * "entryentity" expense rows. It checks master data through cache lookups and fills defaults for
 * travelers, cost department, cost company, currency and exchange rate. It then works out the line
 * amounts and adds them up into trip and bill totals. The maps are changed in place, and at the
 * first failed check the inherited fail helper logs the error and the method returns false;
 * "companyid" is read throughout and removed only on success.
 */
package kd.fi.er.opplugin.daily.web.importplugin.importdatahandle.importdatahandleimpl;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.er.business.servicehelper.CoreBaseBillServiceHelper;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.business.utils.ErOrgUtils;
import kd.fi.er.opplugin.daily.web.importplugin.utils.ImportUtils;

import org.apache.commons.lang3.StringUtils;

/**
 * Only the expense-entry step is overridden. Every rejection goes through the inherited fail
 * helper, which gets the bill's start index, the import iterator and the logger.
 */
public class TripReimburseBillImportHandle extends ErBillBaseImportHandle {
    //飞机，火车，轮船
    protected static final String[] VEHIC_ATTRIBUTE = {"2", "4", "7"};
    //补助，住宿
    protected static final String[] ACCD_ALLOWANCE_ATTRIBUTE = {"5", "1"};

    /**
     * Returns true only when every trip row and every expense row passes. At the first failure it
     * returns false, and rows handled before that point stay changed. The header must hold
     * "tripentry" and each trip row must hold "entryentity", since both are looped over without a
     * null check.
     */
    @Override
    public boolean handleExpenseEntry(ImportBillData data, Iterator<ImportBillData> iterator, ImportLogger logger) {
        Map<String, Object> dataMap = data.getData();
        String entityName = data.getEntityMapping().getEntityType().getName();
        JSONArray tripEntry = (JSONArray) dataMap.get("tripentry");
        // The flag becomes true when any trip row's currency number differs from the header
        // currency, and it then holds for the whole bill, so every row must then carry its own
        // currency and get a rate.
        boolean isCurrency = false;
        for (int i = 0; i < tripEntry.size(); i++) {
            Map<String, Object> row = (Map<String, Object>) tripEntry.get(i);
            if (row.get("tripcurrency") != null) {
                if (dataMap.get("currency") != null) {
                    // A row with no currency, or a bill with no header currency, leaves the flag
                    // as it is.
                    if (!(((JSONObject) row.get("tripcurrency")).get("number")).equals(((JSONObject) dataMap.get("currency")).get("number"))) {
                        isCurrency = true;
                    }
                }
            }
        }
        dataMap.put("iscurrency", isCurrency);
        BigDecimal amount = new BigDecimal(0);
        JSONObject jsonTripType = (JSONObject) dataMap.get("triptype");
        // The trip type is looked up by the number from the import JSON, and only "enable" is
        // loaded; a missing or disabled record rejects the bill.
        DynamicObject tripType = BusinessDataServiceHelper.loadSingleFromCache("er_triptype", "enable", new QFilter[]{new QFilter("number", "=", jsonTripType.getString("number"))});
        if (tripType == null || !tripType.getBoolean("enable")) {
            fail(data.getStartIndex(), iterator, logger, ResManager.loadKDString("出差类型不存在或被禁用。", "TripReimburseBillImportHandle_0", "fi-er-opplugin", new Object[0]));
            return false;
        }
        // The value is read while "companyid" is still in the map. It decides whether the header
        // cost department always replaces the entry one (the check at the cost department step)
        // and whether an entry cost company must match the header.
        int costOrgShowTypes = ErCommonUtils.getExpenseAssumeShowTypes((Long) dataMap.get("companyid"));//1 单头显示
        for (int i = 0; i < tripEntry.size(); i++) {
            Map<String, Object> row = (Map<String, Object>) tripEntry.get(i);
            JSONObject entryCostDept = (JSONObject) row.get("entrycostdept");
            JSONObject entryCostCompany = (JSONObject) row.get("entrycostcompany");
            JSONObject tripExpenseItem = (JSONObject) row.get("tripexpenseitem");
            // The trip row's expense item is checked against this bill's entity type, not
            // globally.
            if (!ImportUtils.isenableExpenseItem(tripExpenseItem.getString("number"), entityName)) {
                fail(data.getStartIndex(), iterator, logger, ResManager.loadKDString("费用项目已禁用。", "TripReimburseBillImportHandle_1", "fi-er-opplugin", new Object[0]));
                return false;

            }
            JSONObject JsonTripArea = (JSONObject) row.get("tripentryarea");
            String tripAreanumber = JsonTripArea.getString("number");
            // The trip area follows the same rule as the trip type: it must exist and be enabled.
            DynamicObject tripArea =BusinessDataServiceHelper.loadSingleFromCache("er_triparea", "enable", new QFilter[]{new QFilter("number", "=", tripAreanumber)});
            
            if (tripArea == null || !tripArea.getBoolean("enable")) {
                fail(data.getStartIndex(), iterator, logger, ResManager.loadKDString("出差地域不存在或被禁用。","TripReimburseBillImportHandle_2", "fi-er-opplugin", new Object[0]));
                return false;
            }
            // The project is optional and is checked only when the row gives one.
            JSONObject jsonProject = (JSONObject) row.get("std_project");
            if (jsonProject != null) {
                String projectNumber = jsonProject.getString("number");
                DynamicObject project = BusinessDataServiceHelper.loadSingleFromCache("bd_project", "enable", new QFilter[]{new QFilter("number", "=", projectNumber)});
                if (project == null || !project.getBoolean("enable")) {
                    fail(data.getStartIndex(), iterator, logger, ResManager.loadKDString("项目不存在或被禁用。", "TripReimburseBillImportHandle_3", "fi-er-opplugin", new Object[0]));
                    return false;
                }
            }
            JSONObject jsonTravelers = (JSONObject) row.get("travelers");
            if (jsonTravelers != null) {
                // Traveler numbers are comma separated. One query asks only for users among them
                // that are disabled, and any match rejects the bill; numbers with no user record
                // give no match here.
                String[] numbers = jsonTravelers.getString("number").split(",");
                if (numbers != null) {
                    QFilter number = new QFilter("number", "in", numbers);
                    QFilter disable = new QFilter("enable", "=", false);
                    number.and(disable);
                    Map<Object, DynamicObject> users = BusinessDataServiceHelper.loadFromCache("bos_user", "enable", new QFilter[]{number});
                    if (users.size() > 0) {
                        fail(data.getStartIndex(), iterator, logger, ResManager.loadKDString("出差人存在被禁用。", "TripReimburseBillImportHandle_4", "fi-er-opplugin", new Object[0]));
                        return false;
                    }
                }
            } else {
                // When no travelers are given, the header applier's JSON is used as the traveler.
                row.put("travelers", dataMap.get("applier"));
            }
            // The day count is worked out per trip row and later copied onto each of its expense
            // rows.
            long dayCount = 0;
            String _startDate = (String) row.get("startdate");
            String _endDate = (String) row.get("enddate");
            try {
                Date startDate = ImportUtils.formatDate(_startDate);
                Date endDate = ImportUtils.formatDate(_endDate);
                if (startDate.after(endDate)) {
                    fail(data.getStartIndex(), iterator, logger, ResManager.loadKDString("开始时间晚于结束时间。", "TripReimburseBillImportHandle_5", "fi-er-opplugin", new Object[0]));
                    return false;
                }
                // Whole days come from integer division of the millisecond gap, so fractions are
                // cut off. Equal dates give 0, an end exactly 72 hours after the start gives 3,
                // and 60 hours gives 2. Any exception while parsing, including a missing date, is
                // reported below as a format error.
                dayCount = (endDate.getTime() - startDate.getTime()) / (1000 * 60 * 60 * 24);
            } catch (Exception e) {
                fail(data.getStartIndex(), iterator, logger, ResManager.loadKDString("时间格式错误", "TripReimburseBillImportHandle_6", "fi-er-opplugin", new Object[0]));
                return false;
            }
            // The header cost department replaces the entry one when the entry has no number or
            // the header-display setting (1) is on. The entry company is taken from the header
            // only when it is empty too, so an imported entry company is kept.
            if (entryCostDept == null || entryCostDept.get("number") == null || costOrgShowTypes == 1) {
                row.put("entrycostdept", dataMap.get("costdept"));
                if (entryCostCompany == null || entryCostCompany.get("number") == null) {
                    row.put("entrycostcompany", dataMap.get("costcompany"));
                }
            } else {
                if (entryCostDept != null) {
                    String orgNumber = entryCostDept.getString("number");
                    // The entry department number resolves to an org and then to its accounting
                    // org. That company, loaded with only its number, becomes the entry cost
                    // company when none was imported.
                    DynamicObject org = ImportUtils.getOrgByNumber(orgNumber);
                    Long companyID = CoreBaseBillServiceHelper.getAccountOrgId(false, ErCommonUtils.getPk(org));
                    DynamicObject company = BusinessDataServiceHelper.loadSingleFromCache("bos_org", "number", new QFilter[]{new QFilter("id", "=", companyID)});
                    if (entryCostCompany == null || entryCostCompany.get("number") == null) {
                        row.put("entrycostcompany", ImportUtils.packageJsonObject(company));
                    }
                    // The range check uses the applier id, the bill company id and the
                    // department's id, and any non-empty message is reported as it stands.
                    String msg = ImportUtils.checkCostDeptSelectInRange(((JSONObject) dataMap.get("applier")).getLong("id"), (Long) dataMap.get("companyid"), ErCommonUtils.getPk(org));
                    if (!StringUtils.isEmpty(msg)) {
                        fail(data.getStartIndex(), iterator, logger, msg);
                        return false;
                    }
                    // The first trip row's entry department and company become the header's cost
                    // department and company. Later rows that fall back to the header therefore
                    // inherit them. When the first row itself took the fallback branch, the header
                    // stays unchanged.
                    if (i == 0) {
                        dataMap.put("costdept", row.get("entrycostdept"));
                        dataMap.put("costcompany", row.get("entrycostcompany"));
                    }
                }
            }
            // This uses the entry company as it was read before any defaulting, so a company
            // filled in above is not checked here; only an imported one is. The department read
            // next is the row's current value, which may be the default.
            if (entryCostCompany != null) {
                String costCompanyNumber = entryCostCompany.getString("number");
                DynamicObject costCompanyObject = ImportUtils.getCompany(costCompanyNumber);
                if (costCompanyObject == null) {
                    fail(data.getStartIndex(), iterator, logger, ResManager.loadKDString("分录中的“费用承担公司”不存在，或已封存，或非叶子节点。", "ErBillBaseImportHandle_18", "fi-er-opplugin", new Object[0]));
                    return false;
                }
                JSONObject entrycostdept = (JSONObject) row.get("entrycostdept");//分录中的费用承担部门
                String orgNumber = entrycostdept.getString("number");
                DynamicObject entrycostdeptdyn = ImportUtils.getOrgByNumber(orgNumber);
                List<Object> costcompanyNumbers = ErOrgUtils.getCostCompanySelectable(ErCommonUtils.getPk(entrycostdeptdyn), (Long) dataMap.get("companyid"));
                // An empty selectable list applies no restriction.
                if (costcompanyNumbers.size() > 0) {
                    if (!costcompanyNumbers.contains(costCompanyNumber)) {
                        fail(data.getStartIndex(), iterator, logger, ResManager.loadKDString("分录中的“费用承担公司”不在选择权限范围内。", "ErBillBaseImportHandle_20", "fi-er-opplugin", new Object[0]));
                        return false;
                    }
                }

            }
            // In header-display mode, an imported entry company must have the same number as the
            // header company; an entry company left empty passes.
            if (costOrgShowTypes == 1) {
                JSONObject costcompany = (JSONObject) dataMap.get("costcompany");
                if (costcompany != null && entryCostCompany != null) {
                    if (!StringUtils.equals(costcompany.getString("number"), entryCostCompany.getString("number"))) {
                        fail(data.getStartIndex(), iterator, logger, ResManager.loadKDString("费用承担公司与部门在单头显示，要求分录承担公司不填或与单头承担公司一致。", "ReimburseBillImportHandle_36", "fi-er-opplugin", new Object[0]));
                        return false;
                    }
                }
            }
            // The rate starts at 1 and stays 1 whenever no row currency differs from the header.
            BigDecimal exchangeRate = new BigDecimal(1);
            if (isCurrency) {
                JSONObject entryJsonCurrency = (JSONObject) row.get("tripcurrency");
                if (entryJsonCurrency == null || entryJsonCurrency.getString("number") == null) {
                    fail(data.getStartIndex(), iterator, logger, ResManager.loadKDString("未找到币种信息。", "TripReimburseBillImportHandle_7", "fi-er-opplugin", new Object[0]));
                    return false;
                }
                // With no imported rate, the rate from the row currency to the header currency is
                // looked up for the header company on bizdate. Bizdate is the current time unless
                // the map holds a Date or a "yyyy-MM-dd" string. The result is stored back as a
                // string so the expense rows can copy it.
                if (row.get("tripexchangerate") == null) {
                    JSONObject jsonCompany = (JSONObject) dataMap.get("company");
                    String currencyNumber = ((JSONObject) dataMap.get("currency")).getString("number");
                    Date bizdate = new Date();
                    if (dataMap.get("bizdate") instanceof Date) {
                        bizdate = (Date) dataMap.get("bizdate");
                    }
                    if (dataMap.get("bizdate") != null && dataMap.get("bizdate") instanceof String) {
                        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
                        try {
                            bizdate = sdf.parse(String.valueOf(dataMap.get("bizdate")));
                        } catch (ParseException e) {
                            fail(data.getStartIndex(), iterator, logger, ResManager.loadKDString("申请日期格式有误。", "TripReimburseBillImportHandle_21", "fi-er-opplugin", new Object[0]));
                            return false;
                        }
                    }
                    exchangeRate = ImportUtils.getExchangeRate(entryJsonCurrency.getString("number"), currencyNumber, jsonCompany.getString("number"), bizdate);
                    row.put("tripexchangerate", exchangeRate.toString());
                } else {
                    try {
                        // An imported rate must parse as a decimal. A negative value throws so it
                        // shares the format-error branch, and zero is accepted.
                        exchangeRate = new BigDecimal((String) row.get("tripexchangerate"));
                        if (exchangeRate.compareTo(new BigDecimal(0)) < 0) {
                            throw new IllegalArgumentException();
                        }
                    } catch (Exception e) {
                        fail(data.getStartIndex(), iterator, logger, ResManager.loadKDString("汇率格式错误。", "TripReimburseBillImportHandle_8", "fi-er-opplugin", new Object[0]));
                        return false;
                    }
                }
            } else {
                // When no row currency differs, the row gets the header currency and the rate "1".
                row.put("tripexchangerate", "1");
                row.put("tripcurrency", dataMap.get("currency"));
            }
            // This sums the original-currency amounts of this trip's expense rows.
            BigDecimal tripAppOriAmount = new BigDecimal(0);
            JSONArray expenseEntry = (JSONArray) row.get("entryentity");
            for (int j = 0; j < expenseEntry.size(); j++) {
                Map<String, Object> expenseRow = (Map<String, Object>) expenseEntry.get(j);
                // Each expense row inherits the day count, rate and start and end dates of its
                // trip row, all as strings.
                expenseRow.put("caldaycount", String.valueOf(dayCount));
                expenseRow.put("daycount", String.valueOf(dayCount));
                expenseRow.put("exchangerate", row.get("tripexchangerate"));
                expenseRow.put("trip2startdate", _startDate);
                expenseRow.put("trip2enddate", _endDate);
                JSONObject jsonExpenseItem = (JSONObject) expenseRow.get("expenseitem");
                // The travel expense item is found by number, loading its attribute and enable
                // flag.
                QFilter number = new QFilter("number", "in", jsonExpenseItem.getString("number"));
                DynamicObject expenseItem = BusinessDataServiceHelper.loadSingleFromCache("er_tripexpenseitem", "attribute,enable", new QFilter[]{number});
                if (expenseItem == null || !expenseItem.getBoolean("enable")) {
                    fail(data.getStartIndex(), iterator, logger, ResManager.loadKDString("差旅项目存在被禁用。", "TripReimburseBillImportHandle_9", "fi-er-opplugin", new Object[0]));
                    return false;
                } else {
                    String expenseItemAttribute = expenseItem.getString("attribute");
                    // For the vehicle attributes, each comma-separated seat grade name must match
                    // exactly one er_seatgradestd record with the same attribute. That record's
                    // number is written into the mulseatgrade JSON on each pass of the loop, so
                    // after several names it holds the last name's number.
                    if (Arrays.asList(VEHIC_ATTRIBUTE).contains(expenseItemAttribute)) {
                        if (expenseRow.get("mulseatgrade") != null) {
                            if (((JSONObject) expenseRow.get("mulseatgrade")).get("name") != null) {
                                JSONObject mulseatgrade = (JSONObject) expenseRow.get("mulseatgrade");
                                String name = mulseatgrade.getString("name");
                                String[] nameArr = name.split(",");
                                for (String item : nameArr) {
                                    DynamicObject[] load = BusinessDataServiceHelper.load("er_seatgradestd", "number", new QFilter[]{new QFilter("name", "=", item), new QFilter("attribute", "=", expenseItemAttribute)});
                                    // Attribute "2" and "4" each pick their own label, and any
                                    // other vehicle attribute takes the third; the label is used
                                    // only in the messages below.
                                    String expenseItemType = "2".equals(expenseItemAttribute) ? ResManager.loadKDString("飞机", "TripReimburseBillImportHandle_16", "fi-er-opplugin", new Object[0]) : "4".equals(expenseItemAttribute) ? ResManager.loadKDString("火车", "TripReimburseBillImportHandle_17", "fi-er-opplugin", new Object[0]) : ResManager.loadKDString("轮船", "TripReimburseBillImportHandle_18", "fi-er-opplugin", new Object[0]);
                                    if (load.length == 0) {
                                        // Seat grade errors are reported at the start index plus
                                        // the expense row position j, unlike the other errors,
                                        // which use the bill's start index.
                                        fail(data.getStartIndex() + j, iterator, logger, String.format(ResManager.loadKDString("%1$s类型的差旅项目不存在座位等级“%2$s“", "TripReimburseBillImportHandle_22", "fi-er-opplugin", new Object[0]), expenseItemType, item));
                                        return false;
                                    }
                                    if (load.length > 1) {
                                        fail(data.getStartIndex() + j, iterator, logger, String.format(ResManager.loadKDString("%1$s类型的差旅项目存在重复座位等级“%2$s“", "TripReimburseBillImportHandle_23", "fi-er-opplugin", new Object[0]), expenseItemType, item));
                                        return false;
                                    }
                                    mulseatgrade.put("number", load[0].get("number"));
                                }
                            }
                        }
                    } else {
                        // Accommodation and allowance items may not carry a seat grade name, so
                        // any name given rejects the bill.
                        if (Arrays.asList(ACCD_ALLOWANCE_ATTRIBUTE).contains(expenseItemAttribute)) {
                            if (expenseRow.get("mulseatgrade") != null) {
                                if (((JSONObject) expenseRow.get("mulseatgrade")).get("name") != null) {
                                    JSONObject mulseatgrade = (JSONObject) expenseRow.get("mulseatgrade");
                                    String name = mulseatgrade.getString("name");
                                    //补助，住宿
                                    String expenseItemType = "1".equals(expenseItemAttribute) ? ResManager.loadKDString("补助", "TripReimburseBillImportHandle_19", "fi-er-opplugin", new Object[0]) : ResManager.loadKDString("住宿", "TripReimburseBillImportHandle_20", "fi-er-opplugin", new Object[0]);
                                    fail(data.getStartIndex() + j, iterator, logger, String.format(ResManager.loadKDString("%1$s类型的差旅项目不存在座位等级“%2$s“", "TripReimburseBillImportHandle_22", "fi-er-opplugin", new Object[0]), expenseItemType, name));
                                    return false;
                                }
                            }
                        }
                    }
                    // When "offset" is false, the deductible tax is forced to "0" before it is
                    // parsed, so any imported tax is ignored.
                    boolean offset = (boolean) expenseRow.get("offset");
                    if (!offset) {
                        expenseRow.put("deductibletax", "0");
                    }
                    BigDecimal deductibleTax;
                    try {
                        // The tax must parse as a decimal that is not negative, and it is then
                        // copied to "taxamount".
                        deductibleTax = new BigDecimal((String) expenseRow.get("deductibletax"));
                        if (deductibleTax.compareTo(new BigDecimal(0)) < 0) {
                            fail(data.getStartIndex(), iterator, logger, ResManager.loadKDString("抵扣税额不能为负数。", "TripReimburseBillImportHandle_10", "fi-er-opplugin", new Object[0]));
                            return false;
                        }
                    } catch (Exception e) {
                        fail(data.getStartIndex(), iterator, logger, ResManager.loadKDString("抵扣税额格式错误。", "TripReimburseBillImportHandle_11", "fi-er-opplugin", new Object[0]));
                        return false;
                    }
                    expenseRow.put("taxamount", deductibleTax.toString());
                    BigDecimal oriEntryAmount;
                    try {
                        oriEntryAmount = new BigDecimal((String) expenseRow.get("orientryamount"));//明细的报销金额
                    } catch (Exception e) {
                        fail(data.getStartIndex(), iterator, logger, ResManager.loadKDString("报销金额格式不正确。", "TripReimburseBillImportHandle_12", "fi-er-opplugin", new Object[0]));
                        return false;
                    }
                    // Example: orientryamount 100, tax 6 and rate 7 give a price and notaxamount
                    // of 94, an entryamount and entryappamount of 700, and an orientryappamount of
                    // 100. The trip sum grows by 100 and the bill amount by 700.
                    expenseRow.put("price", oriEntryAmount.subtract(deductibleTax).toString());
                    tripAppOriAmount = tripAppOriAmount.add(oriEntryAmount);
                    BigDecimal noTaxAmount = oriEntryAmount.subtract(deductibleTax);
                    expenseRow.put("notaxamount", noTaxAmount);
                    BigDecimal entryAmount = (oriEntryAmount.multiply(exchangeRate));
                    expenseRow.put("entryamount", entryAmount);
                    expenseRow.put("entryappamount", entryAmount);
                    expenseRow.put("orientryappamount", oriEntryAmount);
                    amount = amount.add(entryAmount);
                }
                // Every expense row that passes gets the trip row's currency.
                expenseRow.put("entrycurrency", row.get("tripcurrency"));
            }
            // The trip holds its original-currency sum and that sum times the rate. All of its
            // expense rows share that rate, so the converted trip total equals the sum of their
            // entryamount values.
            row.put("tripapporiamount", tripAppOriAmount);
            row.put("triporiamount", tripAppOriAmount);
            row.put("tripappamount", tripAppOriAmount.multiply(exchangeRate));
            row.put("tripamount", tripAppOriAmount.multiply(exchangeRate));
        }
        // The bill amount is the converted total over all trips. The approved and unpaid amounts
        // start equal to it, and the paid amount starts at "0".
        String amountStr = amount.toString();
        dataMap.put("amount", amountStr);
        dataMap.put("approveamount", amountStr);
        dataMap.put("notpayamount", amountStr);
        dataMap.put("payamount", "0");
        // "companyid" is removed only after the last use above, and only on the success path.
        dataMap.remove("companyid");
        return true;
    }
}
