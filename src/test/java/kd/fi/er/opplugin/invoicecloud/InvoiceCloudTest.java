/*
 * Drives invoice-cloud operations, validators and import plugins against Store and AppCache, then
 * checks both the OperationResult messages and the records left behind. Each test starts from an
 * empty Store, because setUp clears it; data is seeded through store, which takes a JSON object
 * keyed by entity name. run builds entity objects from a JSON array before executing an operation,
 * while runIds executes an operation on ids already seeded. The shared fragments ORG and CLOUD
 * seed one organization and a cloud configuration with three invoices, and status reads back an
 * invoice's usage state, so tests can follow how operations take or free invoices.
 */
package kd.fi.er.opplugin.invoicecloud;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.entity.cache.AppCache;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.IImportPlugin;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.bos.form.plugin.impt.ImportContext;
import kd.bos.orm.JsonData;
import kd.bos.orm.Store;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.fi.er.opplugin.invoicecloud.excel.InvoiceCloudCfgImportPlugin;
import kd.fi.er.opplugin.invoicecloud.excel.InvoiceHistoryInfoImportPlugin;
import kd.fi.er.validator.invoicecloud.checkInvoice.CheckingPaySubmitCheckInvoiceValidator;

class InvoiceCloudTest {

    @BeforeEach
    void setUp() {
        // Only Store is reset here; this setup does not touch AppCache.
        Store.clear();
    }

    private static void store(String json) {
        JsonData.store(JSON.parseObject(json));
    }

    private static OperationResult run(String key, String entity, String objects) {
        // JsonData.toObjects turns the array into objects of the named entity, and
        // OperateOption.create supplies default options.
        return OperationServiceHelper.executeOperate(key, entity, JsonData.toObjects(entity, JSON.parseArray(objects)), OperateOption.create());
    }

    private static OperationResult runIds(String key, String entity, Object... ids) {
        // The ids are primary keys of records already put into Store with store.
        return OperationServiceHelper.executeOperate(key, entity, ids, OperateOption.create());
    }

    @Test
    void stdConfigSaveLogsTheChangeAndRecachesUnderTheNewKey() {
        store("{\"er_stdconfig\": [{\"id\": 31, \"key\": \"old\", \"value\": \"1\"}]}");
        // The cache is seeded under the old key, so the save can be shown to evict it.
        AppCache.get("er_stdconfig").put("old", "1");
        assertTrue(run("save", "er_stdconfig", "[{\"id\": 31, \"key\": \"new\", \"value\": \"2\"}]").isSuccess());
        assertNull(AppCache.get("er_stdconfig").get("old", String.class));
        assertEquals("2", AppCache.get("er_stdconfig").get("new", String.class));
        // The record's billno is expected to hold a JSON log of the change: the new and old values
        // keyed by their keys, plus the new key.
        assertEquals("{\"new\":\"2\",\"old\":\"1\",\"key\":\"new\"}", Store.load("er_stdconfig", 31L).getString("billno"));
        // Deleting the record must also evict the cache entry under its current key.
        assertTrue(runIds("delete", "er_stdconfig", 31L).isSuccess());
        assertNull(AppCache.get("er_stdconfig").get("new", String.class));
    }

    @Test
    void cloudConfigEnableCachesByOrgAndTaxNumberAndDisableEvictsBoth() {
        store("{\"er_kdinvoicecloudcfg\": [{\"id\": 41, \"org\": {\"id\": 100}, \"taxregnum\": \"T1\", \"firmname\": \"C1 Ltd\"},"
                + " {\"id\": 43, \"org\": {\"id\": 102}, \"taxregnum\": \"\"}]}");
        // Record 43 has an empty tax number, yet enabling still caches an empty string under org
        // 102.
        assertTrue(runIds("enable", "er_kdinvoicecloudcfg", 41L, 43L).isSuccess());
        assertEquals("T1", AppCache.get("er_bd_kdinvoicecloudcfg::org").get("100", String.class));
        assertEquals("", AppCache.get("er_bd_kdinvoicecloudcfg::org").get("102", String.class));
        assertTrue(Store.load("er_kdinvoicecloudcfg", 41L).getBoolean("enable"));
        // Disabling 41 must remove both its org entry (100) and its tax-number entry (T1), and
        // must clear its enable flag in Store.
        assertTrue(runIds("disable", "er_kdinvoicecloudcfg", 41L).isSuccess());
        assertNull(AppCache.get("er_bd_kdinvoicecloudcfg::org").get("100", String.class));
        assertNull(AppCache.get("er_bd_kdinvoicecloudcfg::taxregnum").get("T1", Object.class));
        assertFalse(Store.load("er_kdinvoicecloudcfg", 41L).getBoolean("enable"));
    }

