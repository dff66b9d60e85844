/*
 * Exercises the billing pool operations against an in-memory store, with each test clearing and
 * reseeding it from JSON fixtures before acting. Save, submit and delete run on er_billingpool
 * objects, and submit runs on an er_publicreimbursebill, all through OperationServiceHelper. The
 * import plugin is also driven directly. Each test then checks the collected error messages and
 * the rows left in Store. Fixtures must be stored before run is called, because run converts the
 * pool JSON into objects that reference the seeded users, types and configs by id.
 */
package kd.fi.er.opplugin.billingpool;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.orm.JsonData;
import kd.bos.orm.Store;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.bos.form.plugin.impt.ImportContext;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.fi.er.opplugin.billingpool.importinit.BillingPoolInitImportPlugin;

class BillingPoolTest {

    /**
     * A JSON fragment without outer braces, so tests splice it into a larger object: an
     * invoice-cloud config for org 100 and two cloud invoices, S1 (id 91) and S2 (id 92), both at
     * status 0.
     */
    private static final String BASE = "\"er_kdinvoicecloudcfg\": [{\"id\": 41, \"org\": {\"id\": 100}, \"taxregnum\": \"T1\", \"firmname\": \"C1 Ltd\", \"enable\": true}],"
            + " \"invoicecloud_invoice\": [{\"id\": 91, \"serialno\": \"S1\", \"status\": 0}, {\"id\": 92, \"serialno\": \"S2\", \"status\": 0}]";

    @BeforeEach
    void setUp() {
        // Clearing first keeps rows saved by one test from reaching the next; the seed adds user
        // 1, pool type 11 flagged as invoice, and invoice type 22 unique on invoiceno plus
        // invoicecode.
        Store.clear();
        store("{\"bos_user\": [{\"id\": 1, \"name\": \"Li\"}], \"er_bd_billingpool_type\": [{\"id\": 11, \"name\": \"Invoice\", \"isinvoice\": true}],"
                + " \"er_invoicetype\": [{\"id\": 22, \"number\": \"1\", \"name\": \"VAT\", \"uniquecondition\": \"invoiceno,invoicecode\"}]}");
    }

    private static void store(String json) {
        JsonData.store(JSON.parseObject(json));
    }

    /**
     * Builds a draft bill (status A) for company 100, applier 1, type 11, invoice type 22, code
     * 044 and total 106; more is appended verbatim, must begin with a comma, and a repeated key in
     * it replaces the earlier value when parsed into a map.
     */
    private static String pool(String billno, String serialno, String more) {
        return "{\"billno\": \"" + billno + "\", \"billstatus\": \"A\", \"costcompany\": {\"id\": 100}, \"serialno\": \"" + serialno + "\","
                + " \"applier\": {\"id\": 1}, \"usage\": \"Hotel\", \"billpooltype\": {\"id\": 11}, \"invoicetype\": {\"id\": 22},"
                + " \"invoicecode\": \"044\", \"totalamount\": 106" + more + "}";
    }

    private static OperationResult run(String key, String objects) {
        return OperationServiceHelper.executeOperate(key, "er_billingpool", JsonData.toObjects("er_billingpool", JSON.parseArray(objects)), OperateOption.create());
    }

    /**
     * Tests compare the toString of this list, so the order and exact text of every message,
     * including a trailing CRLF, must match.
     */
    private static List<String> messages(OperationResult result) {
        List<String> messages = new ArrayList<>();
        result.getAllErrorInfo().forEach(info -> messages.add(info.getMessage()));
        return messages;
    }

    @Test
    void saveNamesThePoolAndMarksItsInvoiceSubmittedInTheCloud() {
        store("{" + BASE + "}");
        // ZD-2 has an empty serial and a null pool type, so only ZD-1 is stored and get(0) below
        // refers to it.
        OperationResult result = run("save", "[" + pool("ZD-1", "S1", ", \"invoiceno\": \"N1\"") + ", " + pool("ZD-2", "", ", \"billpooltype\": null") + "]");
        assertEquals("[请选择账单类型。]", messages(result).toString());
        // The name joins invoice type VAT, pool type Invoice, usage Hotel and the applier Li in
        // brackets.
        assertEquals("VAT/InvoiceHotel(Li)", Store.find("er_billingpool").get(0).getString("name"));
        // Saving moves cloud invoice S1 to status 1 and records the new pool's key as its billid.
        assertEquals(1, Store.load("invoicecloud_invoice", 91L).getInt("status"));
        assertEquals(String.valueOf(Store.find("er_billingpool").get(0).getPkValue()), Store.load("invoicecloud_invoice", 91L).getString("billid"));
    }