    @Test
    void onlyOneProviderIsEnabledAndThePresetOneStays() {
        // Provider 51 is the enabled preset and 52 is disabled.
        store("{\"er_invoicecloudprovider\": [{\"id\": 51, \"number\": \"kingdee\", \"enable\": true}, {\"id\": 52, \"number\": \"p2\"}]}");
        // Enabling 52 while 51 is enabled is refused, because only one provider may be enabled.
        OperationResult enable = runIds("enable", "er_invoicecloudprovider", 52L);
        assertEquals("只允许一条数据处于可用状态。请先禁用其他可用数据，再启用此条数据。", enable.getAllErrorInfo().get(0).getMessage());
        // Deleting both ids leaves 1 record: 52 is deleted, and 51 is refused with the
        // preset-deletion message.
        OperationResult delete = runIds("delete", "er_invoicecloudprovider", 51L, 52L);
        assertEquals("预置的金蝶发票云不能删除。", delete.getAllErrorInfo().get(0).getMessage());
        assertEquals(1, Store.find("er_invoicecloudprovider").size());
    }

    @Test
    void cloudConfigImportFillsTheTaxNumberAndFollowsTheImportType() {
        // Org C1 carries tax number T1, but its existing config 41 holds T9; C3 has no config, and
        // C9 is not an org at all.
        store("{\"bos_org\": [{\"id\": 100, \"number\": \"C1\", \"ftaxregnum\": \"T1\"}, {\"id\": 102, \"number\": \"C3\"}],"
                + " \"er_kdinvoicecloudcfg\": [{\"id\": 41, \"org\": {\"id\": 100}, \"taxregnum\": \"T9\"}]}");
        InvoiceCloudCfgImportPlugin plugin = new InvoiceCloudCfgImportPlugin();
        Map<String, Object> option = new HashMap<>();
        option.put("importtype", InvoiceCloudCfgImportPlugin.NEW);
        List<ImportLogger.ImportLog> logs = new ArrayList<>();
        // In NEW mode an org that already has a config is refused, and the refusal is logged.
        assertFalse(plugin.beforeImportData(row("C1"), option, logs));
        assertEquals("新增失败, 因为公司编码为:C1的发票云配置数据已存在", logs.get(0).getMessage());
        option.put("importtype", InvoiceCloudCfgImportPlugin.OVERRIDE);
        Map<String, Object> c1 = row("C1");
        // OVERRIDE accepts C1 and writes into the row the existing config's id 41 and its stored
        // tax number T9, not the org's T1.
        assertTrue(plugin.beforeImportData(c1, option, logs));
        assertEquals(41L, c1.get("id"));
        assertEquals("T9", c1.get("taxregnum"));
        // OVERRIDE refuses C3, which has no config to override.
        assertFalse(plugin.beforeImportData(row("C3"), option, logs));
        option.put("importtype", InvoiceCloudCfgImportPlugin.OVERRIDE_NEW);
        Map<String, Object> c3 = row("C3");
        // OVERRIDE_NEW accepts C3 as a new config and marks it as not enabled.
        assertTrue(plugin.beforeImportData(c3, option, logs));
        assertEquals(Boolean.FALSE, c3.get("enable"));
        // An unknown org is refused, and the last log names the company code.
        assertFalse(plugin.beforeImportData(row("C9"), option, logs));
        assertEquals("公司编码C9，组织编码不正确，导入失败", logs.get(logs.size() - 1).getMessage());
        ImportLogger logger = new ImportLogger();
        // A full import through IImportPlugin.importRows in OVERRIDE_NEW mode logs nothing, and
        // config 41 still points at org 100.
        IImportPlugin.importRows(plugin, "er_kdinvoicecloudcfg", JSON.parseArray("[{\"org\": {\"number\": \"C1\"}}]"), option, logger);
        assertEquals("{}", logger.getMessages().toString());
        assertEquals(100L, Store.load("er_kdinvoicecloudcfg", 41L).getLong("org"));
    }

    /**
     * A fresh map is built on each call, because beforeImportData writes id, taxregnum or enable
     * into the row it is given.
     */
    private static Map<String, Object> row(String org) {
        return JSON.parseObject("{\"org\": {\"number\": \"" + org + "\"}}");
    }

    @Test
    void invoiceHistoryImportRefusesBadRows() throws Throwable {
        // Bill BX-001, with currency 1, is the bill the history rows refer to through billno and
        // billtype.
        store("{\"er_dailyreimbursebill\": [{\"id\": 61, \"creator\": {\"id\": 1}, \"billno\": \"BX-001\", \"currency\": {\"id\": 1}}]}");
        String row = "{\"billno\": \"BX-001\", \"billtype\": \"er_dailyreimbursebill\", \"invoicedate\": \"2026-11-02\", \"invoicetype\": \"1\","
                + " \"invoicecode\": \"044001\", \"invoiceno\": \"11\", \"taxrate_invoice\": \"6\"}";
        // A single good row imports with an empty log and leaves one history record.
        assertEquals("{}", importRows("[" + row + "]").getMessages().toString());
        // Row 1 repeats the imported invoice; row 2 has an empty code and a rate of 101; row 3 has
        // only the empty code.
        ImportLogger logger = importRows("[" + row + ", " + row.replace("\"11\"", "\"12\"").replace("044001", "").replace("\"6\"", "\"101\"") + ", "
                + row.replace("\"11\"", "\"12\"").replace("044001", "") + "]");
        assertEquals("{1=[唯一性校验失败：发票号码+发票代码+单据编号;], 2=[税率范围[0,100],当前税率不合法;], 3=[发票代码和发票号码必须填写;]}",
                logger.getMessages().toString());
        // Only the first import's record remains, with count 1 and currency 1, matching bill
        // BX-001.
        assertEquals(1, Store.find("er_invoiceinforptbill").size());
        assertEquals(1, Store.find("er_invoiceinforptbill").get(0).getInt("count"));
        assertEquals(1L, Store.find("er_invoiceinforptbill").get(0).getLong("currency"));
    }

    private static ImportLogger importRows(String rows) {
        InvoiceHistoryInfoImportPlugin plugin = new InvoiceHistoryInfoImportPlugin();
        ImportContext ctx = new ImportContext("er_invoiceinforptbill");
        // The plugin reads the import mode from the context option.
        ctx.getOption().put("importtype", "new");
        plugin.setContext(ctx);
        List<ImportBillData> data = new ArrayList<>();
        JSONArray array = JSON.parseArray(rows);
        for (int i = 0; i < array.size(); i++) {
            // Numbering from 1 makes the logger keys 1, 2 and 3 in the expected message map.
            data.add(new ImportBillData(array.getJSONObject(i), i + 1));
        }
        ImportLogger logger = new ImportLogger();
        plugin.execute(data, logger);
        return logger;
    }