    @Test
    void submitWantsTheInvoiceNumberAndRefusesADuplicateInvoice() {
        // Seeds pool 61 (ZD-1) with invoice N1 and code 044 under a config with uniquecon enabled.
        store("{" + BASE + ", \"er_billingpoolconfig\": [{\"id\": 31, \"org\": {\"id\": 100}, \"enable\": true, \"uniquecon\": true}],"
                + " \"er_billingpool\": [" + pool("ZD-1", "S1", ", \"id\": 61, \"invoiceno\": \"N1\", \"billcreatetime\": \"" + LocalDate.now() + "\"") + "]}");
        OperationResult duplicate = run("submit", "[" + pool("ZD-2", "S2", ", \"invoiceno\": \"N1\", \"invoicedate\": \"" + LocalDate.now() + "\"") + "]");
        // ZD-2 repeats number N1 and code 044, the uniqueness keys of invoice type 22, so it is
        // refused with a message citing ZD-1.
        assertEquals("[发票或消费账单疑似已生成账单(ZD-1)。\r\n]", messages(duplicate).toString());
        OperationResult noNumber = run("submit", "[" + pool("ZD-3", "", ", \"invoicedate\": \"" + LocalDate.now() + "\"") + "]");
        // With no invoice number, ZD-3 gets the required-field message and the same duplicate
        // message.
        assertEquals("[账单ZD-3发票类型为VAT,“发票号码”必填。, 发票或消费账单疑似已生成账单(ZD-1)。\r\n]", messages(noNumber).toString());
        // Neither submission was stored; only the seeded pool remains.
        assertEquals(1, Store.find("er_billingpool").size());
    }

    @Test
    void submitControlsOverdueAndLastYearsInvoices() {
        // Strict control with an 800-day period and cross-year reimbursement disallowed.
        String config = "{\"er_billingpoolconfig\": [{\"id\": 31, \"org\": {\"id\": 100}, \"enable\": true, \"manualadd\": true, \"ctltype\": \"STRICT_CONTROL\","
                + " \"period\": 800, \"crossyear\": false}]}";
        store(config);
        String lastYear = LocalDate.now().minusYears(1).withDayOfYear(1).toString();
        // ZD-1 is 900 days old, past 800 and necessarily in an earlier year, so it fails twice;
        // ZD-2 is January 1 of last year, at most 730 days back, so it only crosses the year; ZD-3
        // is dated today and passes.
        OperationResult result = run("submit", "[" + pool("ZD-1", "", ", \"invoiceno\": \"N1\", \"invoicedate\": \"" + LocalDate.now().minusDays(900) + "\"") + ", "
                + pool("ZD-2", "", ", \"invoiceno\": \"N2\", \"invoicedate\": \"" + lastYear + "\"") + ", "
                + pool("ZD-3", "", ", \"invoiceno\": \"N3\", \"invoicedate\": \"" + LocalDate.now() + "\"") + "]");
        assertEquals("[发票(N1)超期报销。, 发票(N1)跨年报销。, 发票(N2)跨年报销。]", messages(result).toString());
        assertEquals("N3", Store.find("er_billingpool").get(0).getString("invoiceno"));
        assertEquals("B", Store.find("er_billingpool").get(0).getString("billstatus"));
        // The empty serial of the surviving bill is filled with 32 lowercase hex characters, and
        // submit leaves it at status B.
        assertTrue(Store.find("er_billingpool").get(0).getString("serialno").matches("[0-9a-f]{32}"));
    }