    @Test
    void offsetTotalsAndDifferentTaxAreComputedOnSave() {
        // Both totals sent as 9 are expected to be recomputed: invoiceoffsetamount as 13 + 6.5 =
        // 19.5 from the invoice rows, and totaloffsetamount as 13 + 6 = 19 from the deductible
        // taxes.
        run("save", "er_publicreimbursebill", "[{\"detailtype\": \"biztype_other\", \"company\": {\"id\": 100}, \"invoiceoffsetamount\": 9, \"totaloffsetamount\": 9, \"invoiceentry\": [{\"offsetamount\": 13},"
                + " {\"offsetamount\": 6.5}], \"expenseentryentity\": [{\"deductibletax\": 13}, {\"deductibletax\": 6}]}]");
        assertEquals(new BigDecimal("19.5"), Store.find("er_publicreimbursebill").get(0).getBigDecimal("invoiceoffsetamount"));
        assertEquals(new BigDecimal("19"), Store.find("er_publicreimbursebill").get(0).getBigDecimal("totaloffsetamount"));
        String bills = "[{\"billno\": \"A\", \"operationtype\": \"1\", \"invoiceentry\": [{\"invoicetype\": \"1\", \"totalamount\": 100, \"offsetamount\": 13}],"
                + " \"entryentity\": [{\"actentryamount\": 100, \"taxamount\": 3}]},"
                + " {\"billno\": \"B\", \"operationtype\": \"1\", \"invoiceentry\": [{\"invoicetype\": \"1\", \"totalamount\": 100, \"offsetamount\": 13}],"
                + " \"entryentity\": [{\"actentryamount\": 90, \"taxamount\": 3}]}]";
        // Without the er_tripsyncsetting switch, the saved bill has no differenttax property at
        // all.
        run("save", "er_checkingpaybill", bills);
        assertFalse(Store.find("er_checkingpaybill").get(0).containsProperty("differenttax"));
        Store.clear();
        // With invoice_deductibleTax_difference set to 1, bill A's differenttax becomes offset 13
        // minus tax 3, which is 10.
        store("{\"er_tripsyncsetting\": [{\"id\": 81, \"key\": \"invoice_deductibleTax_difference\", \"value\": \"1\"}]}");
        run("save", "er_checkingpaybill", bills);
        // Bill B, whose expense amount 90 differs from its invoice total 100, is expected at zero.
        assertEquals(new BigDecimal("10"), Store.find("er_checkingpaybill").get(0).getBigDecimal("differenttax"));
        assertEquals(BigDecimal.ZERO, Store.find("er_checkingpaybill").get(1).getBigDecimal("differenttax"));
    }

    @Test
    void auditCallsBackTheInvoiceCloudOnlyForCompaniesThatUseIt() {
        // Only bill 61's cost company 100 has an enabled cloud config; bill 62 belongs to company
        // 101, which has none.
        store("{\"er_kdinvoicecloudcfg\": [{\"id\": 41, \"org\": {\"id\": 100}, \"taxregnum\": \"T1\", \"enable\": true}],"
                + " \"invoicecloud_invoice\": [{\"id\": 91, \"serialno\": \"S1\", \"status\": 1, \"billid\": \"61\"}],"
                + " \"er_publicreimbursebill\": [{\"id\": 61, \"creator\": {\"id\": 1}, \"billno\": \"BX-1\", \"costcompany\": {\"id\": 100}, \"invoiceentry\": [{\"serialno\": \"S1\"}]},"
                + " {\"id\": 62, \"creator\": {\"id\": 1}, \"billno\": \"BX-2\", \"costcompany\": {\"id\": 101}}]}");
        assertTrue(runIds("audit", "er_publicreimbursebill", 61L, 62L).isSuccess());
        // Exactly one callback is expected, for bill 61, and its invoice S1 moves from status 1 to
        // 2.
        assertEquals(1, Store.find("invoicecloud_callback").size());
        assertEquals(2, Store.load("invoicecloud_invoice", 91L).getInt("status"));
    }

    private static final String ORG = "\"bos_org\": [{\"id\": 100, \"name\": \"C1 Ltd\", \"ftaxregnum\": \"T1\"}]";
    private static final String CLOUD = "\"er_kdinvoicecloudcfg\": [{\"id\": 41, \"org\": {\"id\": 100}, \"taxregnum\": \"T1\", \"firmname\": \"C1 Ltd\","
            + " \"enable\": true}], \"invoicecloud_invoice\": [{\"id\": 91, \"serialno\": \"S1\", \"status\": 0},"
            + " {\"id\": 92, \"serialno\": \"S2\", \"status\": 0}, {\"id\": 99, \"serialno\": \"S9\", \"status\": 1, \"billid\": \"900\", \"billno\": \"X-900\"}]";

    private static int status(long invoiceId) {
        return Store.load("invoicecloud_invoice", invoiceId).getInt("status");
    }

    @Test
    void billSaveTakesFreeInvoicesAndRefusesOneHeldByAnotherBill() {
        // In CLOUD, S1 and S2 are free (status 0), and S9 is held by bill X-900.
        store("{" + CLOUD + "}");
        OperationResult result = run("save", "er_publicreimbursebill", "[{\"detailtype\": \"biztype_other\", \"company\": {\"id\": 100}, \"billno\": \"B1\", \"billstatus\": \"A\", \"costcompany\": {\"id\": 100},"
                + " \"invoiceentry\": [{\"serialno\": \"S1\"}]}, {\"detailtype\": \"biztype_other\", \"company\": {\"id\": 100}, \"billno\": \"B2\", \"billstatus\": \"A\", \"costcompany\": {\"id\": 100}, \"invoiceentry\": [{\"serialno\": \"S9\"}]}]");
        // B2 is refused because S9 is held by X-900, while B1 is saved.
        assertEquals("发票S9已被单据X-900占用，不能保存。", result.getAllErrorInfo().get(0).getMessage());
        assertEquals(1, Store.find("er_publicreimbursebill").size());
        // B1 takes S1, which moves to status 1 and records B1's new primary key as its billid.
        assertEquals(1, status(91L));
        assertEquals(String.valueOf(Store.find("er_publicreimbursebill").get(0).getPkValue()), Store.load("invoicecloud_invoice", 91L).getString("billid"));
    }

    @Test
    void aFailedSubmitRollsNewBillsInvoicesBackToUnused() {
        store("{" + CLOUD + ", " + ORG + "}");
        String company = "\"company\": {\"id\": 100}, \"settleamount\": 0, \"payertype\": \"er_payeer\", \"payer\": {\"id\": 1}";
        String invoice = "\"buyertaxno\": \"T1\", \"buyername\": \"C1 Ltd\"}], \"invoiceitementry\": [{\"invoiceitemtaxamout\": 6, \"itementryid\": ";
        // P1's expense tax 6 equals its invoice item tax 6, while P2's 9 exceeds it; the submit
        // fails as a whole, so neither bill is stored and both S1 and S2 stay at 0.
        OperationResult result = run("submit", "er_checkingpaybill", "[{\"billno\": \"P1\", " + company + ", \"entryentity\": [{\"id\": 601, \"taxamount\": 6}],"
                + " \"invoiceentry\": [{\"serialno\": \"S1\", " + invoice + "601}]}, {\"billno\": \"P2\", " + company + ","
                + " \"entryentity\": [{\"id\": 602, \"taxamount\": 9}], \"invoiceentry\": [{\"serialno\": \"S2\", " + invoice + "602}]}]");
        assertFalse(result.isSuccess());
        // The message counts rows within the failing bill, so P2's only expense row is reported as
        // row 1.
        assertEquals("第1行费用明细的税额大于关联发票的税额。", result.getMessage());
        assertEquals(0, status(91L));
        assertEquals(0, status(92L));
        assertTrue(Store.find("er_checkingpaybill").isEmpty());
    }

    @Test
    void unsubmitReleasesInvoicesOnlyWhenTheStandardConfigSaysSo() {
        // The replace rewrites each status-0 invoice in CLOUD, S1 and S2, to status 1 held by bill
        // 61.
        store("{" + CLOUD.replace("\"status\": 0}", "\"status\": 1, \"billid\": \"61\"}") + ", \"er_publicreimbursebill\": [{\"id\": 61, \"creator\": {\"id\": 1}, \"billno\": \"DG-61\","
                + " \"billstatus\": \"B\", \"costcompany\": {\"id\": 100}, \"invoiceentry\": [{\"serialno\": \"S1\"}]}]}");
        // Without the standard-config key, unsubmit leaves S1 at status 1.
        runIds("unsubmit", "er_publicreimbursebill", 61L);
        assertEquals(1, status(91L));
        // With setinvoicestatusunusedwhenunsubmit set to true, the same unsubmit sets S1 back to
        // 0.
        store("{\"er_stdconfig\": [{\"id\": 31, \"key\": \"setinvoicestatusunusedwhenunsubmit\", \"value\": \"true\"}]}");
        runIds("unsubmit", "er_publicreimbursebill", 61L);
        assertEquals(0, status(91L));
    }