    @Test
    void onlyDraftOrDiscardedPoolsWithoutVouchersAreDeletedAndTheirInvoicesFreed() {
        // Both cloud invoices are marked used with billid 61; pool 61 is a draft and pool 62 has
        // status C.
        store("{" + BASE.replace("\"status\": 0}", "\"status\": 1, \"billid\": \"61\"}") + ", \"er_billingpool\": ["
                + pool("ZD-1", "S1", ", \"id\": 61, \"invoicefrom\": \"1\", \"voucherentity\": []") + ", "
                + pool("ZD-2", "S2", ", \"id\": 62, \"billstatus\": \"C\", \"invoicefrom\": \"1\", \"voucherentity\": []") + "]}");
        OperationResult result = OperationServiceHelper.executeOperate("delete", "er_billingpool", new Object[]{61L, 62L}, OperateOption.create());
        // Pool 62 is refused and stays, pool 61 is deleted, and invoice 91 returns to status 0.
        assertEquals("[只能删除暂存和废弃且无下游单据的数据。]", messages(result).toString());
        assertEquals(62L, Store.find("er_billingpool").get(0).getLong("id"));
        assertEquals(0, Store.load("invoicecloud_invoice", 91L).getInt("status"));
    }

    /**
     * Adds org fixtures, a config with rangofsync 1 and reimbursement bill 61, whose expense entry
     * 601 (80) is linked to invoice entry 701 (S1, total 106, pool amount 80).
     */
    private static final String REIMBURSEMENT = kd.fi.er.Scenarios.ORGS + ", \"er_billingpoolconfig\": [{\"id\": 31, \"org\": {\"id\": 100}, \"enable\": true, \"rangofsync\": \"1\"}],"
            + " \"er_publicreimbursebill\": [{\"id\": 61, \"creator\": {\"id\": 1}, \"billno\": \"BX-1\", \"approveamount\": 80, \"applier\": {\"id\": 1}, \"company\": {\"id\": 100}, \"org\": {\"id\": 110},"
            + " \"costdept\": {\"id\": 110}, \"costcompany\": {\"id\": 100}, \"reimburseamount\": 80.0,"
            + " \"expenseentryentity\": [{\"id\": 601, \"expenseamount\": 80.0, \"currexpenseamount\": 80.0, \"expeapproveamount\": 80, \"entrycurrency\": {\"id\": 1}}],"
            + " \"invoiceentry\": [{\"id\": 701, \"serialno\": \"S1\", \"invoiceno\": \"N1\", \"totalamount\": 106, \"invoicecurrency\": {\"id\": 1},"
            + " \"poolreimburseamount\": 80}], \"invoiceandexpense\": [{\"expenseentryid\": 601, \"invoiceentryid\": 701}]}]";

    private static OperationResult submitBill() {
        return OperationServiceHelper.executeOperate("submit", "er_publicreimbursebill", new Object[]{61L}, OperateOption.create());
    }

    @Test
    void submitPoolsEachInvoiceOnceAndWritesTheBillBack() {
        store("{" + REIMBURSEMENT + "}");
        OperationResult first = submitBill();
        assertTrue(first.isSuccess(), messages(first) + " " + first.getMessage());
        // A second submit of the same bill still succeeds but must not pool the invoice again, as
        // the count below shows.
        assertTrue(submitBill().isSuccess());
        assertEquals(1, Store.find("er_billingpool").size());
        DynamicObject pool = Store.find("er_billingpool").get(0);
        DynamicObject entry = Store.load("er_publicreimbursebill", 61L).getDynamicObjectCollection("invoiceentry").get(0);
        assertTrue(entry.getBoolean("ispool"));
        assertEquals(pool.getPkValue(), entry.get("billingpoolid"));
        assertEquals("BX-1", pool.getDynamicObjectCollection("voucherentity").get(0).getString("relbills"));
        // The pool's used amount takes the entry's poolreimburseamount of 80.
        assertEquals(80, pool.getInt("usedamount"));
        assertTrue(Store.load("er_publicreimbursebill", 61L).getBoolean("issmallreim"));
    }

    @Test
    void anInvoiceAlreadyInThePoolFailsTheSubmit() {
        // A pool row already holding serial S1 makes the submit fail, naming invoice N1; no pool
        // is added and ispool stays false.
        store("{" + REIMBURSEMENT + ", \"er_billingpool\": [{\"id\": 51, \"billno\": \"ZD-51\", \"serialno\": \"S1\"}]}");
        OperationResult result = submitBill();
        assertEquals("发票N1已在账单池中。", result.getMessage());
        assertEquals(1, Store.find("er_billingpool").size());
        assertFalse(Store.load("er_publicreimbursebill", 61L).getDynamicObjectCollection("invoiceentry").get(0).getBoolean("ispool"));
    }