    @Test
    void deletingAPayBillFreesItsInvoicesAndUnlinksItsCheckingBills() {
        // Pay bill 61 holds S1; checking bill 81 is linked to pay bill 61, and 82 to 62.
        store("{" + CLOUD.replace("\"status\": 0}", "\"status\": 1, \"billid\": \"61\"}") + ", \"er_checkingpaybill\": [{\"id\": 61, \"creator\": {\"id\": 1}, \"billno\": \"JS-61\","
                + " \"billstatus\": \"A\", \"company\": {\"id\": 100}, \"invoiceentry\": [{\"serialno\": \"S1\"}]}],"
                + " \"er_planecheckingbill\": [{\"id\": 81, \"creator\": {\"id\": 1}, \"billno\": \"PCK-81\", \"paybillid\": 61, \"paybillnum\": \"P1\"}, {\"id\": 82, \"creator\": {\"id\": 1}, \"billno\": \"PCK-82\", \"paybillid\": 62, \"paybillnum\": \"P2\"}]}");
        // Deleting 61 frees S1 and clears 81's link to an empty number and id 0, while 82's link
        // to 62 stays.
        assertTrue(runIds("delete", "er_checkingpaybill", 61L).isSuccess());
        assertEquals(0, status(91L));
        assertEquals("", Store.load("er_planecheckingbill", 81L).getString("paybillnum"));
        assertEquals(0L, Store.load("er_planecheckingbill", 81L).getLong("paybillid"));
        assertEquals(62L, Store.load("er_planecheckingbill", 82L).getLong("paybillid"));
    }

    @Test
    void payBillAmountsMustMatchOnSubmitAndAudit() {
        // settleamount 100 differs from the row sum of 90, which gives the first error; the
        // write-off data gives the second.
        String bill = "{\"id\": 61, \"creator\": {\"id\": 1}, \"billno\": \"JS-61\", \"billstatus\": \"B\", \"payertype\": \"er_payeer\", \"payer\": {\"id\": 51}, \"settleamount\": 100, \"entryentity\": [{\"actentryamount\": 90}],"
                + " \"totalaccloanamount\": 50, \"writeoffmoney\": [{\"loanamount\": 20}]}";
        store("{\"er_checkingpaybill\": [" + bill + "]}");
        // Both errors are reported together, in this order, rather than stopping at the first.
        OperationResult audit = runIds("audit", "er_checkingpaybill", 61L);
        assertEquals("单据头的“结算金额”应等于“结算单关联信息”分录的“结算金额”之和。", audit.getAllErrorInfo().get(0).getMessage());
        assertEquals("当前核销金额已大于总借款余额，请修改单据后重试。", audit.getAllErrorInfo().get(1).getMessage());
        // Submit runs the same two checks, so it also reports 2 errors.
        assertEquals(2, runIds("submit", "er_checkingpaybill", 61L).getAllErrorInfo().size());
    }

    @Test
    void supplementedInvoicesMayNotCoverLessThanTheApprovedAmount() {
        // Expense 601 is approved at 120 but linked to invoice 701, whose total is 100.
        store("{" + CLOUD + ", \"er_publicreimbursebill\": [{\"id\": 61, \"creator\": {\"id\": 1}, \"billno\": \"DG-61\", \"company\": {\"id\": 100}, \"costcompany\": {\"id\": 100},"
                + " \"automapinvoice\": true, \"expenseentryentity\": [{\"id\": 601, \"expeapproveamount\": 120}],"
                + " \"invoiceentry\": [{\"id\": 701, \"serialno\": \"S1\", \"totalamount\": 100}],"
                + " \"invoiceitementry\": [{\"itementryid\": 601, \"invoiceheadentryid\": 701}]}]}");
        // 120 exceeds 100, so saving the invoices is refused for expense row 1.
        OperationResult refused = runIds("saveinvoice", "er_publicreimbursebill", 61L);
        assertEquals("第1行费用明细的核定金额大于关联发票金额。", refused.getAllErrorInfo().get(0).getMessage());
        // amountoverinvoice for org 100 allows the excess, after which S1 moves to status 2 and
        // needimagescan becomes "1".
        store("{\"er_parameter\": [{\"id\": 5, \"org\": {\"id\": 100}, \"amountoverinvoice\": true}]}");
        assertTrue(runIds("saveinvoice", "er_publicreimbursebill", 61L).isSuccess());
        assertEquals(2, status(91L));
        assertEquals("1", Store.load("er_publicreimbursebill", 61L).getString("needimagescan"));
        // In the trip scenario, bill 471 is saved while another is refused with the same
        // over-invoice message.
        OperationResult trip = kd.fi.er.Scenarios.run("bill-supplementsave-trip", s -> { });
        assertEquals("[471]", trip.getSuccessPkIds().toString());
        assertEquals("第1行费用明细的核定金额大于关联发票金额。", trip.getAllErrorInfo().get(0).getMessage());
    }