    @Test
    void reimbursementSaveWritesTheLivePoolBackAndDropsLinksToDeletedOnes() {
        // Runs the named scenario with an empty customizer; the checks then read pool 51 and bill
        // 373 from the store.
        assertTrue(kd.fi.er.Scenarios.run("publicreim-save-writeback", s -> { }).isSuccess());
        DynamicObject voucher = Store.load("er_billingpool", 51L).getDynamicObjectCollection("voucherentity").get(0);
        assertEquals("save", voucher.getString("operatetype"));
        assertEquals(80, Store.load("er_billingpool", 51L).getInt("usedamount"));
        assertFalse(Store.load("er_publicreimbursebill", 373L).getDynamicObjectCollection("invoiceentry").get(0).getBoolean("ispool"));
    }

    @Test
    void initImportFillsThePoolFromTheApplierAndRefusesBadRows() {
        // Company 100 (C1) has department 200, where user U1 sits; currency CNY, type 01 and
        // invoice type 1 unique on invoiceno are enabled, and uniquecon is on.
        store("{\"bos_org\": [{\"id\": 100, \"number\": \"C1\", \"name\": \"Company 1\", \"iscompany\": true, \"isaccounting\": true, \"basecurrency\": {\"id\": 1}},"
                + " {\"id\": 200, \"number\": \"D1\", \"name\": \"Dept 1\", \"parent\": {\"id\": 100}}],"
                + " \"bos_user\": [{\"id\": 1, \"number\": \"U1\", \"name\": \"Li\", \"enable\": true, \"entryentity\": [{\"dpt\": {\"id\": 200}}]}],"
                + " \"bd_currency\": [{\"id\": 1, \"number\": \"CNY\", \"enable\": true}],"
                + " \"er_bd_billingpool_type\": [{\"id\": 11, \"number\": \"01\", \"isinvoice\": true, \"enable\": true}],"
                + " \"er_invoicetype\": [{\"id\": 22, \"number\": \"1\", \"enable\": true, \"uniquecondition\": \"invoiceno\"}],"
                + " \"er_billingpoolconfig\": [{\"id\": 31, \"org\": {\"id\": 100}, \"enable\": true, \"uniquecon\": true}]}");
        String row = "{\"applier\": {\"number\": \"U1\"}, \"costcompany\": {\"number\": \"C1\"}, \"billpooltype\": {\"number\": \"01\"},"
                + " \"invoicetype\": {\"number\": \"1\"}, \"invoicecurrency\": {\"number\": \"CNY\"}, \"invoicedate\": \"2026-12-01\", \"invoiceno\": \"N1\","
                + " \"totalamount\": \"106\", \"taxamount_invoice\": \"6\"}";
        // The importing user is set before execute runs.
        RequestContext.get().setCurrUserId(1L);
        BillingPoolInitImportPlugin plugin = new BillingPoolInitImportPlugin();
        plugin.setContext(new ImportContext("er_billingpool"));
        // Four rows: a valid one, one with unknown applier U9, one with number N2 whose tax 107
        // exceeds the total 106, and a repeat of the first.
        JSONArray rows = JSON.parseArray("[" + row + ", " + row.replace("U1", "U9") + ", "
                + row.replace("\"invoiceno\": \"N1\"", "\"invoiceno\": \"N2\"").replace("\"6\"", "\"107\"") + ", " + row + "]");
        List<ImportBillData> data = new ArrayList<>();
        for (int i = 0; i < rows.size(); i++) {
            // Row numbers start at 1 and become the keys of the logger's messages.
            data.add(new ImportBillData(rows.getJSONObject(i), i + 1));
        }
        ImportLogger logger = new ImportLogger();
        plugin.execute(data, logger);
        // Row 1 logs nothing; only its pool is saved.
        assertEquals("{2=[申请人未找到], 3=[税额绝对值不能超出价税合计。], 4=[与第1行账单重复。]}", logger.getMessages().toString());
        DynamicObject pool = Store.find("er_billingpool").get(0);
        assertEquals(100L, pool.getLong("costcompany"));
        // The amount without tax is 106 minus 6, giving 100.
        assertEquals(new BigDecimal("100"), pool.getBigDecimal("invoicenotaxamount"));
        assertEquals(1, Store.find("er_billingpool").size());
    }
}