    @Test
    void payBillInvoicesMustBeInTheBillCurrencyAndOfTheCompany() {
        // Check type "2" for org 100 governs the invoice-currency check.
        store("{\"er_parameter\": [{\"id\": 5, \"org\": {\"id\": 100}, \"invoicecurrencychecktype\": \"2\"}], " + ORG + "}");
        // Expense 601 links invoice 701, which matches in currency 1 and tax number T1; 602 links
        // 702, which uses currency 2 and tax number T2.
        DynamicObject bill = JsonData.toObjects("er_checkingpaybill", JSON.parseArray("[{\"company\": {\"id\": 100}, \"appliercompany\": {\"id\": 100},"
                + " \"currency\": {\"id\": 1}, \"entryentity\": [{\"id\": 601}, {\"id\": 602}], \"invoiceentry\": [{\"id\": 701, \"invoicecurrency\": {\"id\": 1}, \"buyername\": \"C1 Ltd\", \"buyertaxno\": \"T1\"},"
                + " {\"id\": 702, \"invoicecurrency\": {\"id\": 2}, \"invoiceno\": \"N2\", \"buyername\": \"C1 Ltd\", \"buyertaxno\": \"T2\"}], \"invoiceandexpense\": [{\"expenseentryid\": 601, \"invoiceentryid\": 701},"
                + " {\"expenseentryid\": 602, \"invoiceentryid\": 702}]}]"))[0];
        CheckingPaySubmitCheckInvoiceValidator validator = new CheckingPaySubmitCheckInvoiceValidator();
        // The validator is driven directly on one entity at index 0, without an operation around
        // it.
        validator.setDataEntities(new ExtendedDataEntity[]{new ExtendedDataEntity(bill, 0)});
        validator.validate();
        List<String> messages = new ArrayList<>();
        // Each entry joins level and message, so both severity and order are checked: an Error for
        // the currency of row 2 and a Warning for N2's buyer tax number.
        validator.getValidateResult().getAllErrorInfo().forEach(info -> messages.add(info.getLevel() + " " + info.getMessage()));
        assertEquals("[Error 第2行结算单关联信息币种与发票信息币种不一致，请修改。, Warning 发票N2的购方税号与开票组织不一致。]", messages.toString());
    }

    @Test
    void differentTaxCountsOnlyTheOffsetOfTheConfiguredInvoiceTypes() {
        store("{\"er_tripsyncsetting\": [{\"id\": 81, \"key\": \"invoice_deductibleTax_difference\", \"value\": \"1\"}]}");
        // With the switch on, only type 1's offset 13 counts against tax 3, which gives 10; type
        // 2's offset of 5 is left out.
        run("save", "er_checkingpaybill", "[{\"billno\": \"A\", \"operationtype\": \"1\", \"invoiceentry\": [{\"invoicetype\": \"1\", \"totalamount\": 100, \"offsetamount\": 13},"
                + " {\"invoicetype\": \"2\", \"totalamount\": 50, \"offsetamount\": 5}], \"entryentity\": [{\"actentryamount\": 100, \"taxamount\": 3}]}]");
        assertEquals(new BigDecimal("10"), Store.find("er_checkingpaybill").get(0).getBigDecimal("differenttax"));
    }
}
